/*
 * Pauses the device during play and checks the level music pauses, the game drops to the menu with
 * Continue highlighted, and no sound starts while away. On resume the menu music plays, and 5
 * continues the same game with its score kept.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest extends GameTest {
    @Test
    public void pausingPlayStopsTheSoundAndResumesOnTheMenuWithContinue() throws Exception {
        startToMenu(true);
        device.key("5");
        waitFor(() -> device.news().contains("sound start_level.mid: STARTED"));
        waitFor(() -> GameState.inGame && !GameState.loadingVisible && !GameState.menuVisible);
        game.score = 55; // the game so far
        device.pause();
        // news returns only events since its previous call, so this sees just the pause, and the
        // check after the 500 ms idle sees only what happened while away.
        assertTrue(device.news().contains("sound start_level.mid: PAUSED"));
        assertTrue(GameState.menuVisible && GameState.continueAvailable);
        assertFalse(GameState.inGame);
        assertEquals(1, GameState.menuIndex);
        device.idle(500);
        assertFalse(device.news().toString().contains("STARTED")); // silent while away
        device.resume();
        waitFor(() -> device.news().contains("sound menu.mid: STARTED"));
        waitFor(() -> shows(0x56264d, 150, MenuTest.row(1)));
        device.key("5");
        waitFor(() -> GameState.inGame && !GameState.menuVisible);
        assertEquals(55, game.score);
    }
}
