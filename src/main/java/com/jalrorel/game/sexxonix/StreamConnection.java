/*
 * Combines StreamSource and OutputStreamProvider into one type with no added members.
 */
package com.jalrorel.game.sexxonix;

public interface StreamConnection extends StreamSource, OutputStreamProvider {
}
