/*
 * The site question is set up before the intro ends. The test checks that it shows ahead of the
 * sound question, answers yes with the left soft key and expects a view intent for ssitePath,
 * after which the sound question follows.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class SiteQuestionTest extends GameFlow {
    @Test
    public void siteQuestionAtStartOpensTheSiteOnYes() throws Exception {
        // SSITEURL and SSITEQ as loadConfig sets them; read once the intro ends
        startWith(() -> {
            // The question is wrapped to 230 pixels in the large font.
            GameState.ssiteQuestions = GameState.splitText(230, "VISIT OUR SITE?", GameState.fontLarge);
            GameState.ssitePath = "http://site.example/games";
        });
        waitFor(() -> GameState.sitePromptShown);
        device.idle(200);
        assertTrue(shows(0xd03030, 5, 5)); // the question on the FILC ground
        assertFalse(game.soundQuestionShown); // not the sound question yet
        // Drawn text must appear both in the question's area and in the bottom-left corner where
        // YES sits.
        assertTrue(ink(0, 140, 240, 165) && ink(0, 305, 60, 320)); // the question and YES
        device.key("LSK");
        waitFor(() -> device.news().contains("intent android.intent.action.VIEW http://site.example/games"));
        waitFor(() -> game.loadDone && game.soundQuestionShown && !GameState.sitePromptShown); // then the sound question
        assertTrue(game.running);
    }
}
