/*
 * Helpers for the high-score tests: one writes a table to storage before the app starts, the other
 * tells when the drawn table is on screen.
 */
package com.jalrorel.game.sexxonix;

import org.robolectric.RuntimeEnvironment;

/** What the high-score tests share: a table saved before the app starts, and where text shows on the frame. */
public abstract class TableTest extends GameTest {
    /** Saves the table a former session left: pairs of name and score. */
    protected static void saved(String... entries) {
        // HighScores saves through AppCtrl.context, so the context is set here, ahead of the app's
        // own start.
        AppCtrl.context = RuntimeEnvironment.getApplication();
        HighScores h = new HighScores(null);
        // Arguments alternate name and score, and row i/2 takes each pair; for example ("A", "10",
        // "B", "5") fills rows 0 and 1.
        for (int i = 0; i < entries.length; i += 2) {
            h.names[i / 2] = entries[i];
            h.scores[i / 2] = entries[i + 1];
        }
        h.save();
    }

    /** The table is drawn: a score in the first row's right column and the ONLINE label. */
    protected boolean tableShown() {
        return GameState.resultReady && ink(130, 92, 178, 106) && ink(0, 305, 45, 320);
    }
}
