/*
 * Exposes a URLConnection as a stream connection, opening its input and output streams on demand.
 */
package com.jalrorel.game.sexxonix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Wraps a URLConnection. close does nothing here, and subclasses override it.
 */
class UrlConnectionWrapper implements StreamConnection {
    /**
     * Set by the constructor; every stream method goes through it.
     */
    protected URLConnection connection = null;

    protected UrlConnectionWrapper(URLConnection connection) {
        this.connection = connection;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public final DataInputStream openDataInputStream() throws IOException {
        // Each call wraps a fresh input stream from the connection for typed reads.
        return new DataInputStream(openInputStream());
    }

    public final InputStream openInputStream() throws IOException {
        // URLConnection.getInputStream connects first if the connection is not yet open.
        return connection.getInputStream();
    }

    @Override
    public final OutputStream openOutputStream() throws IOException {
        // For HTTP connections, the JDK requires output to be enabled on the connection before
        // this call succeeds.
        return connection.getOutputStream();
    }
}
