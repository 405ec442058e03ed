/*
 * Checks each way to die. A trail loop, a ball stepped on and an enemy on the border each cost one
 * life, after which the trail is cleared and the player returns to where the trail began. A
 * meeting on the last life shows GAME OVER, leaves play and offers no continue.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

/** The deaths: crossing one's own trail, stepping onto a ball, meeting an enemy; the last one ends the game. */
public class CollisionTest extends PlayBase {
    @Test
    public void eachContactCostsOneLifeAndTheLastEndsTheGame() throws Exception {
        startToMenu(true);
        newGame();
        park(50, 120);

        // A loop back across one's own trail.
        steer("8", () -> game.cursorY >= 20);
        steer("6", () -> game.cursorX >= 30);
        int row = game.cursorY;
        steer("2", () -> game.cursorY <= row - 10);
        steer("4", () -> game.cursorX <= 20);
        steer("8", () -> game.dying);
        assertEquals(4, game.lifeCount);
        waitFor(() -> !game.dying);
        // After the death the player is back where the trail left the border: column 0 at the
        // trail's row.
        assertEquals(0, game.cursorX);
        assertEquals(row, game.cursorY);
        assertEquals(64240, openArea()); // the trail is gone

        // Walking into a ball while drawing.
        steer("6", () -> game.drawing);
        GameObject ball = game.blocks[0];
        // The ball is put just ahead of the drawing player, so the next steps run into it.
        ball.y = game.cursorY - 2;
        ball.x = game.cursorX + 8;
        waitFor(() -> game.dying);
        assertEquals(3, game.lifeCount);
        waitFor(() -> !game.dying);
        ball.x = 50;
        ball.y = 120;

        // An enemy running down the left border meets the player there; it starts again from a corner.
        GameObject enemy = new GameObject(-3, 2, null);
        enemy.movingLeft = enemy.movingDown = true;
        game.enemies = new GameObject[] {enemy};
        waitFor(() -> game.dying);
        assertEquals(2, game.lifeCount);
        // After the hit the enemy restarts near the far bottom-right corner.
        assertTrue(enemy.x > 200 && enemy.y > 250);
        waitFor(() -> !game.dying);

        // The last life.
        game.lifeCount = 1;
        enemy.x = 2 * game.cursorX;
        enemy.y = 2 * game.cursorY;
        waitFor(() -> GameState.gameOver);
        assertEquals(0, game.lifeCount);
        waitFor(() -> !GameState.inGame); // GAME OVER, then the game ends
        assertFalse(GameState.continueAvailable);
    }
}
