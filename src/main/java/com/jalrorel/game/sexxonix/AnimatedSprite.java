/*
 * Draws the current frame of a sprite by looking up a frame sequence, picking a frame from the
 * tick counter, and drawing the matching sprite-sheet image. With no sheets, it fills a rectangle
 * of the last known size instead.
 */
package com.jalrorel.game.sexxonix;

public final class AnimatedSprite {
    public int tick;
    public int width = 10;
    public int halfWidth = 5;
    public int height = 10;
    public int currentIndex = -1;
    public SpriteSheet[] images;
    public FrameSequence[] sequences;

    public AnimatedSprite(SpriteSheet[] images, FrameSequence[] sequences) {
        this.images = images;
        this.sequences = sequences;
    }
    
    public final void draw(AbstractGraphics g, int x, int y) {
        // currentIndex must be set to a valid sequence index before drawing; its initial value of
        // -1 is not one.
        FrameSequence seq = sequences[currentIndex];
        // The tick wraps around the sequence: tick 7 with 3 frames shows frame 1.
        int frameIdx = tick % seq.frames.length;
        int imgIdx = seq.frames[frameIdx];

        // A -1 entry in a sequence is a blank frame, so nothing is drawn.
        if (imgIdx != -1) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

            if (images != null) {
                if (imgIdx < images.length) {
                    images[imgIdx].draw(g, x, y);
                    // The size follows the last image drawn, so the fallback rectangle reuses it.
                    this.width = images[imgIdx].width;
                    this.height = images[imgIdx].height;
                } else {
                    System.out.println(imgIdx);
                }
            } else {
                g.setColor(130108);
                g.fillRect(x, y, this.width, this.height);
            }
        }
    }
}
