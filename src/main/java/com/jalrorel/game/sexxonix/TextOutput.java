package com.jalrorel.game.sexxonix;

import java.io.IOException;

/**
 * A line-based text sink that is also a GameListener. Both writes may throw IOException.
 */
public interface TextOutput extends GameListener {
	public abstract void writeLine(String line) throws IOException;

	public abstract void writeEntry(String type, String name) throws IOException;
}
