/*
 * Turns raw key codes into static press flags and routes them to the handler for whichever game
 * state is showing, as read from GameState and the shared game instance. game must be set before
 * onKeyPressed is first called. A handler consumes a flag by clearing it; a flag that no handler
 * clears stays set and is acted on by a later call, and clearKeyFlags drops them all at once. The
 * menu, dialog, prompt, level-end and play handlers each change GameState flags, and those flags
 * decide which handler the next key reaches.
 */
package com.jalrorel.game.sexxonix;

public final class KeyHandler {
    public static GameState game;
    /**
     * Press flags are set by onKeyPressed and cleared by whichever handler acts on them.
     */
    public static boolean keyLeft = false;
    public static boolean keyRight = false;
    public static boolean keyCenter = false;
    public static boolean keyUp = false;
    public static boolean keyDown = false;
    public static boolean keySoftLeft = false;
    public static boolean keySoftRight = false;
    /**
     * Soft-left shares its flag with selectCode, and soft-right shares its flag with backCode.
     */
    public static int softLeftCode = -6;
    public static int selectCode = 0;
    public static int softRightCode = -7;
    public static int backCode = 0;

    /**
     * Soft-left confirms a pending network request. Soft-right leaves the online-score view and
     * asks for menu music when sound is on and either the net check was running or a request was
     * never confirmed. It then clears every online-score flag.
     */
    public static void handleOnlineScoresKey() {
        if (keySoftLeft) {
            keySoftLeft = false;
            if (game.netRequested) {
                game.netConfirmed = true;
                GameState.soundReset = true;
            }
        }
        if (keySoftRight) {
            keySoftRight = false;
            if (game.checkingNet) {
                GameState.menuIndex = 0;
                if (SoundManager.enabled) {
                    game.playMenuMusic = true;
                }
            }
            if (game.netRequested && !game.netConfirmed && SoundManager.enabled) {
                game.playMenuMusic = true;
            }
            game.onlineScoresActive = false;
            game.checkingNet = false;
            game.netRequested = false;
            game.netConfirmed = false;
            game.scoresReady = false;
        }
    }

    public static void onKeyPressed(int key) {
        // The key is dropped while init is pending, while keys are blocked, or when the code is 0.
        // After loading it is also dropped unless the sound or site question is up and the key is a
        // soft, select or back code. selectCode and backCode default to 0, which is rejected here,
        // so by default only the two soft codes get through.
        if (game.initPending || GameState.loadingVisible
                || (game.loadDone && (!game.soundQuestionShown && !GameState.sitePromptShown || key != softLeftCode && key != selectCode && key != softRightCode && key != backCode))
                || key == 0) {
            return;
        }
        // Select is treated as soft-left and back as soft-right, so each pair sets the same flag.
        if (key == softLeftCode || key == selectCode) {
            keySoftLeft = true;
        } else if (key == softRightCode || key == backCode) {
            keySoftRight = true;
        } else {
            // The result of keyToAction is used only when the raw code is not 50, 52, 54, 56 or
            // 53, which map straight to up, left, right, down and center. Actions 1, 2, 5, 6 and 8
            // then map to the same five flags, and any other key sets no flag.
            int action = GameState.screen.keyToAction(key);
            if (key == 50) {
                keyUp = true;
            } else if (key == 52) {
                keyLeft = true;
            } else if (key == 54) {
                keyRight = true;
            } else if (key == 56) {
                keyDown = true;
            } else if (key == 53) {
                keyCenter = true;
            } else if (action == 1) {
                keyUp = true;
            } else if (action == 2) {
                keyLeft = true;
            } else if (action == 5) {
                keyRight = true;
            } else if (action == 6) {
                keyDown = true;
            } else if (action == 8) {
                keyCenter = true;
            }
        }
        // While a purchase, bgPromptActive or a global-score request is active, flags are recorded but
        // not dispatched. Whichever state runs next consumes them.
        if (GameState.buyActive || GameState.bgPromptActive || GameState.globalScoreRequested) {
            return;
        }
        // Dispatch order matters. The post-load prompts come first, then online scores, the WAP
        // prompt, name entry, play, dialogs, new-game confirmation and finally the menu, so only
        // the first matching state sees the key.
        if (game.loadDone) {
            if (GameState.sitePromptShown) {
                handleSitePromptKey();
            } else if (game.soundQuestionShown) {
                handleSoundQuestionKey();
            }
        } else if (game.onlineScoresActive) {
            handleOnlineScoresKey();
        } else if (game.wapPromptOpen) {
            handleWapPromptKey();
        } else if (game.nameEntryActive) {
            game.nameEntry.handleInput();
        } else if (!GameState.menuVisible) {
            // During play, handlePlayKey steers. Once the level is complete, keys are ignored
            // until levelEndTimer passes 5.
            if (GameState.inGame) {
                if (!game.levelEnding) {
                    handlePlayKey(key);
                } else if (game.levelEndTimer > 5) {
                    handleLevelEndKey();
                }
            }
        } else if (GameState.aboutPageShown || GameState.helpVisible || GameState.resultReady) {
            handleDialogKey(key);
        } else if (GameState.newGameConfirm) {
            handleNewGameConfirmKey();
        } else if (!GameState.showSmsPrompt && !GameState.smsConfirmed && !GameState.smsRejected) {
            handleMenuKey(key);
        }
    }

    /**
     * Resets only the seven press flags; the movement directions in Keys are left as they are.
     */
    public static void clearKeyFlags() {
        keyLeft = false;
        keyRight = false;
        keyCenter = false;
        keyUp = false;
        keyDown = false;
        keySoftLeft = false;
        keySoftRight = false;
    }

    /**
     * The about, help and result pages are checked in turn within one call, so a flag cleared by
     * an earlier block is not seen by a later one.
     */
    private static void handleDialogKey(int key) {
        GameState.needsRedraw = true;
        if (GameState.aboutPageShown) {
            if (keySoftRight || keyCenter) {
                keyCenter = false;
                keySoftRight = false;
                ScreenRenderer.scrollOffset = 0;
                GameState.aboutPageShown = false;
            }
            if (keySoftLeft || keyDown || keyRight) {
                keyDown = false;
                keySoftLeft = false;
                keyRight = false;
                // Scrolling down advances only while ScreenRenderer reports overflow. Scrolling up
                // stops at 0, so the offset never goes negative.
                if (ScreenRenderer.overflow) {
                    ScreenRenderer.scrollOffset++;
                }
            }
            if (keyUp || keyLeft) {
                keyUp = false;
                keyLeft = false;
                if (ScreenRenderer.scrollOffset != 0) {
                    ScreenRenderer.scrollOffset--;
                }
            }
        }
        if (GameState.helpVisible) {
            if (keySoftRight || keyCenter) {
                keyCenter = false;
                keySoftRight = false;
                ScreenRenderer.scrollOffset = 0;
                GameState.helpVisible = false;
            }
            if (keySoftLeft || keyDown || keyRight) {
                keyDown = false;
                keySoftLeft = false;
                keyRight = false;
                if (ScreenRenderer.overflow) {
                    ScreenRenderer.scrollOffset++;
                }
            }
            if (keyUp || keyLeft) {
                keyUp = false;
                keyLeft = false;
                if (ScreenRenderer.scrollOffset != 0) {
                    ScreenRenderer.scrollOffset--;
                }
            }
        }
        if (GameState.resultReady) {
            if (keySoftRight || keyCenter || key == 53) {
                keySoftRight = false;
                keyCenter = false;
                GameState.resultReady = false;
            }
            // Soft-left on the result page starts an online-score request only when onlineScores
            // is set; otherwise the flag is just cleared.
            if (keySoftLeft) {
                keySoftLeft = false;
                if (GameState.onlineScores) {
                    game.onlineScoresActive = true;
                    game.netRequested = true;
                    GameState.soundReset = true;
                }
            }
        }
    }

    private static void handleWapPromptKey() {
        // Accepting tries to open wapUrl and disposes the game only when the open reports success.
        // An exception counts as failure and leaves the game running. Both keys close the prompt.
        if (keySoftLeft) {
            keySoftLeft = false;
            GameState.wapPromptShown = false;
            game.wapPromptOpen = false;
            boolean opened = false;
            try {
                opened = MainCanvas.tryOpen(GameState.wapUrl);
            } catch (Exception ignored) {
            }
            if (opened) {
                game.dispose();
            }
        } else if (keySoftRight) {
            keySoftRight = false;
            GameState.wapPromptShown = false;
            game.wapPromptOpen = false;
        }
    }

    /**
     * menuIndex wraps at both ends and skips index 1 while continueAvailable is false. With 7 labels, up
     * from 0 gives 6, and down from 0 with continueAvailable false gives 2.
     */
    private static void handleMenuKey(int key) {
        GameState.needsRedraw = true;
        if (keyUp || keyLeft) {
            keyUp = false;
            keyLeft = false;
            // Example: from index 2 with continueAvailable false, up gives 1, which is skipped to
            // 0.
            GameState.menuIndex--;
            if (!GameState.continueAvailable && GameState.menuIndex == 1) {
                GameState.menuIndex--;
            }
            if (GameState.menuIndex == -1) {
                GameState.menuIndex = GameState.menuLabels.length - 1;
            }
        }
        if (keyDown || keyRight) {
            keyDown = false;
            keyRight = false;
            GameState.menuIndex++;
            if (!GameState.continueAvailable && GameState.menuIndex == 1) {
                GameState.menuIndex++;
            }
            if (GameState.menuIndex == GameState.menuLabels.length) {
                GameState.menuIndex = 0;
            }
        }
        // Center and either soft key all activate the highlighted entry.
        if (keyCenter || keySoftLeft || keySoftRight) {
            keyCenter = false;
            keySoftLeft = false;
            keySoftRight = false;
            switch (GameState.menuIndex) {
                case 0:
                    // With continueAvailable set, a new game needs confirmation first. Otherwise it starts
                    // at once.
                    if (GameState.continueAvailable) {
                        GameState.newGameConfirm = true;
                    } else {
                        GameState.needsRedraw = false;
                        game.newGameRequested = true;
                        GameState.soundReset = true;
                        GameState.gameOver = false;
                        GameState.inGame = false;
                        GameState.continueAvailable = false;
                    }
                    break;
                case 1:
                    // Acts only when continueAvailable is set, which matches the skip of index 1 above.
                    if (GameState.continueAvailable) {
                        game.overlay = null;
                        GameState.pauseAndCollect();
                        GameState.menuVisible = false;
                        GameState.inGame = true;
                        GameState.fullRedraw = true;
                        GameState.needsRebuild = true;
                        GameState.continueAvailable = true;
                        GameState.soundReset = true;
                    }
                    break;
                case 2:
                    // Global scores are requested when a URL exists; otherwise loadingScores is
                    // set instead.
                    if (game.globalScoreUrl != null) {
                        GameState.globalScoreRequested = true;
                    } else {
                        GameState.loadingScores = true;
                    }
                    break;
                case 3:
                    GameState.helpVisible = true;
                    break;
                case 4:
                    game.toggleSound = true;
                    break;
                case 5:
                    GameState.aboutPageShown = true;
                    break;
                case 6:
                    // Nothing happens while wapUrl equals the literal "WAP_URL". When a question
                    // text exists, the prompt opens. Otherwise the URL is opened directly and the
                    // game is disposed on success.
                    if (!GameState.wapUrl.equals("WAP_URL")) {
                        if (GameState.wapQuestion != null) {
                            GameState.wapPromptShown = true;
                            game.wapPromptOpen = true;
                        } else {
                            boolean opened = false;
                            try {
                                opened = MainCanvas.tryOpen(GameState.wapUrl);
                            } catch (Exception ignored) {
                            }
                            if (opened) {
                                game.dispose();
                            }
                        }
                    }
                    break;
            }
            // When the last entry is selected, the game is disposed after its case runs, even when
            // that index also matched a case above.
            if (GameState.menuIndex == GameState.menuLabels.length - 1) {
                game.dispose();
            }
        }
        // key sequence 4, 6, 3 unlocks the cheat
        if (!game.infiniteLives) {
            // The check runs on every key that reaches the menu, including keys already used for
            // navigation. 52 is tested first and sets step one without clearing step two. After
            // step one any key but 54, and after step two any key but 51, clears both steps.
            if (key == 52) {
                game.cheatStep1 = true;
            } else if (game.cheatStep1 && !game.cheatStep2) {
                if (key == 54) {
                    game.cheatStep2 = true;
                } else {
                    game.cheatStep1 = false;
                    game.cheatStep2 = false;
                    game.infiniteLives = false;
                }
            } else if (game.cheatStep2) {
                if (key == 51) {
                    game.infiniteLives = true;
                } else {
                    game.cheatStep1 = false;
                    game.cheatStep2 = false;
                    game.infiniteLives = false;
                }
            }
        }
    }

    private static void handleSoundQuestionKey() {
        // Soft-left or center turns sound off and soft-right turns it on; each asks for a sound
        // toggle and resets lastTick. Whatever key arrived, the question closes, the menu opens at
        // index 0, loadDone is cleared and the banner image is dropped.
        if (keySoftLeft || keyCenter) {
            keySoftLeft = false;
            keyCenter = false;
            SoundManager.enabled = false;
            game.toggleSound = true;
            game.lastTick = game.now;
        }
        if (keySoftRight) {
            keySoftRight = false;
            game.playMenuMusic = false;
            SoundManager.enabled = true;
            game.toggleSound = true;
            game.lastTick = game.now;
        }
        game.soundQuestionShown = false;
        game.pending = true;
        GameState.menuVisible = true;
        GameState.menuIndex = 0;
        game.loadDone = false;
        if (game.bannerImage != null) {
            game.bannerImage = null;
        }
    }

    private static void handlePlayKey(int key) {
        // Either soft key during play leaves the game for the menu with index 1 highlighted, and
        // asks for menu music when sound is on.
        if (keySoftLeft || keySoftRight) {
            keySoftLeft = false;
            keySoftRight = false;
            GameState.inGame = false;
            GameState.menuVisible = true;
            GameState.menuIndex = 1;
            if (SoundManager.enabled) {
                game.playMenuMusic = true;
            }
            GameState.needsRedraw = true;
        }
        boolean sameAxisPressed = false;
        // Direction keys are read only while frameDrawn is false. Setting it at the end means
        // further presses wait in their flags until frameDrawn is false again.
        if (!game.frameDrawn) {
            // A press on an idle axis, or any press while selectedCell is -1, sets that direction.
            // With selectedCell -1 the opposite direction is cleared; otherwise turnPending is
            // raised. A press on an axis already moving only marks sameAxisPressed. The other axis is
            // always cleared.
            if (keyUp) {
                keyUp = false;
                if ((!Keys.dirDown && !Keys.dirUp) || game.selectedCell == -1) {
                    Keys.dirUp = true;
                    if (game.selectedCell == -1) {
                        Keys.dirDown = false;
                    } else {
                        game.turnPending = true;
                    }
                } else if (Keys.dirDown || Keys.dirUp) {
                    sameAxisPressed = true;
                }
                Keys.dirLeft = false;
                Keys.dirRight = false;
            }
            // Example: moving up with selectedCell not -1, a down press only sets sameAxisPressed,
            // so the direction stays up and cycling is skipped. A left press in the same state
            // sets dirLeft, raises turnPending and clears up and down.
            if (keyDown) {
                keyDown = false;
                if ((!Keys.dirUp && !Keys.dirDown) || game.selectedCell == -1) {
                    Keys.dirDown = true;
                    if (game.selectedCell == -1) {
                        Keys.dirUp = false;
                    } else {
                        game.turnPending = true;
                    }
                } else if (Keys.dirDown || Keys.dirUp) {
                    sameAxisPressed = true;
                }
                Keys.dirLeft = false;
                Keys.dirRight = false;
            }
            if (keyLeft) {
                keyLeft = false;
                if ((!Keys.dirRight && !Keys.dirLeft) || game.selectedCell == -1) {
                    Keys.dirLeft = true;
                    if (game.selectedCell == -1) {
                        Keys.dirRight = false;
                    } else {
                        game.turnPending = true;
                    }
                } else if (Keys.dirLeft || Keys.dirRight) {
                    sameAxisPressed = true;
                }
                Keys.dirDown = false;
                Keys.dirUp = false;
            }
            if (keyRight) {
                keyRight = false;
                if ((!Keys.dirLeft && !Keys.dirRight) || game.selectedCell == -1) {
                    Keys.dirRight = true;
                    if (game.selectedCell == -1) {
                        Keys.dirLeft = false;
                    } else {
                        game.turnPending = true;
                    }
                } else if (Keys.dirLeft || Keys.dirRight) {
                    sameAxisPressed = true;
                }
                Keys.dirUp = false;
                Keys.dirDown = false;
            }
            // With cycleEnabled and no sameAxisPressed, the active direction is reversed. Up becomes
            // down, left becomes right, and the reverse.
            if (Keys.cycleEnabled && !sameAxisPressed) {
                // Example: with cycleEnabled, a left press while moving up leaves dirLeft set and
                // sameAxisPressed false, so this step turns it into right. The step also runs when
                // no direction key was pressed, which reverses the current direction.
                if (Keys.dirUp) {
                    Keys.dirUp = false;
                    Keys.dirDown = true;
                } else if (Keys.dirDown) {
                    Keys.dirDown = false;
                    Keys.dirUp = true;
                } else if (Keys.dirLeft) {
                    Keys.dirLeft = false;
                    Keys.dirRight = true;
                } else if (Keys.dirRight) {
                    Keys.dirRight = false;
                    Keys.dirLeft = true;
                }
            }
            game.frameDrawn = true;
        }
        // With infiniteLives set, raw code 35 marks the level complete.
        if (key == 35 && game.infiniteLives) {
            game.levelComplete = true;
        }
    }

    /**
     * Soft-left or center accepts the site prompt and starts site loading. Soft-right declines.
     * Both set soundQuestionShown, so the next key goes to handleSoundQuestionKey. All flags are cleared whichever
     * key came in.
     */
    private static void handleSitePromptKey() {
        if (keySoftLeft || keyCenter || keySoftRight) {
            if (!keySoftRight) {
                GameState.siteAccepted = true;
            }
            game.soundQuestionShown = true;
            GameState.sitePromptShown = false;
            game.lastTick = game.now;
        }
        clearKeyFlags();
    }

    private static void handleLevelEndKey() {
        // If levelEnd is set, the key starts the intro animation from transition step 0. Otherwise
        // it ends the level-end phase and marks the level complete.
        if (game.levelEnd) {
            game.levelEnd = false;
            game.introAnimating = true;
            GameState.transitionStep = 0;
        } else {
            game.levelEnding = false;
            game.levelComplete = true;
        }
    }

    private static void handleNewGameConfirmKey() {
        // Soft-left confirms and starts a new game with the same flag changes as menu entry 0 when
        // continueAvailable is false. Soft-right cancels back to the menu.
        if (keySoftLeft) {
            keySoftLeft = false;
            GameState.needsRedraw = false;
            GameState.newGameConfirm = false;
            game.newGameRequested = true;
            GameState.soundReset = true;
            GameState.gameOver = false;
            GameState.inGame = false;
            GameState.continueAvailable = false;
        }
        if (keySoftRight) {
            keySoftRight = false;
            GameState.newGameConfirm = false;
            GameState.needsRedraw = true;
        }
    }
}
