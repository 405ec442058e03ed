/*
 * Opens the Help page (menu entry 3) with a help text made longer than the page, and checks it
 * scrolls a line at a time by DOWN and UP and further by drags. Then it opens About (entry 5),
 * checks the credits end in the version line and that the line is drawn, and that closing About
 * leaves the menu on its entry.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest extends GameFlow {
    /** Whether text shows in the page's line i. */
    private boolean lineShows(int i) {
        int h = GameState.fontLarge.getHeight();
        int top = ScreenRenderer.headerY + 240 / 50 - 1 + GameState.screen.leftMargin + i * (h - 1);
        return ink(3, top, 100, top + h);
    }

    @Test
    public void helpAndAboutScrollByKeysAndDragAndAboutShowsTheVersion() throws Exception {
        // a help text longer than the page, in place before loadGameResources wraps it
        startWith(() -> {
            String help = game.config.getText("HLP_TXT");
            // Two copies of the help text make it overflow the page, which sets
            // ScreenRenderer.overflow and allows scrolling.
            game.config.entries.put("HLP_TXT", help + "#" + help);
        });
        toMenu();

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
        // A 100-pixel drag down is more than the earlier 60-pixel drag up, and the offset ends at
        // exactly 0, so it does not go past the first line.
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
