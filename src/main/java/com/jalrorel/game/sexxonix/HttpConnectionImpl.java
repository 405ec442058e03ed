package com.jalrorel.game.sexxonix;

import java.io.IOException;
import java.net.HttpURLConnection;

final class HttpConnectionImpl extends ProxiedConnection implements TextOutput {
    /**
     * This is the same object passed to the superclass, typed as HttpURLConnection for the
     * HTTP-only calls.
     */
    protected HttpURLConnection connection2 = null;

    protected HttpConnectionImpl(HttpURLConnection httpConnection) {
        super(httpConnection);
        this.connection2 = httpConnection;
    }

    @Override
    public final void execute() throws IOException {
        // execute closes the connection.
        connection2.disconnect();
    }

    /**
     * The method and the headers must be set before the connection is opened.
     */
    @Override
    public final void writeLine(String requestMethod) throws IOException {
        connection2.setRequestMethod(requestMethod);
    }

    @Override
    public final void writeEntry(String header, String value) throws IOException {
        connection2.setRequestProperty(header, value);
    }
}
