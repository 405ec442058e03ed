/*
 * Frame atlas. load reads lines of the form name;anchorX;anchorY;width;height into the static
 * frameTable, then loads the image of the same name into sheetImage. getFrame copies one entry
 * into a new SpriteSheet, and draw paints only that frame's part of the shared sheet.
 */
package com.jalrorel.game.sexxonix;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class SpriteSheet {
	public static GameImage sheetImage;

	public static Hashtable frameTable = new Hashtable(200);

	public int anchorX;
	public int anchorY;
	public int width;
	public int height;

	protected SpriteSheet() {
	}

	public static SpriteSheet getFrame(String key) {
		SpriteSheet obj = new SpriteSheet();
		int[] frameInfo = (int[]) frameTable.get(key);

		// An unknown key yields a frame whose fields are all 0.
		if (frameInfo != null) {
			obj.anchorX = frameInfo[0];
			obj.anchorY = frameInfo[1];
			obj.width = frameInfo[2];
			obj.height = frameInfo[3];
		}

		return obj;
	}

	private static String readLine(DataInputStream stream) throws IOException {
		StringBuffer buf = new StringBuffer();
		byte ch = -1;
		try {
			// A line ends at byte 0xd, and the byte after it is skipped. Any read error, end of
			// stream included, ends the line, and an empty line returns null, which stops load.
			while ((ch = stream.readByte()) != 0xd) {
				buf.append((char) ch);
			}
			stream.readByte();
		} catch (Exception e) {
		}

		return buf.length() > 0 ? buf.toString() : null;
	}

	private static String[] split(String original, char separator) {
		Vector nodes = new Vector();
		int index = original.indexOf(separator);

		while (index >= 0) {
			nodes.addElement(original.substring(0, index));
			original = original.substring(index + 1);
			index = original.indexOf(separator);
		}

		nodes.addElement(original);

		String[] result = new String[nodes.size()];
		if (result.length > 0) {

			nodes.copyInto(result);
		}
		nodes = null;
		return result;
	}

	public static void load(String image) throws IOException {
		frameTable.clear();

		DataInputStream stream = new DataInputStream(SexXonix.openResource(image));
		String line;
		try {
			while ((line = readLine(stream)) != null) {

				String[] tokens = split(line, ';');

				// Fields past the fifth are ignored; a line with fewer fields or a non-number
				// throws out of load.
				int[] frameInfo = new int[] { Integer.parseInt(tokens[1]),
						Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]),
						Integer.parseInt(tokens[4]) };

				frameTable.put(tokens[0], frameInfo);
			}
		} catch (EOFException eof) {
		}
		stream.close();
		System.gc();

		sheetImage = LevelLoader.loadImage2(image);
		System.gc();

		sheetImage.prepare();
		sheetImage.finish();
	}

	public final void draw(AbstractGraphics g, int x, int y) {
		// The sheet is drawn shifted by anchorX and anchorY and clipped to width by height at x,y,
		// so only this frame shows; the clip is then reset to the full screen.
		g.clipRect(x, y, width, height);
		g.drawImage(sheetImage, x - anchorX, y - anchorY, 20);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

}
