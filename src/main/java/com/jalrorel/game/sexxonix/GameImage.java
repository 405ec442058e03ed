/*
 * Holds a Bitmap as the game's image type. load decodes an asset opened through AppCtrl.
 * createImage(width, height) makes a blank bitmap with the shared default config. getGraphics
 * wraps the image in a GraphicsCanvas for drawing, and getWidth, getHeight and prepare pass
 * straight to the bitmap.
 */
package com.jalrorel.game.sexxonix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image over an Android bitmap.
 */
public final class GameImage {
	public Bitmap bitmap;

	private GameImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Decodes an asset; throws when it is missing or cannot be decoded.
	 */
	public static GameImage load(String name) throws IOException {
		InputStream in = AppCtrl.getResourceAsStream(name);
		// getResourceAsStream reports every failure as null, so that is turned into an IOException
		// carrying the asset name.
		if (in == null) {
			throw new IOException(name);
		}
		Bitmap bmp = BitmapFactory.decodeStream(in);
		in.close();
		// decodeStream returns null instead of throwing when the data is not an image.
		if (bmp == null) {
			throw new IOException(name);
		}
		return new GameImage(bmp);
	}

	public static GameImage createImage(String name) throws IOException {
		return load(name);
	}

	/**
	 * A new mutable image.
	 */
	public static GameImage createImage(int width, int height) {
		return new GameImage(Bitmap.createBitmap(width, height, Constants.defaultBitmapConfig));
	}

	public static GameImage createFromBytes(byte[] data, int offset, int length) {
		return new GameImage(BitmapFactory.decodeByteArray(data, offset, length));
	}

	public final int getWidth() {
		return bitmap.getWidth();
	}

	public final int getHeight() {
		return bitmap.getHeight();
	}

	public final AbstractGraphics getGraphics() {
		// A new GraphicsCanvas on each call; all of them draw into the same bitmap.
		return new GraphicsCanvas(this);
	}

	public final void prepare() {
		bitmap.prepareToDraw();
	}

	/**
	 * Nothing to release: the image stays in use.
	 */
	public final void finish() {
	}
}
