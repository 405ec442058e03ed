package com.jalrorel.game.sexxonix;

/**
 * Base class for screens.
 * Maps key codes to game actions and forwards the show and hide hooks.
 */
public abstract class GameScreen
		extends LifecycleListener {

	// Android D-pad key codes mapped to game actions
	private final int[][] keyMap = {
		{19, 1},
		{20, 6},
		{21, 2},
		{22, 5},
		{23, 8}
	};

	protected void onPointerPressed(int x, int y) {
	}

	protected void onPointerReleased(int x, int y) {
	}

	protected abstract void paint(AbstractGraphics g);

	protected GameScreen() {
	}

	/**
	 * Returns 0 until midletview exists.
	 */
	public static int screenWidth() {
		return AppCtrl.midletview == null ? 0 : AppCtrl.midletview.viewWidth;
	}

	public static int screenHeight() {
		return AppCtrl.midletview == null ? 0 : AppCtrl.midletview.viewHeight;
	}
	protected void onPointerDragged(int y) {
	}

	protected void onKeyPressed(int keyCode) {
	}

	protected void onHide() {
	}

	protected void onShow() {
	}

	@Override
	protected final void showNotify() {
		onShow();
	}

	@Override
	protected final void hideNotify() {
		onHide();
	}

	/**
	 * Does nothing while midletview is null.
	 */
	public final void present() {
		if (AppCtrl.midletview != null) {
			AppCtrl.midletview.paintScreen(this);
		}
	}

	/**
	 * Key codes missing from keyMap map to 0.
	 */
	public final int keyToAction(int keyCode) {
		for (int i = 0; i < keyMap.length; i++) {
			if (keyMap[i][0] == keyCode) {
				return keyMap[i][1];
			}
		}
		return 0;
	}
}
