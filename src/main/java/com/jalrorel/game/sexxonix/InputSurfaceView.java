/*
 * Abstract SurfaceView that turns Android key and touch events into calls on the GameScreen
 * returned by AppCtrl.getCurrentCanvas(). A key passes through a fixed table and then an optional
 * static custom map, and only presses of mapped keys reach the screen. Keys that are unmapped, or
 * that arrive with no current screen, go to the default dispatch. Touches reach the screen as
 * press, release and a thresholded drag, and short sleeps slow the handling of each event. stop()
 * and surface destruction both clear the volatile running flag.
 */
package com.jalrorel.game.sexxonix;

import android.content.Context;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class InputSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Holds optional {from, to} pairs; the lookup uses the table result, or the raw Android code
	 * when the table has no entry for it.
	 */
	protected volatile static int[][] customKeyMap = null;
	int keyCode, keyAction;
	public int viewWidth, viewHeight;
	private int touchX, touchY;
	protected Paint paint = new Paint();
	// Android key codes paired with the game's key codes
	private final int[][] keyCodeTable = new int[][] { { 7, 48 }, { 8, 49 }, { 9, 50 }, { 10, 51 }, { 11, 52 }, { 12, 53 }, { 13, 54 }, { 14, 55 }, { 15, 56 }, { 16, 57 }, { 17, 42 }, { 18, 35 }, { 19, 19 }, { 20, 20 }, { 21, 21 }, { 22, 22 }, { 23, 23 }, { 4, 1048560 }, { 82, 1048561 }, { 29, 1048562 }, { 30, 1048563 }, { 52, 1048564 }, { 53, 1048565 } };
	private int mappedKey = 0, remappedKey = 0;
	private int touchMoveCount = 0;
	public volatile boolean running = false;

	public InputSurfaceView(Context context) {
		super(context);
		viewWidth = 0;
		viewHeight = 0;
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Registering this view as the holder callback is what lets surfaceDestroyed clear
		// running.
		holder = getHolder();
		holder.addCallback(this);
	}

	// Translates an Android key code, then applies the customKeyMap overrides
	private final int translateKey(int code) {
		// A result of 0 means unmapped, and it is returned when neither table matches. Example: a
		// code missing from keyCodeTable but listed in customKeyMap as {code, k} returns k.
		mappedKey = 0;
		for (int idx = 0; idx < keyCodeTable.length; idx++)
			if (keyCodeTable[idx][0] == code) {
				mappedKey = keyCodeTable[idx][1];
				break;
			}
		if (customKeyMap != null) {
			remappedKey = mappedKey == 0 ? code : mappedKey;
			for (int idx = 0; idx < customKeyMap.length; idx++)
				if (customKeyMap[idx][0] == remappedKey) {
					mappedKey = customKeyMap[idx][1];
					break;
				}
		}
		return mappedKey;
	}

	public final void stop() {
		running = false;
	}

	public abstract void paintScreen(GameScreen canvas);

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// Auto-repeats are consumed without any action, so holding a key yields one press.
		if (event.getRepeatCount() > 0)
			return true;
		keyCode = event.getKeyCode();
		keyAction = event.getAction();
		if (keyAction == KeyEvent.ACTION_DOWN || keyAction == KeyEvent.ACTION_UP) {
			GameScreen currentCanvas = AppCtrl.getCurrentCanvas();
			if (currentCanvas != null) {
				int key = translateKey(keyCode);
				if (key != 0) {
					// Only presses are forwarded, but a release of a mapped key is still consumed,
					// so the default handling never sees it.
					if (keyAction == KeyEvent.ACTION_DOWN)
						currentCanvas.onKeyPressed(key);
					try {
						Thread.sleep(30);
					} catch (Exception ex) {
					}
					return true;
				}
			}
		}

		try {
			Thread.sleep(30);
		} catch (Exception ex) {
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = false;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_MOVE) {
			if (touchMoveCount++ > 100) {
				SystemClock.sleep(60);
				return true;
			} else {
				touchMoveCount = 0;
			}
		}
		GameScreen currentCanvas = AppCtrl.getCurrentCanvas();
		if (currentCanvas != null) {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					result = true;
					touchX = (int) event.getX();
					touchY = (int) event.getY();
					currentCanvas.onPointerPressed(touchX, touchY);
					break;
				case MotionEvent.ACTION_UP:
					result = true;
					touchX = 0;
					touchY = 0;
					currentCanvas.onPointerReleased((int) event.getX(), (int) event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					int curx = (int) event.getX();
					int cury = (int) event.getY();
					// A drag is reported only after a move of more than 20 px on either axis from
					// the last recorded point. Example: down at (100,100), then a move to
					// (110,125) gives dy=25, so onPointerDragged(125) is called and (110,125)
					// becomes the new reference; only y is passed.
					if (Math.abs(curx - touchX) > 20 || Math.abs(cury - touchY) > 20) {
						touchX = curx;
						touchY = cury;
						currentCanvas.onPointerDragged(touchY);
					}
					result = true;
					SystemClock.sleep(50);
					break;
			}
			SystemClock.sleep(10);
		} else {
			SystemClock.sleep(60);
			result = super.dispatchTouchEvent(event);
		}
		return result;
	}

	protected SurfaceHolder holder;

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		running = false;
	}
}
