/*
 * Checksums text into a stable decimal string.
 */
package com.jalrorel.game.sexxonix;

import java.util.zip.CRC32;

public final class Crc {
	/**
	 * CRC-32 of the text's bytes, as a decimal string.
	 */
	public static String compute(String text) {
		CRC32 crc = new CRC32();
		// getBytes uses the platform default charset, so non-ASCII text can hash differently
		// elsewhere.
		crc.update(text.getBytes());
		// getValue is the unsigned 32-bit sum held in a long, so the string is between 0 and
		// 4294967295 and never negative.
		return String.valueOf(crc.getValue());
	}
}
