/*
 * Holds axis-aligned edges as {x1, y1, x2, y2} rows, built from polygon corners or from endpoint
 * pairs. Callers can look rows up by endpoint, add or remove rows, sort them and pick a top-left
 * starting edge. Each add or remove swaps in a new array one longer or shorter, so references to
 * the old segments array go stale. findStartPoint wraps its chosen edge in an EdgeSet.
 */
package com.jalrorel.game.sexxonix;

public final class EdgeList
{
	// Each segment is stored as { x1, y1, x2, y2 }
	public int[][] segments;

	public EdgeList( int[] segment )
	{
		this.segments = new int[1][4];
		this.segments[0] = segment;
	}

	/**
	 * Consecutive points pair up: points 0 and 1 form segment 0, points 2 and 3 form segment 1; a
	 * trailing odd point is dropped, so five points give two segments.
	 */
	public EdgeList( int[][] positions )
	{
		this.segments = new int[positions.length / 2][4];

		for( int i = 0; i < positions.length / 2; ++i )
		{
			this.segments[i][0] = positions[i * 2][0];
			this.segments[i][1] = positions[i * 2][1];
			this.segments[i][2] = positions[i * 2 + 1][0];
			this.segments[i][3] = positions[i * 2 + 1][1];
		}
	}

	/**
	 * The corners form a closed ring, so the last corner pairs with corner 0. A first pass counts
	 * the edges whose ends share a y so the array is sized exactly, and a second pass fills it.
	 * E.g. corners (0,0),(4,0),(4,3),(0,3) give (0,0,4,0) and (4,3,0,3).
	 */
	public static int[][] horizontalSegments( int[][] corners )
	{
		int numHorizontals = 0;
		for( int i = 0; i < corners.length; ++i )
		{
			if( i != corners.length - 1 )
			{
				if( corners[i][1] == corners[i + 1][1] )
				{
					++numHorizontals;
				}
			}
			else if( corners[i][1] == corners[0][1] )
			{
				++numHorizontals;
			}
		}

		int[][] horizontals = new int[numHorizontals][4];

		int besthidx = 0;
		for( int j = 0; j < corners.length; ++j )
		{
			if( j != corners.length - 1 )
			{
				if( corners[j][1] == corners[j + 1][1] )
				{
					horizontals[besthidx][0] = corners[j][0];
					horizontals[besthidx][1] = corners[j][1];
					horizontals[besthidx][2] = corners[j + 1][0];
					horizontals[besthidx][3] = corners[j + 1][1];
					++besthidx;
				}
			}
			else if( corners[j][1] == corners[0][1] )
			{
				horizontals[besthidx][0] = corners[j][0];
				horizontals[besthidx][1] = corners[j][1];
				horizontals[besthidx][2] = corners[0][0];
				horizontals[besthidx][3] = corners[0][1];
				++besthidx;
			}
		}

		return horizontals;
	}

	/**
	 * Same two-pass scan as horizontalSegments but matching on x; the same four corners give
	 * (4,0,4,3) and (0,3,0,0).
	 */
	public static int[][] verticalSegments( int[][] corners )
	{
		int numVerticals = 0;
		for( int i = 0; i < corners.length; ++i )
		{
			if( i != corners.length - 1 )
			{
				if( corners[i][0] == corners[i + 1][0] )
				{
					++numVerticals;
				}
			}
			else if( corners[i][0] == corners[0][0] )
			{
				++numVerticals;
			}
		}

		final int[][] verticals = new int[numVerticals][4];

		int besthidx = 0;
		for( int j = 0; j < corners.length; ++j )
		{
			if( j != corners.length - 1 )
			{
				if( corners[j][0] == corners[j + 1][0] )
				{
					verticals[besthidx][0] = corners[j][0];
					verticals[besthidx][1] = corners[j][1];
					verticals[besthidx][2] = corners[j + 1][0];
					verticals[besthidx][3] = corners[j + 1][1];
					++besthidx;
				}
			}
			else if( corners[j][0] == corners[0][0] )
			{
				verticals[besthidx][0] = corners[j][0];
				verticals[besthidx][1] = corners[j][1];
				verticals[besthidx][2] = corners[0][0];
				verticals[besthidx][3] = corners[0][1];
				++besthidx;
			}
		}

		return verticals;
	}

	/**
	 * Gives the signed length of the segment that starts at (x, y): the x difference, or the y
	 * difference when x is unchanged. A later match overwrites an earlier one, and a point that
	 * starts no segment yields 0.
	 */
	public final int edgeLengthAt( int x, int y )
	{
		int res = 0;
		for( int i = 0; i < this.segments.length; ++i )
		{
			if( x == this.segments[i][0] && y == this.segments[i][1] )
			{
				res = ( this.segments[i][2] - this.segments[i][0] != 0 ) ? ( this.segments[i][2] - this.segments[i][0] ) : ( this.segments[i][3] - this.segments[i][1] );
			}
		}
		return res;
	}

	/**
	 * A first pass finds the smallest endpoint y, with <= letting later endpoints win ties; a
	 * second pass takes the smallest x on that row. The edge is then turned so it starts at that
	 * point. An empty segments array throws.
	 */
	public final EdgeSet findStartPoint()
	{
		EdgeSet firstEdge = null;

		int minx = this.segments[0][0];
		int miny = this.segments[0][1];
		int pos = 0;

		for( int i = 0; i < this.segments.length; ++i )
		{
			if( this.segments[i][1] <= miny )
			{
				minx = this.segments[i][0];
				miny = this.segments[i][1];
				pos = i;
			}

			if( this.segments[i][3] <= miny )
			{
				minx = this.segments[i][2];
				miny = this.segments[i][3];
				pos = i;
			}
		}

		for( int i = 0; i < this.segments.length; ++i )
		{
			if( this.segments[i][0] <= minx && this.segments[i][1] == miny )
			{
				minx = this.segments[i][0];
				miny = this.segments[i][1];
				pos = i;
			}
			if( this.segments[i][2] <= minx && this.segments[i][3] == miny )
			{
				minx = this.segments[i][2];
				miny = this.segments[i][3];
				pos = i;
			}
		}

		if( minx == this.segments[pos][0] && miny == this.segments[pos][1] )
		{
			final int[] edge =
			{
					minx, miny, this.segments[pos][2], this.segments[pos][3]
			};
			firstEdge = new EdgeSet( edge );
		}
		else
		{
			final int[] edge =
			{
					minx, miny, this.segments[pos][0], this.segments[pos][1]
			};
			firstEdge = new EdgeSet( edge );
		}

		return firstEdge;
	}

	/**
	 * An index of -1, which indexOfSegment returns on a miss, does nothing, so its result can be
	 * passed straight in.
	 */
	public final void removeSegment( int idx )
	{
		if( idx != -1 )
		{
			final int[][] temp = new int[this.segments.length - 1][];
			System.arraycopy( this.segments, 0, temp, 0, idx );
			System.arraycopy( this.segments, idx + 1, temp, idx, this.segments.length - idx - 1 );
			this.segments = null;
			this.segments = temp;
		}
	}

	public final void addSegment( int[] segment )
	{
		final int[][] temp = new int[this.segments.length + 1][];
		System.arraycopy( this.segments, 0, temp, 0, this.segments.length );
		temp[temp.length - 1] = segment;
		this.segments = null;
		this.segments = temp;
	}

	/**
	 * Either endpoint matches; the first hit wins.
	 */
	public final int indexOfSegment( int x, int y )
	{
		int idx = -1;
		for( int i = 0; i < this.segments.length; ++i )
		{
			if( ( this.segments[i][0] == x && this.segments[i][1] == y ) || ( this.segments[i][2] == x && this.segments[i][3] == y ) )
			{
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Selection sort ascending by x1; only a strictly smaller x1 replaces the current best.
	 */
	public final void sortSegments()
	{
		for( int i = 0; i < this.segments.length; ++i )
		{
			int[] bestTemp = this.segments[i];
			int besth = i;

			for( int j = i + 1; j < this.segments.length; ++j )
			{
				if( this.segments[j][0] < bestTemp[0] )
				{
					bestTemp = this.segments[j];
					besth = j;
				}
			}

			this.segments[besth] = this.segments[i];
			this.segments[i] = bestTemp;
		}
	}

	/**
	 * Adds x span times y span for each row; a row with equal x or equal y adds 0.
	 */
	public final int totalArea()
	{
		int sum = 0;
		for( int h = 0; h < this.segments.length; ++h )
		{
			sum += ( this.segments[h][2] - this.segments[h][0] ) * ( this.segments[h][3] - this.segments[h][1] );
		}
		return sum;
	}
}
