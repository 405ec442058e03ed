package com.jalrorel.game.sexxonix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A Connection that supplies the stream to write to. Opening may throw IOException.
 */
public interface OutputStreamProvider extends Connection {
	public abstract OutputStream openOutputStream() throws IOException;
}
