/*
 * Checked exception type with no message, cause or extra fields.
 */
package com.jalrorel.game.sexxonix;

public final class LoadException extends Exception {
	
	public LoadException() {
		super();
	}
}
