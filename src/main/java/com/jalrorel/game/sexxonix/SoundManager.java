/*
 * Keeps one player per sound name, found by trying .ogg, .mp3 and .mid in turn. play stores the
 * requested id and loop count in static fields; pauseSound keeps them, so resumeSound can restart
 * that clip, while stop clears them. The static paused and enabled flags decide whether play
 * starts anything.
 */
package com.jalrorel.game.sexxonix;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

/**
 * Plays looping sound clips loaded from the application assets.
 */
public final class SoundManager {

	private static String[] EXTENSIONS = {".ogg", ".mp3", ".mid"};
	public static boolean enabled = false;

	static boolean paused = false;
	private static int currentId = -1;
	private static int currentLoopCount = -1;

	/**
	 * Holds null for each clip that was not found; the array itself is null after release.
	 */
	public LoopingMediaPlayer[] players;

	/**
	 * The screen arguments are ignored.
	 */
	public SoundManager(ScreenState menuScreen, GameScreen gameState, String[] soundNames) {
		this(soundNames);
	}

	private SoundManager(String[] soundNames) {
		AppCtrl.addApplicationStatusListener(this);
		players = new LoopingMediaPlayer[soundNames.length];
		for (int i = 0; i < soundNames.length; i++) {
			this.players[i] = this.loadClip(soundNames[i]);
		}
		AppCtrl.context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Returns null when no extension gives an asset descriptor.
	 */
	private LoopingMediaPlayer loadClip(String resourceName) {
		for (int i = 0; i < EXTENSIONS.length; i++) {
			try {
				AssetFileDescriptor fd = AppCtrl.getResourceAsAssetFileDescriptor(resourceName + EXTENSIONS[i]);
				if (fd != null) {
					return new LoopingMediaPlayer(this, fd);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Clears the stored id, so a later resumeSound restarts nothing.
	 */
	private void stopPlayer(int index) {
		currentId = -1;
		currentLoopCount = -1;

		if (players[index] != null) {
			players[index].finished = true;
			if (players[index].isPlaying()) {
				players[index].pause();
			}
		}
	}

	private void stopAllPlayers() {
		for (int i = 0; i < players.length; i++) {
			stopPlayer(i);
		}
	}

	/**
	 * Records id and loop count even when nothing plays, so resumeSound can start the clip later.
	 * Returns -1 when paused, disabled or the clip is missing. A clip already playing is not
	 * restarted.
	 */
	public final int play(int id, int loopCount) {
		currentId = id;
		currentLoopCount = loopCount;

		if (paused || !enabled || players[id] == null) {
			id = -1;
		} else if (!players[id].isPlaying()) {
			try {
				players[id].startLooping(loopCount);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return id;
	}

	public final void release() {
		AppCtrl.removeApplicationStatusListener(this);
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					players[i].release();
					players[i] = null;
				}
			}
			players = null;
		}
	}

	public final void stop() {
		stopAllPlayers();
	}

	/**
	 * Replays the stored id unless stop has cleared it.
	 */
	public final void resumeSound() {
		paused = false;
		if (currentId > -1) {
			play(currentId, currentLoopCount);
		}
	}

	/**
	 * Unlike stop, keeps currentId and currentLoopCount.
	 */
	public final void pauseSound() {
		paused = true;
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].finished = true;
				if (players[i].isPlaying()) {
					players[i].pause();
				}
			}
		}
	}
}
