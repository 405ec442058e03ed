/*
 * Builds the board and loads resources for each level, writing straight into the shared GameState.
 * init and loadGameResources load images and sprite frames, cut border strips from the background
 * and call layoutScreen to size the play area and allocate the grid. startLevel then spawns
 * blocks, enemies and bonuses from levelParams, decodes the level's two images from "/<lvl>.dat"
 * and shrinks the board to the bonus image height. layoutScreen needs ScreenRenderer.padding,
 * cellSize and timerL set first, and startLevel needs the sprite arrays that loadGameResources
 * fills. Most failures are caught and printed, and the fields keep their earlier values.
 */
package com.jalrorel.game.sexxonix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;

public final class LevelLoader {
	/**
	 * {block count, enemy count, goal}
	 */
	public static int[][] levelParams = {
		{1, 0, 75},
		{2, 0, 76},
		{2, 1, 77},
		{3, 1, 78},
		{3, 2, 79},
		{4, 2, 80},
		{4, 3, 81},
		{4, 3, 82},
		{5, 4, 83},
		{5, 4, 84}
	};

	/**
	 * Shared state that every method here reads and writes.
	 */
	GameState game;

	public LevelLoader(GameState game) {
		this.game = game;
	}

	/**
	 * Tries name + ".png", then name + ".jpg", and returns null when both throw, so callers must
	 * allow for null.
	 */
	public static GameImage loadImage2(String name) {
		GameImage img = null;
		try {
			img = GameImage.load(name + ".png");
		} catch (Exception ex) {
			try {
				img = GameImage.load(name + ".jpg");
			} catch (Exception ex2) {
				System.out.println("ERROR loadImage(" + name + ")");
			}
		}
		return img;
	}

	/**
	 * Looks up frames name + "0" through name + (count - 1), so "b_life_" with 4 gives b_life_0 to
	 * b_life_3; the sheet must be loaded with SpriteSheet.load first.
	 */
	private static SpriteSheet[] loadFrames(String name, int count) {
		SpriteSheet[] frames = new SpriteSheet[count];
		for (int i = 0; i < count; i++) {
			frames[i] = SpriteSheet.getFrame(name + i);
		}
		return frames;
	}

	/**
	 * Returns the second int of a resource header, which loadLevelImages reads as the image
	 * height. On failure it returns the screen height, which is never below areaH, so callers
	 * apply no cap.
	 */
	private static int readDimension(String name) {
		int val = MainCanvas.screenHeight;
		try {
			DataInputStream dis = new DataInputStream(SexXonix.openResource(name));
			// The first int, the width, is skipped.
			dis.readInt();
			val = dis.readInt();
			dis.close();
		} catch (Exception ex) {
			System.out.println("ERROR: loadImage() - " + ex);
		}
		return val;

	}

	/**
	 * Recomputes areaH from the current timerL and caps it at limit, adding the excess to timerL,
	 * then rebuilds the board image and grid. Example: screen height 320, cellSize 4, timerL 16,
	 * padding 9 gives areaH 282; with limit 240, timerL becomes 58 and areaH 240. areaW and
	 * mapCols keep their layoutScreen values.
	 */
	private void resizeBoard(int limit) {
		game.areaH = MainCanvas.screenHeight - game.cellSize - game.timerL - ScreenRenderer.padding * 2;
		if (limit < game.areaH) {
			game.timerL += game.areaH - limit;
			game.areaH = limit;

		}

		// One grid cell covers two pixels, plus one border cell on each side: areaH 240 gives 122
		// rows.
		game.mapRows = game.areaH / 2 + 2;
		game.totalCells = game.areaW * game.areaH;
		// The old board image is dropped before pauseAndCollect runs and the new image is created.
		game.imgExtra = null;
		GameState.pauseAndCollect();

		game.imgExtra = GameImage.createImage(game.areaW, game.areaH);
		game.board = game.imgExtra.getGraphics();

		int[] dimensions = {game.mapRows, game.mapCols};
		// Builds int[mapRows][mapCols].
		GameState.grid = (int[][]) Array.newInstance(int.class, dimensions);
		initBoard();


	}

	/**
	 * Derives the area from the screen minus marginLeft, marginRight, cellSize, timerL and padding on both
	 * sides, then caps areaH by the header of "/1.dat". When timerL grows, frameBottom is rebuilt at
	 * the new height. If overlay is null, the exception is swallowed and frameBottom keeps its old
	 * height.
	 */
	private void layoutScreen() {
		game.fieldX = game.marginLeft + ScreenRenderer.padding;
		game.fieldY = game.cellSize + ScreenRenderer.padding;
		game.areaW = MainCanvas.screenWidth - game.marginLeft - game.marginRight - ScreenRenderer.padding * 2;
		game.areaH = MainCanvas.screenHeight - game.cellSize - game.timerL - ScreenRenderer.padding * 2;

		// The height in the level 1 data header caps the initial area.
		int limit = readDimension("/1.dat");
		if (limit < game.areaH) {

			game.timerL += game.areaH - limit;
			game.areaH = limit;

			try {
				int w = game.overlay.getWidth();
				if (w > MainCanvas.screenWidth) {
					w = MainCanvas.screenWidth;
				}
				game.frameBottom = GameImage.createImage(w, game.timerL);

				AbstractGraphics g = game.frameBottom.getGraphics();
				g.drawImage(game.overlay, 0, game.frameBottom.getHeight(), 36);
			} catch (Exception e) {
			}

		}

		// For example, areaW 222 gives 113 columns.
		game.mapCols = game.areaW / 2 + 2;
		game.mapRows = game.areaH / 2 + 2;
		game.totalCells = game.areaW * game.areaH;

		// The whole area starts out free.
		game.freeArea = game.totalCells;

		game.offsetX = game.marginLeft + ScreenRenderer.padding;
		game.offsetY = game.cellSize + ScreenRenderer.padding;

		int[] dimensions = {game.mapRows, game.mapCols};
		GameState.grid = (int[][]) Array.newInstance(int.class, dimensions);
		// resetState does not touch the grid, so initBoard has to follow.
		resetState();
		game.loader.initBoard();

	}

	/**
	 * Reads six ints (width, height, the value written as the IHDR checksum, and three block
	 * sizes), then two per-image blocks and one shared data block. It rebuilds two PNG streams
	 * that differ only in their per-image block: the first becomes imgBonus and the second
	 * imgTitle. On failure it prints the error and leaves both fields as they were.
	 */
	private void loadLevelImages(String name) {
		try {
			DataInputStream dis = new DataInputStream(SexXonix.openResource(name));
			int width = dis.readInt();
			int height = dis.readInt();
			int transparent = dis.readInt();
			int sz0 = dis.readInt();
			int sz1 = dis.readInt();
			int sz2 = dis.readInt();

			byte[]  buffer = new byte[sz0];
			dis.readFully(buffer);
			byte[] buffer2 = new byte[sz1];
			dis.readFully(buffer2);
			// Indexed by image number inside the loop below.
			byte[][] buffers = {buffer, buffer2};


			byte[] data = new byte[sz2];
			dis.readFully(data);

			GameImage[] images = new GameImage[2];

			for (int i = 0; i < images.length; i++) {
				// Each image is written to its own stream.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// png signature
				dos.writeInt(0x89504e47);
				dos.writeInt(0x0d0a1a0a);

				// IHDR
				dos.writeInt(13);
				dos.writeInt(0x49484452);

				// width
				dos.writeInt(width);

				// height
				dos.writeInt(height);

				// bit depth, color type, compression, filter
				dos.writeInt(0x08030000);

				// interlace method
				dos.writeByte(0);

				// IHDR checksum
				dos.writeInt(transparent);

				// per-image chunks
				dos.write(buffers[i]);

				// shared image data
				dos.write(data);

				// IEND
				dos.writeInt(0);
				dos.writeInt(0x49454e44);
				dos.writeInt(0xae426082);

				dos.close();

				byte[] png = baos.toByteArray();

				// Decodes the assembled bytes as one image.
				images[i] = GameImage.createFromBytes(png, 0, png.length);

			}

			game.imgBonus = images[0];
			game.imgTitle = images[1];


			dis.close();

		} catch (Exception ex) {
			System.out.println("ERROR: loadImage() - " + ex);
		}
	}

	/**
	 * Resets the per-round flags, counters, progress and cursor positions. The grid is left alone,
	 * so callers pair this with initBoard.
	 */
	private void resetState() {
		GameState.fullRedraw = true;
		GameState.needsRebuild = true;
		game.bonusPopup = false;
		game.bonusCountdown = false;

		game.flashA = true;
		game.flashB = false;
		game.flashC = false;
		game.flashOnA = true;
		game.flashOnB = true;
		game.flashOnC = false;
		game.flashCountA = 0;
		game.flashCountB = 0;
		game.flashCountC = 0;

		game.prevX = -1;
		game.prevY = -1;
		game.selectedCell = -1;
		game.progress = 0;
		game.newGameRequested = false;
		GameState.transitionStep = 0;
		game.elapsedSeconds = 0;

		game.cursorX = 0;
		game.cursorY = 0;
		game.targetX = 0;
		game.targetY = 0;
	}

	/**
	 * Sets every inner cell to 256 and the outer ring to 0. With 122 rows and 113 columns, rows 1
	 * to 120 and columns 1 to 111 get 256.
	 */
	private void initBoard() {
		for (int i = 1; i < game.mapRows - 1; i++) {
			for (int j = 1; j < game.mapCols - 1; j++) {
				GameState.grid[i][j] = 256;
			}
		}
		for (int i = 0; i < game.mapCols; i++) {
			GameState.grid[0][i] = 0;
			GameState.grid[game.mapRows - 1][i] = 0;
		}
		for (int i = 0; i < game.mapRows; i++) {
			GameState.grid[i][0] = 0;
			GameState.grid[i][game.mapCols - 1] = 0;
		}

		// Holds the four inner corner cells as (row, column) pairs: (1,1), (1, mapCols-2),
		// (mapRows-2, mapCols-2), (mapRows-2, 1).
		game.markedCells = null;
		game.markedCells = new int[8];
		game.markedCells[0] = 1;
		game.markedCells[1] = 1;
		game.markedCells[2] = 1;
		game.markedCells[3] = game.mapCols - 2;
		game.markedCells[4] = game.mapRows - 2;
		game.markedCells[5] = game.mapCols - 2;
		game.markedCells[6] = game.mapRows - 2;
		game.markedCells[7] = 1;

		game.trailCells = null;
		// A fresh 100-slot trail buffer with nothing in it.
		game.trailCells = new int[100];
		game.trailCount = 0;


	}

	/**
	 * Initializes game graphics and state.
	 */
	public final void init() {
		try {
			game.bannerImage = loadImage2("/mlogo");
			game.overlay3 = loadImage2("/header");


			game.cellSize = 4;
			game.timerL = 12;
			// The font height replaces the 12 assigned just above.
			game.timerL = GameState.fontLarge.getHeight();


			// A screen height that is odd, such as 321 (160 << 1 is 320), gives timerL one extra
			// pixel.
			if (((MainCanvas.screenHeight >> 1) << 1) != MainCanvas.screenHeight) {
				game.timerL++;
			}


			game.marginLeft = 4;
			game.marginRight = 4;

			game.overlay = loadImage2("/back");
			// Cuts the overlay into strips sized to cellSize, timerL, marginLeft and marginRight, clamped to
			// the screen. Any exception skips the rest silently, and layoutScreen still runs.
			if (game.overlay != null) {

				int w = game.overlay.getWidth();
				if (w > MainCanvas.screenWidth) {
					w = MainCanvas.screenWidth;
				}

				int h = game.overlay.getHeight();
				if (h > MainCanvas.screenHeight) {
					h = MainCanvas.screenHeight;
				}



				game.frameTop = GameImage.createImage(w, game.cellSize);
				AbstractGraphics g = game.frameTop.getGraphics();
				g.drawImage(game.overlay, 0, 0, 20);

				game.frameBottom = GameImage.createImage(w, game.timerL);
				g = game.frameBottom.getGraphics();
				g.drawImage(game.overlay, 0, game.frameBottom.getHeight(), 36);

				game.frameLeft = GameImage.createImage(game.marginLeft, h);
				g = game.frameLeft.getGraphics();
				g.drawImage(game.overlay, 0, 0, 20);


				game.frameRight = GameImage.createImage(game.marginRight, h);
				g = game.frameRight.getGraphics();
				g.drawImage(game.overlay, game.frameRight.getWidth(), 0, 24);
			}




		} catch (Exception e) {
		}
		layoutScreen();
		// High scores are loaded after layout, and initPending is cleared last.
		game.highScores = new HighScores(game);

		game.highScores.load();
		game.initPending = false;
	}

	/**
	 * Shows the loading text, frees the previous level's objects and builds level lvl, which is a
	 * 1-based index into levelParams; an lvl outside 1 to 10 makes the indexing throw, and the
	 * catch reports it. It keeps the loading screen up for at least one second, then sets inGame.
	 */
	public final void startLevel(int lvl) {
		GameState.inGame = false;
		GameState.loadingVisible = true;

		AbstractGraphics g = MainCanvas.currentGraphics;
		// Clips and fills 10 pixels below the screen height.
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight + 10);

		g.setColor(ScreenRenderer.colorBackground);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight + 10);
		GameState.fontLarge.drawString(g, game.loadingText, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 65);
		// Presented before the slow work starts, so the text shows while loading.
		GameState.screen.present();
		long t = System.currentTimeMillis();
		game.levels = null;
		game.enemies = null;
		game.bonuses = null;
		game.pose = null;
		game.poseMain = null;
		game.poseC = null;
		game.blocks = null;
		game.imgBonus = null;
		game.imgTitle = null;
		GameState.pauseAndCollect();


		try {
			// For lvl 3 this gives 2 blocks (3 on screens taller than 220), 1 enemy and a goal of
			// 77.
			int count = levelParams[lvl - 1][0];
			if (MainCanvas.screenHeight > 220) {
				count++;
			}
			game.blocks = new GameObject[count];
			for (int i = 0; i < game.blocks.length; i++) {
				game.blocks[i] = new GameObject(game.mapCols / 2 + RandomUtil.nextInt(game.mapCols / 2 - ScreenRenderer.padding), game.mapRows / 2 + RandomUtil.nextInt(game.mapRows / 2 - ScreenRenderer.padding), game.ballSprite);

				// Each block gets a random horizontal and a random vertical direction.
				if (RandomUtil.nextInt(2) == 0) {
					game.blocks[i].movingRight = true;
				} else {
					game.blocks[i].movingLeft = true;
				}
				if (RandomUtil.nextInt(2) == 0) {
					game.blocks[i].movingUp = true;
				} else {
					game.blocks[i].movingDown = true;
				}
			}
			GameState.pauseAndCollect();
			game.spawnCount = levelParams[lvl - 1][1];
			game.enemies = new GameObject[game.spawnCount];
			for (int i = 0; i < game.enemies.length; i++) {

				// each enemy starts outside a different corner of the area
				if (i == 0) {
					game.enemies[i] = new GameObject(game.areaW + 1, game.areaH, null);
				} else if (i == 1) {
					game.enemies[i] = new GameObject(-3, game.areaH, null);
				} else if (i == 2) {
					game.enemies[i] = new GameObject(game.areaW + 1, -2, null);
				} else if (i == 3) {
					game.enemies[i] = new GameObject(-3, -2, null);
				}

				// Enemies move diagonally, either right and up or left and down.
				if (RandomUtil.nextInt(2) == 0) {
					game.enemies[i].movingRight = true;
					game.enemies[i].movingUp = true;
				} else {
					game.enemies[i].movingLeft = true;
					game.enemies[i].movingDown = true;
				}
			}


			game.goal = levelParams[lvl - 1][2];

			// The images must load before resizeBoard, because the board height is capped at
			// imgBonus's height.
			loadLevelImages("/" + lvl + ".dat");
			resizeBoard(game.imgBonus.getHeight());


			game.bonuses = new Piece[2];
			game.spawnTimer = 0;
			game.spawnIndex = 0;

			int[][] variants = {{0, 1, 2, 3}};


			// Bonus 0 draws from nextNonNegativeInt(5) and draws again while it gets 4 when
			// game.level is 2 or below. Bonus 1 adds 5 to nextNonNegativeInt(3).
			for (int i = 0; i < game.bonuses.length; i++) {
				int v;
				if (i == 0) {
					v = RandomUtil.nextNonNegativeInt(5);
					if (game.level <= 2) {
						while (v == 4) {
							v = RandomUtil.nextNonNegativeInt(5);
						}
					}
				} else {
					v = RandomUtil.nextNonNegativeInt(3) + 5;
				}


				// spawnTimer and spawnIndex were reset to 0 above and become 1 only for variants 2
				// and 0.
				if (v == 2) {
					game.spawnTimer = 1;
				}

				if (v == 0) {
					game.spawnIndex = 1;
				}
				game.bonuses[i] = new Piece((game.areaW / 2 + RandomUtil.nextInt(game.areaW / 2 - 10)) / 2, (game.areaH / 2 + RandomUtil.nextInt(game.areaH / 2 - 10)) / 2, variants, 1, v);
			}


			// Only the first bonus starts active, with timer 55 plus a random offset; the second
			// gets 25 plus one.
			game.bonuses[0].active = true;
			game.bonuses[0].timer = RandomUtil.nextNonNegativeInt(50) + 55;

			game.bonuses[1].active = false;
			game.bonuses[1].timer = RandomUtil.nextNonNegativeInt(15) + 25;


			// Forward and reverse runs over 6, 5 and 3 frames, matching the frame counts of the
			// sprite arrays built in loadGameResources.
			int[][] seqs = {
				{0, 1, 2, 3, 4, 5},
				{5, 4, 3, 2, 1, 0},
				{0, 1, 2, 3, 4},
				{4, 3, 2, 1, 0},
				{0, 1, 2},
				{2, 1, 0}};
			FrameSequence[] frms = {
				new FrameSequence(2, 101, 10, seqs[0]),
				new FrameSequence(2, 101, 10, seqs[1]),
				new FrameSequence(2, 101, 10, seqs[2]),
				new FrameSequence(2, 101, 10, seqs[3]),
				new FrameSequence(2, 101, 10, seqs[4]),
				new FrameSequence(2, 101, 10, seqs[5])};

			game.poseA = new AnimatedSprite(game.spritesA, frms);
			game.poseB = new AnimatedSprite(game.spritesB, frms);

			game.pose = game.poseA;

			game.poseC = new AnimatedSprite(game.spritesE, frms);

			game.poseHit = new AnimatedSprite(game.spritesC, frms);
			game.poseHit.currentIndex = 5;

			game.poseAlt = new AnimatedSprite(game.spritesD, frms);
			game.poseAlt.currentIndex = 5;

			game.poseMain = game.poseHit;

			game.levels = new EdgeSet[1];
			// Sized to the final, capped area, and freeArea is reset to match it.
			game.levels[0] = new EdgeSet(game.areaW, game.areaH);
			game.totalCells = game.areaW * game.areaH;
			game.freeArea = game.totalCells;

			resetState();

			game.endBonusEffects();
			game.clipRegion = null;
			game.drawing = false;
			GameState.resetInput();
			game.levelBonus = 0;

			game.nameEntry = null;

			KeyHandler.keyCenter = false;
			// Seven columns, with full cell width and height both set to one eighth of the screen
			// width.
			game.nameEntry = new NameEntryMenu(7, MainCanvas.screenWidth / 8, MainCanvas.screenWidth / 8, 0, 0, game.abcText, game);

			initBoard();
			GameState.pauseAndCollect();

			GameObject.frozen = 0;
		} catch (Exception e) {
			System.out.println("Error: loading ... " + e);
		}
		long diff = System.currentTimeMillis() - t;

		// show the loading screen for at least one second
		if (diff < 1000) {
			try {
				Thread.sleep(Math.abs(1000 - diff));
			} catch (Exception e) {
			}
		}
		// Set even when loading failed.
		GameState.inGame = true;
		GameState.loadingVisible = false;
	}

	/**
	 * Loads large graphics and creates rendering surfaces.
	 */
	public final void loadGameResources() {
		try {
			game.overlay = loadImage2("/back");
			game.overlay2 = loadImage2("/girl");

			// Must be loaded before any loadFrames or getFrame call.
			SpriteSheet.load("/game");

			// Eight bonus kinds with four frames each.
			GameState.tileGrid = new SpriteSheet[8][];
			GameState.tileGrid[0] = loadFrames("b_life_", 4);
			GameState.tileGrid[1] = loadFrames("b_pause_", 4);
			GameState.tileGrid[2] = loadFrames("b_points_", 4);
			GameState.tileGrid[3] = loadFrames("b_speed_", 4);
			GameState.tileGrid[4] = loadFrames("b_kill_", 4);
			GameState.tileGrid[5] = loadFrames("b_lspeed_", 4);
			GameState.tileGrid[6] = loadFrames("b_invert_", 4);
			GameState.tileGrid[7] = loadFrames("b_add_", 4);


			game.spritesE = loadFrames("b_transf_", 5);
			game.spritesC = loadFrames("b_killah_g_", 3);
			game.spritesD = loadFrames("b_killah_r_", 3);
			game.spritesA = loadFrames("b_stars_r_", 6);
			game.spritesB = loadFrames("b_stars_y_", 6);

			game.ballSprite = SpriteSheet.getFrame("enemy");
			Keys.playerSprite = SpriteSheet.getFrame("player");
			Keys.playerHalfWidth = Keys.playerSprite.width >> 1;
			Keys.playerHalfHeight = Keys.playerSprite.height >> 1;
			// The padding follows the player sprite width and feeds layoutScreen, so it must be
			// set before that call.
			ScreenRenderer.padding = Keys.playerSprite.width + 1;

			layoutScreen();

			// Created only after layoutScreen has fixed areaW and areaH.
			game.imgExtra = GameImage.createImage(game.areaW, game.areaH);
			game.board = game.imgExtra.getGraphics();


		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Help text is loaded even when the resource loading failed.
		GameState.screen.loadHelpText();
		GameState.pauseAndCollect();
	}
}
