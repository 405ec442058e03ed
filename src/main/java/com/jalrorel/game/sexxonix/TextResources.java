/*
 * Key-value text table loaded once from a resource by the constructor. Each entry is read as a
 * readUTF string or as a CR-terminated byte line, split at its first colon, and stored in entries.
 * For a missing key, getText returns the key itself, getInt returns the default and getRaw returns
 * null. replace and split are standalone string helpers.
 */
package com.jalrorel.game.sexxonix;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class TextResources {
	public Hashtable entries = new Hashtable();

	public TextResources(String filename, boolean utf8) throws IOException {
		loadEntries(filename, utf8);
	}

	private final static String readEntry(DataInputStream stream, boolean utf8) throws IOException {
		// In UTF mode entries are length-prefixed, so reading ends at end of stream through the
		// EOFException that loadEntries catches; in byte mode an empty line also ends it.
		if (utf8) {
			return stream.readUTF();
		} else {
			StringBuffer buf = new StringBuffer();
			byte ch = -1;
			try {
				while ((ch = stream.readByte()) != 0xd) {
					buf.append((char) ch);
				}
				stream.readByte();
			} catch (Exception e) {
			}

			return buf.length() > 0 ? buf.toString() : null;
		}
	}

	/**
	 * A null original returns null, a null or empty pattern leaves the text unchanged, and a null
	 * replacement deletes matches. The search goes on after each inserted replacement.
	 */
	public static String replace(String original, String pattern, String replacement) {
		if(original == null) {
			return null;
		}
		if(pattern == null || pattern.length() == 0) {
			return original;
		}
		if(replacement == null) {
			replacement = "";
		}
		String newStr = original;
		try {
			int i = 0;
			// Example: replacing "a" with "ba" in "aaa" steps past each inserted text, so the loop
			// ends at "bababa" instead of matching again inside the replacement.
			while((i = newStr.indexOf(pattern, i)) >= 0) {
				newStr = newStr.substring(0, i) + replacement + newStr.substring(i + pattern.length());
				i += replacement.length();
			}
		} catch (Exception ex) {
		}
		return newStr;
	}

	private void loadEntries(String filename, boolean utf8) throws IOException {
		InputStream in = SexXonix.openResource(filename);
		DataInputStream dis = new DataInputStream(in);
		String line;
		try {
			while ((line = readEntry(dis, utf8)) != null) {
				int splitIndex = line.indexOf(':');

				if (splitIndex > -1) {
					String key = line.substring(0, splitIndex);
					// The value starts two characters after the first colon, and lines without a
					// colon are dropped. Example: "title: Go" maps title to "Go", and "title:" to "".
					String text = line.substring(Math.min(splitIndex + 2, line.length()), line.length());

					entries.put(key, text);
				}
			}
		} catch (EOFException eof) {
		} finally {
			dis.close();
		}
		System.gc();
	}

	/**
	 * Every separator splits, so "a;;b" gives {"a","","b"} and "a;" gives {"a",""}; a null
	 * original throws.
	 */
	public static final String[] split(String original, char separator) {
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

	public final int getInt(String key, int defValue) {
		int iVal = defValue;
		// A missing or unparsable value leaves defValue as the result.
		if (entries.get(key) != null) {
			try {
				iVal = Integer.parseInt((String) entries.get(key));
			} catch (Exception ex) {
			}
		}
		return iVal;
	}

	public final String getText(String key) {
		return entries.get(key) == null ? key : (String) entries.get(key);
	}

	public final String getRaw(String key) {
		return (String) entries.get(key);
	}
}
