/*
 * Runs the activity as a hand-driven tool rather than a check: it plays the steps given by system
 * properties and saves the screen after each one. Each step is a key, a wait, a tap, a swipe, a
 * pause or a resume; steps other than waits are followed by the settle time. The PNGs are numbered
 * by step and the device's new events are printed under each step.
 */
package com.jalrorel.game.sexxonix;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the activity, plays -Dplay.steps (blank-separated: a key, see Device.keyCode; wait:MS;
 * tap:X,Y; swipe:X1,Y1,X2,Y2; pause; resume), writes the screen after each step to target/play/NN-step.png
 * and prints what else happened. -Dplay.screen=WxH (240x320), -Dplay.settle=MS after other steps (400).
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    @Test
    public void play() throws Exception {
        String[] size = System.getProperty("play.screen", "240x320").split("x");
        long settle = Long.parseLong(System.getProperty("play.settle", "400"));
        String steps = System.getProperty("play.steps", "wait:8000 MENU wait:1500 5 wait:3000");
        File dir = new File("target/play");
        // Old pictures are deleted first so none from an earlier run stays among the new numbers.
        for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete();
        Device device = new Device(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        int n = 0;
        device.png(new File(dir, "00-start.png"));
        for (String step : steps.trim().split("\\s+")) {
            // Splitting on ':' and ',' turns "tap:10,20" into tap, 10 and 20; a key name has
            // neither, so a[0] is the whole step.
            String[] a = step.split("[:,]");
            switch (a[0]) {
                case "wait" -> device.idle(Long.parseLong(a[1]));
                case "tap" -> device.tap(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                case "swipe" -> device.swipe(Integer.parseInt(a[1]), Integer.parseInt(a[2]),
                        Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                case "pause" -> device.pause();
                case "resume" -> device.resume();
                default -> device.key(step);
            }
            // A wait has already idled for its own time, so only other steps get the settle time.
            if (!a[0].equals("wait")) device.idle(settle);
            // Characters other than letters and digits become '_': a third step "tap:10,20" is
            // saved as 03-tap_10_20.png.
            String name = String.format("%02d-%s.png", ++n, step.replaceAll("[^A-Za-z0-9]+", "_"));
            device.png(new File(dir, name));
            System.out.println("step " + n + " " + step + " -> " + (ShadowSurface.frame == null ? "no frame yet" : dir + "/" + name));
            for (String s : device.news()) System.out.println("  " + s);
        }
    }
}
