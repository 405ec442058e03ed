/*
 * Runs the game's activity on a simulated 240x320 Device and gives the tests shared steps for
 * driving it. start builds the device and polls until GameState.instance has loaded and shows the
 * sound question; startToMenu, choose and newGame then move on by key presses, each waiting
 * through waitFor, which advances the device 20 ms at a time. The game and device fields are set
 * only by start, so every helper that touches them needs start or startToMenu first. shows and ink
 * read ShadowSurface.frame, the last frame drawn, and stopLoop clears running after each test so
 * the game loop ends.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests that run the game from its activity; each test class has its own JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected Device device;
    protected GameState game;

    /** Starts the activity and waits for the sound question. */
    protected void start() throws Exception {
        device = new Device(240, 320);
        // GameState.instance is null until the activity creates it, so the null test comes first
        // in the && chain and the other fields are read only once it passes.
        waitFor(() -> GameState.instance != null && GameState.instance.loadDone && GameState.instance.soundQuestionShown);
        game = GameState.instance;
    }

    /** Starts the activity, answers the sound question (yes = sound on) and waits for the menu. */
    protected void startToMenu(boolean sound) throws Exception {
        start();
        device.key(sound ? "LSK" : "RSK");
        // The menu counts as reached only once loadDone has dropped back to false and the sound
        // answer has been applied (toggleSound cleared).
        waitFor(() -> GameState.menuVisible && !game.loadDone && !game.toggleSound);
    }

    /** Chooses menu entry i from the menu, with the keys. */
    protected void choose(int i) {
        // i must be an index the menu can land on, since this loop has no time limit of its own;
        // it pauses 50 ms after each press so the game can apply it.
        while (GameState.menuIndex != i) {
            device.key("DOWN");
            device.idle(50);
        }
        device.key("5");
    }

    /** Chooses New game and waits for play. */
    protected void newGame() {
        choose(0);
        waitFor(this::playing);
    }

    /** In play, past the first tick (whose border build drops the keys held so far). */
    protected boolean playing() {
        return GameState.inGame && !GameState.loadingVisible && !GameState.menuVisible && !game.rebuildBorders
                && !game.levelEnding && !game.levelComplete;
    }

    /** Lets the game run until the condition holds; fails after twenty seconds. */
    protected void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not game time; fail throws an AssertionError, which
        // ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            device.idle(20);
        }
    }

    /** Whether the last frame shows the colour 0xRRGGBB at (x, y), as near as the game's 16-bit buffer keeps it. */
    protected boolean shows(int rgb, int x, int y) {
        int p = ShadowSurface.frame.getPixel(x, y);
        // shift 0, 8 and 16 pick the blue, green and red bytes; each may differ by at most 8 to
        // allow for 16-bit rounding, so a red of 0x80 read back as 0x7c (off by 4) passes, while
        // 0x70 (off by 16) fails.
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((p >> shift & 255) - (rgb >> shift & 255)) > 8) return false;
        return true;
    }

    /** Whether the last frame has white (the font's colour) in the box. */
    protected static boolean ink(int x0, int y0, int x1, int y1) {
        // The box is half-open: x1 and y1 are not tested. The mask drops the alpha byte, so only
        // pure white counts.
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((ShadowSurface.frame.getPixel(x, y) & 0xffffff) == 0xffffff) return true;
        return false;
    }

    /** A GameState that no constructor ran on: every field at its default, no thread, no activity. */
    static GameState bareGame() throws Exception {
        // allocateInstance makes the object without running any constructor; reaching
        // sun.misc.Unsafe by reflection keeps this code free of a compile-time reference to it.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return (GameState) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, GameState.class);
    }

    /** Whether the work ends within five seconds; work that does not is left spinning on a daemon thread. */
    static boolean ends(Runnable work) throws InterruptedException {
        Thread t = new Thread(work);
        // As a daemon, a thread that never ends cannot keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // join waits at most 5000 ms; if the thread is no longer alive after that, the work has
        // ended, whether it returned or threw.
        t.join(5000);
        return !t.isAlive();
    }

    @After
    public void stopLoop() {
        // Clearing running lets the loop thread exit; instance is still null if the test failed
        // before the activity was made.
        if (GameState.instance != null) GameState.instance.running = false;
    }
}
