/*
 * Runs the real Application activity under Robolectric and stands in for the device around it. The
 * constructor names each sound clip by its asset offset, records every MediaPlayer created, starts
 * the activity and creates the surface. idle lets real time pass for the game thread while the
 * main looper runs. key, tap and swipe dispatch input to the activity. news reports only what
 * changed since its last call, comparing sound states, intents, SMS, files and finishing against
 * the seen map.
 */
package com.jalrorel.game.sexxonix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

/** The device's part around the real activity: screen, surface, sound, keys, touches, and what came out. */
public final class Device {
    public final ActivityController<Application> controller;
    public final Application activity;
    public final ShadowSurface surface;
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> seen = new HashMap<>();
    private final Map<DataSource, String> clipNames = new HashMap<>();

    /** Starts the activity on a w x h screen (dp at mdpi, so pixels). */
    public Device(int w, int h) throws IOException {
        // With dp at mdpi, a 240 x 320 device is 240 x 320 pixels.
        RuntimeEnvironment.setQualifiers("w" + w + "dp-h" + h + "dp");
        // Clears the frame from an earlier test, so png and pixel checks see only this run.
        ShadowSurface.frame = null;
        // Each clip's data source (asset fd and offset) is named after the asset.
        Map<Long, String> clips = new HashMap<>();
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        for (String f : assets.list("snd"))
            try (AssetFileDescriptor a = assets.openFd("snd/" + f)) {
                clips.put(a.getStartOffset(), f);
            }
        // Every media data source made from an asset fd becomes the clip's file name, or "fd@"
        // plus the offset when unknown.
        DataSource.setFileDescriptorTransform((fd, offset) -> clips.getOrDefault(offset, "fd@" + offset));
        // Every clip reports 5000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Each player's shadow is kept for news to read its state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Reverse map so news can turn a player's data source back into its clip name.
        for (String c : clips.values()) clipNames.put(DataSource.toDataSource(c), c);
        // setup runs create, start and resume, so AppCtrl has built the view and the game.
        controller = Robolectric.buildActivity(Application.class).setup();
        activity = controller.get();
        // One idle round lets posts from the start run before the surface is looked up.
        idle(0);
        // The first child of the content view is the GameSurfaceView that AppCtrl.onCreate set;
        // its shadow is ShadowSurface.
        surface = Shadow.extract(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        surface.create();
        // The first call records the current states, so later calls report only changes.
        news();
    }

    /** Lets ms pass, in real time for the game thread and on the main looper. */
    public void idle(long ms) {
        // Runs at least once even for 0 ms; each round advances the looper clock 10 ms and sleeps
        // 10 ms, so idle(300) is about 30 rounds.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (System.currentTimeMillis() < end);
    }

    /** A key name: 0-9 * # UP DOWN LEFT RIGHT CENTER BACK MENU (LSK = MENU, RSK = BACK), a KEYCODE_ name or a number. */
    public static int keyCode(String name) {
        String n = Map.of("UP", "DPAD_UP", "DOWN", "DPAD_DOWN", "LEFT", "DPAD_LEFT", "RIGHT", "DPAD_RIGHT",
                "CENTER", "DPAD_CENTER", "*", "STAR", "#", "POUND", "LSK", "MENU", "RSK", "BACK").getOrDefault(name, name);
        // Two or more digits or a full KEYCODE_ name are passed as given, everything else gets the
        // prefix: "5" becomes KEYCODE_5 and "LSK" becomes KEYCODE_MENU.
        int code = KeyEvent.keyCodeFromString(name.matches("\\d\\d+|KEYCODE_.*") ? name : "KEYCODE_" + n);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
        return code;
    }

    public void key(String name) {
        int code = keyCode(name);
        // Down and up are sent back to back with no idle, so a press lasts no game time.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void touch(long down, int action, int x, int y) {
        // One down time ties all events of a gesture together; the event time is now.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    public void tap(int x, int y) {
        swipe(x, y, x, y);
    }

    /** Down at the first point, five moves, up at the second. */
    public void swipe(int x1, int y1, int x2, int y2) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y1);
        // Skipped when both points are the same, so a tap is just down and up; a swipe from (0, 0)
        // to (100, 50) moves through (20, 10), (40, 20) ... (100, 50), with 20 ms between steps.
        for (int i = 1; i <= 5 && (x1 != x2 || y1 != y2); i++) {
            touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
            idle(20);
        }
        touch(down, MotionEvent.ACTION_UP, x2, y2);
    }

    /** The app leaves the screen: onPause, onStop, surfaceDestroyed. */
    public void pause() {
        // Pause comes before stop, as on a device, then the surface goes away.
        controller.pause().stop();
        surface.destroy();
    }

    /** The app comes back: onRestart, onStart, onResume, a new surface. */
    public void resume() {
        controller.restart().resume();
        // The resume's posts run before the new surface appears.
        idle(0);
        surface.create();
    }

    /** Writes the last posted frame, if any. */
    public void png(File file) throws IOException {
        if (ShadowSurface.frame == null) return;
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            ShadowSurface.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** What happened since the last call: sound states, intents, SMS, files written, finishing. */
    public List<String> news() {
        List<String> out = new ArrayList<>();
        // A synchronized list must be locked by hand while it is iterated, since players may be
        // added from another thread.
        synchronized (players) {
            // A player whose source is not a known clip is reported under "sound null".
            for (ShadowMediaPlayer m : players) change(out, "sound " + clipNames.get(m.getDataSource()), "" + m.getState());
        }
        // Drains all intents started since the last call.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            out.add("intent " + i.getAction() + " " + i.getDataString());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
        if (p != null) out.add("sms to " + p.getDestinationAddress() + ": " + p.getText());
        // Cleared so the same message is not reported again.
        sms.clearLastSentTextMessageParams();
        // listFiles gives null when the files directory is missing; that counts as no files.
        for (File f : Objects.requireNonNullElse(activity.getFilesDir().listFiles(), new File[0]))
            change(out, "file " + f.getName(), f.length() + " bytes written at " + f.lastModified());
        change(out, "activity", activity.isFinishing() ? "finishing" : "running");
        return out;
    }

    private void change(List<String> out, String what, String now) {
        // put returns the previous value, null for a new key, so first sightings and changes are
        // both added.
        if (!now.equals(seen.put(what, now))) out.add(what + ": " + now);
    }
}
