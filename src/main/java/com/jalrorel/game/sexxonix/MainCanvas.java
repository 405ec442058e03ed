package com.jalrorel.game.sexxonix;

public class MainCanvas extends TouchController {
	public static AbstractGraphics currentScreen;
	public static int screenWidth = 0, screenHeight = 0;

	@Override
	public final void paint(AbstractGraphics g) {
		currentScreen = g;
		if (GameThread.screen != null)
			GameThread.screen.render(g);
	}

	@Override
	final protected void onKeyReleased(int key) {
		// Keys are ignored while init is pending, while input is locked, or once loading is done
		// without a timeout.
		if (!GameThread.instance.initPending && !GameThread.inputLocked && (!GameThread.instance.loadDone || GameThread.instance.timedOut)) {
			if (GameThread.menuRedraw) {
				if (!GameThread.overlayOpen && !GameThread.dialogOpen && !GameThread.resultReady && !GameThread.submenuOpen) {
					// On the plain menu, the back key (1048560) disposes the game. With an
					// overlay, dialog, result or submenu open, it acts as the right soft key
					// instead.
					if (key == 1048560) {
						GameThread.instance.dispose();
						return;
					}
				} else if (key == 1048560) {
					key = KeyHandler.softRightCode;
				}
			} else if (GameThread.gameRestart) {
				// 1048561 is what keyCodeTable gives Android's menu key. After a restart it acts
				// as the left soft key.
				if (key == 1048561) {
					key = KeyHandler.softLeftCode;
				}
			}
			KeyHandler.onKeyPressed(key);
		}
	}

	/**
	 * Any Throwable from opening counts as failure, so this never throws.
	 */
	public static boolean tryOpen(String filename) {
		boolean isOK = false;
		try {
			isOK = SexXonix.openFile(filename);
		} catch(Throwable e) {
			isOK = false;
		}
		return isOK;
	}

	public final void closeGame() {
		quit();
	}

	@Override
	protected final void onPause2() {
		GameThread.paintLocked = true;
		GameThread.finishFrame();
	}

	@Override
	protected final void onResume2() {
		GameThread.paintLocked = false;
		GameThread.finishFrame();
	}

}
