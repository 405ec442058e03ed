package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import org.junit.Test;

public class BannerTest extends GameTest {
    /** Whether glyph pixels (near white) show in the rows y0..y1. */
    private boolean textIn(int y0, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = 0; x < 240; x++) if (shows(0xffffff, x, y)) return true;
        return false;
    }

    @Test
    public void bannerSplashWithItsTextThenTheRotateWarningScreen() throws Exception {
        device = new Device(240, 320);
        // BAN 1, BanColor, BAN_TEXT and ROTATE_WARNING 1 as start-up sets them; the banner is read after 3 s of splashes
        waitFor(() -> GameState.instance != null && GameState.menuLabels != null);
        game = GameState.instance;
        GameState.banColor = 0x3050a0;
        GameState.banText = GameState.splitText(230, "PLAY MORE GAMES", GameState.fontLarge);
        GameState.banEnabled = true;
        GameState.rotateWarning = true;
        waitFor(() -> GameState.bannerShown);
        device.idle(300);
        assertTrue(shows(0x3050a0, 5, 5)); // the BanColor ground
        assertTrue(shows(0x2a8f3c, 120, 160)); // the /banner image, centred
        assertTrue(textIn(320 - 2 * GameState.fontLarge.getHeight(), 320)); // its text at the bottom
        assertFalse(textIn(0, 250));

        waitFor(() -> game.loadDone && game.timedOut && !GameState.bannerShown);
        device.idle(300);
        assertTrue(shows(0x990000, 5, 5)); // the warning fill instead of the sound question
        assertTrue(shows(0x990000, 120, 160));
        assertFalse(textIn(0, 320));
    }
}
