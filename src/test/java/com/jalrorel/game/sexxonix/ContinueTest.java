/*
 * Checks that LSK, RSK and the on-screen MENU button each leave play for the menu with Continue
 * highlighted and the score kept. Each way back, by 5, a tap on Continue or CENTER, resumes the
 * same game at level 1 with its score.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest extends GameTest {
    void waitForPlay() {
        waitFor(() -> GameState.inGame && !GameState.loadingVisible && !GameState.menuVisible);
        // Play counts as back only once the highlight colour is gone from the Continue row.
        waitFor(() -> !shows(0x56264d, 150, MenuTest.row(1)));
    }

    /** Play has been left for the menu, with Continue highlighted and the game kept. */
    void onMenuAtContinue() {
        assertTrue(GameState.menuVisible && GameState.continueAvailable);
        assertFalse(GameState.inGame);
        // Index 1 is Continue.
        assertEquals(1, GameState.menuIndex);
        waitFor(() -> shows(0x56264d, 150, MenuTest.row(1)));
        // The game is kept: the score set during play is still there.
        assertEquals(777, game.score);
    }

    @Test
    public void softKeysAndTheMenuButtonLeavePlayAndContinueGoesBack() throws Exception {
        startToMenu(true);
        device.key("5");
        waitForPlay();
        game.score = 777; // the game so far
        device.key("LSK");
        onMenuAtContinue();
        device.key("5");
        waitForPlay();
        device.key("RSK");
        onMenuAtContinue();
        device.tap(120, MenuTest.row(1)); // a tap on the highlighted Continue chooses it
        waitForPlay();
        device.tap(205, 280); // the MENU button in the corner of the field
        onMenuAtContinue();
        device.key("CENTER");
        waitForPlay();
        assertEquals(777, game.score);
        assertEquals(1, game.level);
    }
}
