package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class BuyLifeTest extends GameFlow {
    @Test
    public void lastLifeAsksToBuyYesSendsTheSmsAndPlaysOnNoEndsTheGame() throws Exception {
        // BUYSNUM, BUYSTEXT and BUYSTEASER for an operator whose SMSCCODES match: what loadConfig sets then
        startWith(() -> {
            GameState.buyNumber = "7777";
            GameState.buySmsText = "LIFE 62";
            GameState.buyTexts = GameState.splitText(230, "BUY A LIFE?", GameState.fontLarge);
        });
        toMenu();
        newGame();
        game.lifeCount = 1;
        loseALife();
        waitFor(() -> GameState.buyActive && GameState.buyPending);
        assertEquals(1, game.lifeCount);
        // nothing passes the question: play keys, the app leaving and coming back
        int x = game.cursorX, y = game.cursorY;
        device.key("8");
        device.key("5");
        device.pause();
        device.resume();
        device.idle(500);
        assertTrue(GameState.buyActive && GameState.buyPending);
        assertEquals(x, game.cursorX);
        assertEquals(y, game.cursorY);
        assertTrue(textIn(0, 305, 60, 320)); // YES
        assertTrue(device.news().stream().noneMatch(s -> s.startsWith("sms")));

        device.key("LSK");
        waitFor(() -> device.news().contains("sms to 7777: LIFE 62"));
        waitFor(() -> GameState.buyConfirmed); // the OK screen
        device.key("LSK");
        waitFor(() -> !GameState.buyActive && GameState.gameRestart && !GameState.menuVisible);
        assertEquals(1, game.lifeCount);

        loseALife(); // the question again; no ends the game
        waitFor(() -> GameState.buyPending);
        device.key("RSK");
        waitFor(() -> !GameState.buyActive && game.lifeCount == 0 && GameState.paused);
        waitFor(() -> !GameState.gameRestart && (game.nameEntryActive || GameState.resultReady));
        assertTrue(device.news().stream().noneMatch(s -> s.startsWith("sms")));
    }
}
