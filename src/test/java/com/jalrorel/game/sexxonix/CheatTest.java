/*
 * Checks the typed cheat on the menu. The wrong sequence 4-8-3 does nothing, while 4-6-3 turns on
 * infinite lives and writes CHEAT ON in the foot band. A death from crossing the trail then keeps
 * all five lives, and # ends the level with the score the test expects.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest extends PlayBase {
    /** Light pixels in the band at the foot of the screen, where CHEAT ON is written. */
    int lightAtFoot() {
        int n = 0;
        for (int y = 300; y < 320; y++)
            for (int x = 60; x < 180; x++)
                if ((ShadowSurface.frame.getPixel(x, y) & 0xff) > 0xc0) n++;
        return n;
    }

    @Test
    public void fourSixThreeGivesEndlessLivesAndHashCompletesTheLevel() throws Exception {
        startToMenu(true);
        // A wrong second key must leave the cheat off and the band dark.
        for (String k : new String[] {"4", "8", "3"}) device.key(k); // a wrong second key
        device.idle(300);
        assertFalse(game.infiniteLives);
        assertEquals(0, lightAtFoot());
        for (String k : new String[] {"4", "6", "3"}) device.key(k);
        waitFor(() -> game.infiniteLives);
        device.idle(300);
        assertTrue(lightAtFoot() > 30); // CHEAT ON

        choose(0);
        waitFor(this::playing);
        park(50, 120);
        steer("8", () -> game.cursorY >= 20); // a loop across the own trail
        steer("6", () -> game.cursorX >= 30);
        steer("2", () -> game.cursorY <= 10);
        steer("4", () -> game.cursorX <= 20);
        steer("8", () -> game.dying);
        // Still 5 lives after the death, because the lives are endless.
        assertEquals(5, game.lifeCount);
        waitFor(() -> !game.dying);

        device.key("#");
        waitFor(() -> game.level == 2 && playing());
        assertEquals(5 * 5000, game.score);
    }
}
