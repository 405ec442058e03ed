package com.jalrorel.game.sexxonix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An IoAction that supplies the stream to write to. Opening may throw IOException.
 */
public interface OutputStreamProvider extends IoAction {
	public abstract OutputStream openOutput() throws IOException;
}
