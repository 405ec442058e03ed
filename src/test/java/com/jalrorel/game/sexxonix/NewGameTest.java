/*
 * Starts play from the menu with 5 and checks the first level, lives and score. With a game in
 * progress, New game asks first: RSK keeps the game and the menu with Continue, and LSK starts
 * again from level 1 with the score reset. The highlight colour at row 0 tells whether the list or
 * the question is drawn.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameTest {
    void waitForPlay() {
        waitFor(() -> GameState.inGame && !GameState.loadingVisible && !GameState.menuVisible);
    }

    @Test
    public void newGameStartsPlayAndAsksFirstWhileAGameIsInProgress() throws Exception {
        startToMenu(true);
        // The menu opens on New game and no game is in progress, so 5 starts play with no
        // question.
        device.key("5");
        waitForPlay();
        assertEquals(1, game.level);
        assertEquals(5, game.lifeCount);
        assertEquals(0, game.score);
        // A non-zero score marks the game so that a reset can be told from a kept game.
        game.score = 1234; // the game so far
        device.key("LSK");
        assertTrue(GameState.menuVisible && GameState.continueAvailable);
        device.key("UP");
        assertEquals(0, GameState.menuIndex);
        waitFor(() -> shows(0x56264d, 150, MenuTest.row(0)));
        // With a game in progress, New game asks first; no goes back to the menu with the game kept.
        device.key("5");
        assertTrue(GameState.newGameConfirm);
        // While the question is up the list is not drawn, so row 0 loses its highlight.
        waitFor(() -> !shows(0x56264d, 150, MenuTest.row(0))); // the question, without the list
        device.key("RSK");
        assertFalse(GameState.newGameConfirm);
        assertTrue(GameState.menuVisible && GameState.continueAvailable && game.running);
        waitFor(() -> shows(0x56264d, 150, MenuTest.row(0)));
        device.key("DOWN"); // Continue is on offer now
        assertEquals(1, GameState.menuIndex);
        device.key("UP");
        device.key("5");
        assertTrue(GameState.newGameConfirm);
        // Asking alone changes nothing: the score is still the old game's.
        assertEquals(1234, game.score);
        // Yes starts a new game from level 1.
        device.key("LSK");
        waitForPlay();
        assertEquals(0, game.score);
        assertEquals(1, game.level);
    }
}
