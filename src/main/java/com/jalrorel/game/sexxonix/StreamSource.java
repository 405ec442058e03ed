package com.jalrorel.game.sexxonix;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A source that opens a DataInputStream and may throw IOException.
 */
public interface StreamSource extends IoAction {
    public DataInputStream openDataInputStream() throws IOException;
}
