/*
 * A game played to its end brings the score SMS prompt; the test then checks the message and its
 * CRC32 suffix, the OK screen, and the one-time BG offer, whose done flag is saved with the high
 * scores. A second game asks for the name first and fills a template body. Clearing the number
 * makes one send fail, and the send is retried from the failure screen.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import java.util.zip.CRC32;
import org.junit.Test;

public class SmsScoreTest extends GameFlow {
    /** Plays a game to its end: the last life lost. */
    private void playToTheEnd() {
        newGame();
        // With one life left, the next loss ends the game.
        game.lifeCount = 1;
        loseALife();
        waitFor(() -> !GameState.inGame);
    }

    private void sent(String sms) {
        waitFor(() -> device.news().contains("sms to " + sms));
    }

    private static String crc(String s) {
        // The checksum the messages end with is the CRC32 of the body's bytes in the default
        // charset, written as an unsigned decimal.
        CRC32 crc = new CRC32();
        crc.update(s.getBytes());
        return "" + crc.getValue();
    }

    @Test
    public void scoreSmsThenOkScreenThenTheBgOfferOnceAndRemembered() throws Exception {
        // SMS 1, SMS_TEXT, SMS_NUM, SMS_PREFIX, BG_SN, BG_Q and BG_ST as loadConfig sets them, before the scores load
        startWith(() -> {
            GameState.smsEnabled = true;
            GameState.smsTexts = GameState.splitText(230, "SEND YOUR SCORE?", GameState.fontLarge);
            GameState.smsNumber = "1234";
            GameState.smsPrefix = "XONIX ";
            GameState.bgQuestions = GameState.splitText(230, "JOIN THE CLUB?", GameState.fontLarge);
            GameState.bgStart = "CLUB [SCORE]";
            GameState.bgSn = "5555";
        });
        toMenu();

        playToTheEnd();
        waitFor(() -> GameState.showSmsPrompt && GameState.menuVisible);
        assertFalse(game.nameEntryActive);
        device.key("LSK");
        // Without the template, the body is the prefix, the score and ++, and the checksum of that
        // whole text follows it. For example, a score of 120 gives XONIX 120++ followed by its
        // CRC32.
        String body = "XONIX " + game.score + "++";
        sent("1234: " + body + crc(body));
        waitFor(() -> GameState.smsConfirmed && !GameState.showSmsPrompt); // the OK screen
        device.key("LSK");
        waitFor(() -> GameState.bgPromptActive && GameState.bgPending); // then the BG offer
        device.key("LSK");
        // The [SCORE] in CLUB [SCORE] comes out as 0 in this message.
        sent("5555: CLUB 0");
        waitFor(() -> GameState.bgConfirmed);
        device.key("LSK");
        waitFor(() -> !GameState.bgPromptActive && GameState.bgDone && GameState.menuVisible);
        waitFor(() -> device.news().stream().anyMatch(s -> s.startsWith("file highscores")));
        // Clearing the flag and reloading the table shows that bgDone comes back from the saved
        // scores rather than from memory.
        GameState.bgDone = false;
        game.highScores.load();
        assertTrue(GameState.bgDone); // kept with the scores

        // SMSNSIN 1: name entry first, the prefix as template (SMSSCRGAMEID from the app's properties,
        // no SMSSCRUSRAGNT); a failed send shows the failure screen
        GameState.smsTemplate = true;
        GameState.smsPrefix = "[PROV_GAME_ID] [USER_AGENT] [NAME] [SCORE] [CRC32]";
        // The game id is read from the property this entry names, which gives 1.0. With no
        // SMSSCRUSRAGNT entry, the user agent becomes NULL.
        game.config.entries.put("SMSSCRGAMEID", "JADPRP-MIDlet-Version");
        playToTheEnd();
        waitFor(() -> game.nameEntryActive);
        // Key 5 enters A as the first letter of the name.
        device.key("5");
        waitFor(() -> game.nameEntry.nameText.equals("A"));
        device.key("LSK");
        waitFor(() -> GameState.showSmsPrompt && !game.nameEntryActive);
        GameState.smsNumber = ""; // no number: the send fails
        device.key("LSK");
        waitFor(() -> GameState.smsRejected && !GameState.smsConfirmed); // the failure screen
        GameState.smsNumber = "1234";
        device.key("LSK"); // YES tries again
        // The template fills to 1.0, NULL, A and the score, with a trailing space where [CRC32]
        // stood, and the checksum of that text is appended.
        String text = "1.0 NULL A " + game.score + " ";
        sent("1234: " + text + crc(text));
        waitFor(() -> GameState.smsConfirmed);
        device.key("LSK");
        waitFor(() -> !GameState.smsConfirmed && GameState.menuVisible);
        device.idle(300);
        // bgDone is still set from the first game, so no second offer appears.
        assertFalse(GameState.bgPromptActive); // the offer came once
    }
}
