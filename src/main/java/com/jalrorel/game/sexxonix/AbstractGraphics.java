/*
 * Holds the shared drawing state that drawing code reads: a Paint, an origin offset and the
 * default font. Every drawing and clip method here only logs a debug message and does nothing, and
 * each clip getter returns 0. Callers therefore get no output unless a subclass overrides these
 * methods.
 */
package com.jalrorel.game.sexxonix;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

public class AbstractGraphics {
    protected FontCache defaultFont;
    protected Paint paint;
    /**
     * Starts at 0,0. GameSurfaceView translates its offscreen canvas by this origin before each
     * frame.
     */
    protected int originX;
    protected int originY;

    static {
        new Matrix();
    }

    protected AbstractGraphics() {
        paint = new Paint();
        originX = 0;
        originY = 0;
        defaultFont = FontCache.getDefaultFont();
    }

    /**
     * Alpha is forced to fully opaque, so 0x123456 becomes 0xff123456, and any alpha bits already
     * in c are overwritten by the OR.
     */
    public final void setColor(int c) {
        paint.setColor(0xff000000 | c);
    }

    public void clipRect(int x, int y, int w, int h) {
        Log.d("ABSTR_GRAPHX", "empty clipRect");
    }

    public void drawImage(GameImage gi, int x, int y, int anchor) throws IllegalArgumentException, NullPointerException {
        Log.d("ABSTR_GRAPHX", "empty drawImage");
    }

    public void drawString2(String s, int x, int y, int anchor) throws NullPointerException, IllegalArgumentException {
        Log.d("ABSTR_GRAPHX", "empty drawString(" + s + ", " + x + ", " + y + ", " + anchor + ")");
    }

    /**
     * Like the other clip getters, this reports 0, so callers that size against the clip see an
     * empty area.
     */
    public int getClipHeight2() {
        Log.d("ABSTR_GRAPHX", "empty getClipHeight()");
        return 0;
    }

    public int getClipWidth2() {
        Log.d("ABSTR_GRAPHX", "empty getClipWidth()");
        return 0;
    }

    public int getClipX2() {
        Log.d("ABSTR_GRAPHX", "empty getClipX()");
        return 0;
    }

    public int getClipY2() {
        Log.d("ABSTR_GRAPHX", "empty getClipY()");
        return 0;
    }

    public void setClip(int clipX, int clipY, int clipWidth, int clipHeight) {
        Log.d("ABSTR_GRAPHX", "empty setClip");
    }

    public void fillRect(int aX, int aY, int shiftX, int shiftY) {
        Log.d("ABSTR_GRAPHX", "empty fillRect");
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        Log.d("ABSTR_GRAPHX", "empty drawLine");
    }
}
