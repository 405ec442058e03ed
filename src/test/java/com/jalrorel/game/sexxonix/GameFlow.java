/*
 * Shared steps for tests that go through start-up, settings and play. startWith starts a fresh 240
 * x 320 device and runs the settings right after the config is read, before the splash delay ends.
 * toMenu answers the sound question with yes. loseALife steers a loop back across the player's own
 * trail until a life is lost or the buy question stops it.
 */
package com.jalrorel.game.sexxonix;

import java.util.function.BooleanSupplier;

/** Steps of the game the tests of settings and play share. */
public abstract class GameFlow extends GameTest {
    /** Starts the activity and, once res.dat is read (loadConfig done), sets fields as loadConfig would; the
     * splash images then give 3 s before the banner, the scores, the help text and the site question are read. */
    protected void startWith(Runnable settings) throws Exception {
        device = new Device(240, 320);
        // menuLabels being set marks the config as read; game points at the live instance from
        // then on.
        waitFor(() -> GameState.instance != null && GameState.menuLabels != null);
        game = GameState.instance;
        settings.run();
    }

    /** Answers the sound question with yes and waits for the menu. */
    protected void toMenu() {
        waitFor(() -> game.loadDone && game.soundQuestionShown);
        device.key("LSK");
        // Waits until loadDone and toggleSound are both clear again and the menu is shown, which
        // is the state after the yes answer.
        waitFor(() -> GameState.menuVisible && !game.loadDone && !game.toggleSound);
    }

    /** From the border: into the field, round and back across the own trail; returns once a life is lost
     * (or the purchase question stops it), a ball on the trail doing as well. */
    protected void loseALife() {
        int lives = game.lifeCount, x = game.cursorX, y = game.cursorY;
        // The buy question also counts as a loss, since it holds the life back.
        BooleanSupplier lost = () -> game.lifeCount < lives || GameState.buyActive;
        String keys = "68624";
        // From (x, y): right to x + 10, down to y + 20, right to x + 20, up to y + 10, then left
        // until the first leg's column is crossed; for (0, 40) the loop crosses at x 10, y 50.
        BooleanSupplier[] until = {() -> game.cursorX >= x + 10, () -> game.cursorY >= y + 20,
                () -> game.cursorX >= x + 20, () -> game.cursorY <= y + 10, lost};
        // Stops early once a life is gone, even in the middle of the loop.
        for (int i = 0; i < until.length && !lost.getAsBoolean(); i++) {
            device.key(keys.substring(i, i + 1));
            BooleanSupplier step = until[i];
            waitFor(() -> step.getAsBoolean() || lost.getAsBoolean());
        }
    }
}
