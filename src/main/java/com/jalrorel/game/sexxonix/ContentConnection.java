package com.jalrorel.game.sexxonix;

/**
 * Adds nothing to StreamConnection.
 */
public interface ContentConnection extends StreamConnection {
}
