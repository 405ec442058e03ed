/*
 * Holds the image indices a sprite cycles through; -1 marks a blank frame.
 */
package com.jalrorel.game.sexxonix;

public final class FrameSequence {
    int[] frames;
    
    public FrameSequence(int width, int height, int imgIndex, int[] frames) {
        this.frames = frames;
    }
}
