package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class SiteQuestionTest extends GameTest {
    @Test
    public void siteQuestionAtStartOpensTheSiteOnYes() throws Exception {
        device = new Device(240, 320);
        // SSITEURL and SSITEQ as loadConfig sets them; read once the intro ends, 3.5 s after loading
        waitFor(() -> GameState.instance != null && GameState.menuLabels != null);
        game = GameState.instance;
        GameState.ssiteQuestions = GameState.splitText(230, "VISIT OUR SITE?", GameState.fontLarge);
        GameState.ssitePath = "http://site.example/games";
        waitFor(() -> GameState.netStarted);
        device.idle(200);
        assertTrue(shows(0xd03030, 5, 5)); // the question on the FILC ground
        assertFalse(game.timedOut); // not the sound question yet
        device.key("LSK");
        waitFor(() -> device.news().contains("intent android.intent.action.VIEW http://site.example/games"));
        waitFor(() -> game.loadDone && game.timedOut && !GameState.netStarted); // then the sound question
        assertTrue(game.running);
    }
}
