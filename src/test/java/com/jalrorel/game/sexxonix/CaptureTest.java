/*
 * Checks which side a finished trail takes. The side without balls is taken, whichever side the
 * region walk meets first. With a ball on each side, only the trail's own cells go. Each step
 * compares the free area with an independent count from openArea, then checks progress, the level
 * bonus and the drawn picture. A bare EdgeSet with a corner point inside its top edge must lay out
 * without looping forever.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

/** buildGrid, TrailUpdater.relayoutPath and EdgeList: which side is taken, the open area, percent and area bonus. */
public class CaptureTest extends PlayBase {
    @Test
    public void theSideWithoutBallsIsTakenWhicheverTheWalkMeetsFirst() throws Exception {
        startToMenu(true);
        newGame();
        // Over 100 percent is never reached, so no level end interrupts the steps.
        game.goal = 101; // no level end in between
        park(10, 60); // both balls at cells 11-14, rows 61-64

        // A notch at the top-left corner: its region holds cell (1, 1), so the walk meets it first.
        steer("8", () -> game.cursorY >= 20);
        steer("6", () -> game.cursorX >= 20);
        int row = game.cursorY;
        steer("2", () -> game.cursorY == 0);
        settle();
        // The open area counts 4 per cell, so a notch of col by row cells removes 4*col*row; for
        // col = row = 20 that is 1600, leaving 62640.
        int col = game.cursorX, notch = 4 * col * row;
        assertEquals(64240 - notch, game.freeArea);
        assertEquals(game.freeArea, openArea());

        // Across the field below the balls: the walk meets the balls' side first, the lower side goes.
        steer("6", () -> game.cursorX == 111);
        steer("8", () -> game.cursorY >= 100);
        steer("4", () -> game.drawing);
        int row2 = game.cursorY;
        waitFor(() -> game.cursorX == 0);
        settle();
        // The taken lower part is measured from the trail row down, and the earlier notch still
        // counts.
        assertEquals(4 * 110 * (row2 - 1) - notch, game.freeArea);
        assertEquals(game.freeArea, openArea());
        assertEquals(1, game.levels.length);

        // With a ball on each side nothing is taken but the trail itself.
        game.blocks[1].x = 80;
        steer("2", () -> game.cursorY == 0);
        steer("6", () -> game.cursorX >= 50);
        steer("8", () -> game.drawing);
        int free = game.freeArea;
        waitFor(() -> game.cursorY == row2);
        settle();
        // Only the trail column of row2 - 1 cells, 4 each, is removed.
        assertEquals(free - 4 * (row2 - 1), game.freeArea);
        assertEquals(game.freeArea, openArea());
        assertEquals(2, game.levels.length);

        // With integer division, a free area of 32120 gives 100 - 50 = 50.
        assertEquals(100 - game.freeArea * 100 / 64240, game.progress);
        assertEquals((int) ((64240L - game.freeArea) * 152333 / 64240), game.levelBonus);
        assertTrue(cover(40, 120) && cover(180, 120) && picture(40, 2 * row2 + 20));
    }

    @Test
    public void aNotchWhoseTopEdgeHasACornerPointInItsMiddleIsCutUpWithoutHanging() throws Exception {
        GameState g = bareGame();
        // A 30x20 region with a 10x10 notch from below; its top edge is two edges at y 10, and the left side two at x 0.
        g.levels = new EdgeSet[] {new EdgeSet(new int[] {0, 0, 30, 0, 30, 20, 20, 20, 20, 10, 15, 10, 10, 10, 10, 20, 0, 20, 0, 5})};
        // ends checks that relayoutPath returns; the polygon's top edge at y 10 is split at (15,
        // 10).
        assertTrue(ends(() -> new TrailUpdater(g).relayoutPath(0)));
    }
}
