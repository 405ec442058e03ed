/*
 * Measures and draws text with either the platform font or bitmap glyph strips loaded from
 * numbered pairs of image and data resources, one pair per table. load fills parallel per-table
 * arrays: the characters in the table, each glyph's width, and each glyph's x offset within its
 * strip. Measuring and drawing both upper-case the text, search the tables in order for each
 * character, and substitute '?' when no table has it. useNativeFont must be chosen before load,
 * since a native font loads no tables and the bitmap paths read them.
 */
package com.jalrorel.game.sexxonix;

import java.io.DataInputStream;

public final class BitmapFont {
    /*
     * This flag is set if we use native font drawing.
     */
    public static boolean useNativeFont = false;

    private GameImage[] glyphImages;
    /**
     * For each table, the x where each glyph starts in its strip; it has one more slot than there
     * are glyphs.
     */
    private int[][] glyphOffsets;
    public String[] charSets;
    public byte[][] charWidths;
    /**
     * Advance used for the space character, derived from glyph widths in load.
     */
    private int spaceWidth = 0;

    private BitmapFont() {
    }

    /**
     * Reads tables baseName0 up to numTables-1. It returns null only if the arrays cannot be
     * allocated, such as for a negative numTables. A failure while loading a later resource leaves
     * a partly filled font.
     */
    public static BitmapFont load(String baseName, int numTables) {
        BitmapFont font = new BitmapFont();
        if (!useNativeFont) {
            try {
                font.charSets = new String[numTables];
                font.glyphImages = new GameImage[numTables];
                font.glyphOffsets = new int[numTables][];
                font.charWidths = new byte[numTables][];

                for (int i = 0; i < numTables; i++) {
                    font.glyphImages[i] = GameImage.createImage(baseName + i + ".png");
                    StringBuffer buffer = new StringBuffer();
                    DataInputStream in = new DataInputStream(SexXonix.openResource(baseName + i + ".dat"));
                    try {
                        // The header is a signed glyph count followed by one byte that is read and
                        // skipped.
                        byte numChars = in.readByte();
                        in.readByte();
                        font.glyphOffsets[i] = new int[numChars + 1];
                        font.charWidths[i] = new byte[numChars + 1];
                        // Each entry is a UTF string appended to the table's characters, then a
                        // width byte. An exception such as end of stream ends the table early,
                        // keeping the entries already read.
                        for (int j = 0; j < numChars; j++) {
                            try {
                                buffer.append(in.readUTF());
                                font.charWidths[i][j] = in.readByte();
                                // spaceWidth becomes two thirds of a width larger than it,
                                // dividing first: widths 6 then 9 give 4 then 6, and a later width
                                // of 5 leaves 6.
                                if (font.spaceWidth < font.charWidths[i][j]) {
                                    font.spaceWidth = font.charWidths[i][j] / 3 * 2;
                                }
                                // Offsets are a running sum of widths: widths 5 and 7 give offsets
                                // 0, 5 and 12.
                                font.glyphOffsets[i][j + 1] = font.glyphOffsets[i][j]
                                        + font.charWidths[i][j];
                            } catch (Exception anyExceptionsAtTheEnd) {
                                break;
                            }
                        }
                        font.charSets[i] = buffer.toString();
                    } catch (Exception e) {
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception e) {
                if (font.glyphImages == null) {
                    font = null;
                }
            }
        }

        return font;
    }

    public final int getHeight() {
        int height = 0;

        if (useNativeFont) {
            height = FontCache.getDefaultFont().getHeight();
        } else {
            // Only the first table's strip height is used for the whole font.
            height = glyphImages[0].getHeight();
        }

        return height;
    }

    public final int getStringWidth(String text) {
        int width = 0;

        if (useNativeFont) {
            width = FontCache.getDefaultFont().measureWidth(text);
        } else {
            // Lookups use the upper-case form, so lower-case input matches upper-case glyphs.
            text = text.toUpperCase();

            for (int len = 0; len < text.length(); len++) {
                char ch = text.charAt(len);

                if (ch == 32) {
                    width += spaceWidth;
                    continue;
                }

                int idx = -1;

                // unknown characters fall back to '?'
                while (idx == -1) {
                    // The first table containing the character supplies its width, and the
                    // remaining tables are not searched.
                    for (int i = 0; i < charSets.length; i++) {
                        if (charSets[i] != null) {
                            idx = charSets[i].indexOf(ch);
                        }

                        if (idx != -1) {
                            width += charWidths[i][idx];
                            break;
                        }
                    }

                    // If '?' is missing too, the retry stops, so the loop cannot spin. The
                    // character then adds no width and is logged.
                    if (ch == '?') {
                        break;
                    }

                    ch = '?';
                }

                if (idx == -1) {
                    System.out.println("Not_found: '" + text + "', " + "i = " + len + ", " + "s.charAt(i) = "
                            + (int) text.charAt(len));
                }
            }
        }

        return width;
    }

    public final void drawString(AbstractGraphics g, String str, int x, int y, int anchor) {
        if (useNativeFont) {
            try {
                g.drawString2(str, x, y, anchor);
            } catch (Exception e) {
            }
        } else {
            // The caller's clip is saved so it can be restored after each glyph is clipped to its
            // own cell.
            int clipX = g.getClipX2();
            int clipY = g.getClipY2();
            int clipWidth = g.getClipWidth2();
            int clipHeight = g.getClipHeight2();

            if ((anchor & 1) == 1) {// HCENTER
                x -= getStringWidth(str) >> 1;
            }

            if ((anchor & 8) == 8) {// RIGHT
                x -= getStringWidth(str);
            }

            if ((anchor & 64) == 64) {// BASELINE
                // BASELINE here raises y by half the font height: a height of 12 shifts y by 6.
                y -= getHeight() >> 1;
            }

            if ((anchor & 32) == 32) {// BOTTOM
                y -= getHeight();
            }

            str = str.toUpperCase();
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);

                if (ch == 32) {
                    x += spaceWidth;
                    continue;
                }

                int idx = -1;
                while (idx == -1) {
                    for (int num = 0; num < charSets.length; num++) {
                        if (charSets[num] != null) {
                            idx = charSets[num].indexOf(ch);
                        }

                        if (idx == -1) {
                            continue;
                        }

                        // The clip is narrowed to one glyph cell, and the whole strip is drawn
                        // shifted left by that glyph's offset, so only the glyph shows. Anchor 20
                        // is TOP (16) plus LEFT (4) in the same flag scheme.
                        g.setClip(x, y, charWidths[num][idx], glyphImages[num].getHeight());
                        g.drawImage(glyphImages[num], x - glyphOffsets[num][idx], y,
                                20);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        x += charWidths[num][idx];
                        break;
                    }

                    if (ch == '?') {
                        break;
                    }

                    ch = '?';
                }

                if (idx == -1) {
                    System.out.println("Not_found: " + str.charAt(i));
                }
            }
        }
    }
}
