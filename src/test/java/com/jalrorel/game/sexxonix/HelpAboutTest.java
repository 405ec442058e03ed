package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest extends GameTest {
    /** Whether text (near-white glyph pixels) shows in the page's line i. */
    private boolean lineShows(int i) {
        int h = GameState.fontLarge.getHeight();
        int top = ScreenRenderer.headerY + 240 / 50 - 1 + GameState.screen.leftMargin + i * (h - 1);
        for (int y = top; y < top + h; y++)
            for (int x = 3; x < 100; x++) if (shows(0xffffff, x, y)) return true;
        return false;
    }

    @Test
    public void helpAndAboutScrollByKeysAndDragAndAboutShowsTheVersion() throws Exception {
        device = new Device(240, 320);
        waitFor(() -> GameState.instance != null && GameState.instance.config != null);
        game = GameState.instance;
        // a help text longer than the page, before loadGameResources wraps it (after the 3 s of splashes)
        String help = game.config.getText("HLP_TXT");
        game.config.entries.put("HLP_TXT", help + "#" + help);
        waitFor(() -> game.loadDone && game.timedOut);
        device.key("LSK");
        waitFor(() -> GameState.menuVisible && !game.loadDone && !game.toggleSound);

        choose(3);
        waitFor(() -> GameState.helpVisible && ScreenRenderer.overflow);
        device.idle(200);
        assertTrue(lineShows(0));
        device.key("DOWN");
        waitFor(() -> ScreenRenderer.scrollOffset == 1);
        device.key("UP");
        waitFor(() -> ScreenRenderer.scrollOffset == 0);
        device.swipe(100, 250, 100, 190); // dragging up moves the text on
        assertTrue(ScreenRenderer.scrollOffset > 1);
        device.swipe(100, 150, 100, 250);
        assertEquals(0, ScreenRenderer.scrollOffset);
        device.key("RSK");
        waitFor(() -> !GameState.helpVisible && GameState.menuVisible);

        choose(5);
        waitFor(() -> GameState.aboutPageShown);
        assertEquals("VERSION 1.0", GameState.screen.creditLines.lastElement());
        device.idle(300);
        assertTrue(lineShows(2)); // the version line is drawn
        device.key("RSK");
        waitFor(() -> !GameState.aboutPageShown);
        assertEquals(5, GameState.menuIndex);
    }
}
