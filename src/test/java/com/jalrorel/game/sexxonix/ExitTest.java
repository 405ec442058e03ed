/*
 * Checks that the last menu entry, EXIT, stops the game loop thread, clears running, finishes the
 * activity and releases the menu music.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameTest {
    @Test
    public void theLastMenuEntryEndsTheApp() throws Exception {
        startToMenu(true);
        // Taken before exiting, because the field may no longer hold the thread afterwards.
        Thread loop = game.loopThread;
        assertEquals("EXIT", GameState.menuLabels[6]);
        choose(6);
        waitFor(() -> !loop.isAlive());
        assertFalse(game.running);
        assertTrue(device.activity.isFinishing());
        // END is the player state after release.
        assertTrue(device.news().contains("sound menu.mid: END")); // the clips are released
    }
}
