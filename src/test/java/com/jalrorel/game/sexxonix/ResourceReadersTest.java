/*
 * The game's data readers run under Robolectric with only the application context set. The tests
 * cover the key:value text table and its lookups, the bitmap font's widths and drawing, the sprite
 * frame table, the level container's two images and its height, and splitText's wrapping. The font
 * loaded before each test is shared by the drawing and the wrapping checks.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The readers of the assets and texts, without the activity. */
@RunWith(RobolectricTestRunner.class)
public class ResourceReadersTest {
    private BitmapFont font;

    @Before
    public void assets() {
        // The readers load through AppCtrl.context, so it has to be set before BitmapFont.load and
        // before any reader a test creates.
        AppCtrl.context = RuntimeEnvironment.getApplication();
        // Three tables are requested under this prefix; the checks below find capitals in table 0
        // and digits in table 1.
        font = BitmapFont.load("/fonts/font_", 3);
    }

    @Test
    public void textResourcesReadKeyColonValueRecordsWithTheirFallbacks() throws Exception {
        TextResources r = new TextResources("res.dat", true);
        assertEquals("NEW GAME", r.getText("SGAME"));
        assertEquals("http://127.0.0.1:8642/servlet/submit_scores_binary?id=62&table=quest&count=8", r.getText("URL_HS"));
        // An unknown key gives the key itself as its text, while getRaw gives null, so getRaw is
        // how a missing entry is told apart.
        assertEquals("NOPE", r.getText("NOPE"));
        assertNull(r.getRaw("NOPE"));
        assertEquals("YES", r.getRaw("YES"));
        // getInt parses the value when it is a number; for SGAME's non-numeric text or a missing
        // key it returns the default passed in.
        assertEquals(1048561, r.getInt("LSK1", -6));
        assertEquals(7, r.getInt("SGAME", 7));
        assertEquals(-7, r.getInt("NOPE", -7));
        // A trailing empty field is kept, and an empty string gives one empty field, so in both
        // cases there is one field more than there are separators.
        assertArrayEquals(new String[] {"111", "222", ""}, TextResources.split("111|222|", '|'));
        assertArrayEquals(new String[] {""}, TextResources.split("", '|'));
        assertEquals("5 OF 5", TextResources.replace("[S] OF [S]", "[S]", "5"));
        // A null replacement removes each match.
        assertEquals(" OF ", TextResources.replace("[S] OF [S]", "[S]", null));
        String[] out = new String[1];
        // The call runs under GameTest.ends, and the result shows each match replaced once, with
        // the [S] inside the replacement not matched again.
        assertTrue(GameTest.ends(() -> out[0] = TextResources.replace("[S] OF [S]", "[S]", "[[S]]")));
        assertEquals("[[S]] OF [[S]]", out[0]);
    }

    /**
     * The image is drawn at x 10, y 2 on a fresh 40 by 16 image; the glyph-bounds check below
     * treats every non-black pixel as drawn.
     */
    private Bitmap draw(String s) {
        GameImage img = GameImage.createImage(40, 16);
        font.drawString(img.getGraphics(), s, 10, 2, 20);
        return img.bitmap;
    }

    @Test
    public void bitmapFontMeasuresAndDrawsGlyphsFromItsTablesWithTheQuestionMarkForUnknown() {
        assertEquals(12, font.getHeight());
        int a = font.charWidths[0][font.charSets[0].indexOf('A')];
        int one = font.charWidths[1][font.charSets[1].indexOf('1')];
        // Lowercase a is measured with the capital's width, and no gap is added between glyphs:
        // A1a is twice A's width plus 1's width.
        assertEquals(2 * a + one, font.getStringWidth("A1a"));
        assertTrue(font.getStringWidth("A A") > 2 * a);
        // An unknown character such as @ takes the question mark's width and draws exactly the
        // same pixels.
        assertEquals(font.getStringWidth("?"), font.getStringWidth("@"));
        Bitmap q = draw("?");
        assertTrue(q.sameAs(draw("@")));
        assertFalse(q.sameAs(GameImage.createImage(40, 16).bitmap));
        Bitmap i = draw("I"); // one glyph cell of the strip, nothing beside it on the black image
        int w = font.getStringWidth("I"), inside = 0;
        // Every non-black pixel must fall in [10, 10 + w), the span the measured width gives from
        // x 10. This shows drawing does not bring in parts of neighbouring glyphs.
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 16; y++)
                if (i.getPixel(x, y) != Color.BLACK) {
                    assertTrue(x >= 10 && x < 10 + w);
                    inside++;
                }
        assertTrue(inside > 0);
        // Only one table exists under this prefix, so charSets[1] stays null and the digits
        // resolve in table 0. Here 10 measures as index 1's width plus index 0's width.
        BitmapFont digits = BitmapFont.load("/fonts/num/font_", 2); // a second table that is missing
        assertNull(digits.charSets[1]);
        assertEquals(digits.charWidths[0][1] + digits.charWidths[0][0], digits.getStringWidth("10"));
    }

    @Test
    public void spriteSheetReadsItsCrLfTableAndGivesAZeroFrameForUnknownNames() throws Exception {
        SpriteSheet.load("/game");
        assertEquals(57, SpriteSheet.frameTable.size());
        SpriteSheet p = SpriteSheet.getFrame("player"), last = SpriteSheet.getFrame("b_stars_y_5");
        // The values read back in the order anchor x, anchor y, width, height.
        assertArrayEquals(new int[] {0, 0, 5, 5}, new int[] {p.anchorX, p.anchorY, p.width, p.height});
        assertArrayEquals(new int[] {80, 154, 16, 16}, new int[] {last.anchorX, last.anchorY, last.width, last.height});
        SpriteSheet none = SpriteSheet.getFrame("nope");
        // An unknown name gives a frame of zeros rather than null.
        assertArrayEquals(new int[4], new int[] {none.anchorX, none.anchorY, none.width, none.height});
        assertNotNull(SpriteSheet.sheetImage);
    }

    @Test
    public void levelContainerRebuildsPictureAndCoverAndGivesItsHeight() throws Exception {
        GameState game = GameTest.bareGame();
        LevelLoader loader = new LevelLoader(game);
        Method load = LevelLoader.class.getDeclaredMethod("loadLevelImages", String.class);
        Method height = LevelLoader.class.getDeclaredMethod("readDimension", String.class);
        // Both methods are private, so they are reached by reflection; readDimension is static and
        // is invoked with a null target.
        load.setAccessible(true);
        height.setAccessible(true);
        load.invoke(loader, "/7.dat");
        for (GameImage img : new GameImage[] {game.imgBonus, game.imgTitle})
            assertEquals("220x292", img.getWidth() + "x" + img.getHeight());
        // The picture and its cover must differ at the field's centre, (110, 146) being half of
        // 220 by 292.
        assertNotEquals(game.imgBonus.bitmap.getPixel(110, 146), game.imgTitle.bitmap.getPixel(110, 146));
        game.imgBonus = null;
        // A missing container leaves imgBonus untouched, which is why it is set to null first.
        load.invoke(loader, "/8.dat"); // no such level: nothing loaded, nothing thrown
        assertNull(game.imgBonus);
        assertEquals(292, height.invoke(null, "/1.dat"));
        MainCanvas.screenHeight = 320;
        // Without a container, the height falls back to MainCanvas.screenHeight, set to 320 just
        // above.
        assertEquals(320, height.invoke(null, "/8.dat"));
    }

    @Test
    public void splitTextWrapsAtSpacesBreaksAtHashAndCutsAWordWiderThanTheLine() {
        int abc = font.getStringWidth("ABC");
        // A width one pixel wider than AB CD fits those two words, so EF wraps to a second line.
        assertEquals(Arrays.asList("AB CD", "EF"), GameState.splitText(font.getStringWidth("AB CD") + 1, "AB CD EF", font));
        // # forces a break even when the width would hold the whole text.
        assertEquals(Arrays.asList("AB", "CD EF"), GameState.splitText(500, "AB#CD EF", font));
        // BCDEFGH is wider than the line, so after A stands alone, the word is cut into pieces
        // that fit: BCD, EFG and H.
        assertEquals(Arrays.asList("A", "BCD", "EFG", "H"), GameState.splitText(font.getStringWidth("BCD") + 1, "A BCDEFGH", font));
        // A width of 0 gives no lines at all.
        assertEquals(new Vector<>(), GameState.splitText(0, "AB", font));
        // A text exactly as wide as the line still fits, so the width limit is inclusive.
        assertEquals(Arrays.asList("ABC"), GameState.splitText(abc, "ABC", font));
    }
}
