/*
 * Checks the start-up banner once the banner settings are applied after the config is read. The
 * splash must paint the banner colour, the centred image and the text in the bottom band. With the
 * rotate warning on, a solid warning fill then replaces the sound question.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class BannerTest extends GameFlow {
    @Test
    public void bannerSplashWithItsTextThenTheRotateWarningScreen() throws Exception {
        // BAN 1, BanColor, BAN_TEXT and ROTATE_WARNING 1 as start-up sets them
        startWith(() -> {
            GameState.banColor = 0x3050a0;
            GameState.banText = GameState.splitText(230, "PLAY MORE GAMES", GameState.fontLarge);
            GameState.banEnabled = true;
            GameState.rotateWarning = true;
        });
        waitFor(() -> GameState.bannerShown);
        device.idle(300);
        assertTrue(shows(0x3050a0, 5, 5)); // the BanColor ground
        assertTrue(shows(0x2a8f3c, 120, 160)); // the /banner image, centred
        // The band is two large-font lines tall, reaching the bottom of the 320-pixel screen.
        assertTrue(ink(0, 320 - 2 * GameState.fontLarge.getHeight(), 240, 320)); // its text at the bottom
        // Above the band, up to y 250, nothing may be inked, so the text really sits at the
        // bottom.
        assertFalse(ink(0, 0, 240, 250));

        // loadDone with the question flag set and the banner gone marks the point where the sound
        // question would normally appear.
        waitFor(() -> game.loadDone && game.soundQuestionShown && !GameState.bannerShown);
        device.idle(300);
        assertTrue(shows(0x990000, 5, 5)); // the warning fill instead of the sound question
        assertTrue(shows(0x990000, 120, 160));
        assertFalse(ink(0, 0, 240, 320));
    }
}
