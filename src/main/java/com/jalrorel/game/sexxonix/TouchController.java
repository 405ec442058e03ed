/*
 * Turns pointer events into the key codes that onKeyPressed already handles, so touch reuses the
 * keyboard logic. A press is routed by game state to a name-entry cell, a menu row, a soft-key
 * corner, or the start of an in-game swipe. A release maps a swipe's dominant direction to a
 * number key, and a drag scrolls help or credits text. The drag fields are static and shared, and
 * a release acts only if the matching press set dragging.
 */
package com.jalrorel.game.sexxonix;

public abstract class TouchController extends GameScreen {
    private static boolean dragging = false;
    private static int dragStartX;
    private static int dragStartY;
    private static int scrollStartY;
    protected static boolean paused = false;
    
    /**
     * The bottom strip, one large-font line tall, acts as soft keys in its left and right
     * quarters. On a 240-wide screen, x<=60 is the left key and x>=180 the right. Returns whether
     * a soft key fired.
     */
    private boolean handleTap(int x, int y) {
        boolean consumed = false;
        int margin = MainCanvas.screenWidth >> 2;
        int softKeyHeight = GameState.fontLarge.getHeight();
        if(y >= MainCanvas.screenHeight - softKeyHeight) {
            if(x <= margin) {
                onKeyPressed(KeyHandler.softLeftCode);
                consumed = true;
            } else if(x >= MainCanvas.screenWidth - margin) {
                onKeyPressed(KeyHandler.softRightCode);
                consumed = true;
            }
        }
        return consumed;
    }
    
    /**
     * y is the dragged pointer's y, compared with scrollStartY. This only has an effect while a
     * text or list page is shown.
     */
    @Override
    protected final void onPointerDragged(int y) {
        int n = 0;
        if(GameState.helpVisible) {
            n = GameState.screen.helpLines.size();
        } else if(GameState.aboutPageShown) {
            n = GameState.screen.creditLines.size();
        } else {
            return;
        }
        
        // Scroll steps are whole line heights of drag: dragging up 40 pixels with 12-pixel lines
        // gives 3. Smaller moves give 0 and keep scrollStartY, so the distance builds up.
        int scrollD = (TouchController.scrollStartY - y) / GameState.fontLarge.getHeight();
        // Forward scrolling needs overflow and is clamped to n-1, while backward scrolling stops
        // at 0. scrollStartY moves only when a step is taken.
        if(scrollD > 0 && ScreenRenderer.overflow) {
            scrollStartY = y;
            ScreenRenderer.scrollOffset += scrollD;
            ScreenRenderer.scrollOffset = ScreenRenderer.scrollOffset >= n ? n - 1 : ScreenRenderer.scrollOffset;
        } else if(scrollD < 0 && ScreenRenderer.scrollOffset > 0) {
            scrollStartY = y;
            ScreenRenderer.scrollOffset += scrollD;
            ScreenRenderer.scrollOffset = ScreenRenderer.scrollOffset < 0 ? 0 : ScreenRenderer.scrollOffset;
        }
    }

    @Override
    protected final void onPointerPressed(int x, int y) {
        GameState screen = GameState.instance;
        // Each press clears dragging, so a release cannot act on an older swipe.
        dragging = false;
        if(!paused && !screen.initPending) {
            if(screen.nameEntryActive) {
                NameEntryMenu menu = screen.nameEntry;
                if(x >= menu.startX && x <= menu.startX + menu.cols * menu.cellWidth &&
                        y >= menu.startY && y <= menu.startY + menu.rows * menu.cellHeight) {
                    // Math.min keeps a tap on the grid's far right or bottom edge, where the
                    // division yields cols or rows, inside the grid before key 53 is pressed.
                    menu.cursorCol = Math.min((x - menu.startX) / menu.cellWidth, menu.cols - 1);
                    menu.cursorRow = Math.min((y - menu.startY) / menu.cellHeight, menu.rows - 1);
                    onKeyPressed(53);
                }
            } else if(GameState.menuVisible) {
                if(!handleTap(x, y)) {
                    if(!GameState.helpVisible && !GameState.aboutPageShown && !GameState.resultReady && !GameState.newGameConfirm) {
                        // menu rows start below the header image
                        int y2 = MainCanvas.screenHeight * 2 / 14;
                        // Example layout: a 240x320 screen with a 40-pixel header gives
                        // 45+40-2=83, then 83+4+6=93 as topY. With 12-pixel lines, each row takes
                        // 18+4=22, so a tap at y=140 lands on row 2.
                        y2 = y2 + (screen.overlay3.getHeight()) - 2;
                        int gap_y = MainCanvas.screenWidth / 50;
                        int gap_x = MainCanvas.screenWidth / 50;
                        int menuLineHeight = GameState.fontLarge.getHeight();
                        int menu_th = (menuLineHeight) + (menuLineHeight >> 1);
                        y2 += gap_y + (gap_x + 2);
                        int topY = y2;
                        int leftX = 5;
                        int rightX = MainCanvas.screenWidth;
                        if(x > leftX && x < rightX) {
                            int mousePosMenuN = (y - topY) / (menu_th + gap_x);
                            if(mousePosMenuN < 0 || mousePosMenuN >= GameState.menuLabels.length) {
                                mousePosMenuN = -1;
                            }
                            if(mousePosMenuN >= 0) {
                                // While continueAvailable is false, row 1 ignores taps.
                                if(!GameState.continueAvailable && mousePosMenuN == 1) {
                                    return;
                                }
                                // A first tap highlights a row and requests a redraw; tapping the
                                // highlighted row again sends key 53.
                                if(mousePosMenuN != GameState.menuIndex) {
                                    GameState.menuIndex = mousePosMenuN;
                                    GameState.needsRedraw = true;
                                } else {
                                    onKeyPressed(53);
                                }
                            }
                        }
                    }
                    if(GameState.helpVisible || GameState.aboutPageShown) {
                        // On help or about pages, the press records where later drags are measured
                        // from.
                        scrollStartY = y;
                    }
                }
            } else if(GameState.inGame) {
                // In game, the buy screen takes only soft-key taps and a level ending advances on
                // any tap. Any other press starts a swipe.
                if(GameState.buyActive) {
                    handleTap(x, y);
                } else if(screen.levelEnding) {
                    onKeyPressed(53);
                } else {
                    dragging = true;
                    dragStartX = x;
                    dragStartY = y;
                }
            } else {
                handleTap(x, y);
            }
        }
    }

    @Override
    protected final void onPointerReleased(int x, int y) {
        if(!paused && dragging) {
            // Distances are counted in units of screen width/50, and the axis with more units
            // wins. On a 250-wide screen, dx 30 and dy -12 give 6 and 2 units, so key 54 is
            // pressed.
            int unit = MainCanvas.screenWidth / 50;
            int dx = (x - dragStartX);
            int dxUnits = Math.abs(dx) / unit;
            int dy = (y - dragStartY);
            int dyUnits = Math.abs(dy) / unit;
            // swipes map to the number keys 2, 8, 6 and 4
            if(dyUnits > dxUnits) {
                if(dy < 0) {
                    onKeyPressed(50);
                } else if(dy > 0) {
                    onKeyPressed(56);
                }
            } else if(dyUnits < dxUnits) {
                if(dx > 0) {
                    onKeyPressed(54);
                } else if(dx < 0) {
                    onKeyPressed(52);
                }
            } else if(GameState.touchMenuImage != null &&
                    x >= GameState.touchX && x <= GameState.touchX + GameState.touchMenuImage.getWidth()
                    && y >= GameState.touchY && y <= GameState.touchY + GameState.touchMenuImage.getHeight()) {
                onKeyPressed(KeyHandler.softLeftCode);
            }
        }
    }
}
