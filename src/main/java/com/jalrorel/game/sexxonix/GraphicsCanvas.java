/*
 * Carries out AbstractGraphics drawing calls on an Android Canvas. The canvas either wraps a
 * GameImage's bitmap or, after the no-arg constructor, stays null until something assigns it
 * before drawing. Anchor bit flags decide how image and text positions shift. Clip queries read
 * the current clip into one reused Rect. Fills and lines use the inherited paint, while text first
 * copies that paint's colour onto the default font's paint.
 */
package com.jalrorel.game.sexxonix;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class GraphicsCanvas extends AbstractGraphics
{
	protected Canvas canvas = null;
	protected GameImage image = null;

	private Rect fillBounds;
	private Rect clipBounds;

	public GraphicsCanvas()
	{
		new RectF();
		fillBounds = new Rect();
		this.clipBounds = new Rect();
		new Path();
		this.image = null;
		this.canvas = null;
	}

	public GraphicsCanvas( GameImage img )
	{
		new RectF();
		fillBounds = new Rect();
		this.clipBounds = new Rect();
		new Path();
		this.image = img;
		this.canvas = new Canvas( this.image.bitmap );
	}

	@Override
	public final int getClipY2()
	{
		this.canvas.getClipBounds( this.clipBounds );
		return this.clipBounds.top;
	}

	/**
	 * A negative width or height is clamped to 0, giving an empty clip rather than an inverted
	 * rectangle; REPLACE discards the old clip, whereas clipRect intersects with it.
	 */
	@Override
	public final void setClip( final int x, final int y, final int w, final int h )
	{
		int cw = w;
		if( w < 0 )
		{
			cw = 0;
		}
		int ch = h;
		if( h < 0 )
		{
			ch = 0;
		}
		this.canvas.clipRect( x, y, cw + x, ch + y, Region.Op.REPLACE );
	}

	/**
	 * Anchor bit 1 centres horizontally, 8 right-aligns, 2 centres vertically and 0x20
	 * bottom-aligns; otherwise the point is the top-left. E.g. a 40x20 image at (100,50) with
	 * anchor 1|0x20 is drawn from (80,30).
	 */
	@Override
	public final void drawImage( final GameImage img, final int offsetX, final int offsetY, final int anchor ) throws IllegalArgumentException, NullPointerException
	{
		if( img == null )
		{
			throw new NullPointerException( "Image is null" );
		}

		int x = offsetX;
		if( ( anchor & 1 ) == 1 )
		{
			x -= img.getWidth() >> 1;
		}
		else if( ( anchor & 0x8 ) == 0x8 )
		{
			x -= img.getWidth();
		}

		int y = offsetY;
		if( ( anchor & 0x2 ) == 0x2 )
		{
			y -= img.getHeight() >> 1;
		}
		else if( ( anchor & 0x20 ) == 0x20 )
		{
			y -= img.getHeight();
		}

		this.canvas.drawBitmap( img.bitmap, x, y, this.paint );
	}

	/**
	 * Horizontal bits set the text alignment instead of moving x. Ascent is negative, so
	 * subtracting it for 0x10 lowers the baseline until y marks the text's top, and 0x20 subtracts
	 * descent so y marks its bottom. The alignment stays set on the shared default font paint.
	 */
	@Override
	public final void drawString2( final String str, final int offsetX, final int offsetY, final int anchor )
	{
		int x = offsetX;
		Paint.Align textAlign = Paint.Align.LEFT;
		if( ( anchor & 1 ) == 1 )
		{
			textAlign = Paint.Align.CENTER;
		}
		else if( ( anchor & 0x8 ) == 0x8 )
		{
			textAlign = Paint.Align.RIGHT;
		}

		int y = offsetY;
		if( ( anchor & 0x10 ) == 0x10 )
		{
			y = (int)( y - defaultFont.paint.ascent() );
		}
		else if( ( anchor & 0x20 ) == 0x20 )
		{
			y = (int)( y - defaultFont.paint.descent() );
		}

		this.defaultFont.paint.setColor( this.paint.getColor() );
		this.defaultFont.paint.setTextAlign( textAlign );
		this.canvas.drawText( str, x, y, this.defaultFont.paint );
	}

	@Override
	public final int getClipHeight2()
	{
		this.canvas.getClipBounds( this.clipBounds );
		return this.clipBounds.height();
	}

	@Override
	public final void clipRect( int x, int y, int w, int h )
	{
		int cw = w;
		if( w < 0 )
		{
			cw = 0;
		}
		int ch = h;
		if( h < 0 )
		{
			ch = 0;
		}
		this.canvas.clipRect( x, y, cw + x, ch + y, Region.Op.INTERSECT );
	}

	@Override
	public final int getClipX2()
	{
		this.canvas.getClipBounds( this.clipBounds );
		return this.clipBounds.left;
	}

	@Override
	public final void fillRect( int x, int y, int w, int h )
	{
		this.fillBounds.set( x, y, x + w, y + h );
		this.paint.setStyle( Paint.Style.FILL );
		this.canvas.drawRect( this.fillBounds, this.paint );
	}

	@Override
	public final int getClipWidth2()
	{
		this.canvas.getClipBounds( this.clipBounds );
		return this.clipBounds.width();
	}

	/**
	 * A zero-length line is drawn as a single point.
	 */
	@Override
	public final void drawLine( int x1, int y1, int x2, int y2 )
	{
		if( x1 == x2 && y1 == y2 )
		{
			this.canvas.drawPoint( x1, y1, this.paint );
		}
		else
		{
			this.canvas.drawLine( x1, y1, x2, y2, this.paint );
		}
	}
}
