/*
 * Sound is checked through the events the device reports. Menu entry 4 turns sound off and pauses
 * the menu music, and key 5 turns it back on. After that, a new game, a small closed square, a
 * lost life and three game flags must each start their own clip.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class SoundTest extends GameFlow {
    /**
     * Events from every poll within one wait are kept, so a clip reported earlier in that wait
     * still counts; the list is emptied once the clip is heard.
     */
    private final List<String> heard = new ArrayList<>();

    private void hears(String clip) {
        waitFor(() -> {
            heard.addAll(device.news());
            return heard.contains("sound " + clip + ".mid: STARTED");
        });
        heard.clear();
    }

    @Test
    public void menuEntryFourSwitchesSoundAndEachMomentStartsItsClip() throws Exception {
        startToMenu(true);
        hears("menu");
        choose(4);
        waitFor(() -> !SoundManager.enabled && GameState.menuLabels[4].equals("SOUND OFF"));
        waitFor(() -> device.news().contains("sound menu.mid: PAUSED"));
        device.key("5");
        waitFor(() -> SoundManager.enabled && GameState.menuLabels[4].equals("SOUND ON"));
        hears("menu");

        newGame();
        hears("start_level");
        // Right, down, then left from the corner closes a square against the border, which is what
        // starts snd_lineclosed.
        int x = game.cursorX, y = game.cursorY; // the start corner: a small square off it
        device.key("6");
        waitFor(() -> game.cursorX >= x + 4);
        device.key("8");
        waitFor(() -> game.cursorY >= y + 4);
        device.key("4");
        hears("snd_lineclosed");
        loseALife();
        hears("snd_death");
        assertEquals(4, game.lifeCount);

        // the moments deeper in a game, through the flags the game sets at them
        game.playBonus = true;
        hears("snd_bonus");
        game.playEndLevel = true;
        hears("end_level");
        game.playGameOver = true;
        hears("game_over");
    }
}
