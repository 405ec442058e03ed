/*
 * Tests freeze every ball at one cell and hide the pick-ups, so only steering moves anything. They
 * then drive the player with keys, waiting on game state, and let a capture finish and be drawn.
 * Last, they compare the open count in GameState.grid, the field's picture and cover images, and
 * the status bar of the last posted frame with what the game reports.
 */
package com.jalrorel.game.sexxonix;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Play on level 1 through the activity: steering, parked balls, what the field and status bar show. */
abstract class PlayBase extends GameTest {
    /** Stops every ball at cell (x, y) and hides the pick-ups, so only the steering decides. */
    void park(int x, int y) {
        // All four direction flags are cleared, so each ball stays at (x, y) until a test sets one
        // of them again.
        for (GameObject b : game.blocks) {
            b.movingLeft = b.movingRight = b.movingUp = b.movingDown = false;
            b.x = x;
            b.y = y;
        }
        for (Piece p : game.bonuses) {
            p.active = false;
            p.timer = 100000;
        }
    }

    void steer(String key, BooleanSupplier until) {
        device.key(key);
        waitFor(until);
    }

    /** Puts pick-up type t of its slot (0-4 slot 0, 5-7 slot 1) at cell (x, y). */
    Piece put(int t, int x, int y) {
        // Types 0 to 4 share slot 0 and types 5 to 7 share slot 1, so a second type from the same
        // group replaces the first. For example, put(6, ...) reuses game.bonuses[1].
        Piece p = game.bonuses[t < 5 ? 0 : 1];
        p.pieceType = t;
        // The figure's images follow the type through GameState.tileGrid, so the pick-up is drawn
        // as type t and not as its former type.
        p.figure.images = GameState.tileGrid[t];
        p.posX = x;
        p.posY = y;
        p.active = true;
        return p;
    }

    /** Waits until no trail is drawn and the capture is done and drawn. */
    void settle() {
        // All three flags must clear: the trail ends, the border rebuild runs and the shared
        // needsRebuild flag drops. The idle afterwards gives the game time to post the next frame.
        waitFor(() -> !game.drawing && !game.rebuildBorders && !GameState.needsRebuild);
        device.idle(150);
    }

    /** Field pixels still open: four per nonzero cell inside the rim. */
    int openArea() {
        // The rim rows and columns are skipped, and each open cell counts as four pixels, the same
        // unit as freeArea. PlayTest relies on the two being equal.
        int n = 0;
        for (int r = 1; r < game.mapRows - 1; r++)
            for (int c = 1; c < game.mapCols - 1; c++)
                if (GameState.grid[r][c] != 0) n += 4;
        return n;
    }

    /** Whether field pixel (x, y) shows the level's picture, or its cover. */
    boolean picture(int x, int y) {
        // The alpha byte is masked off, and the pixel is checked at the same point on screen,
        // shifted by the field's origin.
        return shows(game.imgBonus.bitmap.getPixel(x, y) & 0xffffff, game.fieldX + x, game.fieldY + y);
    }

    boolean cover(int x, int y) {
        return shows(game.imgTitle.bitmap.getPixel(x, y) & 0xffffff, game.fieldX + x, game.fieldY + y);
    }

    /** The status bar's pixels. */
    int bar() {
        // The strip is the bottom game.timerL rows of the last frame. Hashing it only tells a test
        // whether the bar changed, not what it shows.
        int w = ShadowSurface.frame.getWidth(), h = game.timerL, p[] = new int[w * h];
        ShadowSurface.frame.getPixels(p, 0, w, 0, ShadowSurface.frame.getHeight() - h, w, h);
        return Arrays.hashCode(p);
    }
}
