/*
 * Tests each pick-up effect from start to end. A piece is placed under the player and picked up,
 * and its effect on lives, speed, controls, ball count or enemy contact is checked. Then its slot
 * timer is forced to 1 so the effect ends at the next countdown step. The pieces returned by take
 * are handles to the two slots, which is why later pick-ups are ended through slot1 or slot0
 * timers.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

/** updateBonuses and updateEffectsTimers: each pick-up's effect, ended by its own slot's timer or by a death. */
public class BonusEffectsTest extends PlayBase {
    /**
     * The piece lies at the cursor, so the next move picks it up; the helper returns once the
     * piece is inactive.
     */
    Piece take(int t) {
        Piece p = put(t, game.cursorX, game.cursorY);
        waitFor(() -> !p.active);
        return p;
    }

    @Test
    public void effectsLastUntilTheirSlotRunsOut() throws Exception {
        startToMenu(true);
        newGame();
        park(50, 120);
        steer("6", () -> game.cursorX == 111);

        // 5 lives become 6; with no timer, no countdown starts.
        take(0); // extra life, no countdown
        assertEquals(6, game.lifeCount);
        assertFalse(game.bonusCountdown);

        Piece slot0 = take(3), slot1 = take(5); // double speed, then slow
        assertTrue(Keys.doubleStep);
        // The slow-down doubles the delay from the default 25 to 50 ms.
        assertEquals(50, Keys.moveDelay);
        assertTrue(game.bonusCountdown);
        // With both slots running, the marker shows the later one.
        assertEquals(4, game.poseMain.currentIndex); // the marker counts slot 1 down
        // A timer of 1 ends the effect at the next step instead of after its full time.
        slot0.timer = 1;
        waitFor(() -> !Keys.doubleStep);
        assertEquals(50, Keys.moveDelay);
        assertTrue(game.bonusCountdown);
        slot1.timer = 1;
        waitFor(() -> Keys.moveDelay == 25);
        assertFalse(game.bonusCountdown);

        take(6); // inverted controls: 6 runs left
        // With controls inverted, right moves left, so x falls below 100 from 111.
        steer("6", () -> game.cursorX < 100);
        slot1.timer = 1;
        waitFor(() -> !Keys.cycleEnabled);
        // After the inversion ends, the player keeps running the way it went and stops at the left
        // border.
        waitFor(() -> game.cursorX == 0);

        take(7); // an extra ball, gone again at the end
        // Two balls become three.
        waitFor(() -> game.blocks.length == 3);
        take(7); // taken again while it lasts: still the one extra ball
        device.idle(100);
        assertEquals(3, game.blocks.length);
        slot1.timer = 1;
        waitFor(() -> game.blocks.length == 2);

        // Enemies vanish: an enemy on the player does nothing until slot 0 runs out.
        take(5);
        take(4);
        // The enemy starts at the top-left, moving left and down toward the player on the left
        // border.
        GameObject enemy = new GameObject(0, 0, null);
        enemy.movingLeft = enemy.movingDown = true;
        game.enemies = new GameObject[] {enemy};
        device.idle(400);
        assertEquals(6, game.lifeCount);
        slot0.timer = 1;
        waitFor(() -> game.dying);
        assertEquals(5, game.lifeCount);
        // The death cleared the slow-down before its own slot ran out.
        assertEquals(25, Keys.moveDelay); // the death ended the slow-down early
        assertFalse(game.bonusCountdown);
    }
}
