/*
 * This Robolectric shadow gives each SurfaceView a holder that paints into an offscreen bitmap, so
 * the game can lock, draw and post frames. Tests call create once the view has a size, and it
 * drives the registered callbacks as a device would. Each post copies the bitmap into the static
 * frame that tests read pixels from, and destroy ends the surface through the same callbacks.
 */
package com.jalrorel.game.sexxonix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A SurfaceView whose holder paints into a bitmap of the view's size and keeps the posted frame. */
@Implements(SurfaceView.class)
public class ShadowSurface extends ShadowSurfaceView {
    /** A copy of the last frame posted on any surface. */
    public static volatile Bitmap frame;
    /**
     * There is one holder per shadowed view, and the callbacks the game registers through
     * getHolder are kept on it.
     */
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** What a device does once the view is laid out: surfaceCreated, then surfaceChanged. */
    public void create() {
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
            // The size passed is the view's laid-out size, so calling create before layout would
            // report 0 by 0.
            c.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, realView.getWidth(), realView.getHeight());
        }
    }

    public void destroy() {
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
    }

    class Holder extends FakeSurfaceHolder {
        private Bitmap bitmap;

        @Override
        public Canvas lockCanvas() {
            int w = realView.getWidth(), h = realView.getHeight();
            // Until the view has a size there is no bitmap to draw on, and null is returned
            // instead of a canvas.
            if (w <= 0 || h <= 0) return null;
            // The bitmap is kept between frames and replaced only when the view's size changes, so
            // areas left undrawn keep the previous frame's pixels.
            if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h)
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // An immutable copy is published, so a test holding frame is not affected by later
            // drawing into the kept bitmap; the canvas argument is not used.
            frame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }
    }
}
