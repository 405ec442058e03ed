package com.jalrorel.game.sexxonix;

public class MainCanvas extends TouchController {
	public static volatile AbstractGraphics currentGraphics;
	public static int screenWidth = 0, screenHeight = 0;

	@Override
	public final void paint(AbstractGraphics g) {
		currentGraphics = g;
		if (GameState.screen != null)
			GameState.screen.render(g);
	}

	@Override
	final protected void onKeyPressed(int key) {
		// Keys are ignored while init is pending, while input is locked, or once loading is done
		// without the sound or the site question.
		if (!GameState.instance.initPending && !GameState.loadingVisible && (!GameState.instance.loadDone || GameState.instance.soundQuestionShown || GameState.sitePromptShown)) {
			if (GameState.menuVisible) {
				if (!GameState.helpVisible && !GameState.aboutPageShown && !GameState.resultReady && !GameState.newGameConfirm
						&& !GameState.instance.loadDone && !GameState.wapPromptShown && !GameState.globalScoreRequested && !GameState.instance.nameEntryActive
						&& !GameState.showSmsPrompt && !GameState.smsConfirmed && !GameState.smsRejected && !GameState.bgPromptActive && !GameState.buyActive) {
					// On the plain menu, the back key (1048560) disposes the game. With an
					// overlay, dialog, result, submenu, question or name entry open, it acts as
					// the right soft key instead.
					if (key == 1048560) {
						GameState.instance.dispose();
						return;
					}
				} else if (key == 1048560) {
					key = KeyHandler.softRightCode;
				}
			} else if (GameState.inGame) {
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
	public static boolean tryOpen(String url) {
		boolean isOK = false;
		try {
			isOK = SexXonix.openUrl(url);
		} catch(Throwable e) {
			isOK = false;
		}
		return isOK;
	}

	public final void closeGame() {
		ScreenState.exitApp();
	}

	@Override
	protected final void onHide() {
		GameState.paintLocked = true;
		GameState.returnToMenu();
	}

	@Override
	protected final void onShow() {
		GameState.paintLocked = false;
		GameState.returnToMenu();
	}

}
