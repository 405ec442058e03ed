/*
 * Static state shared by input handling and the game loop: direction flags, bonus movement
 * modifiers, and the player sprite with its half sizes.
 */
package com.jalrorel.game.sexxonix;

/**
 * The player's state: the held direction, the bonus effects on moving, and the player sprite.
 */
public final class Keys {
	// Set by KeyHandler on the UI thread, read by the game loop
	public static volatile boolean dirUp, dirDown, dirLeft, dirRight;
	// Controls inverted
	public static boolean cycleEnabled = false;
	/**
	 * Set by the double-speed pick-up.
	 */
	public static boolean doubleStep = false;
	// Milliseconds between moves
	public static int moveDelay = 25;
	public static SpriteSheet playerSprite;
	public static int playerHalfWidth, playerHalfHeight;
}
