package com.jalrorel.game.sexxonix;

import java.io.IOException;

/**
 * A unit of work that may fail with IOException, leaving the caller to handle the exception.
 */
public interface IoAction
{
	void execute() throws IOException;
}
