/*
 * A connection that can also be opened as a DataInputStream for typed reads.
 */
package com.jalrorel.game.sexxonix;

import java.io.DataInputStream;
import java.io.IOException;

public interface StreamSource extends Connection {
    public DataInputStream openDataInputStream() throws IOException;
}
