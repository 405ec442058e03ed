/*
 * Seeds two saved entries, opens entry 2 and checks the table shows them, then closes it. It then
 * sets the global-score fields directly and chooses entry 2 again, which now asks a YES/NO
 * question first; LSK answers yes and the view intent for the URL is sent.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

/** Menu 2 shows the saved table; with a global-score URL it asks first, and yes opens the URL. */
public class HighScoresMenuTest extends TableTest {
    @Test
    public void menuTwoShowsTheSavedTableOrAsksToOpenTheGlobalScores() throws Exception {
        saved("ANN", "5000", "BOB", "300");
        startToMenu(true);
        choose(2);
        waitFor(this::tableShown);
        assertEquals("ANN", game.highScores.names[0]);
        assertEquals("300", game.highScores.scores[1]);
        device.key("RSK");
        // The table is gone once resultReady is false and the box where it drew text is blank.
        waitFor(() -> !GameState.resultReady && !ink(130, 92, 178, 106));

        // What loadConfig fills from WapJava 1, GLOBSCRURL and GLOBSCRQSTN.
        GameState.globalScoreOn = true;
        game.globalScoreUrl = "http://scores.example/top";
        game.globalScoreQuestions = GameState.splitText(230, "SEE THE WORLD TABLE?", GameState.fontLarge);
        // Each call returns only the events since the previous one, so this drops what has
        // happened so far and the later contains test sees only new events.
        device.news();
        choose(2);
        assertTrue(GameState.globalScoreRequested);
        // The two boxes are the bottom-left and bottom-right corners of the 240x320 frame, where
        // the YES and NO labels sit.
        waitFor(() -> ink(0, 305, 30, 320) && ink(200, 305, 240, 320)); // YES and NO
        device.key("LSK");
        waitFor(() -> device.news().contains("intent android.intent.action.VIEW http://scores.example/top"));
        assertFalse(GameState.globalScoreRequested || GameState.resultReady);
    }
}
