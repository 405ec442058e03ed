/*
 * Starts a new game, sets level 7, drives the cursor with park and steer until a cut passes the
 * goal, then plays the curtain and the last key. With no next level the game ends instead: the
 * level stays 7, the score equals the end-screen sum, there is no game to continue, name entry
 * opens and the game-over tune plays.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

/** finishLevel on level 7: no level 8; the game ends, the area bonus counted once. */
public class LastLevelTest extends PlayBase {
    @Test
    public void finishingLevelSevenEndsTheGame() throws Exception {
        startToMenu(true);
        newGame();
        // Set after newGame has reached play, so the game still runs on level 1's field but counts
        // as level 7 when it ends.
        game.level = 7;
        park(50, 3);
        steer("8", () -> game.cursorY >= 20);
        steer("6", () -> game.levelEnding && game.levelEndTimer > 5);
        device.key("5");
        waitFor(() -> game.introAnimating);
        waitFor(() -> !game.introAnimating);
        // The expected total is read from the bonus fields before the last key; a new game starts
        // at score 0, so an equal score means each part was added exactly once.
        int score = game.timeBonus + 5 * 5000 + game.levelBonus;
        device.key("5");
        waitFor(() -> !GameState.inGame);
        assertEquals(7, game.level);
        assertEquals(score, game.score);
        assertFalse(GameState.continueAvailable); // no game to continue
        assertTrue(game.nameEntryActive); // a new high score
        waitFor(() -> device.news().contains("sound game_over.mid: STARTED"));
    }
}
