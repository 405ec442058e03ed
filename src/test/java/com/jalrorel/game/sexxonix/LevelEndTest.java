/*
 * Reaches level 1's goal by a cut below parked balls, then checks the end screen's figures and
 * time bonus, the curtain that shows the whole picture, and that the next key starts level 2 with
 * the bonuses added and the start tune played.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest extends PlayBase {
    @Test
    public void theGoalShowsTheFiguresThenTheCurtainThenTheNextLevel() throws Exception {
        startToMenu(true);
        newGame();
        park(50, 3); // balls at the top: a cut below them takes over 75%
        steer("8", () -> game.cursorY >= 20);
        steer("6", () -> game.levelEnding && game.levelEndTimer > 5);
        assertTrue(game.levelEnd); // the figures, over the cover on the whole field
        // The time bonus is 200 points per second under 160: after 10 seconds it is 200 * 150 =
        // 30000.
        assertEquals(200 * (160 - game.elapsedSeconds), game.timeBonus);
        assertTrue(cover(30, 250));
        waitFor(() -> device.news().contains("sound end_level.mid: STARTED"));

        device.key("5"); // the curtain
        waitFor(() -> game.introAnimating);
        waitFor(() -> !game.introAnimating);
        device.idle(100);
        assertTrue(picture(30, 250) && picture(30, 20)); // the whole picture
        // The curtain alone does not advance the level; only the next key does.
        assertTrue(game.levelEnding && game.level == 1); // still on the end screen

        // Taken before the key, because the next level starts from these fields; the score was 0
        // until now.
        int score = game.timeBonus + 5 * 5000 + game.levelBonus;
        device.key("5"); // the next level
        waitFor(() -> game.level == 2 && playing());
        assertEquals(score, game.score);
        assertEquals(64240, game.freeArea);
        assertEquals(3, game.blocks.length);
        waitFor(() -> device.news().contains("sound start_level.mid: STARTED"));
    }
}
