/*
 * Checks what follows the last life. A high score opens the name grid, where keys wrap at the
 * edges, delete and an empty OK work, and taps type letters. OK saves the table to a file that
 * reloads the same, and the table is shown. A score of 0 skips naming and goes straight to the
 * table. A charset that leaves the last row part empty types nothing on an empty cell.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/** GAME OVER, then name entry for a new high score (keys, taps, delete, OK), the table saved and shown. */
public class GameOverTest extends TableTest {
    /** Starts a game and loses its last life by crossing the own trail (a ball on the trail does as well). */
    private void loseWith(int score) {
        choose(0);
        // newGameRequested cleared means the new game is under way.
        waitFor(() -> GameState.inGame && !GameState.loadingVisible && !game.newGameRequested);
        game.lifeCount = 1;
        game.score = score;
        // Right to 5, down to 40, right to 8, up to 35, then left until the column-5 leg is
        // crossed.
        steer("RIGHT", () -> game.cursorX >= 5);
        steer("DOWN", () -> game.cursorY >= 40);
        steer("RIGHT", () -> game.cursorX >= 8);
        steer("UP", () -> game.cursorY <= 35);
        steer("LEFT", () -> false);
        // GAME OVER in the middle, without the level line above it that play starts with.
        waitFor(() -> GameState.gameOver && ink(80, 160, 160, 172) && !ink(60, 146, 180, 159));
    }

    /** Holds a direction (pressing it again now and then, as a key can fall between frames) until the cursor is there or the game is over. */
    private void steer(String key, BooleanSupplier there) {
        // Stops early at game over, so the last leg needs no target.
        for (int i = 0; !there.getAsBoolean() && !GameState.gameOver; i++) {
            // About 20 s at 20 ms a round before the test fails.
            assertTrue("steering " + key, i < 1000);
            // Presses are instantaneous, so the key is repeated every 10 rounds, about 200 ms.
            if (i % 10 == 0) device.key(key);
            device.idle(20);
        }
    }

    private void tapCell(int col, int row) {
        NameEntryMenu m = game.nameEntry;
        // Aims at the cell's centre from the grid's start and cell size.
        device.tap(m.startX + col * m.cellWidth + m.cellWidth / 2, m.startY + row * m.cellHeight + m.cellHeight / 2);
    }

    @Test
    public void aNewHighScoreIsNamedOnTheGridSavedAndShownAnOtherScoreGoesStraightToTheTable() throws Exception {
        startToMenu(true);
        loseWith(123456);
        waitFor(() -> game.nameEntryActive && !game.nameEntry.animating);
        NameEntryMenu m = game.nameEntry; // ABC...Z0-9-_.! then < (delete) and > (OK): 7 columns, 6 rows
        device.key("5");
        assertEquals("A", m.nameText);
        // From row 0, up wraps to row 5.
        device.key("UP"); // wraps to the last row
        // From column 0, left wraps to column 6, OK; one more left reaches delete at column 5,
        // which removes the A.
        device.key("LEFT"); // wraps to the last column: OK
        device.key("LEFT"); // delete
        device.key("5");
        assertEquals("", m.nameText);
        device.key("RIGHT");
        // An empty name is not accepted, so the grid stays open.
        device.key("5"); // OK with no name does nothing
        // Right wraps from column 6 to 0 and down wraps from row 5 to 0, back on A.
        device.key("RIGHT");
        device.key("DOWN"); // both wrap back to A
        device.key("5");
        // Seven per row: row 3, column 4 is index 25, Z; row 2, column 0 is index 14, O; row 0,
        // column 4 is index 4, E.
        tapCell(4, 3); // Z
        tapCell(0, 2); // O
        // Nine letters are typed but the name keeps seven, so the last two E taps are ignored.
        for (int i = 0; i < 6; i++) tapCell(4, 0); // E, up to the seven letters a name holds
        assertEquals("AZOEEEE", m.nameText);
        assertTrue(game.nameEntryActive);
        // Row 5, column 6 is OK.
        tapCell(6, 5);
        waitFor(this::tableShown);
        assertFalse(game.nameEntryActive);
        assertEquals("AZOEEEE", game.highScores.names[0]);
        assertEquals("123456", game.highScores.scores[0]);
        assertTrue(device.news().stream().anyMatch(s -> s.startsWith("file highscores_1.datrms")));
        HighScores kept = new HighScores(game);
        kept.load();
        // A fresh load from storage gives the same first eight names.
        assertEquals(Arrays.asList(game.highScores.names).subList(0, 8), Arrays.asList(kept.names).subList(0, 8));

        device.key("RSK");
        waitFor(() -> !GameState.resultReady);
        // A score of 0 beats no slot, so no name entry opens.
        loseWith(0); // no better than an empty slot: no name entry
        waitFor(this::tableShown);
        assertFalse(game.nameEntryActive);
        assertEquals("AZOEEEE", game.highScores.names[0]);
        assertEquals(".", game.highScores.names[1]);

        // A charset that leaves the last row part empty: select on an empty cell types nothing.
        NameEntryMenu partial = new NameEntryMenu(7, 30, 30, 0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123", game);
        partial.cursorRow = 4;
        partial.cursorCol = 3;
        KeyHandler.keyCenter = true;
        partial.handleInput();
        // The entry starts from the stored player name, and the empty cell adds nothing to it.
        assertEquals(HighScores.playerName, partial.nameText);
    }
}
