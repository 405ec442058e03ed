/*
 * Checked exception type carrying no message, cause or other data.
 */
package com.jalrorel.game.sexxonix;

public final class ResourceException extends Exception {
	
	public ResourceException() {
		super();
	}
}
