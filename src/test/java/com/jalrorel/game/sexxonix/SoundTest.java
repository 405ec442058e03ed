package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;

public class SoundTest extends GameTest {
    private final List<String> heard = new ArrayList<>();

    private void hears(String clip, String state) {
        waitFor(() -> {
            heard.addAll(device.news());
            return heard.contains("sound " + clip + ".mid: " + state);
        });
        heard.clear();
    }

    private void steer(String key, BooleanSupplier until) {
        device.key(key);
        waitFor(until);
    }

    @Test
    public void menuEntryFourSwitchesSoundAndEachMomentStartsItsClip() throws Exception {
        startToMenu(true);
        hears("menu", "STARTED");
        choose(4);
        waitFor(() -> !SoundManager.enabled && GameState.menuLabels[4].equals("SOUND OFF"));
        hears("menu", "PAUSED");
        device.key("5");
        waitFor(() -> SoundManager.enabled && GameState.menuLabels[4].equals("SOUND ON"));
        hears("menu", "STARTED");

        choose(0);
        hears("start_level", "STARTED");
        waitFor(() -> GameState.gameRestart && !GameState.loadingVisible);
        int x = game.cursorX, y = game.cursorY;
        steer("8", () -> game.cursorY > y + 12);
        steer("6", () -> game.cursorX > x + 12);
        steer("2", () -> game.selectedCell == -1);
        hears("snd_lineclosed", "STARTED");
        // down, right, up and back left across the own trail: a life is lost
        steer("8", () -> game.cursorY > y + 30);
        steer("6", () -> game.cursorX > x + 30);
        steer("2", () -> game.cursorY < y + 24);
        device.key("4");
        hears("snd_death", "STARTED");
        assertEquals(4, game.lifeCount);

        // the moments deeper in a game, through the flags the game sets at them
        game.playBonus = true;
        hears("snd_bonus", "STARTED");
        game.playEndLevel = true;
        hears("end_level", "STARTED");
        game.playGameOver = true;
        hears("game_over", "STARTED");
    }
}
