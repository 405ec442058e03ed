/*
 * Lets a java.net URLConnection stand wherever a ContentConnection is required, with all behaviour
 * inherited from UrlConnectionWrapper.
 */
package com.jalrorel.game.sexxonix;

import java.net.URLConnection;

/**
 * A UrlConnectionWrapper that is also a ContentConnection. It adds only a constructor.
 */
class ContentConnectionWrapper
        extends UrlConnectionWrapper
        implements ContentConnection {

    protected ContentConnectionWrapper(URLConnection connection) {
        super(connection);
    }

}
