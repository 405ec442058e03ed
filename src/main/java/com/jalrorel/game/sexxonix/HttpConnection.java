/*
 * Builds on ContentConnection for HTTP use.
 */
package com.jalrorel.game.sexxonix;

import java.io.IOException;

/**
 * An HTTP ContentConnection: the request method and headers. Both setters may throw IOException.
 */
public interface HttpConnection extends ContentConnection {
	/**
	 * The method is passed as a plain string.
	 */
	public abstract void setRequestMethod(String method) throws IOException;

	public abstract void setRequestProperty(String header, String value) throws IOException;
}
