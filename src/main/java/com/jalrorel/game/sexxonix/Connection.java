/*
 * Base contract for connection types: an explicit close only.
 */
package com.jalrorel.game.sexxonix;

import java.io.IOException;

/**
 * A connection that the caller closes; closing may fail with IOException.
 */
public interface Connection
{
	void close() throws IOException;
}
