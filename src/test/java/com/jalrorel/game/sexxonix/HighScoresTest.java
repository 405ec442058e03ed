/*
 * Checks HighScores and RecordStore on their own in a Robolectric context, with no activity or
 * game loop. setUp points AppCtrl.context at the application and its files directory and resets
 * the static BG fields, which save writes and load sets again. table fills names and scores slot
 * by slot, and the tests then check the ranking in sort, that save keeps the best eight in record
 * 1, and the record store's ids, replacement and files.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the high-score table: its order, its saving and the record store that keeps it. */
@RunWith(RobolectricTestRunner.class)
public class HighScoresTest {
    private File dir;

    @Before
    public void setUp() {
        AppCtrl.context = RuntimeEnvironment.getApplication();
        dir = AppCtrl.context.getFilesDir();
        // These statics outlive a test within the class, so each test starts with BG unset.
        GameState.bgSn = null;
        GameState.bgDone = false;
    }

    private static HighScores table(String... entries) {
        // The null argument means no GameState; sort, save and load are exercised without one.
        HighScores h = new HighScores(null);
        for (int i = 0; i < entries.length; i++) {
            // Each entry is "NAME SCORE", split on one space; more entries than the arrays hold
            // would throw.
            h.names[i] = entries[i].split(" ")[0];
            h.scores[i] = entries[i].split(" ")[1];
        }
        return h;
    }

    @Test
    public void sortRanksByValueAndKeepsTheOlderEntryFirstOnATie() {
        // Slot 8 is where a new entry goes; the longer number is the higher one, then digit by digit.
        HighScores h = table("A 9", "B 300", "C 100", "D 99", "E 1000", "F 0", "G 123", "H 5", "NEW 300");
        h.sort();
        assertEquals(Arrays.asList("E", "B", "NEW", "G", "C", "D", "A", "H", "F"), Arrays.asList(h.names));
        assertEquals(Arrays.asList("1000", "300", "300", "123", "100", "99", "9", "5", "0"), Arrays.asList(h.scores));
    }

    @Test
    public void saveKeepsTheBestEightInRecordOneAndLoadReadsThemBack() {
        // Nine entries for eight saved places: A 10, the lowest, is dropped, so the loaded table
        // runs I 90 down to B 20.
        HighScores h = table("A 10", "B 20", "C 30", "D 40", "E 50", "F 60", "G 70", "H 80", "I 90");
        h.save();
        assertTrue(new File(dir, "highscores_1.datrms").exists());
        HighScores loaded = new HighScores(null);
        loaded.load();
        assertEquals(Arrays.asList("I", "H", "G", "F", "E", "D", "C", "B"), Arrays.asList(loaded.names).subList(0, 8));
        assertEquals("20", loaded.scores[7]);

        // A loaded table saved again (as after an upload or the BG offer) replaces record 1, with the BG flag when BG is set.
        GameState.bgSn = "1234";
        GameState.bgDone = true;
        loaded.names[7] = "Z";
        loaded.scores[7] = "95";
        // Z 95 was put in slot 7, yet loads first, so the table is ranked again on the way through
        // save and load.
        loaded.save();
        // Cleared before load, so the true read afterwards can only come from the flag stored in
        // the record.
        GameState.bgDone = false;
        HighScores again = new HighScores(null);
        again.load();
        assertEquals("Z", again.names[0]);
        assertEquals("95", again.scores[0]);
        assertTrue(GameState.bgDone);
        // The second save replaced record 1 instead of adding a record 2.
        assertFalse(new File(dir, "highscores_2.datrms").exists());
    }

    @Test
    public void recordStoreCountsAddsReplacesAndReadsItsFiles() throws Exception {
        // Opening a missing store without create writes no file.
        RecordStore.open("none", false);
        assertFalse(new File(dir, "none.datrms").exists());

        RecordStore rs = RecordStore.open("t", true);
        assertEquals(0, rs.getRecordCount());
        assertTrue(new File(dir, "t.datrms").exists());
        // Record ids start at 1 and go up by one; the offset and length copy only {1, 2, 3}.
        assertEquals(1, rs.addRecord(new byte[] {9, 1, 2, 3}, 1, 3));
        assertEquals(2, rs.addRecord(new byte[] {4}, 0, 1));
        rs.replaceRecord(1, new byte[] {7, 8}, 0, 2);
        // Replacing an id that was never added writes nothing: no file for it appears, the count
        // stays 2, and reading it later throws.
        rs.replaceRecord(3, new byte[] {5}, 0, 1);
        assertFalse(new File(dir, "t_3.datrms").exists());

        RecordStore reopened = RecordStore.open("t", true);
        assertEquals(2, reopened.getRecordCount());
        assertArrayEquals(new byte[] {7, 8}, reopened.readRecord(1));
        assertArrayEquals(new byte[] {4}, reopened.readRecord(2));
        assertThrows(Exception.class, () -> reopened.readRecord(3));
    }
}
