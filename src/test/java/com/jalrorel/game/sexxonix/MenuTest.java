/*
 * Checks menu movement by digit keys and the D-pad, with Continue skipped and both ends wrapping,
 * then taps, the choosing keys, the back key and the soft keys. After each move, lit polls the
 * frame until the highlight colour shows on the chosen row and on no other, so both the state and
 * the drawing are checked.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameTest {
    /** The menu row i as the 240x320 frame lays it out: its label's middle, 22 px apart. */
    static int row(int i) {
        // Row 0 is at y 100 and row 3 at 166; row(-2) gives 56, above the first row.
        return 100 + 22 * i;
    }

    /** Whether the frame shows the highlight bar (FILM) on row i and on no other row. */
    boolean lit(int i) {
        // Each row is sampled at x 150 only; any row other than i that shows the colour makes this
        // false.
        for (int r = 0; r < GameState.menuLabels.length; r++)
            if (shows(0x56264d, 150, row(r)) != (r == i)) return false;
        return true;
    }

    void moves(String key, int to) {
        device.key(key);
        // The key name is the failure message, so a failed step says which key went wrong.
        assertEquals(key, to, GameState.menuIndex);
        waitFor(() -> lit(to));
    }

    @Test
    public void keysAndTapsMoveTheHighlightAndChooseTheEntry() throws Exception {
        startToMenu(true);
        waitFor(() -> lit(0));
        // Down and up by 8/2 and the D-pad; Continue is skipped with no game; both ends wrap.
        moves("8", 2);
        moves("DOWN", 3);
        moves("2", 2);
        moves("UP", 0);
        // UP from the first row wraps to 6, the last of the seven entries.
        moves("UP", 6);
        moves("RIGHT", 0);
        moves("LEFT", 6);
        moves("DOWN", 0);
        // A tap highlights its row; Continue (no game) and the space above the rows take no tap.
        device.tap(120, row(3));
        assertEquals(3, GameState.menuIndex);
        waitFor(() -> lit(3));
        device.tap(120, row(1));
        // Row 1 is Continue with no game and row(-2) is above the list; neither tap moves the
        // highlight.
        device.tap(120, row(-2));
        assertEquals(3, GameState.menuIndex);
        assertFalse(GameState.helpVisible);
        // A second tap on it chooses it (Help); 5 closes the page.
        device.tap(120, row(3));
        assertTrue(GameState.helpVisible);
        // The page is drawn over the list, so the highlight colour leaves row 3.
        waitFor(() -> !shows(0x56264d, 150, row(3)));
        device.key("5");
        assertFalse(GameState.helpVisible);
        waitFor(() -> lit(3));
        // Centre chooses too; the back key closes the page without leaving the menu.
        device.key("CENTER");
        assertTrue(GameState.helpVisible);
        device.key("BACK");
        assertFalse(GameState.helpVisible);
        assertTrue(game.running);
        // The left soft key chooses: Sound turns the sound off, its label changes and the music stops.
        moves("DOWN", 4);
        waitFor(() -> device.news().contains("sound menu.mid: STARTED"));
        device.key("LSK");
        // The label is tested by reference: it must be the soundOffLabel object itself.
        waitFor(() -> !SoundManager.enabled && GameState.menuLabels[4] == GameState.soundOffLabel);
        waitFor(() -> device.news().contains("sound menu.mid: PAUSED"));
        // 5 chooses: About.
        moves("DOWN", 5);
        device.key("5");
        assertTrue(GameState.aboutPageShown);
        // A tap on the right corner of the bottom band is the right soft key: it closes the page.
        device.tap(230, 315);
        assertFalse(GameState.aboutPageShown);
        assertTrue(GameState.menuVisible && game.running);
    }
}
