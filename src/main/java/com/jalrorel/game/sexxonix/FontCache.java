/*
 * Builds anti-aliased Paint objects from numeric face, style and size codes. It caches one per
 * combination in a static table, so repeated requests share one Paint. The base size is the
 * platform default text size plus 2, with the small and large sizes 2 below and 2 above it.
 * getDefaultFont always resolves to codes 0,0,0, and measureWidth and getHeight read metrics from
 * the cached Paint.
 */
package com.jalrorel.game.sexxonix;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class FontCache
{
	protected Paint paint;

	// Fonts are cached by the combined face | style | size key
	private static final Hashtable fontCache;
	private static final int baseSize, smallSize, largeSize;

	private static String currentKey;
	private static String defaultKey;

	static
	{
		fontCache = new Hashtable();
		baseSize = (int)( new Paint( Paint.ANTI_ALIAS_FLAG ).getTextSize() + 2 );
		smallSize = baseSize - 2;
		largeSize = baseSize + 2;
		currentKey = null;
		defaultKey = "0";
	}

	/**
	 * Face 32 picks monospace and any other face the default typeface; size 8 is small, 16 is
	 * large, and anything else gets the base size.
	 */
	private FontCache( int face, int style, int size )
	{
		this.paint = new Paint( Paint.ANTI_ALIAS_FLAG );

		Typeface fontface = Typeface.DEFAULT;
		if( face == 32 )
		{
			fontface = Typeface.MONOSPACE;
		}

		int fontstyle = Typeface.NORMAL;
		if( ( style & Typeface.BOLD & Typeface.ITALIC ) != 0 )
		{
			fontstyle = Typeface.BOLD_ITALIC;
		}
		else if( ( style & Typeface.BOLD ) != 0 )
		{
			fontstyle = Typeface.BOLD;
		}
		else if( ( style & Typeface.ITALIC ) != 0 )
		{
			fontstyle = Typeface.ITALIC;
		}

		this.paint.setTypeface( Typeface.create( fontface, fontstyle ) );

		// Style bit 4 requests underlined text
		if( ( style & 4 ) != 0 )
		{
			this.paint.setUnderlineText( true );
		}

		int fontsize = baseSize;
		if( size == 8 )
		{
			fontsize = smallSize;
		}
		else if( size == 16 )
		{
			fontsize = largeSize;
		}

		this.paint.setTextSize( fontsize );
		this.paint.setStyle( Paint.Style.FILL );
	}

	public static FontCache getDefaultFont()
	{
		return getStyledFont( 0 );
	}

	private static FontCache getStyledFont( int style )
	{
		if( style == 0 || style == 1 )
		{
			return getFont( 0, 0, 0 );
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Any code outside the listed values throws IllegalArgumentException. Style uses bits 0 to 2,
	 * size bits 3 and 4, and face bits 5 and 6, so ORing them gives each valid combination its own
	 * key; e.g. face 32 with size 16 is key 48.
	 */
	private static FontCache getFont( int face, int style, int size )
	{
		if( face != 0 && face != 32 && face != 64 )
		{
			throw new IllegalArgumentException();
		}

		if( style < 0 || style > 7 )
		{
			throw new IllegalArgumentException();
		}

		if( size != 8 && size != 0 && size != 16 )
		{
			throw new IllegalArgumentException();
		}

		int key = face | style | size;
		currentKey = ( key == 0 ) ? defaultKey : String.valueOf( key );

		FontCache font = (FontCache)fontCache.get( currentKey );
		if( font == null )
		{
			font = new FontCache( face, style, size );
			fontCache.put( currentKey, font );
		}

		return font;
	}

	public final int measureWidth( String str )
	{
		// measureText returns a float, which is truncated here.
		return (int)this.paint.measureText( str );
	}

	public final int getHeight()
	{
		return (int)this.paint.getTextSize();
	}
}
