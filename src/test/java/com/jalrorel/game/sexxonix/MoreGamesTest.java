/*
 * Gives the menu an eighth entry and a URL, as a WAP_URL setting would, and checks that choosing
 * the entry opens the browser through a view intent. Once a question is set, the same choice asks
 * first and LSK opens the URL; afterwards the last entry still finishes the activity.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoreGamesTest extends GameTest {
    @Test
    public void wapUrlAddsMoreGamesWhichOpensTheBrowserAfterTheWapQuestion() throws Exception {
        startToMenu(true);
        // what loadConfig sets for WAP_URL (an eighth menu entry, MGAMES before EXIT) and WAPQ
        String url = "http://wap.example/more";
        String[] labels = GameState.menuLabels;
        // Eight labels: the new entry at index 6 moves the old last entry to 7.
        GameState.menuLabels = new String[] {labels[0], labels[1], labels[2], labels[3], labels[4], labels[5], "MORE GAMES", labels[6]};
        GameState.wapUrl = url;
        // With no question set yet, choosing the entry sends the intent at once and the game keeps
        // running.
        choose(6);
        waitFor(() -> device.news().contains("intent android.intent.action.VIEW " + url));
        assertTrue(game.running);

        GameState.wapQuestion = GameState.splitText(230, "MORE GAMES?", GameState.fontLarge);
        // The highlight is still on entry 6, so 5 chooses it again, this time with the question.
        device.key("5");
        waitFor(() -> GameState.wapPromptShown && game.wapPromptOpen);
        assertFalse(device.news().stream().anyMatch(s -> s.startsWith("intent")));
        device.key("LSK");
        waitFor(() -> device.news().contains("intent android.intent.action.VIEW " + url));
        assertFalse(GameState.wapPromptShown);
        // the menu is back; the last entry still exits
        device.key("DOWN");
        device.key("5");
        waitFor(() -> device.news().contains("activity: finishing"));
    }
}
