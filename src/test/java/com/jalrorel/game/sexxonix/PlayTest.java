/*
 * One trail on level 1 closes against the border and takes the ball-free strip. The test checks
 * the area, progress, picture, bar and sound. A second trail is then cut by a ball, and the test
 * checks the lost life, the return to the trail's start and that nothing was taken. Last, #
 * without the cheat must leave the level unfinished.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends PlayBase {
    @Test
    public void aClosedTrailUncoversTheEmptySideAndABallOnTheTrailCostsALife() throws Exception {
        startToMenu(true);
        newGame();
        // All balls sit at cell row 120, below the row the first trail follows, so the part above
        // holds no ball and is the one taken.
        park(50, 120);
        device.idle(100);
        int bar = bar();
        device.key("DOWN"); // the D-pad runs the player down the left border
        waitFor(() -> game.cursorY >= 20);
        device.swipe(60, 150, 160, 150); // a swipe turns it right, into the field
        waitFor(() -> game.drawing);
        int row = game.cursorY;
        settle();
        // The strip above the trail, without balls, is taken; the picture shows there.
        assertEquals(220 * (292 - 2 * row), game.freeArea);
        // Progress is the percentage taken, and integer division rounds the open share down.
        assertEquals(100 - game.freeArea * 100 / game.totalCells, game.progress);
        assertTrue(game.progress > 0);
        assertTrue(picture(110, row) && cover(30, 2 * row + 40));
        assertNotEquals(bar, bar()); // score and progress redrawn
        assertTrue(device.news().contains("sound snd_lineclosed.mid: STARTED"));

        // Down the right border, then left into the field; a ball runs up into the trail.
        steer("8", () -> game.cursorY >= row + 10);
        steer("4", () -> game.cursorX <= 95);
        int start = game.targetY;
        bar = bar();
        GameObject ball = game.blocks[0];
        // The ball is placed one row under the player's new trail and set moving up, so it meets
        // the trail on its next step.
        ball.x = 100;
        ball.y = game.cursorY + 1;
        ball.movingUp = true;
        waitFor(() -> game.dying); // the shake
        assertEquals(4, game.lifeCount);
        waitFor(() -> !game.dying);
        ball.movingUp = false;
        assertEquals(111, game.cursorX); // back where the trail began
        // The player returns to the row recorded through targetY before the ball was released.
        assertEquals(start, game.cursorY);
        assertEquals(220 * (292 - 2 * row), game.freeArea); // the trail is undone, nothing taken
        // Undoing the trail must also restore the grid, so its open cells again agree with
        // freeArea.
        assertEquals(game.freeArea, openArea());
        assertTrue(device.news().contains("sound snd_death.mid: STARTED"));
        device.idle(150);
        assertNotEquals(bar, bar()); // lives redrawn

        device.key("#"); // without the cheat # does nothing
        device.idle(300);
        assertFalse(game.levelComplete);
        assertEquals(1, game.level);
    }
}
