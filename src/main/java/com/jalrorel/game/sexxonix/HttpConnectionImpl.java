/*
 * Adapts an HttpURLConnection to the HttpConnection interface. close disconnects, and the request
 * method and headers pass straight through to the JDK connection.
 */
package com.jalrorel.game.sexxonix;

import java.io.IOException;
import java.net.HttpURLConnection;

final class HttpConnectionImpl extends ContentConnectionWrapper implements HttpConnection {
    /**
     * Kept typed as HttpURLConnection so the HTTP-specific calls need no cast.
     */
    protected HttpURLConnection httpConnection = null;

    protected HttpConnectionImpl(HttpURLConnection httpConnection) {
        super(httpConnection);
        this.httpConnection = httpConnection;
    }

    @Override
    public final void close() throws IOException {
        httpConnection.disconnect();
    }

    @Override
    public final void setRequestMethod(String requestMethod) throws IOException {
        httpConnection.setRequestMethod(requestMethod);
    }

    @Override
    public final void setRequestProperty(String header, String value) throws IOException {
        httpConnection.setRequestProperty(header, value);
    }
}
