/*
 * The app starts and the sound question is answered with the left soft key; the menu must come up
 * with sound on, its music started and entry 0 selected while loadDone is still false.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void startAsksForSoundThenShowsTheMenuWithItsMusic() throws Exception {
        start();
        assertTrue(shows(0xd03030, 5, 5)); // the question on the FILC ground
        device.key("LSK");
        waitFor(() -> GameState.menuVisible && !game.loadDone);
        assertTrue(SoundManager.enabled);
        waitFor(() -> device.news().contains("sound menu.mid: STARTED"));
        assertEquals(0, GameState.menuIndex);
    }
}
