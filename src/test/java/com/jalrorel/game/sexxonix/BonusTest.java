/*
 * Checks two pick-ups. A points piece on the top border adds 10000, plays the bonus clip and
 * changes the bar. A freeze piece stops every ball while the countdown marker ticks, and when the
 * timer runs down the balls move again and slot 0 returns with a flash.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class BonusTest extends PlayBase {
    @Test
    public void pickUpsGivePointsAndFreezeTheBallsUntilTheirCountdownEnds() throws Exception {
        startToMenu(true);
        newGame();
        park(50, 120);
        device.idle(100);
        // Read before the pick-up so a change afterwards shows that the bar was redrawn.
        int bar = bar();
        // +10000 points on the player's way along the top border.
        Piece p = put(2, 30, 0);
        steer("6", () -> !p.active);
        assertEquals(10000, game.score);
        assertFalse(game.bonusCountdown);
        waitFor(() -> device.news().contains("sound snd_bonus.mid: STARTED"));
        device.idle(100);
        assertNotEquals(bar, bar());

        // Freeze: the balls stop while the countdown marker runs beside the player.
        waitFor(() -> game.cursorX == 111);
        // Every ball gets a known direction, so movement after the freeze shows up as a change in
        // position.
        for (GameObject b : game.blocks) b.movingRight = b.movingDown = true;
        put(1, 111, 0);
        waitFor(() -> GameObject.frozen == 1);
        assertTrue(game.bonusCountdown);
        int x = game.blocks[0].x, y = game.blocks[0].y, tick = game.poseMain.tick;
        device.idle(600);
        assertEquals(x, game.blocks[0].x);
        assertEquals(y, game.blocks[0].y);
        // The marker tick still advances while the balls stand still.
        assertTrue(game.poseMain.tick > tick);
        p.timer = 3; // the countdown's last 600 ms
        waitFor(() -> GameObject.frozen == 0);
        assertFalse(game.bonusCountdown);
        assertTrue(p.active && game.flashA); // slot 0 comes back with a flash
        device.idle(300);
        assertNotEquals(x, game.blocks[0].x);
    }
}
