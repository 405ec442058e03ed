package com.jalrorel.game.sexxonix;

import java.net.URLConnection;

/**
 * A UrlConnectionWrapper that is also a GameListener. It adds only a constructor.
 */
class ProxiedConnection
        extends UrlConnectionWrapper
        implements GameListener {

    protected ProxiedConnection(URLConnection connection) {
        super(connection);
    }

}
