/*
 * Runs the whole game on one background thread. The constructor wires up the renderer, level
 * loader, key handler and trail updater, then starts run(). run() does one-time start-up work:
 * fonts, text resources, splash images and sounds. After that, about every 30 ms it checks a chain
 * of static mode flags in priority order, runs the handler for the first one set (loading, score
 * upload, name entry, purchase or SMS prompts, or the in-game tick), then presents a frame. During
 * play the cursor cuts a trail of 0x200 cells through the nonzero part of the shared grid. Closing
 * the trail on a zero cell makes buildGrid recompute corner flags, trace each region's outline and
 * clear every region with no ball in it. Sounds and redraws are requested through flags that
 * syncSound and the renderer consume.
 */
package com.jalrorel.game.sexxonix;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * The constructor stores its one instance in the static field instance, so static helpers such as
 * returnToMenu can reach instance state.
 */
public final class GameState implements Runnable {
    /**
     * dispose clears rows 0 to 7 before dropping the array, so this must hold at least eight rows
     * by then.
     */
    public static SpriteSheet[][] tileGrid;
    /**
     * Raised when much of the picture changes: the death shake ends, a level ends, the vanish
     * bonus starts, or the bonus popup comes near the field edge. It is lowered when the popup
     * finishes.
     */
    public static boolean fullRedraw;
    /**
     * Set by each death, by buildGrid, by startGame and when the curtain finishes. While it is
     * set, tick calls recalcArea.
     */
    public static boolean needsRebuild;
    /**
     * Set only through triggerGameOver; while it is true, tick skips all game logic.
     */
    public static boolean gameOver;
    /**
     * Advanced by updateCurtain one step per 50 ms until it reaches 12.
     */
    static int transitionStep;
    // Field cells: 0 = free, >= 256 = filled, 0x200 = trail, 0x800 = temporary mark, low byte = border flags
    public static int[][] grid;
    /**
     * Lets static code such as returnToMenu set instance flags like playMenuMusic.
     */
    static GameState instance;
    /**
     * Created near the end of start-up in run(). syncSound only calls stop() on it when
     * currentSound is not -1.
     */
    static SoundManager sound;
    public static BitmapFont fontLarge;
    public static BitmapFont fontSmall;
    /**
     * Set in run() so that the touch menu image sits flush with the bottom-right corner of areaW
     * by areaH.
     */
    public static int touchX;
    public static int touchY;
    /**
     * Holds seven entries, or eight when a more-games entry is configured. Index 4 always holds
     * the current sound on/off label.
     */
    public static String[] menuLabels;
    /**
     * Compared with the literal "WAP_URL" to decide whether the more-games menu entry exists.
     */
    public static String wapUrl;
    static ScreenRenderer screen;
    public static String smscCenter;
    public static int banColor;
    public static Vector banText;
    public static String soundOffLabel;
    public static String soundOnLabel;
    public static String lifeLabel;
    public static String scoreLabel;
    public static String errorLabel;
    public static Vector presentsTexts;
    public static Vector newGameQuestion;
    public static Vector downloadQuestion;
    public static Vector wapQuestion;
    public static Vector smsTexts;
    public static String smsNumber;
    public static String smsPrefix;
    public static Vector smsOkTexts;
    public static Vector smsFailTexts;
    public static Vector buyTexts;
    public static String buyNumber;
    public static String buySmsText;
    public static boolean firstStart = true;
    /**
     * Turned on by startGame and by both purchase outcomes that resume play; endGame turns it off.
     */
    public static boolean continueAvailable = false;
    public static boolean helpVisible = false;
    public static boolean aboutPageShown = false;
    public static boolean resultReady = false;
    public static boolean loadingScores = false;
    public static boolean wapPromptShown = false;
    public static boolean loadingVisible = false;
    public static boolean inGame = false;
    public static boolean menuVisible = false;
    public static boolean newGameConfirm = false;
    /**
     * Selected menu entry. returnToMenu sets it to 1 (the CONT label) when leaving a running game.
     */
    public static int menuIndex = 0;
    /**
     * Set by hasBuyNumber when the player would lose the last life. While set, run() sends each
     * loop iteration to the purchase handlers instead of the game tick.
     */
    public static boolean buyActive = false;
    /**
     * One-shot request that makes syncSound stop whatever is playing before it handles any new
     * sound request.
     */
    static boolean soundReset = false;
    /**
     * Raised whenever a prompt or menu changes state, so the next frame repaints it.
     */
    public static boolean needsRedraw = true;
    static final int[] palette = {65793, 14287365, 15388366, 14287365};
    public static boolean onlineScores = true;
    public static boolean scoresSubmitted = false;
    public static GameImage touchMenuImage = null;
    public static boolean rotateWarning = false;
    /**
     * run() presents a frame only when this counter passes frameLimit. With frameLimit 0 every
     * loop presents a frame; with 2, every third loop does.
     */
    public static int frameCounter = 0;
    /**
     * Read from MAXRDR in loadConfig and defaults to 0.
     */
    public static int frameLimit = 0;
    /**
     * Set only when the SMS key is "1" and the device reports SMS support. endGame then routes
     * through the SMS prompt instead of showResult.
     */
    public static boolean smsEnabled = false;
    /**
     * While this or smsRejected is set with the menu visible, run() calls checkSmsResult each
     * loop.
     */
    public static boolean showSmsPrompt = false;
    public static boolean smsConfirmed = false;
    public static boolean smsRejected = false;
    /**
     * When true, outgoing messages are built with buildMessage placeholder templates instead of
     * prefix, score and checksum.
     */
    public static boolean smsTemplate = false;
    /**
     * Purchase prompt state: pending awaits the first answer, confirmed means the SMS went out,
     * and rejected means sending failed. Exactly one is set while buyActive is on.
     */
    public static boolean buyPending = false;
    public static boolean buyConfirmed = false;
    public static boolean buyRejected = false;
    public static Vector bgQuestions = null;
    public static String bgSn = null;
    public static String bgStart = null;
    public static boolean bgPromptActive = false;
    /**
     * Same three-state prompt as the purchase flags, driven by checkBgResult for the BG_SN number.
     */
    public static boolean bgPending = false;
    public static boolean bgConfirmed = false;
    public static boolean bgRejected = false;
    /**
     * Once set, the BG prompt is not reopened after the score SMS prompts close.
     */
    public static boolean bgDone = false;
    public static String ssitePath = null;
    public static Vector ssiteQuestions = null;
    public static boolean sitePromptShown = false;
    public static boolean siteAccepted = false;
    public static boolean globalScoreRequested = false;
    public static boolean globalScoreOn = false;
    public static boolean banEnabled = false;
    public static boolean bannerShown = false;
    /**
     * Corner point, in doubled coordinates, produced by the latest border-walk step. stepWalk
     * resets both to 0 each step and stores the point minus 2 in each axis into the region's point
     * list.
     */
    public static int dragOffsetX = 0;
    public static int dragOffsetY = 0;
    /**
     * While set, run() only yields and skips every timer and handler. returnToMenu also stops the
     * sound when it is set.
     */
    public static boolean paintLocked = false;
    /**
     * Together with maxH, bounds how far below viewY checkEdgeSpan searches. Each successful
     * search narrows the smaller of the two.
     */
    int maxV;
    int prevX;
    int prevY;
    /**
     * -1 when no trail is being drawn, 0 while one is. Ball-contact checks against the trail run
     * only when it is not -1.
     */
    int selectedCell;
    /**
     * Cell the trail started from; when the death shake ends, the cursor is put back here.
     */
    int targetX;
    int targetY;
    /**
     * With freeArea, feeds the levelBonus formula in tick; freeArea is rebuilt by recalcArea as
     * the summed outline area of all regions.
     */
    int totalCells;
    int freeArea;
    int level;
    int lifeCount;
    int score;
    int levelBonus;
    /**
     * checkLevelEnd starts the end-of-level sequence once progress reaches goal, then resets
     * progress to 0.
     */
    int progress;
    /**
     * Counted up once per second in run() except during a level end; triggerGameOver resets it to
     * 0.
     */
    int elapsedSeconds;
    int goal;
    /**
     * Timestamp taken at the top of each loop iteration. Every timer below compares against it, so
     * all checks in one iteration see the same time.
     */
    public long now;
    public AbstractGraphics board;
    public GameImage frameTop;
    public GameImage frameBottom;
    public GameImage frameLeft;
    public GameImage frameRight;
    public GameImage imgBonus;
    /**
     * Balls in cell coordinates, each occupying halfWidth by halfHeight cells. The array grows by
     * one through splitBlock and shrinks from its end on shrinkRequest.
     */
    public GameObject[] blocks;
    /**
     * Enemies in doubled coordinates (two units per cell), moved by moveEnemies and tested against
     * the cursor in hitByEnemy.
     */
    public GameObject[] enemies;
    public int spawnCount;
    /**
     * Bonus slots. Slot 0's expiry ends double step, vanish and freeze; slot 1's expiry ends slow
     * movement, cycling and the extra ball.
     */
    public Piece[] bonuses;
    int spawnTimer;
    int spawnIndex;
    public AnimatedSprite pose;
    public AnimatedSprite poseA;
    public AnimatedSprite poseB;
    public AnimatedSprite poseC;
    public AnimatedSprite poseMain;
    public AnimatedSprite poseAlt;
    public AnimatedSprite poseHit;
    /**
     * True while the pick-up popup animates; updateEffectsTimers ends it when pose.tick reaches 6.
     */
    boolean bonusPopup;
    /**
     * True while a timed bonus is running; it makes updateStep advance poseMain at a rate tied to
     * that slot's remaining timer.
     */
    boolean bonusCountdown;
    boolean flashA;
    boolean flashB;
    boolean flashC;
    boolean flashOnA;
    boolean flashOnB;
    public GameImage imgTitle;
    public GameImage imgExtra;
    public SpriteSheet[] spritesA;
    public SpriteSheet[] spritesB;
    public SpriteSheet[] spritesC;
    public SpriteSheet[] spritesD;
    public SpriteSheet[] spritesE;
    public SpriteSheet ballSprite;
    public GameImage splashImage;
    public GameImage bannerImage;
    Thread loopThread;
    public NameEntryMenu nameEntry;
    public HighScores highScores;
    /**
     * Grid dimensions in cells. The outermost ring is excluded from clearTrail and from the
     * buildGrid start search, and updateBorderFlags treats it as never a border.
     */
    int mapCols;
    int mapRows;
    boolean flashOnC;
    boolean newGameRequested;
    /**
     * Top-left of the bonus popup in doubled coordinates, computed in updateBonuses from the bonus
     * position.
     */
    int popupX;
    int popupY;
    int flashCountA;
    int flashCountB;
    int flashCountC;
    public GameImage overlay;
    public GameImage overlay3;
    public GameImage overlay2;
    public GameImage overlay4;
    public String menuText;
    public String nextText;
    public String downloadingText;
    public String loadingText;
    public String presentsText;
    public String topScoresText;
    public String gameOverText;
    public String continueText;
    /**
     * Row/column pairs of every corner cell found by the last buildGrid. The next rebuild starts
     * by rechecking these.
     */
    public int[] markedCells;
    /**
     * Number of pairs written so far into newBorderCells during a rebuild. buildGrid copies
     * exactly this many into markedCells.
     */
    public int borderCount;
    public int[] newBorderCells;
    /**
     * Row/column pairs of the current trail in the order drawn. trailCount gives the pairs in use,
     * and moveCursor grows the array by 100 ints whenever it fills.
     */
    public int[] trailCells;
    /**
     * cellsTotal is the number of corner cells collected by buildGrid. cellsDone counts those
     * whose flag bits the walk has fully consumed; the walk loop runs until the two match.
     */
    int cellsTotal;
    int cellsDone;
    /**
     * Position of the border walk in cells. lastDir holds the column before a horizontal move or
     * the row before a vertical one, and turnHorizontal alternates the walk's axis each step.
     */
    int walkX;
    int walkY;
    int lastDir;
    boolean turnHorizontal;
    /**
     * Player position in cells, moved one cell per step by moveCursor.
     */
    int cursorX;
    int cursorY;
    public TextResources config;
    public String abcText;
    public String levelText;
    public String areaText;
    public String percentText;
    public String completeText;
    public String bonusText;
    public String lifeBonusText;
    public String askScoreText;
    public String keyText;
    public String yesText;
    public String noText;
    /**
     * One EdgeSet per region that still holds a ball. buildGrid rebuilds the array from scratch
     * and drops each region it clears.
     */
    EdgeSet[] levels;
    /**
     * Outline of the unfinished trail in doubled coordinates. It is null until recordTrailSegment
     * writes the first segment and is reset to null on every death or closed trail.
     */
    EdgeList clipRegion;
    int cellSize;
    int fieldX;
    int fieldY;
    int marginRight;
    int timerL;
    int marginLeft;
    int areaW;
    int areaH;
    /**
     * Window used by checkEdgeSpan: only horizontal edges strictly between viewX and viewX +
     * viewW, and below viewY, are considered.
     */
    int viewX;
    int viewY;
    int viewW;
    int unitV;
    int offsetX;
    int offsetY;
    EdgeSet currentLevel;
    int maxH;
    boolean firstPaint = true;
    boolean startedB = true;
    /**
     * Scratch rectangle {x1, y1, x2, y2} handed to EdgeList constructors or addSegment. Each
     * writer overwrites it.
     */
    int[] dirtyRect = null;
    int timeBonus = 0;
    public int fps = 0;
    private long fpsBase = 0L;
    /**
     * Shared by player movement, the curtain and the loading phases. Each resets it to now when it
     * acts, so they pace each other rather than running on independent clocks.
     */
    public long lastTick = 0L;
    /**
     * Per-effect timestamps, each compared against now so its effect steps at its own fixed
     * interval.
     */
    private long spawnTime = 0L;
    private long bonusTime = 0L;
    private long moveTime = 0L;
    private long flashTimeA = 0L;
    private long flashTimeB = 0L;
    private long flashTimeC = 0L;
    private long shakeTime = 0L;
    private long animTime = 0L;
    private long slowTime = 0L;
    /**
     * expandRequest asks moveEnemies to add a ball and shrinkRequest to remove the last one.
     * adjusted records that an extra ball exists, so a later expiry knows to remove it.
     */
    private boolean expandRequest = false;
    private boolean shrinkRequest = false;
    private boolean adjusted = false;
    /**
     * Set when moveCursor kills the player by crossing the trail. It blocks the rest of that
     * tick's movement and is cleared at the end of updateStep.
     */
    private boolean justHit = false;
    public boolean splashActive = true;
    public boolean loadDone = false;
    public boolean pending = false;
    public boolean firstRun = true;
    public boolean frameDrawn = false;
    public boolean soundQuestionShown = false;
    public boolean phaseA = true;
    public boolean phaseB = true;
    public boolean dirty = false;
    public boolean enemiesActive = true;
    public boolean enemiesVanished = false;
    public boolean dying = false;
    public boolean turnPending = false;
    public boolean wapPromptOpen = false;
    public boolean running = true;
    /**
     * levelEnding stops tick from running in run() and stops the elapsed-seconds count.
     * checkLevelEnd sets it together with levelEnd and resets levelEndTimer.
     */
    boolean levelEnding = false;
    boolean levelEnd = false;
    boolean levelComplete = false;
    int levelEndTimer = 0;
    int shakeCount = 0;
    public boolean nameEntryActive = false;
    /**
     * Sound requests consumed by syncSound, which plays the matching entry and lowers the flag.
     */
    public boolean playMenuMusic = false;
    public boolean playGameOver = false;
    public boolean toggleSound = false;
    public boolean onlineScoresActive = false;
    public boolean playStartLevel = false;
    public boolean playEndLevel = false;
    public boolean playBonus = false;
    public boolean playDeath = false;
    public boolean playLineClosed = false;
    public boolean checkingNet = false;
    public boolean scoresReady = false;
    public boolean netConfirmed = false;
    public boolean netRequested = false;
    /**
     * When true, run() performs the one-time start-up sequence before entering its loop.
     */
    public boolean initPending = true;
    public boolean spanFound = false;
    public boolean introAnimating = false;
    /**
     * Set when a trail closes; tick then runs buildGrid once and lowers it.
     */
    public boolean rebuildBorders = true;
    /**
     * True from the step that enters a nonzero cell until the trail closes on a zero cell or the
     * death shake ends.
     */
    boolean drawing = false;
    int animFrame = 0;
    boolean cheatStep1 = false;
    boolean cheatStep2 = false;
    /**
     * When true, deaths and the extra-life bonus leave lifeCount unchanged.
     */
    boolean infiniteLives = false;
    /**
     * Index of the last sound started, or -1 before any. syncSound uses it to decide whether a
     * stop is needed first.
     */
    private int currentSound = -1;
    public int trailCount = 0;
    public String globalScoreUrl = null;
    public Vector globalScoreQuestions = null;
    SexXonix app;
    LevelLoader loader;
    TrailUpdater trailUpdater;

    public GameState(SexXonix app, DisplayManager display) {
        instance = this;
        this.app = app;
        screen = new ScreenRenderer(this);
        loader = new LevelLoader(this);
        // Set before startThread so the key handler already has this game when the loop begins.
        KeyHandler.game = this;
        trailUpdater = new TrailUpdater(this);
        startThread();
    }

    private void updateStep() {
        if (!dying && bonusCountdown) {
            // poseMain.currentIndex 5 ties the pace to slot 0's timer, anything else to slot 1's.
            // Timer 40 gives 40 * 375 / 100 = 150 ms between ticks, and timer 8 gives 30 ms, so
            // the animation speeds up as the bonus runs out.
            int interval = poseMain.currentIndex == 5 ? bonuses[0].timer * 375 / 100 : bonuses[1].timer * 375 / 100;
            if (now - slowTime > interval) {
                poseMain.tick++;
                slowTime = now;
            }
        }
        // The death shake lasts five steps of 50 ms. The cursor then returns to the trail's
        // starting cell, and targetX/targetY are zeroed.
        if (dying) {
            if (now - shakeTime > 50L) {
                shakeCount++;
                if (shakeCount >= 5) {
                    dying = false;
                    cursorX = targetX;
                    cursorY = targetY;
                    targetX = 0;
                    targetY = 0;
                    drawing = false;
                    fullRedraw = true;
                }
                shakeTime = now;
            }
        } else if ((Keys.dirUp || Keys.dirDown || Keys.dirLeft || Keys.dirRight) && now - lastTick > Keys.moveDelay) {
            // Under the double-step bonus the cursor moves twice per tick. Bonuses and enemy
            // contact are checked between the two moves, so the first cell reached is not skipped.
            if (Keys.doubleStep && !justHit) {
                moveCursor();
                updateBonuses();
                checkHit(true);
            }
            // If the first step ran into the player's own trail, the second move is dropped and
            // held directions are cleared.
            if (!justHit) {
                moveCursor();
            } else {
                resetInput();
            }
            lastTick = now;
        }
        // Runs every tick even without input, because enemies move into a still cursor and bonuses
        // can respawn under it.
        updateBonuses();
        checkHit(true);
        justHit = false;
    }

    private void triggerGameOver() {
        gameOver = true;
        elapsedSeconds = 0;
    }

    /**
     * Callers test lifeCount > 1 || !hasBuyNumber(). On the last life, with a purchase number
     * configured, no life is taken and the purchase prompt opens instead. The decline path in
     * checkBuyResult then removes that final life and ends the game.
     */
    private static boolean hasBuyNumber() {
        boolean started;
        if (buyNumber != null && buyNumber.length() > 0) {
            buyActive = true;
            buyPending = true;
            buyConfirmed = false;
            buyRejected = false;
            started = true;
        } else {
            started = false;
        }
        return started;
    }

    /**
     * Compares the score with at most the first eight stored entries, counting an unparsable entry
     * as 0. Scores ["500","300"] and score 400 stop at index 1, so name entry opens; otherwise the
     * result screen and menu music follow.
     */
    private void showResult() {
        int i = 0;
        boolean newHighScore;
        while (true) {
            if (i >= highScores.scores.length || i >= 8) {
                newHighScore = false;
                break;
            }
            int entry = 0;
            try {
                entry = Integer.parseInt(highScores.scores[i]);
            } catch (Exception e) {}
            if (score > entry) {
                newHighScore = true;
                break;
            }
            i++;
        }
        if (newHighScore) {
            nameEntryActive = true;
        } else {
            resultReady = true;
            playMenuMusic = true;
            nameEntryActive = false;
            menuVisible = true;
            menuIndex = 0;
        }
    }

    /**
     * Started last in the constructor so screen, loader and trailUpdater exist before run() uses them.
     */
    private void startThread() {
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Closes the trail segment from (prevX, prevY) to the cursor in doubled coordinates, where
     * cell c maps to 2c - 1. Nothing happens while prevX is -1, meaning no trail.
     */
    private void recordTrailSegment() {
        if (prevX != -1) {
            dirtyRect = new int[]{(prevX << 1) - 1, (prevY << 1) - 1, (cursorX << 1) - 1, (cursorY << 1) - 1};
            if (clipRegion == null) {
                int shiftY;
                int shiftX;
                // Only the first segment gets its start pushed one way along the direction of
                // travel. Moving right from prevX 5 to cursorX 8 gives x from 9 + 1 = 10 to 15;
                // moving left shifts the start by -2 instead.
                if (prevX < cursorX) {
                    shiftY = 0;
                    shiftX = 1;
                } else if (prevX > cursorX) {
                    shiftY = 0;
                    shiftX = -2;
                } else if (prevY < cursorY) {
                    shiftY = 1;
                    shiftX = 0;
                } else if (prevY > cursorY) {
                    shiftY = -2;
                    shiftX = 0;
                } else {
                    shiftY = 0;
                    shiftX = 0;
                }
                dirtyRect = new int[]{shiftX + ((prevX << 1) - 1), shiftY + ((prevY << 1) - 1), (cursorX << 1) - 1, (cursorY << 1) - 1};
                clipRegion = new EdgeList(dirtyRect);
            } else {
                clipRegion.addSegment(dirtyRect);
            }
            // The end of this segment becomes the start of the next one, so consecutive turns form
            // a connected polyline.
            prevX = cursorX;
            prevY = cursorY;
        }
    }

    /**
     * Only flips direction flags; positions change in moveBlocksChecked. Run at the end of tick,
     * it turns a ball around once either of two probe cells just beyond its leading edge is zero,
     * so the next step goes the other way.
     */
    private void moveBlocks() {
        for (int i = 0; i < blocks.length; i++) {
            GameObject block = blocks[i];
            if (block.movingUp || block.movingDown || block.movingLeft || block.movingRight) {
                if (block.movingRight) {
                    // The probes sit one cell in from each end of the ball's right side, at rows y
                    // + 1 and y + halfHeight - 1, so a zero cell touching only a corner diagonally
                    // does not turn it.
                    if (grid[block.y + 1][block.x + block.halfWidth + 1] == 0 || grid[block.y + block.halfHeight - 1][block.x + block.halfWidth + 1] == 0) {
                        block.movingRight = false;
                        block.movingLeft = true;
                    }
                } else if (block.movingLeft && (grid[block.y + 1][block.x] == 0 || grid[block.y + block.halfHeight - 1][block.x] == 0)) {
                    block.movingLeft = false;
                    block.movingRight = true;
                }
                if (block.movingDown) {
                    if (grid[block.y + block.halfHeight + 1][block.x + 1] == 0 || grid[block.y + block.halfHeight + 1][block.x + block.halfWidth - 1] == 0) {
                        block.movingDown = false;
                        block.movingUp = true;
                    }
                } else if (block.movingUp && block.y >= 0 && block.y >= 0
                        && (grid[block.y][block.x + 1] == 0 || grid[block.y][block.x + block.halfWidth - 1] == 0)) {
                    block.movingUp = false;
                    block.movingDown = true;
                }
            }
        }
    }

    /**
     * Moves each ball one cell per axis when the cells it would next touch stay inside mapRows and
     * mapCols. It then checks the trail and the slot 0 bonus against the ball's four corner cells.
     */
    private void moveBlocksChecked() {
        for (int i = 0; i < blocks.length; i++) {
            GameObject block = blocks[i];
            if (block.movingUp || block.movingDown || block.movingLeft || block.movingRight) {
                if (block.movingRight) {
                    // A blocked axis simply keeps the ball in place on that axis; moveBlocks is
                    // what reverses it.
                    if (block.y + 1 < mapRows && block.y + block.halfHeight - 1 < mapRows && block.x + block.halfWidth + 1 < mapCols) {
                        block.x++;
                    }
                } else if (block.movingLeft && block.y + 1 < mapRows && block.y + block.halfHeight - 1 < mapRows && block.x < mapCols) {
                    block.x--;
                }
                if (block.movingDown) {
                    if (block.y + block.halfHeight + 1 < mapRows && block.x + 1 < mapCols && block.x + block.halfWidth - 1 < mapCols) {
                        block.y++;
                    }
                } else if (block.movingUp && block.y < mapRows && block.x + 1 < mapCols && block.x + block.halfWidth - 1 < mapCols) {
                    block.y--;
                }
                // A ball touching the unfinished trail costs a life
                if (selectedCell != -1 && ((grid[block.y][block.x] & 0x200) != 0 || (grid[block.y][block.x + block.halfWidth] & 0x200) != 0
                        || (grid[block.y + block.halfHeight][block.x] & 0x200) != 0
                        || (grid[block.y + block.halfHeight][block.x + block.halfWidth] & 0x200) != 0)) {
                    if (!infiniteLives && (lifeCount > 1 || !hasBuyNumber())) {
                        lifeCount--;
                    }
                    // Same death sequence as checkHit and moveCursor. Keep the three in step.
                    // endBonusEffects must run first so bonus effects end before the game-over check.
                    endBonusEffects();
                    if (lifeCount == 0) {
                        triggerGameOver();
                    }
                    dying = true;
                    shakeCount = 0;
                    bonusCountdown = false;
                    dirty = true;
                    needsRebuild = true;
                    selectedCell = -1;
                    clipRegion = null;
                    prevX = -1;
                    prevY = -1;
                    resetInput();
                    clearTrail(false);
                    if (SoundManager.enabled && lifeCount != 0) {
                        playDeath = true;
                    }
                }
                // Only slot 0 is tested. Sprite sizes are halved to cells, so a ball at x 10 with
                // sprite width 8 spans 10 to 14, and a bonus at posX 12 with width 6 spans 12 to
                // 15. They overlap, and the bonus respawns in its own slot.
                for (int index = 0; index < 1; index++) {
                    Piece piece = bonuses[index];
                    if (piece.active && block.x + (block.sprite.width >> 1) >= piece.posX && block.x <= piece.posX + (piece.figure.width >> 1)
                            && block.y + (block.sprite.height >> 1) >= piece.posY && block.y <= piece.posY + (piece.figure.height >> 1)) {
                        piece.respawn(this, index);
                    }
                }
            }
        }
    }

    /**
     * Checks every slot against the cursor and applies the effect of each one picked up. relocate
     * stays true for timed types, which respawn with -1; the extra life and the points bonus
     * respawn with their own slot index.
     */
    private void updateBonuses() {
        boolean relocate = true;
        for (int index = 0; index < bonuses.length; index++) {
            Piece piece = bonuses[index];
            // The pick-up box is the bonus's half-size plus one cell. posX 10 with figure width 6
            // accepts cursorX 10 to 10 + 3 + 1 = 14.
            if (piece.active && cursorX >= piece.posX && cursorX <= piece.posX + (piece.figure.width >> 1) + 1 && cursorY >= piece.posY
                    && cursorY <= piece.posY + (piece.figure.height >> 1) + 1) {
                // Default popup and status animations; types 5 to 7 swap in poseB and poseAlt
                // below.
                pose = poseA;
                poseMain = poseHit;
                // Types 0 and 2 are instant: a life or 10000 points, with no timer and no
                // countdown.
                if (piece.pieceType == 0) {
                    if (!infiniteLives) {
                        lifeCount++;
                    }
                    dirty = true;
                    relocate = false;
                }
                // GameObject.frozen 1 stops ball movement. moveEnemies then only jitters the balls
                // until the slot 0 timer expires.
                if (piece.pieceType == 1) {
                    GameObject.frozen = 1;
                    piece.timer = 40;
                }
                if (piece.pieceType == 2) {
                    score += 10000;
                    dirty = true;
                    relocate = false;
                }
                // Type 3 turns on the double step handled in updateStep, for 40 timer ticks.
                if (piece.pieceType == 3) {
                    piece.timer = 40;
                    Keys.doubleStep = true;
                }
                // enemiesVanished stops enemies moving and also turns off enemy contact in checkHit.
                if (piece.pieceType == 4) {
                    piece.timer = 50;
                    enemiesVanished = true;
                    fullRedraw = true;
                    flashC = true;
                    flashOnC = false;
                    flashCountC = 0;
                }
                if (piece.pieceType == 5) {
                    pose = poseB;
                    poseMain = poseAlt;
                    piece.timer = 40;
                    // Keys.moveDelay 50 lasts until the slot 1 timer runs out or endBonusEffects
                    // restores 25.
                    Keys.moveDelay = 50;
                }
                // Keys.cycleEnabled stays on until slot 1 expires or endBonusEffects turns it off.
                if (piece.pieceType == 6) {
                    pose = poseB;
                    poseMain = poseAlt;
                    piece.timer = 40;
                    Keys.cycleEnabled = true;
                }
                if (piece.pieceType == 7) {
                    pose = poseB;
                    poseMain = poseAlt;
                    piece.timer = 50;
                    // The ball is duplicated in moveEnemies, and adjusted remembers to remove it
                    // when the effect ends. A ball still split off from an earlier pick-up is kept.
                    expandRequest = !adjusted;
                }
                // currentIndex 5 makes updateStep pace poseMain from slot 0's timer and 4 from
                // slot 1's. This matches updateEffectsTimers, which ends the countdown only when
                // that index agrees with the expiring slot.
                if (piece.pieceType <= 4) {
                    pose.currentIndex = 0;
                    if (piece.pieceType != 0 && piece.pieceType != 2) {
                        poseMain.currentIndex = 5;
                    }
                } else {
                    pose.currentIndex = 1;
                    poseMain.currentIndex = 4;
                }
                pose.tick = 0;
                poseMain.tick = 0;
                // The popup is centred on the bonus in doubled coordinates. Piece x 10 with
                // halfWidth 3 and pose width 20 gives 20 + 3 - 10 = 13.
                popupX = (piece.posX << 1) + piece.figure.halfWidth - (pose.width >> 1);
                // The vertical position is the bonus row doubled plus cellSize - 4.
                popupY = (piece.posY << 1) + (cellSize - 4);
                bonusPopup = true;
                // Instant bonuses leave bonusCountdown unchanged, so a timed effect already
                // running keeps its countdown.
                if (piece.pieceType != 0 && piece.pieceType != 2) {
                    bonusCountdown = true;
                }
                if (relocate) {
                    piece.respawn(this, -1);
                } else {
                    piece.respawn(this, index);
                }
                if (SoundManager.enabled) {
                    playBonus = true;
                }
            }
        }
    }

    /**
     * Tests every enemy against the player's box in doubled coordinates. On
     * the first overlap that enemy is moved to (areaW + 1, areaH) with a random diagonal, and true
     * is returned as a hit.
     */
    private boolean hitByEnemy() {
        for (int i = 0; i < enemies.length; i++) {
            GameObject enemy = enemies[i];
            // The enemy box runs from x + 2 to x + 4 in doubled units. The player box runs from
            // twice the cursor cell to that plus the player sprite's width or height. An enemy is
            // skipped when the boxes are apart on either axis.
            if (enemy.x + 2 > (cursorX << 1) + Keys.playerSprite.width || cursorX << 1 > enemy.x + 4 || enemy.y + 2 > (cursorY << 1) + Keys.playerSprite.height
                    || cursorY << 1 > enemy.y + 4) {
                continue;
            }
            enemy.x = areaW + 1;
            enemy.y = areaH;
            if (RandomUtil.nextInt(2) == 0) {
                enemy.movingRight = true;
                enemy.movingUp = true;
                enemy.movingLeft = false;
                enemy.movingDown = false;
            } else {
                enemy.movingLeft = true;
                enemy.movingDown = true;
                enemy.movingRight = false;
                enemy.movingUp = false;
            }
            return true;
        }
        return false;
    }

    /**
     * The copy starts on ball 0 with all four direction flags inverted, so a ball moving right and
     * down gets a copy moving left and up. It is appended last, which is the element shrinkRequest
     * later removes.
     */
    private void splitBlock() {
        GameObject copy = new GameObject(blocks[0].x, blocks[0].y, ballSprite);
        copy.kind = blocks[0].kind;
        copy.movingUp = !blocks[0].movingUp;
        copy.movingDown = !blocks[0].movingDown;
        copy.movingLeft = !blocks[0].movingLeft;
        copy.movingRight = !blocks[0].movingRight;
        GameObject[] grown = new GameObject[blocks.length + 1];
        System.arraycopy(blocks, 0, grown, 0, blocks.length);
        grown[grown.length - 1] = copy;
        blocks = null;
        blocks = grown;
    }

    /**
     * Handles the score SMS prompt. Soft left sends the score; soft right dismisses it, returns to
     * the menu and opens the BG prompt if BG_SN is configured and not yet done.
     */
    private void checkSmsResult() {
        // All three key flags are cleared, so the same press does not also answer the next prompt.
        if (KeyHandler.keySoftLeft) {
            KeyHandler.keySoftLeft = false;
            KeyHandler.keySoftRight = false;
            KeyHandler.keyCenter = false;
            String message;
            if (smsTemplate) {
                message = buildMessage(smsPrefix, score, nameEntry.nameText);
            } else {
                // Without a template, the body is the prefix, the score and "++"; with prefix "X"
                // and score 1200 that is "X1200++", and the checksum of that text is appended.
                String body = smsPrefix + score + "++";
                message = body + Crc.compute(body);
            }
            // A failed send sets smsRejected, which keeps run() calling this method, so the player
            // can retry or dismiss.
            if (SmsSender.sendSms(smsNumber, message)) {
                smsConfirmed = true;
                smsRejected = false;
            } else {
                smsConfirmed = false;
                smsRejected = true;
            }
            showSmsPrompt = false;
            needsRedraw = true;
        } else if (KeyHandler.keySoftRight) {
            KeyHandler.keySoftLeft = false;
            KeyHandler.keySoftRight = false;
            KeyHandler.keyCenter = false;
            showSmsPrompt = false;
            smsRejected = false;
            needsRedraw = true;
            menuVisible = true;
            menuIndex = 0;
            if (bgSn != null && !bgDone) {
                bgPromptActive = true;
            }
        }
    }

    /**
     * After a successful score SMS, soft left acknowledges it and returns to the menu, with the
     * same BG prompt rule as dismissing.
     */
    private static void confirmSmsResult() {
        if (smsConfirmed && KeyHandler.keySoftLeft) {
            KeyHandler.keySoftLeft = false;
            KeyHandler.keySoftRight = false;
            KeyHandler.keyCenter = false;
            smsConfirmed = false;
            needsRedraw = true;
            menuVisible = true;
            menuIndex = 0;
            if (bgSn != null && !bgDone) {
                bgPromptActive = true;
            }
        }
    }

    /**
     * Answers the purchase prompt. Soft left sends the purchase SMS; failure keeps this handler
     * active through buyRejected, and success waits in confirmBuyResult.
     */
    private void checkBuyResult() {
        if (KeyHandler.keySoftLeft) {
            KeyHandler.keySoftLeft = false;
            KeyHandler.keySoftRight = false;
            KeyHandler.keyCenter = false;
            String message = smsTemplate ? buildMessage(buySmsText, 0, null) : buySmsText;
            if (SmsSender.sendSms(buyNumber, message)) {
                buyConfirmed = true;
                buyRejected = false;
            } else {
                buyConfirmed = false;
                buyRejected = true;
            }
            buyPending = false;
        } else if (KeyHandler.keySoftRight) {
            KeyHandler.keySoftLeft = false;
            KeyHandler.keySoftRight = false;
            KeyHandler.keyCenter = false;
            buyPending = false;
            buyRejected = false;
            buyConfirmed = false;
            // Declining removes the life hasBuyNumber held back, taking lifeCount from 1 to 0, and
            // ends the game.
            lifeCount--;
            buyActive = false;
            paintLocked = false;
            menuVisible = false;
            inGame = true;
            continueAvailable = true;
            triggerGameOver();
        }
    }

    /**
     * After a successful purchase SMS, soft left resumes play. lifeCount was never reduced, so the
     * player continues on the last life.
     */
    private static void confirmBuyResult() {
        if (buyConfirmed && KeyHandler.keySoftLeft) {
            KeyHandler.keySoftLeft = false;
            KeyHandler.keySoftRight = false;
            KeyHandler.keyCenter = false;
            buyPending = false;
            buyRejected = false;
            buyConfirmed = false;
            buyActive = false;
            paintLocked = false;
            menuVisible = false;
            inGame = true;
            continueAvailable = true;
        }
    }

    /**
     * Three-step BG prompt. The first call with all flags clear sets pending. While pending or
     * after a failed send, soft left sends to bgSn and soft right closes the prompt. After
     * success, soft left marks it done, saves the high scores and closes.
     */
    private void checkBgResult() {
        if (!bgPending && !bgConfirmed && !bgRejected) {
            bgPending = true;
        }
        if (!bgPending && !bgRejected) {
            if (bgConfirmed && KeyHandler.keySoftLeft) {
                KeyHandler.clearKeyFlags();
                bgDone = true;
                highScores.save();
                Thread.yield();
                bgRejected = false;
                bgConfirmed = false;
                bgPending = false;
                bgPromptActive = false;
            }
        } else if (KeyHandler.keySoftLeft) {
            KeyHandler.clearKeyFlags();
            if (SmsSender.sendSms(bgSn, buildMessage(bgStart, 0, null))) {
                bgConfirmed = true;
                bgRejected = false;
            } else {
                bgConfirmed = false;
                bgRejected = true;
            }
            bgPending = false;
        } else if (KeyHandler.keySoftRight) {
            KeyHandler.clearKeyFlags();
            bgRejected = false;
            bgConfirmed = false;
            bgPending = false;
            bgPromptActive = false;
        }
    }

    /**
     * Any key press ends this prompt, and the key flags are cleared afterwards either way. Soft
     * left tries to open globalScoreUrl and shuts the game down only when tryOpen reports true.
     */
    private void checkGlobalScore() {
        if (KeyHandler.keySoftRight) {
            globalScoreRequested = false;
        } else if (KeyHandler.keySoftLeft) {
            globalScoreRequested = false;
            boolean opened = false;
            try {
                opened = MainCanvas.tryOpen(globalScoreUrl);
            } catch (Exception e) {}
            if (opened) {
                dispose();
            }
        }
        KeyHandler.clearKeyFlags();
    }

    /**
     * Fills the placeholders [PROV_GAME_ID], [USER_AGENT], [SCORE] and [NAME]. Values starting
     * with "JADPRP-" pass through SexXonix.getAppProperty, and a decode that fails or gives null becomes
     * "NULL". A blank name becomes "EMPTY".
     */
    private String buildMessage(String template, int value, String name) {
        String gameId = config.getRaw("SMSSCRGAMEID");
        try {
            if (gameId.startsWith("JADPRP-")) {
                gameId = SexXonix.getAppProperty(gameId.substring("JADPRP-".length()).trim());
                if (gameId == null) {
                    gameId = "NULL";
                }
            }
        } catch (Throwable e) {
            gameId = "NULL";
        }
        String userAgent = config.getRaw("SMSSCRUSRAGNT");
        try {
            if (userAgent.startsWith("JADPRP-")) {
                userAgent = SexXonix.getAppProperty(userAgent.substring("JADPRP-".length()).trim());
                if (userAgent == null) {
                    userAgent = "NULL";
                }
            }
        } catch (Throwable e) {
            userAgent = "NULL";
        }
        String playerName = name != null && name.trim().length() >= 1 ? name.trim() : "EMPTY";
        String message = TextResources.replace(TextResources.replace(TextResources.replace(TextResources.replace(template, "[PROV_GAME_ID]", gameId),
                "[USER_AGENT]", userAgent), "[SCORE]", "" + value), "[NAME]", "" + playerName);
        // The checksum covers the message with the [CRC32] placeholder removed. "S[SCORE][CRC32]"
        // with value 50 becomes "S50[CRC32]"; the checksum of "S50" then replaces the placeholder.
        // A template without the placeholder is returned unchanged.
        String withoutCrc = TextResources.replace(message, "[CRC32]", "");
        return !withoutCrc.equals(message) ? TextResources.replace(message, "[CRC32]", Crc.compute(withoutCrc)) : message;
    }

    /**
     * Greedy word wrap by pixel width, with '#' treated as a line break. A maxWidth of zero or
     * less returns an empty vector. An exception during wrapping is printed, and the lines built
     * so far are returned.
     */
    public static Vector splitText(int maxWidth, String text, BitmapFont font) {
        String source = text.replace('#', '\n');
        Vector lines = new Vector();
        if (maxWidth > 0) {
            try {
                boolean forcedBreak = false;
                int end = -1;
                // end marks the separator after the last word accepted for the current line. Each
                // pass of the outer loop emits the text from start up to end.
                do {
                    int start;
                    if (!forcedBreak) {
                        start = end + 1;
                    } else {
                        forcedBreak = false;
                        // After a forced cut, the next line starts at the first character that did
                        // not fit, rather than one past it as after a space. end goes back before
                        // it, so a rest still too wide is cut again.
                        start = end;
                        end = start - 1;
                    }
                    while (true) {
                        // The next candidate break is whichever comes first of the next space and
                        // the next newline, or the end of the text when neither remains.
                        int breakAt = source.indexOf(" ", end + 1);
                        if (breakAt == -1) {
                            breakAt = source.length();
                        }
                        int newline = source.indexOf("\n", end + 1);
                        if (newline == -1) {
                            newline = source.length();
                        }
                        if (newline < breakAt) {
                            breakAt = newline;
                        }
                        // When the line up to the candidate break is too wide, the words accepted
                        // so far form the line. If none were accepted yet, the single word is cut.
                        if (font.getStringWidth(source.substring(start, breakAt)) > maxWidth) {
                            if (end < start) {
                                // a single word is wider than the line: cut it
                                int count;
                                // count grows while the prefix stays narrower than maxWidth, and
                                // the line keeps count - 1 characters. With character widths
                                // summing to 4, 8 and 12 against maxWidth 10, the loop stops at
                                // count 3 and the line keeps 2 characters, 8 wide.
                                for (count = 0; start + count < source.length() && font.getStringWidth(source.substring(start, start + count)) < maxWidth; count++) {}
                                end = count - 1 + start;
                                forcedBreak = true;
                            }
                            break;
                        }
                        // A newline ends the line at once; the next line starts one past it, so
                        // the newline is not emitted.
                        if (breakAt == newline) {
                            end = breakAt;
                            break;
                        }
                        if (breakAt == source.length()) {
                            end = breakAt;
                            break;
                        }
                        end = breakAt;
                    }
                    // The emitted line excludes the separator at end.
                    lines.addElement(source.substring(start, end));
                } while (end < source.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lines;
    }

    /**
     * Considers the neighbour at (dx, dy) of trail pair index. It is collected as a new corner
     * when not already marked 0x800, not trail, nonzero, and updateBorderFlags finds a corner
     * there. Any runtime exception, such as an index past the grid edge, is printed and that
     * neighbour skipped.
     */
    private void markCell(int index, int dx, int dy) {
        try {
            if ((grid[trailCells[index] + dy][trailCells[index + 1] + dx] & 0x800) == 0
                    && (grid[trailCells[index] + dy][trailCells[index + 1] + dx] & 0x200) == 0
                    && grid[trailCells[index] + dy][trailCells[index + 1] + dx] != 0
                    && updateBorderFlags(trailCells[index] + dy, trailCells[index + 1] + dx)) {
                newBorderCells[borderCount * 2] = trailCells[index] + dy;
                newBorderCells[borderCount * 2 + 1] = trailCells[index + 1] + dx;
                borderCount++;
                // The 0x800 mark stops this cell being added again when it neighbours several
                // trail cells; markNeighbours removes all such marks afterwards.
                grid[trailCells[index] + dy][trailCells[index + 1] + dx] |= 0x800;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * With clear true, trail cells become 0; with false, they go back to plain 256 with no flag
     * bits. Deaths pass false, so the cut path reverts to nonzero field. The outer ring is not
     * visited.
     */
    private void clearTrail(boolean clear) {
        for (int row = 1; row < mapRows - 1; row++) {
            int[] cells = grid[row];
            for (int col = 1; col < mapCols - 1; col++) {
                if ((cells[col] & 0x200) != 0 && clear) {
                    cells[col] = 0;
                } else if ((cells[col] & 0x200) != 0 && !clear) {
                    cells[col] = 256;
                }
            }
        }
    }

    // Sets the border flags of a cell from its eight neighbours; returns whether it lies on a border
    private boolean updateBorderFlags(int row, int col) {
        boolean border;
        // Cells on the outer ring never count.
        if (row != 0 && col != 0 && row != mapRows - 1 && col != mapCols - 1) {
            int upLeft = grid[row - 1][col - 1];
            // Neighbours carrying the trail bit are read as 0, so the trail already counts as open
            // while flags are computed.
            if ((grid[row - 1][col - 1] & 0x200) != 0) {
                upLeft = 0;
            }
            int up = grid[row - 1][col];
            if ((grid[row - 1][col] & 0x200) != 0) {
                up = 0;
            }
            int upRight = grid[row - 1][col + 1];
            if ((grid[row - 1][col + 1] & 0x200) != 0) {
                upRight = 0;
            }
            int left = grid[row][col - 1];
            if ((grid[row][col - 1] & 0x200) != 0) {
                left = 0;
            }
            int right = grid[row][col + 1];
            if ((grid[row][col + 1] & 0x200) != 0) {
                right = 0;
            }
            int downLeft = grid[row + 1][col - 1];
            if ((grid[row + 1][col - 1] & 0x200) != 0) {
                downLeft = 0;
            }
            int down = grid[row + 1][col];
            if ((grid[row + 1][col] & 0x200) != 0) {
                down = 0;
            }
            int downRight = grid[row + 1][col + 1];
            if ((grid[row + 1][col + 1] & 0x200) != 0) {
                downRight = 0;
            }
            // All eight neighbours nonzero means an interior cell. border is set here only to skip
            // flag setting, and the else below turns the result to false.
            if (upLeft >= 256 && up >= 256 && upRight >= 256 && left >= 256 && right >= 256 && downLeft >= 256 && down >= 256 && downRight >= 256) {
                border = true;
            } else {
                border = false;
            }
            // A cell with no nonzero neighbour is cleared to 0. Like the interior case, it skips
            // flag setting and returns false.
            if (upLeft == 0 && up == 0 && upRight == 0 && left == 0 && right == 0 && downLeft == 0 && down == 0 && downRight == 0) {
                grid[row][col] = 0;
                border = true;
            }
            // Bits 1, 2, 4 and 8 mark convex corners, where two adjacent sides are filled and the
            // other two are open. Bits 0x10 to 0x80 mark concave corners, where the diagonal
            // between the two filled sides is open. The pairs are 1/0x10 left+down, 2/0x20
            // left+up, 4/0x40 right+up and 8/0x80 right+down.
            if (!border) {
                if (left >= 256 && down >= 256) {
                    if (right == 0 && up == 0) {
                        grid[row][col] |= 1;
                        border = true;
                    }
                    if (downLeft == 0) {
                        grid[row][col] |= 0x10;
                        border = true;
                    }
                }
                if (left >= 256 && up >= 256) {
                    if (right == 0 && down == 0) {
                        grid[row][col] |= 2;
                        border = true;
                    }
                    if (upLeft == 0) {
                        grid[row][col] |= 0x20;
                        border = true;
                    }
                }
                if (right >= 256 && up >= 256) {
                    if (left == 0 && down == 0) {
                        grid[row][col] |= 4;
                        border = true;
                    }
                    if (upRight == 0) {
                        grid[row][col] |= 0x40;
                        border = true;
                    }
                }
                if (right >= 256 && down >= 256) {
                    if (left == 0 && up == 0) {
                        grid[row][col] |= 8;
                        border = true;
                    }
                    if (downRight == 0) {
                        grid[row][col] |= 0x80;
                        border = true;
                    }
                }
                // A cell with a single filled side gets two convex bits: left gives 1|2 = 3, right
                // 4|8 = 0xc, up 2|4 = 6, down 1|8 = 9. A straight edge with three filled sides and
                // filled diagonals gets no bits and returns false, so only corners are collected.
                if (left >= 256 && right == 0 && up == 0 && down == 0) {
                    grid[row][col] |= 3;
                    border = true;
                }
                if (right >= 256 && left == 0 && up == 0 && down == 0) {
                    grid[row][col] |= 0xc;
                    border = true;
                }
                if (up >= 256 && down == 0 && left == 0 && right == 0) {
                    grid[row][col] |= 6;
                    border = true;
                }
                if (down >= 256 && up == 0 && left == 0 && right == 0) {
                    grid[row][col] |= 9;
                    border = true;
                }
            } else {
                border = false;
            }
        } else {
            border = false;
        }
        return border;
    }

    public static boolean drawText(AbstractGraphics g, Vector lines, BitmapFont font, int x, int y, int anchor) {
        return drawTextRange(g, lines, font, x, y, 0, lines.size(), anchor);
    }

    public static boolean drawTextRange(AbstractGraphics g, Vector lines, BitmapFont font, int x, int y, int startLine, int count, int anchor) {
        int line;
        for (line = startLine; line < startLine + count && line < lines.size(); line++) {
            font.drawString(g, (String) lines.elementAt(line), x, y, anchor);
            y = font.getHeight() - 1 + y;
        }
        return line >= lines.size();
    }

    // One step of walking the border of a region; returns true when the walk is finished
    private boolean stepWalk(int region) {
        dragOffsetX = 0;
        dragOffsetY = 0;
        boolean finished;
        // No flag bits left on the current cell means the outline has come back round to its
        // start.
        if ((grid[walkY][walkX] & 0xff) == 0) {
            finished = true;
        } else if (turnHorizontal) {
            // The walk alternates axes, so the previous move was vertical and lastDir holds the
            // row it came from. Comparing it with walkY decides which of two concave bits on the
            // same cell this pass uses.
            if (grid[walkY][walkX + 1] != 0 && (grid[walkY][walkX] & 0x10) == 0 && (grid[walkY][walkX] & 0x20) == 0
                    || (grid[walkY][walkX] & 0x20) != 0 && (grid[walkY][walkX] & 0x40) != 0 && lastDir <= walkY
                    || (grid[walkY][walkX] & 0x10) != 0 && (grid[walkY][walkX] & 0x40) != 0 && lastDir <= walkY
                    || (grid[walkY][walkX] & 0x20) != 0 && (grid[walkY][walkX] & 0x80) != 0 && (grid[walkY][walkX] & 0x10) == 0 && lastDir >= walkY) {
                moveRight();
                finished = false;
            } else if ((grid[walkY][walkX - 1] == 0 || (grid[walkY][walkX] & 0x40) != 0 || (grid[walkY][walkX] & 0x80) != 0)
                    && ((grid[walkY][walkX] & 0x80) == 0 || (grid[walkY][walkX] & 0x10) == 0 || lastDir < walkY)
                    && ((grid[walkY][walkX] & 0x40) == 0 || (grid[walkY][walkX] & 0x10) == 0 || lastDir < walkY)
                    && ((grid[walkY][walkX] & 0x20) == 0 || (grid[walkY][walkX] & 0x80) == 0 || lastDir > walkY)) {
                // A cell holding two opposite convex bits (2 and 4, or 1 and 8) is a pinch point.
                // The walk uses one bit, records a point and stays put; flipping the axis then
                // leaves the cell by the other side.
                if ((grid[walkY][walkX] & 2) != 0 && (grid[walkY][walkX] & 4) != 0 || (grid[walkY][walkX] & 1) != 0 && (grid[walkY][walkX] & 8) != 0) {
                    if ((grid[walkY][walkX] & 2) != 0) {
                        dragOffsetX = (walkX << 1) + 2;
                        dragOffsetY = (walkY << 1) + 2;
                        grid[walkY][walkX] &= ~2;
                    } else if ((grid[walkY][walkX] & 8) != 0) {
                        dragOffsetX = walkX << 1;
                        dragOffsetY = walkY << 1;
                        grid[walkY][walkX] &= ~8;
                    }
                    // cellsDone counts a corner only once all its low flag bits are gone, because
                    // a pinch cell is visited twice.
                    if ((grid[walkY][walkX] & 0xff) == 0) {
                        cellsDone++;
                    }
                    finished = false;
                } else {
                    finished = true;
                }
            } else {
                moveLeft();
                finished = false;
            }
        } else if (grid[walkY + 1][walkX] != 0 && (grid[walkY][walkX] & 0x20) == 0 && (grid[walkY][walkX] & 0x40) == 0
                || (grid[walkY][walkX] & 0x40) != 0 && (grid[walkY][walkX] & 0x80) != 0 && lastDir >= walkX
                || (grid[walkY][walkX] & 0x20) != 0 && (grid[walkY][walkX] & 0x80) != 0 && lastDir >= walkX
                || (grid[walkY][walkX] & 0x10) != 0 && (grid[walkY][walkX] & 0x40) != 0 && (grid[walkY][walkX] & 0x20) == 0 && lastDir <= walkX) {
            moveDown();
            finished = false;
        } else if (grid[walkY - 1][walkX] != 0 && (grid[walkY][walkX] & 0x10) == 0 && (grid[walkY][walkX] & 0x80) == 0
                || (grid[walkY][walkX] & 0x80) != 0 && (grid[walkY][walkX] & 0x40) != 0 && lastDir >= walkX
                || (grid[walkY][walkX] & 0x10) != 0 && (grid[walkY][walkX] & 0x40) != 0 && lastDir >= walkX
                || (grid[walkY][walkX] & 0x80) != 0 && (grid[walkY][walkX] & 0x20) != 0 && lastDir <= walkX
                || (grid[walkY][walkX] & 0x10) != 0 && (grid[walkY][walkX] & 0x20) != 0 && lastDir <= walkX) {
            moveUp();
            finished = false;
        } else if (((grid[walkY][walkX] & 1) == 0 || (grid[walkY][walkX] & 2) == 0) && ((grid[walkY][walkX] & 4) == 0 || (grid[walkY][walkX] & 8) == 0)
                && ((grid[walkY][walkX] & 4) == 0 || (grid[walkY][walkX] & 0xfb) != 0)) {
            finished = true;
        } else {
            if ((grid[walkY][walkX] & 1) != 0) {
                dragOffsetX = (walkX << 1) + 2;
                dragOffsetY = walkY << 1;
                grid[walkY][walkX] &= ~1;
            } else if ((grid[walkY][walkX] & 4) != 0) {
                dragOffsetX = walkX << 1;
                dragOffsetY = (walkY << 1) + 2;
                grid[walkY][walkX] &= ~4;
            }
            if ((grid[walkY][walkX] & 0xff) == 0) {
                cellsDone++;
            }
            finished = false;
        }
        // Flipped every step, so the next step tries the other axis.
        turnHorizontal = !turnHorizontal;
        if (!finished) {
            // The first point of a region creates its EdgeSet with a 1 by 2 points array; later
            // points are appended. Finished steps record nothing.
            if (levels[region] == null) {
                levels[region] = new EdgeSet();
                EdgeSet edgeSet = levels[region];
                int[] dimensions = {1, 2};
                edgeSet.points = (int[][]) Array.newInstance(int.class, dimensions);
                levels[region].points[0][0] = dragOffsetX - 2;
                levels[region].points[0][1] = dragOffsetY - 2;
            } else {
                int[] point = {dragOffsetX - 2, dragOffsetY - 2};
                levels[region].addPoint(point);
            }
        }
        return finished;
    }

    /**
     * Linear search of the pairs collected so far; markNeighbours calls it nine times per trail
     * cell.
     */
    private boolean isMarked(int row, int col) {
        for (int i = 0; i < borderCount; i++) {
            if (newBorderCells[i * 2] == row && newBorderCells[i * 2 + 1] == col) {
                return true;
            }
        }
        return false;
    }

    /**
     * With checkEnemies false, a hit means the cursor is inside a ball while a trail is active.
     * With true, a hit means enemy contact, skipped during enemiesVanished. A hit runs the shared death
     * sequence.
     */
    private boolean checkHit(boolean checkEnemies) {
        boolean hit = false;
        if (selectedCell != -1 && !checkEnemies) {
            for (int i = 0; i < blocks.length; i++) {
                GameObject block = blocks[i];
                // Cell-unit box test: the cursor is inside a ball when it lies within x to x +
                // halfWidth and y to y + halfHeight.
                if (cursorX >= block.x && cursorX <= block.x + block.halfWidth && cursorY >= block.y && cursorY <= block.halfHeight + block.y) {
                    hit = true;
                    break;
                }
            }
        }
        if (!enemiesVanished && checkEnemies) {
            hit = hitByEnemy();
        }
        if (hit) {
            if (!infiniteLives && (lifeCount > 1 || !hasBuyNumber())) {
                lifeCount--;
            }
            endBonusEffects();
            if (lifeCount == 0) {
                triggerGameOver();
            }
            dying = true;
            shakeCount = 0;
            bonusCountdown = false;
            dirty = true;
            needsRebuild = true;
            selectedCell = -1;
            clipRegion = null;
            prevX = -1;
            prevY = -1;
            clearTrail(false);
            resetInput();
            if (SoundManager.enabled && lifeCount != 0) {
                playDeath = true;
            }
        }
        return hit;
    }

    /**
     * Leaving a running game puts the menu selection on index 1, the CONT label, so continuing is
     * one press away.
     */
    static final void returnToMenu() {
        if (paintLocked && sound != null) {
            sound.stop();
        }
        if (SoundManager.enabled) {
            instance.playMenuMusic = true;
        }
        if (inGame) {
            menuIndex = 1;
        }
        needsRedraw = true;
        inGame = false;
        menuVisible = true;
    }

    /**
     * Clears held directions, so movement stops after a death, a closed trail or a rebuild until a
     * key is pressed again.
     */
    public static void resetInput() {
        Keys.dirRight = false;
        Keys.dirLeft = false;
        Keys.dirUp = false;
        Keys.dirDown = false;
    }

    /**
     * Runs garbage collection and then sleeps 150 ms. It is called before large allocations and
     * before opening a URL.
     */
    public static void pauseAndCollect() {
        System.gc();
        try {
            Thread.sleep(150L);
        } catch (InterruptedException e) {}
    }

    /**
     * Copies text resources into labels and flags. The whole body shares one try block, so the
     * first exception stops reading and the fields set up to that point keep their values.
     */
    private void loadConfig() {
        try {
            wapUrl = config.getText("WAP_URL");
            String wapJad = config.getText("WAP_UJAD");
            if (!wapJad.equals("FALSE") || !wapJad.equals("WAP_UJAD")) {
                String decoded = SexXonix.getAppProperty(wapJad);
                if (decoded != null) {
                    wapUrl = decoded;
                }
            }
            globalScoreOn = config.getInt("WapJava", 0) == 1;
            soundOnLabel = config.getText("SON");
            soundOffLabel = config.getText("SOFF");
            // Without a more-games URL the menu has seven slots with the exit label at 6. With one
            // it has eight, with MGAMES at 6 and exit at 7, as last follows below.
            if (wapUrl.equals("WAP_URL")) {
                menuLabels = new String[7];
            } else {
                menuLabels = new String[8];
            }
            continueText = config.getText("CONT");
            menuLabels[0] = config.getText("SGAME");
            menuLabels[1] = config.getText("CONT");
            menuLabels[2] = config.getText("HSCORE");
            menuLabels[3] = config.getText("HLP");
            menuLabels[4] = SoundManager.enabled ? soundOnLabel : soundOffLabel;
            int last = 6;
            menuLabels[5] = config.getText("CRDS");
            if (!wapUrl.equals("WAP_URL")) {
                last++;
                menuLabels[6] = config.getText("MGAMES");
            }
            menuLabels[last] = config.getText("EXT");
            abcText = config.getText("ABC");
            levelText = config.getText("LVL");
            areaText = config.getText("LAREA");
            percentText = config.getText("PRCNT");
            completeText = config.getText("LCOMPL");
            bonusText = config.getText("TBONUS");
            lifeBonusText = config.getText("LBONUS");
            askScoreText = config.getText("ASCORE");
            keyText = config.getText("PKEY");
            yesText = config.getText("YES");
            noText = config.getText("NO");
            menuText = config.getText("MENU");
            nextText = config.getText("NEXT");
            errorLabel = config.getText("ERR");
            splitText(ScreenRenderer.screenWidth - 10, config.getText("UPLDQ"), fontLarge);
            downloadQuestion = splitText(ScreenRenderer.screenWidth - 10, config.getText("DWNLQ"), fontLarge);
            newGameQuestion = splitText(ScreenRenderer.screenWidth - 10, config.getText("NEWGQ"), fontLarge);
            String wapText = config.getText("WAPQ");
            if (!wapText.equals("WAPQ") && !wapText.equals("")) {
                wapQuestion = splitText(ScreenRenderer.screenWidth - 10, wapText, fontLarge);
            }
            config.getText("IR_1");
            config.getText("IR_2");
            config.getText("UPLDNG");
            downloadingText = config.getText("DWNLDNG");
            loadingText = config.getText("LDNG");
            config.getText("WAIT");
            presentsTexts = splitText(ScreenRenderer.screenWidth - 10, config.getText("PSONDS"), fontLarge);
            presentsText = config.getText("PRESNTS");
            topScoresText = config.getText("ISCORES");
            lifeLabel = config.getText("LIFE") + ":";
            scoreLabel = config.getText("SCORE") + ":";
            gameOverText = config.getText("GOVER");
            // Soft-key codes default to -6 and -7 when the resource keys are absent; the two extra
            // codes default to 0.
            KeyHandler.softLeftCode = config.getInt("LSK1", -6);
            KeyHandler.selectCode = config.getInt("LSK2", 0);
            KeyHandler.softRightCode = config.getInt("RSK1", -7);
            KeyHandler.backCode = config.getInt("RSK2", 0);
            frameLimit = config.getInt("MAXRDR", 0);
            config.getText("CMDLR").equals("TRUE");
            config.getText("INV_CMDLR").equals("TRUE");
            ScreenRenderer.colorWhite = config.getInt("ProvColor", 16777215);
            ScreenRenderer.colorBackground = config.getInt("FILC", 13643824);
            ScreenRenderer.colorHighlight = config.getInt("FILM", 5645901);
            if (config.getText("ON_SCORES").equals("0")) {
                onlineScores = false;
            }
            String scoresUrl = config.getText("URL_HS");
            if (!scoresUrl.equals("URL_HS")) {
                HighScores.submitUrl = scoresUrl;
            }
            smsTemplate = "1".equals(config.getText("SMSNSIN"));
            if (config.getText("SMS").equals("1") && SmsSender.isSmsSupported()) {
                smsEnabled = true;
                smsTexts = splitText(ScreenRenderer.screenWidth - 10, config.getText("SMS_TEXT"), fontLarge);
                smsNumber = config.getText("SMS_NUM");
                smsPrefix = config.getText("SMS_PREFIX");
            }
            smsOkTexts = splitText(ScreenRenderer.screenWidth - 10, config.getText("SMS_OK"), fontLarge);
            smsFailTexts = splitText(ScreenRenderer.screenWidth - 10, config.getText("SMS_FAIL"), fontLarge);
            try {
                // The device's SMS centre number, with a leading "+" removed so it can be compared
                // with the configured operator prefixes.
                smscCenter = System.getProperty("wireless.messaging.sms.smsc");
                if (smscCenter != null && smscCenter.startsWith("+")) {
                    smscCenter = smscCenter.substring(1);
                }
            } catch (Throwable e) {}
            if (!config.getText("SMS_JAVA").equals("0") && SmsSender.isSmsSupported()) {
                try {
                    String[] codes = TextResources.split(config.getText("SMSCCODES"), '|');
                    // index of the operator whose SMS centre prefix matches, -1 if none
                    int operator;
                    // Picks the operator whose code prefixes the SMS centre. With codes "111|222"
                    // and centre "2225550", operator is 1. An empty code list selects operator 0,
                    // and no centre or no match gives -1, which disables purchases.
                    found: {
                        if (codes != null && codes[0].length() > 0) {
                            if (smscCenter != null) {
                                for (operator = 0; operator < codes.length; operator++) {
                                    if (smscCenter.startsWith(codes[operator])) {
                                        break found;
                                    }
                                }
                                operator = -1;
                            } else {
                                operator = -1;
                            }
                        } else {
                            operator = 0;
                        }
                    }
                    if (operator >= 0) {
                        String[] numbers = TextResources.split(config.getText("BUYSNUM"), '|');
                        // Each per-operator list falls back to its first entry when it has no
                        // entry for the chosen operator.
                        buyNumber = numbers.length > operator ? numbers[operator] : numbers[0];
                        if (buyNumber != null && buyNumber.length() > 0) {
                            String teaser = config.getText("BUYSTEASER");
                            String[] texts = TextResources.split(config.getText("BUYSTEXT"), '|');
                            buySmsText = texts.length > operator ? texts[operator] : texts[0];
                            try {
                                String suffix = SexXonix.getAppProperty("HC-MP-suffix");
                                if (suffix != null && suffix.length() > 0) {
                                    buySmsText = buySmsText + " " + suffix;
                                }
                            } catch (Throwable e) {}
                            String[] prices = TextResources.split(config.getText("BUYSPRICE"), '|');
                            String price = prices.length > operator ? prices[operator] : prices[0];
                            // Puts the price into the teaser: "Buy for [param_sms_price]!" with
                            // price "1" becomes "Buy for 1!". A teaser without the placeholder is
                            // used as is.
                            int pricePos = teaser.indexOf("[param_sms_price]");
                            String question = pricePos >= 0
                                    ? teaser.substring(0, pricePos) + price
                                    + teaser.substring("[param_sms_price]".length() + pricePos) : teaser;
                            buyTexts = splitText(ScreenRenderer.screenWidth - 10, question, fontLarge);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading purchase settings leaves buyNumber null, so
                    // hasBuyNumber returns false and lives are lost normally.
                    buyNumber = null;
                }
                // BG settings are read only inside the SMS_JAVA branch; bgSn also stays null when
                // the raw key returns null.
                if ((bgSn = config.getRaw("BG_SN")) != null) {
                    bgQuestions = splitText(ScreenRenderer.screenWidth - 10, config.getText("BG_Q"), fontLarge);
                    bgStart = config.getText("BG_ST");
                }
            }
            if (globalScoreOn) {
                globalScoreUrl = config.getText("GLOBSCRURL");
                // An empty value, or one equal to the key name, counts as not configured.
                if (globalScoreUrl == null || globalScoreUrl.length() == 0 || "GLOBSCRURL".equals(globalScoreUrl)) {
                    globalScoreUrl = null;
                }
                String question = config.getText("GLOBSCRQSTN");
                if (question != null && question.length() != 0 && !"GLOBSCRQSTN".equals(question)) {
                    globalScoreQuestions = splitText(ScreenRenderer.screenWidth - 10, question, fontLarge);
                } else {
                    globalScoreQuestions = null;
                }
            } else {
                globalScoreUrl = null;
                globalScoreQuestions = null;
            }
            if (config.getText("BAN").equals("1")) {
                banEnabled = true;
                banColor = config.getInt("BanColor", 16777215);
                banText = splitText(ScreenRenderer.screenWidth - 10, config.getText("BAN_TEXT"), fontLarge);
            }
            ssitePath = config.getText("SSITEURL");
            if (ssitePath != null && !ssitePath.equals("SSITEURL") && ssitePath.length() > 0) {
                ssiteQuestions = splitText(ScreenRenderer.screenWidth - 10, config.getText("SSITEQ"), fontLarge);
            } else {
                ssitePath = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Handles pending sound requests in a fixed order, and each stops the previous sound first, so
     * when several are set in one pass the last one handled wins. Indices follow the soundFiles
     * order in run().
     */
    private void syncSound() {
        if (soundReset) {
            if (currentSound != -1) {
                sound.stop();
            }
            soundReset = false;
        }
        if (SoundManager.enabled) {
            if (playMenuMusic) {
                if (currentSound != -1) {
                    sound.stop();
                }
                sound.play(0, -1);
                currentSound = 0;
                playMenuMusic = false;
            }
            if (playGameOver) {
                if (currentSound != -1) {
                    sound.stop();
                }
                sound.play(1, -1);
                currentSound = 1;
                playGameOver = false;
            }
            if (playStartLevel) {
                if (currentSound != -1) {
                    sound.stop();
                }
                sound.play(2, 1);
                currentSound = 2;
                playStartLevel = false;
            }
            // The end-level sound stops the current sound without checking currentSound and then
            // sleeps a full second on the loop thread. Every timer and frame is delayed by that
            // pause.
            if (playEndLevel) {
                sound.stop();
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {}
                sound.play(3, 1);
                currentSound = 3;
                playEndLevel = false;
            }
            if (playBonus) {
                if (currentSound != -1) {
                    sound.stop();
                }
                sound.play(4, 1);
                currentSound = 4;
                playBonus = false;
            }
            if (playDeath) {
                if (currentSound != -1) {
                    sound.stop();
                }
                sound.play(5, 1);
                currentSound = 5;
                playDeath = false;
            }
            if (playLineClosed) {
                if (currentSound != -1) {
                    sound.stop();
                }
                sound.play(6, 1);
                currentSound = 6;
                playLineClosed = false;
            }
        }
        // Toggling also swaps menu label 4 and restarts the menu music when sound is turned on.
        if (toggleSound) {
            SoundManager.enabled = !SoundManager.enabled;
            menuLabels[4] = SoundManager.enabled ? soundOnLabel : soundOffLabel;
            if (SoundManager.enabled) {
                sound.play(0, -1);
                currentSound = 0;
            } else if (currentSound != -1) {
                sound.stop();
            }
            toggleSound = false;
        }
    }

    /**
     * Runs transitionStep from its start value to 12, one step per 50 ms, then asks for a rebuild. It
     * shares lastTick with player movement.
     */
    private void updateCurtain() {
        if (introAnimating && now - lastTick > 50L) {
            if (transitionStep != 12) {
                transitionStep++;
            } else {
                introAnimating = false;
                needsRebuild = true;
            }
            lastTick = now;
        }
    }

    /**
     * Runs the start-up timers. phaseA lasts 2000 ms and phaseB 1500 ms. After phaseB, the pending
     * flag either starts the network phase (when ssitePath is set) or raises the sound question.
     */
    private void updateLoading() {
        // The first call only initialises the loader and arms the pending step; the phase timers
        // start on later calls.
        if (firstRun) {
            loader.init();
            firstRun = false;
            pending = true;
            lastTick = System.currentTimeMillis();
        } else if (!sitePromptShown) {
            // After the site prompt is accepted, the URL is opened, the thread waits a second, and
            // the game shuts down when opening succeeded.
            if (siteAccepted) {
                siteAccepted = false;
                pauseAndCollect();
                boolean opened = false;
                try {
                    opened = MainCanvas.tryOpen(ssitePath);
                    Thread.sleep(1000L);
                } catch (Exception e) {}
                if (opened) {
                    dispose();
                }
            } else if (!soundQuestionShown) {
                if (phaseA) {
                    if (now - lastTick > 2000L) {
                        phaseA = false;
                        pending = true;
                        lastTick = now;
                    }
                } else if (phaseB && now - lastTick > 1500L) {
                    phaseB = false;
                    pending = true;
                    // lastTick is set 150 ms back, so the 100 ms pending check below passes on the
                    // very next loop after phaseB ends.
                    lastTick = now - 150L;
                }
            }
        }
        // This check runs only once phaseB has ended, and then picks the site prompt or the sound
        // question.
        if (pending && now - lastTick > 100L) {
            pending = false;
            lastTick = now;
            if (!phaseB) {
                if (ssitePath != null) {
                    sitePromptShown = true;
                } else {
                    soundQuestionShown = true;
                }
            }
        }
    }

    /**
     * Runs only when both netRequested and scoresReady are set. A successful upload sets
     * keySoftRight and calls handleOnlineScoresKey, as if the player had pressed soft right.
     */
    private void submitScores() {
        if (netRequested && scoresReady) {
            scoresSubmitted = false;
            scoresSubmitted = highScores.submit();
            if (scoresSubmitted) {
                KeyHandler.keySoftRight = true;
                KeyHandler.handleOnlineScoresKey();
            }
            needsRedraw = true;
            netRequested = false;
            if (SoundManager.enabled) {
                playMenuMusic = true;
            }
        }
    }

    /**
     * Load errors are ignored, and the results screen is marked ready either way.
     */
    private void loadScores() {
        try {
            highScores.load();
        } catch (Exception e) {}
        loadingScores = false;
        resultReady = true;
    }

    /**
     * A new game starts at level 1 with 5 lives and zero score. Bonus ball state is reset, so no
     * extra ball is removed later.
     */
    private void startGame() {
        overlay = null;
        pauseAndCollect();
        level = 1;
        levelBonus = 0;
        score = 0;
        lifeCount = 5;
        loader.startLevel(level);
        menuVisible = false;
        inGame = true;
        shrinkRequest = false;
        adjusted = false;
        fullRedraw = true;
        needsRebuild = true;
        continueAvailable = true;
        needsRedraw = true;
        if (SoundManager.enabled) {
            playStartLevel = true;
        }
    }

    /**
     * Runs one game frame in a fixed order. Level end, bonus recalculation and the pending trail
     * segment come first, then movement and timers. buildGrid runs after movement, so a trail
     * closed in updateStep is rebuilt in the same tick; moveBlocks comes last.
     */
    private void tick() {
        try {
            if (!introAnimating && !gameOver) {
                checkLevelEnd();
                if (levelComplete) {
                    finishLevel();
                }
                if (dirty) {
                    // Captured share scaled to 152333. With totalCells 1000 and freeArea 250 this
                    // gives 750 * 152333 / 1000 = 114249 after integer division. The long literal
                    // keeps the product from overflowing int once the captured area passes about
                    // 14000 cells.
                    levelBonus = (int) ((totalCells - freeArea) * 152333L / totalCells);
                }
                if (turnPending) {
                    recordTrailSegment();
                    turnPending = false;
                }
                updateStep();
                moveEnemies();
                updateEffectsTimers();
                if (rebuildBorders) {
                    buildGrid();
                    resetInput();
                    rebuildBorders = false;
                }
                if (needsRebuild) {
                    recalcArea();
                }
                moveBlocks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans right to the first cell that is zero or carries bit 1, 2 or 0x20. It then clears the
     * bit on the current cell that this move uses and records its corner point. With walkX 3,
     * plain cells 4 and 5, and bit 2 on cell 6, the walk jumps to 6.
     */
    private void moveRight() {
        int step;
        for (step = 1; grid[walkY][walkX + step] != 0 && (grid[walkY][walkX + step] & 1) == 0 && (grid[walkY][walkX + step] & 2) == 0
                && (grid[walkY][walkX + step] & 0x20) == 0; step++) {}
        if ((grid[walkY][walkX] & 4) != 0 && (grid[walkY][walkX] & 0x40) == 0 && (grid[walkY][walkX] & 8) == 0) {
            dragOffsetX = walkX << 1;
            dragOffsetY = (walkY << 1) + 2;
            grid[walkY][walkX] &= ~4;
        } else if ((grid[walkY][walkX] & 8) != 0) {
            dragOffsetX = walkX << 1;
            dragOffsetY = walkY << 1;
            grid[walkY][walkX] &= ~8;
        } else if ((grid[walkY][walkX] & 0x40) != 0 && lastDir < walkY) {
            dragOffsetX = (walkX << 1) + 2;
            dragOffsetY = walkY << 1;
            grid[walkY][walkX] &= ~0x40;
        } else if ((grid[walkY][walkX] & 0x80) != 0 && lastDir >= walkY) {
            dragOffsetX = (walkX << 1) + 2;
            dragOffsetY = (walkY << 1) + 2;
            grid[walkY][walkX] &= ~0x80;
        }
        if ((grid[walkY][walkX] & 0xff) == 0) {
            cellsDone++;
        }
        // lastDir keeps the column left behind, which the next vertical step compares.
        lastDir = walkX;
        walkX = step + walkX;
    }

    /**
     * Mirror of moveRight: the scan stops on cells with bit 4, 8 or 0x80, and convex bits 1 or 2,
     * or concave bits 0x10 or 0x20, are used here.
     */
    private void moveLeft() {
        int step;
        for (step = 1; grid[walkY][walkX - step] != 0 && (grid[walkY][walkX - step] & 4) == 0 && (grid[walkY][walkX - step] & 8) == 0
                && (grid[walkY][walkX - step] & 0x80) == 0; step++) {}
        if ((grid[walkY][walkX] & 1) != 0 && (grid[walkY][walkX] & 0x10) == 0) {
            dragOffsetX = (walkX << 1) + 2;
            dragOffsetY = walkY << 1;
            grid[walkY][walkX] &= ~1;
        } else if ((grid[walkY][walkX] & 2) != 0) {
            dragOffsetX = (walkX << 1) + 2;
            dragOffsetY = (walkY << 1) + 2;
            grid[walkY][walkX] &= ~2;
        } else if ((grid[walkY][walkX] & 0x10) != 0 && lastDir > walkY) {
            dragOffsetX = walkX << 1;
            dragOffsetY = (walkY << 1) + 2;
            grid[walkY][walkX] &= ~0x10;
        } else if ((grid[walkY][walkX] & 0x20) != 0 && lastDir <= walkY) {
            dragOffsetX = walkX << 1;
            dragOffsetY = walkY << 1;
            grid[walkY][walkX] &= ~0x20;
        }
        if ((grid[walkY][walkX] & 0xff) == 0) {
            cellsDone++;
        }
        lastDir = walkX;
        walkX -= step;
    }

    /**
     * Vertical move down: the scan stops on bit 2, 4 or 0x40, and lastDir then holds the row left
     * behind.
     */
    private void moveDown() {
        int step;
        for (step = 1; grid[walkY + step][walkX] != 0 && (grid[walkY + step][walkX] & 2) == 0 && (grid[walkY + step][walkX] & 4) == 0
                && (grid[walkY + step][walkX] & 0x40) == 0; step++) {}
        if ((grid[walkY][walkX] & 8) != 0 && (grid[walkY][walkX] & 0x80) == 0) {
            dragOffsetX = walkX << 1;
            dragOffsetY = walkY << 1;
            grid[walkY][walkX] &= ~8;
        } else if ((grid[walkY][walkX] & 1) != 0) {
            dragOffsetX = (walkX << 1) + 2;
            dragOffsetY = walkY << 1;
            grid[walkY][walkX] &= ~1;
        } else if ((grid[walkY][walkX] & 0x10) != 0 && lastDir < walkX) {
            dragOffsetX = walkX << 1;
            dragOffsetY = (walkY << 1) + 2;
            grid[walkY][walkX] &= ~0x10;
        } else if ((grid[walkY][walkX] & 0x80) != 0 && lastDir >= walkX) {
            dragOffsetX = (walkX << 1) + 2;
            dragOffsetY = (walkY << 1) + 2;
            grid[walkY][walkX] &= ~0x80;
        }
        if ((grid[walkY][walkX] & 0xff) == 0) {
            cellsDone++;
        }
        lastDir = walkY;
        walkY = step + walkY;
    }

    /**
     * Vertical move up: the scan stops on bit 1, 8 or 0x10; the bit used here is 4, 2, 0x20 or
     * 0x40, depending on which is set and on lastDir.
     */
    private void moveUp() {
        int step;
        for (step = 1; grid[walkY - step][walkX] != 0 && (grid[walkY - step][walkX] & 1) == 0 && (grid[walkY - step][walkX] & 0x10) == 0
                && (grid[walkY - step][walkX] & 8) == 0; step++) {}
        if ((grid[walkY][walkX] & 4) != 0) {
            dragOffsetX = walkX << 1;
            dragOffsetY = (walkY << 1) + 2;
            grid[walkY][walkX] &= ~4;
        } else if ((grid[walkY][walkX] & 2) != 0 && (grid[walkY][walkX] & 0x20) == 0) {
            dragOffsetX = (walkX << 1) + 2;
            dragOffsetY = (walkY << 1) + 2;
            grid[walkY][walkX] &= ~2;
        } else if ((grid[walkY][walkX] & 0x20) != 0 && lastDir < walkX) {
            dragOffsetX = walkX << 1;
            dragOffsetY = walkY << 1;
            grid[walkY][walkX] &= ~0x20;
        } else if ((grid[walkY][walkX] & 0x40) != 0 && lastDir >= walkX) {
            dragOffsetX = (walkX << 1) + 2;
            dragOffsetY = walkY << 1;
            grid[walkY][walkX] &= ~0x40;
        }
        if ((grid[walkY][walkX] & 0xff) == 0) {
            cellsDone++;
        }
        lastDir = walkY;
        walkY -= step;
    }

    /**
     * First pass: offers every cell in the 3 by 3 block around each trail cell to markCell,
     * skipping ones already collected. Second pass: clears the 0x800 mark from the same blocks, so
     * no temporary marks are left in the grid.
     */
    private void markNeighbours() {
        for (int i = 0; i < trailCount; i++) {
            int index = i << 1;
            if (!isMarked(trailCells[index] - 1, trailCells[index + 1] - 1)) {
                markCell(index, -1, -1);
            }
            if (!isMarked(trailCells[index] - 1, trailCells[index + 1])) {
                markCell(index, 0, -1);
            }
            if (!isMarked(trailCells[index] - 1, trailCells[index + 1] + 1)) {
                markCell(index, 1, -1);
            }
            if (!isMarked(trailCells[index], trailCells[index + 1] - 1)) {
                markCell(index, -1, 0);
            }
            if (!isMarked(trailCells[index], trailCells[index + 1])) {
                markCell(index, 0, 0);
            }
            if (!isMarked(trailCells[index], trailCells[index + 1] + 1)) {
                markCell(index, 1, 0);
            }
            if (!isMarked(trailCells[index] + 1, trailCells[index + 1] - 1)) {
                markCell(index, -1, 1);
            }
            if (!isMarked(trailCells[index] + 1, trailCells[index + 1])) {
                markCell(index, 0, 1);
            }
            if (!isMarked(trailCells[index] + 1, trailCells[index + 1] + 1)) {
                markCell(index, 1, 1);
            }
        }
        for (int i = 0; i < trailCount; i++) {
            int index = i << 1;
            grid[trailCells[index] - 1][trailCells[index + 1] - 1] &= ~0x800;
            grid[trailCells[index] - 1][trailCells[index + 1]] &= ~0x800;
            grid[trailCells[index] - 1][trailCells[index + 1] + 1] &= ~0x800;
            grid[trailCells[index]][trailCells[index + 1] - 1] &= ~0x800;
            grid[trailCells[index]][trailCells[index + 1]] &= ~0x800;
            grid[trailCells[index]][trailCells[index + 1] + 1] &= ~0x800;
            grid[trailCells[index] + 1][trailCells[index + 1] - 1] &= ~0x800;
            grid[trailCells[index] + 1][trailCells[index + 1]] &= ~0x800;
            grid[trailCells[index] + 1][trailCells[index + 1] + 1] &= ~0x800;
        }
    }

    /**
     * Rebuilds the field after a trail closes. Corner cells are collected, the trail is turned
     * into zero cells, and every region outline is traced from its corners. Regions with a ball
     * are kept and regions without one are cleared.
     */
    private void buildGrid() {
        newBorderCells = null;
        borderCount = 0;
        // Room for every old corner, two ints per trail cell, and 10 spare.
        newBorderCells = new int[markedCells.length + trailCount * 2 + 10];
        cellsTotal = 0;
        // Old corners are rechecked first, skipping trail cells, because cutting the trail changes
        // which cells are corners.
        for (int i = 0; i < markedCells.length / 2; i++) {
            if ((grid[markedCells[i * 2]][markedCells[i * 2 + 1]] & 0x200) == 0 && updateBorderFlags(markedCells[i * 2], markedCells[i * 2 + 1])) {
                newBorderCells[borderCount * 2] = markedCells[i * 2];
                newBorderCells[borderCount * 2 + 1] = markedCells[i * 2 + 1];
                borderCount++;
            }
        }
        // markNeighbours must run before the trail cells are zeroed below. updateBorderFlags needs the
        // trail bit to treat those cells as open while it sets the new flags.
        if (trailCount != 0) {
            markNeighbours();
        }
        markedCells = null;
        markedCells = new int[borderCount * 2];
        System.arraycopy(newBorderCells, 0, markedCells, 0, borderCount * 2);
        cellsTotal = borderCount;
        for (int i = 0; i < trailCount; i++) {
            grid[trailCells[i * 2]][trailCells[i * 2 + 1]] = 0;
        }
        cellsDone = 0;
        int region = 0;
        // Each pass traces one outline. The loop ends once every collected corner's bits are used
        // up, which happens after all regions have been walked.
        while (cellsTotal != cellsDone) {
            walkX = 1;
            walkY = 1;
            // The walk starts at (1,1) when that cell is at most 256. Otherwise it starts at the
            // first inner cell, row by row, whose value exceeds 256, meaning it still has corner
            // bits.
            if (grid[1][1] <= 256) {
                for (int row = 1; row < mapRows - 1; row++) {
                    for (int col = 1; col < mapCols - 1; col++) {
                        if (grid[row][col] > 256) {
                            walkX = col;
                            walkY = row;
                            break;
                        }
                    }
                    if (walkX != 1 || walkY != 1) {
                        break;
                    }
                }
            }
            // The first pass replaces the whole region list; later passes append one slot for the
            // region being traced.
            if (region == 0) {
                levels = null;
                levels = new EdgeSet[1];
            } else {
                EdgeSet[] grown = new EdgeSet[levels.length + 1];
                System.arraycopy(levels, 0, grown, 0, levels.length);
                levels = grown;
            }
            turnHorizontal = true;
            while (!stepWalk(region)) {}
            // After relayoutPath, the region's outline segments are tested against every ball.
            trailUpdater.relayoutPath(region);
            boolean occupied = false;
            EdgeSet edgeSet = levels[region];
            if (edgeSet.outline != null) {
                occupied = false;
                for (int s = 0; s < edgeSet.outline.segments.length; s++) {
                    // Segments are in doubled coordinates. They are halved to cells and ordered so
                    // left is at most right and top at most bottom before the overlap test.
                    int left = edgeSet.outline.segments[s][0] >> 1;
                    int right = edgeSet.outline.segments[s][2] >> 1;
                    if (edgeSet.outline.segments[s][0] > edgeSet.outline.segments[s][2]) {
                        left = edgeSet.outline.segments[s][2] >> 1;
                        right = edgeSet.outline.segments[s][0] >> 1;
                    }
                    int top = edgeSet.outline.segments[s][1] >> 1;
                    int bottom = edgeSet.outline.segments[s][3] >> 1;
                    if (edgeSet.outline.segments[s][1] > edgeSet.outline.segments[s][3]) {
                        top = edgeSet.outline.segments[s][3] >> 1;
                        bottom = edgeSet.outline.segments[s][1] >> 1;
                    }
                    for (int b = 0; b < blocks.length; b++) {
                        GameObject block = blocks[b];
                        if (block.x + block.halfWidth > left && block.x < right && block.y + block.halfHeight > top && block.y < bottom) {
                            occupied = true;
                            break;
                        }
                    }
                    if (occupied) {
                        break;
                    }
                }
            }
            // An occupied region keeps its slot, and the next outline goes after it.
            if (occupied) {
                region++;
            } else {
                // a region without balls is captured: clear its cells
                for (int s = 0; s < edgeSet.outline.segments.length; s++) {
                    int left = edgeSet.outline.segments[s][0] >> 1;
                    int right = edgeSet.outline.segments[s][2] >> 1;
                    if (edgeSet.outline.segments[s][0] > edgeSet.outline.segments[s][2]) {
                        left = edgeSet.outline.segments[s][2] >> 1;
                        right = edgeSet.outline.segments[s][0] >> 1;
                    }
                    int top = edgeSet.outline.segments[s][1] >> 1;
                    int bottom = edgeSet.outline.segments[s][3] >> 1;
                    if (edgeSet.outline.segments[s][1] > edgeSet.outline.segments[s][3]) {
                        top = edgeSet.outline.segments[s][3] >> 1;
                        bottom = edgeSet.outline.segments[s][1] >> 1;
                    }
                    for (; top <= bottom; top++) {
                        for (int col = left; col <= right; col++) {
                            grid[top][col] = 0;
                        }
                    }
                }
                // The cleared region was appended last, so dropping the final slot removes it, and
                // its index is reused for the next outline.
                EdgeSet[] shrunk = new EdgeSet[levels.length - 1];
                System.arraycopy(levels, 0, shrunk, 0, levels.length - 1);
                levels = shrunk;
            }
            needsRebuild = true;
        }
    }

    /**
     * Fires once per level: progress is reset to 0, so the test fails on later ticks.
     */
    private void checkLevelEnd() {
        if (progress >= goal) {
            fullRedraw = true;
            levelEnding = true;
            levelEndTimer = 0;
            levelEnd = true;
            progress = 0;
            if (SoundManager.enabled) {
                playEndLevel = true;
            }
        }
    }

    /**
     * Level bonus: timeBonus plus 5000 per life left, so 3 lives add 15000. Level 7 is the last.
     * Its levelBonus is added in endGame rather than here.
     */
    private void finishLevel() {
        score += timeBonus;
        score += lifeCount * 5000;
        if (level != 7) {
            score += levelBonus;
            level++;
            loader.startLevel(level);
            if (SoundManager.enabled) {
                playStartLevel = true;
            }
        } else {
            endGame();
        }
        levelComplete = false;
    }

    /**
     * Recomputes every region outline and sums their areas into freeArea, which feeds the
     * levelBonus formula in tick.
     */
    private void recalcArea() {
        freeArea = 0;
        for (int i = 0; i < levels.length; i++) {
            levels[i].outline = null;
            trailUpdater.relayoutPath(i);
            freeArea += levels[i].outline.totalArea();
        }
        dirty = true;
    }

    private void moveEnemies() {
        // The shared animation frame steps through 0 to 3 every 80 ms.
        if (now - animTime > 80L) {
            animFrame = (animFrame + 1) % 4;
            animTime = now;
        }
        // Balls and enemies move one unit at most every 25 ms, whatever the frame rate.
        if (now - spawnTime > 25L) {
            // Adding or removing the extra ball happens here, before movement, so the arrays are
            // not resized during the loops below.
            if (expandRequest) {
                splitBlock();
                expandRequest = false;
                adjusted = true;
            }
            if (shrinkRequest) {
                GameObject[] shrunk = new GameObject[blocks.length - 1];
                System.arraycopy(blocks, 0, shrunk, 0, blocks.length - 1);
                blocks = null;
                blocks = shrunk;
                shrinkRequest = false;
                adjusted = false;
            }
            // While frozen (frozen 1) the balls only get a random 0 or 1 pixel jitter. The inner
            // count check clears that jitter when the freeze ends.
            if (GameObject.frozen == 0) {
                moveBlocksChecked();
            } else {
                for (int i = 0; i < blocks.length; i++) {
                    GameObject block = blocks[i];
                    block.jitterX = RandomUtil.nextNonNegativeInt(2);
                    block.jitterY = RandomUtil.nextNonNegativeInt(2);
                    if (GameObject.frozen == 0) {
                        block.jitterX = 0;
                        block.jitterY = 0;
                    }
                }
            }
            // Enemies stop while the field is frozen or the vanish bonus runs.
            if (enemiesActive && GameObject.frozen == 0 && !enemiesVanished) {
                int col = 0;
                for (int e = 0; e < enemies.length; e++) {
                    GameObject enemy = enemies[e];
                    // Probe column ahead in cells, from doubled units. Moving right, x 10 gives
                    // (10 + 4) >> 1 = 7 and x 11 gives 8. Moving left, x 10 gives 4 and x 11 gives
                    // (11 - 3) >> 1 = 4.
                    if (enemy.movingRight) {
                        if (enemy.x % 2 == 0) {
                            col = enemy.x + 1 + 1 + 2 >> 1;
                        } else {
                            col = enemy.x + 1 + 2 + 2 >> 1;
                        }
                    } else if (enemy.movingLeft) {
                        if (enemy.x % 2 == 0) {
                            col = enemy.x - 2 >> 1;
                        } else {
                            col = enemy.x - 3 >> 1;
                        }
                    }
                    int row;
                    if (enemy.movingDown) {
                        row = enemy.y + 2 >> 1;
                    } else {
                        row = enemy.y >> 1;
                    }
                    // Probes at or beyond the second-to-last column snap to the last one, and
                    // negatives snap to 0, so the grid index stays in range.
                    if (col >= mapCols - 2) {
                        col = mapCols - 1;
                    }
                    if (col < 0) {
                        col = 0;
                    }
                    if (row >= mapRows - 2) {
                        row = mapRows - 1;
                    }
                    if (row < 0) {
                        row = 0;
                    }
                    boolean blockedX = grid[row][col] != 0;
                    // A second probe row, 1 unit lower, covers the enemy's lower half before
                    // deciding it is clear horizontally.
                    if (!blockedX) {
                        if (enemy.movingDown) {
                            row = enemy.y + 3 >> 1;
                        } else {
                            row = enemy.y + 1 >> 1;
                        }
                        if (row >= mapRows - 2) {
                            row = mapRows - 1;
                        }
                        if (row < 0) {
                            row = 0;
                        }
                        if (grid[row][col] != 0) {
                            blockedX = true;
                        }
                    }
                    // The vertical probe mirrors the horizontal one, with a row ahead and one or
                    // two columns under the enemy.
                    if (enemy.movingDown) {
                        if (enemy.y % 2 == 0) {
                            row = enemy.y + 1 + 1 + 2 >> 1;
                        } else {
                            row = enemy.y + 1 + 2 + 2 >> 1;
                        }
                    } else if (enemy.movingUp) {
                        if (enemy.y % 2 == 0) {
                            row = enemy.y - 2 >> 1;
                        } else {
                            row = enemy.y - 3 >> 1;
                        }
                    }
                    if (enemy.movingRight) {
                        col = enemy.x + 2 >> 1;
                    } else {
                        col = enemy.x >> 1;
                    }
                    if (col >= mapCols - 2) {
                        col = mapCols - 1;
                    }
                    if (col < 0) {
                        col = 0;
                    }
                    if (row >= mapRows - 2) {
                        row = mapRows - 1;
                    }
                    if (row < 0) {
                        row = 0;
                    }
                    boolean blockedY = grid[row][col] != 0;
                    if (!blockedY) {
                        if (enemy.movingRight) {
                            col = enemy.x + 3 >> 1;
                        } else {
                            col = enemy.x + 1 >> 1;
                        }
                        if (col >= mapCols - 2) {
                            col = mapCols - 1;
                        }
                        if (col < 0) {
                            col = 0;
                        }
                        if (grid[row][col] != 0) {
                            blockedY = true;
                        }
                    }
                    // The enemy moves one unit and then reverses when the probe hit a nonzero cell
                    // or it passed the area edge widened by ScreenRenderer.padding.
                    if (enemy.movingRight) {
                        enemy.x++;
                        if (blockedX || enemy.x >= areaW + ScreenRenderer.padding - 3) {
                            enemy.movingRight = false;
                            enemy.movingLeft = true;
                        }
                    } else if (enemy.movingLeft) {
                        enemy.x--;
                        if (blockedX || enemy.x <= -ScreenRenderer.padding) {
                            enemy.movingLeft = false;
                            enemy.movingRight = true;
                        }
                    }
                    if (enemy.movingDown) {
                        enemy.y++;
                        if (blockedY || enemy.y >= areaH + ScreenRenderer.padding - 3) {
                            enemy.movingDown = false;
                            enemy.movingUp = true;
                        }
                    } else if (enemy.movingUp) {
                        enemy.y--;
                        if (blockedY || enemy.y <= -ScreenRenderer.padding) {
                            enemy.movingUp = false;
                            enemy.movingDown = true;
                        }
                    }
                }
            }
            spawnTime = now;
        }
    }

    private void updateEffectsTimers() {
        // Each flash runs five steps of 100 ms once set, about half a second. The flashOn flags
        // decide what the renderer shows during it.
        if (flashA || flashB || flashC) {
            if (now - flashTimeA > 100L) {
                if (flashA) {
                    flashCountA++;
                    if (flashCountA >= 5) {
                        flashA = false;
                    }
                }
                flashTimeA = now;
            }
            if (now - flashTimeB > 100L) {
                if (flashB) {
                    flashCountB++;
                    if (flashCountB >= 5) {
                        flashB = false;
                    }
                }
                flashTimeB = now;
            }
            if (now - flashTimeC > 100L) {
                if (flashC) {
                    flashCountC++;
                    if (flashCountC >= 5) {
                        flashC = false;
                    }
                }
                flashTimeC = now;
            }
        }
        // The popup advances every 50 ms and ends at tick 6, about 300 ms after pick-up.
        if (bonusPopup && now - moveTime > 50L) {
            pose.tick++;
            if (pose.tick == 6) {
                bonusPopup = false;
                fullRedraw = false;
            }
            // A popup near the area edge asks for a full redraw each step.
            if (popupX <= 0 || popupX >= areaW - pose.width || popupY <= pose.height || popupY >= areaH - pose.height) {
                fullRedraw = true;
            }
            moveTime = now;
        }
        // Every 200 ms each slot's timer drops by one, so a timer of 40 lasts 8 seconds and 50
        // lasts 10.
        if (now - bonusTime > 200L) {
            for (int i = 0; i < bonuses.length; i++) {
                Piece piece = bonuses[i];
                piece.figure.tick++;
                piece.timer--;
                // On expiry the slot respawns in place. Its effects end, and the countdown stops
                // only if poseMain is tracking this slot. An active piece flashes to show the
                // change.
                if (piece.timer == 0) {
                    piece.respawn(this, i);
                    if (i == 0 && poseMain.currentIndex == 5) {
                        bonusCountdown = false;
                    }
                    if (i == 1 && poseMain.currentIndex == 4) {
                        bonusCountdown = false;
                    }
                    if (i == 0) {
                        Keys.doubleStep = false;
                        enemiesVanished = false;
                        if (piece.active) {
                            flashA = true;
                            flashCountA = 0;
                            flashOnA = true;
                        }
                        GameObject.frozen = 0;
                    }
                    if (i == 1) {
                        Keys.moveDelay = 25;
                        Keys.cycleEnabled = false;
                        if (adjusted) {
                            shrinkRequest = true;
                        }
                        if (piece.active) {
                            flashB = true;
                            flashCountB = 0;
                            flashOnB = true;
                        }
                    }
                } else if (piece.timer == 2) {
                    if (i == 0) {
                        if (piece.active) {
                            flashA = true;
                            flashCountA = 0;
                            flashOnA = false;
                        }
                        if (enemiesVanished) {
                            flashC = true;
                            flashCountC = 0;
                            flashOnC = true;
                        }
                    }
                    if (i == 1 && piece.active) {
                        flashB = true;
                        flashCountB = 0;
                        flashOnB = false;
                    }
                }
            }
            bonusTime = now;
        }
    }

    /**
     * Applies every held direction in order up, down, left, right, so two keys held together move
     * the cursor diagonally. A direction blocked at the map edge is released.
     */
    private void moveCursor() {
        boolean moved;
        if (Keys.dirUp) {
            if (cursorY != 0) {
                cursorY--;
                moved = true;
            } else {
                Keys.dirUp = false;
                moved = false;
            }
        } else {
            moved = false;
        }
        if (Keys.dirDown) {
            if (cursorY != mapRows - 1) {
                cursorY++;
                moved = true;
            } else {
                Keys.dirDown = false;
            }
        }
        if (Keys.dirLeft) {
            if (cursorX != 0) {
                cursorX--;
                moved = true;
            } else {
                Keys.dirLeft = false;
            }
        }
        if (Keys.dirRight) {
            if (cursorX != mapCols - 1) {
                cursorX++;
                moved = true;
            } else {
                Keys.dirRight = false;
            }
        }
        if (moved) {
            // leaving the filled area starts a new trail
            if (!drawing && grid[cursorY][cursorX] != 0) {
                drawing = true;
                trailCount = 0;
                selectedCell = 0;
                // prev and target point at the cell the cursor came from. recordTrailSegment starts the
                // first segment there, and a death sends the cursor back to it.
                if (Keys.dirRight) {
                    prevX = cursorX - 1;
                    prevY = cursorY;
                    targetX = cursorX - 1;
                    targetY = cursorY;
                } else if (Keys.dirLeft) {
                    prevX = cursorX + 1;
                    prevY = cursorY;
                    targetX = cursorX + 1;
                    targetY = cursorY;
                } else if (Keys.dirDown) {
                    prevX = cursorX;
                    prevY = cursorY - 1;
                    targetX = cursorX;
                    targetY = cursorY - 1;
                } else if (Keys.dirUp) {
                    prevX = cursorX;
                    prevY = cursorY + 1;
                    targetX = cursorX;
                    targetY = cursorY + 1;
                }
            }
            if (drawing) {
                // Reaching a zero cell closes the trail. The rebuild itself happens later in the
                // same tick through rebuildBorders.
                if (grid[cursorY][cursorX] == 0) {
                    drawing = false;
                    rebuildBorders = true;
                    prevX = -1;
                    prevY = -1;
                    selectedCell = -1;
                    clipRegion = null;
                    resetInput();
                    if (SoundManager.enabled) {
                        playLineClosed = true;
                    }
                } else if ((grid[cursorY][cursorX] & 0x200) != 0) {
                    if (!infiniteLives && (lifeCount > 1 || !hasBuyNumber())) {
                        lifeCount--;
                    }
                    endBonusEffects();
                    if (lifeCount == 0) {
                        triggerGameOver();
                    }
                    dying = true;
                    shakeCount = 0;
                    bonusCountdown = false;
                    dirty = true;
                    needsRebuild = true;
                    selectedCell = -1;
                    clipRegion = null;
                    prevX = -1;
                    prevY = -1;
                    resetInput();
                    clearTrail(false);
                    if (SoundManager.enabled && lifeCount != 0) {
                        playDeath = true;
                    }
                    justHit = true;
                } else if (!checkHit(false)) {
                    grid[cursorY][cursorX] |= 0x200;
                    trailCells[trailCount * 2] = cursorY;
                    trailCells[trailCount * 2 + 1] = cursorX;
                    trailCount++;
                    // When all pairs are used, the array grows by 100 ints (50 more cells), so the
                    // next write always has room.
                    if (trailCount == trailCells.length / 2) {
                        int[] grown = new int[trailCells.length + 100];
                        System.arraycopy(trailCells, 0, grown, 0, trailCells.length);
                        trailCells = grown;
                    }
                }
            }
        }
    }

    /**
     * Level 7's levelBonus is added here. With SMS on, the template form opens name entry first
     * and the other form opens the SMS prompt; without SMS, showResult decides between name entry
     * and the menu.
     */
    public final void endGame() {
        score += levelBonus;
        continueAvailable = false;
        inGame = false;
        if (SoundManager.enabled) {
            playGameOver = true;
        }
        if (smsEnabled) {
            if (smsTemplate) {
                nameEntryActive = true;
            } else {
                showSmsPrompt = true;
                menuVisible = true;
                nameEntryActive = false;
            }
            menuIndex = 0;
        } else {
            showResult();
        }
    }

    /**
     * Finds the nearest horizontal edge of a region below viewY, within the smaller of maxV and
     * maxH and strictly inside the view's width. Every edge at that depth is added to pending.
     * With viewY 10, limit 40 and edges at y 30 and 20, the limit becomes 10 and the edge at 20 is
     * added.
     */
    public final boolean checkEdgeSpan(int region) {
        int limit = maxV < maxH ? maxV : maxH;
        boolean found = false;
        for (int i = 0; i < levels[region].xEdges.segments.length; i++) {
            if (levels[region].xEdges.segments[i][1] > viewY && levels[region].xEdges.segments[i][1] <= viewY + limit
                    && levels[region].xEdges.segments[i][0] > viewX && levels[region].xEdges.segments[i][2] < viewX + viewW) {
                if (levels[region].xEdges.segments[i][1] - viewY < limit) {
                    limit = levels[region].xEdges.segments[i][1] - viewY;
                }
                found = true;
            }
        }
        if (found) {
            for (int i = 0; i < levels[region].xEdges.segments.length; i++) {
                if (levels[region].xEdges.segments[i][1] == viewY + limit && levels[region].xEdges.segments[i][0] > viewX
                        && levels[region].xEdges.segments[i][2] < viewX + viewW) {
                    dirtyRect = new int[]{levels[region].xEdges.segments[i][0], levels[region].xEdges.segments[i][1],
                            levels[region].xEdges.segments[i][2], levels[region].xEdges.segments[i][3]};
                    if (levels[region].pending == null) {
                        levels[region].pending = new EdgeList(dirtyRect);
                    } else {
                        levels[region].pending.addSegment(dirtyRect);
                    }
                }
            }
            // The smaller of maxH and maxV takes the new limit; on a tie maxH does.
            if (maxH <= maxV) {
                maxH = limit;
            } else {
                maxV = limit;
            }
        }
        // pending is re-sorted on every call once it exists, even when nothing new was found.
        if (levels[region].pending != null) {
            levels[region].pending.sortSegments();
        }
        return found;
    }

    /**
     * Stops the loop by clearing running, drops images, fonts and sound, then asks the app to let
     * go of this thread and exit.
     */
    public final void dispose() {
        running = false;
        frameTop = null;
        frameBottom = null;
        frameLeft = null;
        frameRight = null;
        imgBonus = null;
        imgTitle = null;
        imgExtra = null;
        ballSprite = null;
        fontLarge = null;
        fontSmall = null;
        tileGrid[0] = null;
        tileGrid[1] = null;
        tileGrid[2] = null;
        tileGrid[3] = null;
        tileGrid[4] = null;
        tileGrid[5] = null;
        tileGrid[6] = null;
        tileGrid[7] = null;
        tileGrid = null;
        spritesA = null;
        spritesB = null;
        spritesC = null;
        spritesD = null;
        spritesE = null;
        overlay = null;
        overlay3 = null;
        overlay2 = null;
        sound.release();
        sound = null;
        config = null;
        app.dropLoopThread();
        SexXonix.exitApp();
        System.gc();
    }

    /**
     * Restores every bonus effect to its default: 25 ms move delay, no double step, no cycling,
     * enemies shown, balls unfrozen without jitter. The extra ball is queued for removal, and each
     * death calls this before its game-over test.
     */
    public final void endBonusEffects() {
        Keys.moveDelay = 25;
        Keys.doubleStep = false;
        Keys.cycleEnabled = false;
        enemiesVanished = false;
        GameObject.frozen = 0;
        if (adjusted) {
            shrinkRequest = true;
        }
        for (int i = 0; i < blocks.length; i++) {
            blocks[i].jitterX = 0;
            blocks[i].jitterY = 0;
        }
    }

    @Override
    public final void run() {
        // One-time start-up runs on this thread before the loop.
        if (initPending) {
            // Keeps presenting until the canvas supplies a Graphics object, then blanks a 500 by
            // 500 area white.
            do {
                screen.present();
            } while (MainCanvas.currentGraphics == null);
            MainCanvas.currentGraphics.setColor(16777215);
            MainCanvas.currentGraphics.fillRect(0, 0, 500, 500);
            screen.present();
            ScreenRenderer.screenWidth = ScreenRenderer.screenWidth();
            ScreenRenderer.screenHeight = ScreenRenderer.screenHeight();
            fontLarge = BitmapFont.load("/fonts/font_", 3);
            fontSmall = BitmapFont.load("/fonts/num/font_", 1);
            try {
                config = new TextResources("res.dat", true);
            } catch (Exception e) {}
            rotateWarning = config.getText("ROTATE_WARNING").equals("1");
            loadConfig();
            // The splash sequence shows /prov and /logo for 1.5 s each, then /banner for 3 s when
            // enabled. Each step is skipped when its image does not load.
            try {
                splashImage = LevelLoader.loadImage2("/prov");
                if (splashImage != null) {
                    screen.present();
                    Thread.sleep(1500L);
                }
            } catch (Exception e) {}
            try {
                ScreenRenderer.colorWhite = 16777215;
                splashImage = null;
                System.gc();
                splashImage = LevelLoader.loadImage2("/logo");
                if (splashImage != null) {
                    screen.present();
                    Thread.sleep(1500L);
                }
            } catch (Exception e) {}
            try {
                if (banEnabled) {
                    ScreenRenderer.colorWhite = banColor;
                    splashImage = null;
                    System.gc();
                    splashImage = LevelLoader.loadImage2("/banner");
                    if (splashImage != null) {
                        bannerShown = true;
                        screen.present();
                        Thread.sleep(3000L);
                    }
                }
            } catch (Exception e) {}
            bannerShown = false;
            banText = null;
            // Ending the splash and setting loadDone routes the loop to updateLoading.
            splashActive = false;
            loadDone = true;
            loader.loadGameResources();
            // The order of this array fixes the indices 0 to 6 that syncSound plays.
            String[] soundFiles = {"/snd/menu", "/snd/game_over", "/snd/start_level", "/snd/end_level", "/snd/snd_bonus",
                    "/snd/snd_death", "/snd/snd_lineclosed"};
            sound = new SoundManager(app, screen, soundFiles);
            config.getText("SOUND_PRIORITY");
            lastTick = System.currentTimeMillis();
            touchMenuImage = LevelLoader.loadImage2("/touch_menu");
            if (touchMenuImage != null) {
                touchX = areaW - touchMenuImage.getWidth();
                touchY = areaH - touchMenuImage.getHeight();
            }
        }
        try {
            while (running) {
                // While painting is locked, the loop only yields: timers, sound and frame output
                // all wait.
                if (paintLocked) {
                    Thread.yield();
                    continue;
                }
                now = System.currentTimeMillis();
                // Sound and the curtain update every iteration, whatever mode is active.
                syncSound();
                updateCurtain();
                // Only the first mode flag that is set gets handled in an iteration, in this
                // priority order.
                if (loadDone) {
                    updateLoading();
                } else if (onlineScoresActive) {
                    submitScores();
                } else if (loadingScores) {
                    loadScores();
                } else if (globalScoreRequested) {
                    checkGlobalScore();
                } else if (nameEntryActive) {
                    nameEntry.update();
                } else if (newGameRequested) {
                    startGame();
                } else if (buyActive) {
                    if (buyPending || buyRejected) {
                        checkBuyResult();
                    }
                    if (buyConfirmed) {
                        confirmBuyResult();
                    }
                } else if (bgPromptActive) {
                    checkBgResult();
                } else if (menuVisible) {
                    if (showSmsPrompt || smsRejected) {
                        checkSmsResult();
                    }
                    if (smsConfirmed) {
                        confirmSmsResult();
                    }
                } else if (inGame && !levelEnding) {
                    tick();
                }
                if (++frameCounter > frameLimit) {
                    screen.present();
                    frameCounter = 0;
                }
                // Paces the loop to about 30 ms: work taking 12 ms leaves an 18 ms sleep, and
                // overrunning work only yields.
                long delay = 30L - (System.currentTimeMillis() - now);
                if (delay > 0L) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception e) {}
                } else {
                    Thread.yield();
                }
                // Once a second elapsedSeconds counts up, except during a level end, and fps restarts.
                if (now - fpsBase > 1000L) {
                    fpsBase = now;
                    if (!levelEnding) {
                        elapsedSeconds++;
                    }
                    fps = 0;
                }
                frameDrawn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
