/*
 * Connects the Android activity to the game: each lifecycle call is passed on to the SexXonix
 * instance, the current LifecycleListener screen and every registered SoundManager. The
 * constructor fills the static context and appcontrol fields, and the static asset helpers need
 * that context before they can open anything. onCreate builds the GameSurfaceView and the SexXonix
 * game. It must run before onResume or onPause, since both call game.setState. Pause raises
 * bStatePause before it silences sounds and hides the screen, and resume clears the flag first.
 */
package com.jalrorel.game.sexxonix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import java.io.InputStream;
import java.util.Vector;

/*
 * Host side of the game: receives the activity events from Application and drives SexXonix,
 * the current screen and the sound listeners.
 */
public final class AppCtrl {
    /**
     * Set by the constructor; until then the asset helpers hit a null context, catch the exception
     * and return null.
     */
    public static Context context;
    public static AppCtrl appcontrol;
    public static GameSurfaceView midletview;
    public static LifecycleListener currentDisplayable;
    public static GameScreen currentCanvas;
    // Read by the game thread before each frame
    public static volatile boolean bStatePause = false;

    /**
     * Shared by all instances and never cleared; addElement keeps duplicates, so a listener added
     * twice is paused and resumed twice, and removeElement drops only its first copy.
     */
    private static Vector listeners = new Vector();
    private final Activity activity;
    private SexXonix game;

    public AppCtrl(Activity activity) {
        this.activity = activity;
        context = activity;
        appcontrol = this;
    }

    public static GameScreen getCurrentCanvas() {
        return currentCanvas;
    }

    /**
     * Opens an asset; a leading '/' is dropped. Null when it is absent.
     */
    public static InputStream getResourceAsStream(String name) {
        try {
            // Any failure is caught and returns null, including a missing asset, a null name or a
            // null context, so callers such as GameImage.load must check the result.
            return context.getAssets().open(assetPath(name));
        } catch (Exception e) {
            return null;
        }
    }

    public static AssetFileDescriptor getResourceAsAssetFileDescriptor(String name) {
        try {
            // AssetManager.openFd also fails for assets stored compressed in the package, and that
            // failure likewise becomes null.
            return context.getAssets().openFd(assetPath(name));
        } catch (Exception e) {
            return null;
        }
    }

    private static String assetPath(String name) {
        // Only one slash is removed: "/banner" becomes "banner" and "//x" becomes "/x".
        return name.startsWith("/") ? name.substring(1) : name;
    }

    public static void addApplicationStatusListener(SoundManager listener) {
        listeners.addElement(listener);
    }

    public static void removeApplicationStatusListener(SoundManager listener) {
        listeners.removeElement(listener);
    }

    public void onCreate() {
        midletview = new GameSurfaceView(activity);
        activity.setContentView(midletview);
        midletview.requestFocus();
        game = new SexXonix();
    }

    public void onResume() {
        bStatePause = false;
        // Read before setState(1), so showNotify reaches the screen that was current at resume
        // even if that call switches screens.
        LifecycleListener shown = currentDisplayable;
        game.setState(1);
        if (shown != null) {
            shown.showNotify();
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((SoundManager) listeners.elementAt(i)).resumeSound();
        }
    }

    public void onPause() {
        // Raised first, so the game thread sees the pause before the sounds stop and the screen
        // hides.
        bStatePause = true;
        for (int i = 0; i < listeners.size(); i++) {
            ((SoundManager) listeners.elementAt(i)).pauseSound();
        }
        // MainCanvas.onHide locks painting and returns to the menu.
        if (currentDisplayable != null) {
            currentDisplayable.hideNotify();
        }
        game.setState(2);
    }

    public void onDestroy() {
        // The view is stopped before the process may be killed below; if the activity is not
        // finishing, the process and all static fields stay.
        midletview.stop();
        // A finished MIDlet ends its VM: the game's static state is never reset for a new start.
        if (activity.isFinishing()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Finishing leads to onDestroy, which then kills the process because isFinishing is true.
     */
    public void destroy() {
        activity.finish();
    }
}
