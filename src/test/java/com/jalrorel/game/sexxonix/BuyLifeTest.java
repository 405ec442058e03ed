/*
 * Checks the buy-a-life offer. The purchase keys are injected and loadConfig is re-run by
 * reflection. Losing the last life then opens the question. Play keys and a pause with resume must
 * not pass it, and no SMS goes out. Yes sends the SMS for the option matched by the device's SMS
 * centre, shows the OK screen and resumes play with the life kept. A second loss answered no ends
 * the game.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;

public class BuyLifeTest extends GameFlow {
    @Test
    public void lastLifeAsksToBuyYesSendsTheSmsAndPlaysOnNoEndsTheGame() throws Exception {
        // the purchase keys, read again by loadConfig: the second SMS centre code matches this device's centre
        startWith(() -> {
            String[][] keys = {{"SMS_JAVA", "1"}, {"SMSCCODES", "250|7"}, {"BUYSNUM", "1111|7777"},
                    {"BUYSTEXT", "LIFE 1|LIFE 2"}, {"BUYSPRICE", "1 EUR|2 EUR"}, {"BUYSTEASER", "A LIFE FOR [param_sms_price]?"}};
            for (String[] k : keys) game.config.entries.put(k[0], k[1]);
            // The SMS centre the config's codes are compared against.
            System.setProperty("wireless.messaging.sms.smsc", "+79012345");
            try {
                // loadConfig is private, so reflection re-runs it to read the entries just put in.
                Method load = GameState.class.getDeclaredMethod("loadConfig");
                load.setAccessible(true);
                load.invoke(game);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // Only the teaser for the matching second option is kept, with its price filled into the
        // placeholder.
        assertEquals("[A LIFE FOR 2 EUR?]", GameState.buyTexts.toString());
        toMenu();
        newGame();
        // One life left, so the next loss triggers the offer instead of losing a life.
        game.lifeCount = 1;
        loseALife();
        waitFor(() -> GameState.buyActive && GameState.buyPending);
        // The life is not taken while the question is open.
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
        // The keys pressed during the question did not move the player.
        assertEquals(y, game.cursorY);
        assertTrue(ink(0, 305, 60, 320)); // YES
        assertTrue(device.news().stream().noneMatch(s -> s.startsWith("sms")));

        device.key("LSK");
        // Number and text come from the second entries of BUYSNUM and BUYSTEXT, the same index as
        // the matched SMS centre code.
        waitFor(() -> device.news().contains("sms to 7777: LIFE 2"));
        waitFor(() -> GameState.buyConfirmed); // the OK screen
        device.key("LSK");
        waitFor(() -> !GameState.buyActive && GameState.inGame && !GameState.menuVisible);
        // The bought life replaces the lost one, so the count stays at 1.
        assertEquals(1, game.lifeCount);

        loseALife(); // the question again; no ends the game
        waitFor(() -> GameState.buyPending);
        // RSK answers no.
        device.key("RSK");
        waitFor(() -> !GameState.buyActive && game.lifeCount == 0 && GameState.gameOver);
        waitFor(() -> !GameState.inGame && (game.nameEntryActive || GameState.resultReady));
        assertTrue(device.news().stream().noneMatch(s -> s.startsWith("sms")));
    }
}
