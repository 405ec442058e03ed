/*
 * Opens a URL connection for a given mode and wraps it in this package's Connection type. HTTP
 * connections get HttpConnectionImpl and other connections get UrlConnectionWrapper; open simply
 * delegates to createConnection.
 */
package com.jalrorel.game.sexxonix;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class ConnectionFactory {

    public static Connection open(String url, int mode) throws IOException {
        return createConnection(url, mode);
    }

    private static Connection createConnection(String url, int mode) throws IOException {
        URLConnection connection;
        if (url == null) {
            throw new IllegalArgumentException();
        }

        URL parsed;
        try {
            parsed = new URL(url);
        } catch (MalformedURLException e) {
            // A malformed URL is reported as StreamException, so callers see this package's
            // exception rather than MalformedURLException.
            throw new StreamException();
        }

        connection = parsed.openConnection();
        connection.setUseCaches(false);
        // Mode 1 enables input, 2 enables output and 3 enables both; any other value leaves both
        // disabled.
        connection.setDoInput(mode == 1 || mode == 3);
        connection.setDoOutput(mode == 2 || mode == 3);

        if (connection instanceof HttpURLConnection) {
            return new HttpConnectionImpl((HttpURLConnection)connection);
        } else if (connection instanceof URLConnection) {
            return new UrlConnectionWrapper(connection);
        } else {
            return null;
        }
    }
}
