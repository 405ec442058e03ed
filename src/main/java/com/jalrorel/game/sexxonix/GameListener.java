package com.jalrorel.game.sexxonix;

/**
 * Adds nothing to CompositeListener.
 */
public interface GameListener extends CompositeListener {
}
