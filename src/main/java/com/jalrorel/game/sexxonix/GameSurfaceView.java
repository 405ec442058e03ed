/*
 * Renders each frame of the current GameScreen into an offscreen bitmap through a shared
 * GraphicsCanvas, then copies that bitmap onto the surface. The surface-created and
 * surface-changed callbacks reread the view size and create the bitmap on the first call.
 * paintScreen draws only after that setup has finished, and the running flag guards the gap.
 */
package com.jalrorel.game.sexxonix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Region;
import android.view.SurfaceHolder;

public final class GameSurfaceView extends InputSurfaceView {

    private GraphicsCanvas graphics = null;
    private Canvas offscreenCanvas = null;
    private Bitmap offscreenBitmap = null;

    public GameSurfaceView(Context context) {
        super(context);
        holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
        graphics = new GraphicsCanvas();
    }

    @Override
    public final void paintScreen(GameScreen gameScreen) {
        if (!running || gameScreen == null || AppCtrl.bStatePause) {
            return;
        }
        Canvas targetCanvas = null;
        try {
            targetCanvas = holder.lockCanvas();
            if (targetCanvas != null) {
                synchronized (holder) {
                    Canvas offscreen = offscreenCanvas;
                    // restore undoes the save, the full-view clip and the origin translate before
                    // the bitmap is copied, so each frame starts from an untransformed canvas.
                    offscreen.save(Canvas.ALL_SAVE_FLAG);
                    offscreen.clipRect(0.0f, 0.0f, viewWidth, viewHeight, Region.Op.REPLACE);
                    offscreen.translate(graphics.originX, graphics.originY);
                    graphics.canvas = offscreen;
                    gameScreen.paint(graphics);
                    offscreen.restore();
                    targetCanvas.drawBitmap(offscreenBitmap, 0.0f, 0.0f, paint);
                }
            }
        } finally {
            // Unlocking in finally posts the surface even if gameScreen.paint throws, so the
            // holder is not left locked.
            if (targetCanvas != null) {
                holder.unlockCanvasAndPost(targetCanvas);
            }
        }
    }

    /**
     * The bitmap is created only on the first call; later
     * calls update only the size fields.
     */
    private void refreshBuffer() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        if (offscreenBitmap == null) {
            offscreenBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Constants.defaultBitmapConfig);
            offscreenCanvas = new Canvas(offscreenBitmap);
            graphics.canvas = offscreenCanvas;
        }
        // Once the buffer is set up, the current screen, if there is one, is asked to present
        // itself.
        GameScreen screen = AppCtrl.getCurrentCanvas();
        if (screen != null) {
            screen.present();
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder sh, int fmt, int w, int h) {
        // Every size or format change rereads the view size through refreshBuffer.
        refreshBuffer();
    }

    @Override
    public final void surfaceCreated(SurfaceHolder arg0) {
        // running stays false while the buffer is set up, so paintScreen skips those frames.
        running = false;
        refreshBuffer();
        running = true;
    }
}
