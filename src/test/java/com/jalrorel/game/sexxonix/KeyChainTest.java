/*
 * Follows key presses through the game's states in order: splash, sound question, Help page, menu,
 * level loading, play, the new-game question and the plain menu. At each stage it checks which
 * state takes the key, and noFlags checks that dropped keys set none of KeyHandler's static flags.
 * The soft-key codes set midway stay set for every later step, and the run ends with BACK on the
 * plain menu finishing the activity.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyChainTest extends GameTest {
    void noFlags() {
        assertFalse(KeyHandler.keyUp || KeyHandler.keyDown || KeyHandler.keyCenter || KeyHandler.keySoftLeft);
    }

    @Test
    public void keysGoToTheFirstStateThatTakesThemAndBackAndMenuMapToTheSoftKeys() throws Exception {
        // During the splash (initPending) keys are dropped, by the canvas and by KeyHandler itself.
        device = new Device(240, 320);
        game = GameState.instance;
        assertTrue(game.initPending);
        device.key("DOWN");
        device.key("5");
        // A raw code goes straight to KeyHandler, past the canvas, to show KeyHandler drops it on
        // its own too.
        KeyHandler.onKeyPressed(56);
        noFlags();
        assertEquals(0, GameState.menuIndex);
        // On the sound question only the soft keys count.
        waitFor(() -> game.loadDone && game.soundQuestionShown);
        device.key("8");
        device.key("5");
        noFlags();
        assertTrue(game.loadDone);
        device.key("RSK"); // the right soft key is BACK: it answers NO and does not close the game
        waitFor(() -> GameState.menuVisible && !game.loadDone && !game.toggleSound);
        assertFalse(SoundManager.enabled);
        // A page takes the keys before the list.
        choose(3);
        // The Help page takes DOWN, so the menu index stays on 3.
        device.key("DOWN");
        assertTrue(GameState.helpVisible);
        assertEquals(3, GameState.menuIndex);
        // With the soft-key codes loadConfig gives without LSK1/RSK1, the canvas maps BACK and MENU:
        KeyHandler.softLeftCode = -6;
        KeyHandler.softRightCode = -7;
        device.key("BACK"); // on a page BACK is the right soft key: it closes the page
        assertFalse(GameState.helpVisible);
        assertTrue(game.running);
        device.key("MENU"); // on the list MENU is no soft key: nothing is chosen
        assertEquals(3, GameState.menuIndex);
        assertFalse(GameState.helpVisible);
        // From 3, UP goes to 2 and then to 0, skipping Continue with no game, so 5 chooses New
        // game.
        device.key("UP");
        device.key("UP");
        device.key("5");
        // While the level loads (keysBlocked) keys are dropped.
        waitFor(() -> GameState.loadingVisible);
        device.key("MENU");
        device.key("UP");
        // Another raw code past the canvas, this time while the level loads.
        KeyHandler.onKeyPressed(50);
        noFlags();
        assertEquals(0, GameState.menuIndex);
        waitFor(() -> GameState.inGame && !GameState.loadingVisible);
        assertFalse(GameState.menuVisible);
        device.key("BACK"); // in play BACK is no soft key
        assertTrue(GameState.inGame && !GameState.menuVisible);
        device.key("MENU"); // in play MENU is the left soft key: back to the menu
        assertTrue(GameState.menuVisible && GameState.continueAvailable);
        // Coming back from play, the menu opens on Continue.
        assertEquals(1, GameState.menuIndex);
        // The new-game question takes the keys before the list; BACK answers no.
        device.key("UP");
        device.key("5");
        device.key("DOWN");
        assertTrue(GameState.newGameConfirm);
        assertEquals(0, GameState.menuIndex);
        device.key("BACK");
        assertFalse(GameState.newGameConfirm);
        assertTrue(game.running);
        // BACK on the plain menu ends the app.
        Thread loop = game.loopThread;
        device.key("BACK");
        waitFor(() -> !loop.isAlive());
        assertTrue(device.activity.isFinishing());
    }
}
