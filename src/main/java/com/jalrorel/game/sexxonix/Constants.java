/*
 * Shared constants: two empty String arrays and RGB_565 as the default bitmap config.
 */
package com.jalrorel.game.sexxonix;

public final class Constants {
	public static final String[] emptyStringsA = new String[0],
	emptyStringsB = new String[0];
	public static final android.graphics.Bitmap.Config defaultBitmapConfig = android.graphics.Bitmap.Config.RGB_565;
}
