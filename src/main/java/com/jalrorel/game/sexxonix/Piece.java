/*
 * Collectable field item with an animated figure taken from GameState.tileGrid, a timer and an
 * active flag. The constructor builds one FrameSequence per row of indices and sizes the figure
 * from the first image of its type. respawn toggles active, may set a new timer, and picks a
 * position and a new type. The constructor and respawn both pass the position through
 * clampToScreen so the figure's box stays inside the area.
 */
package com.jalrorel.game.sexxonix;

public final class Piece {
	/**
	 * Index of the image set in GameState.tileGrid
	 */
	int pieceType = 0;

	/**
	 * animated figure
	 */
	AnimatedSprite figure;

	int timer = 0;

	/**
	 * Shown and collectable; toggled on each respawn
	 */
	boolean active;

	int posX, posY;

	public Piece(int x, int y, int[][] indices, int count, int type) {
		posX = x;
		posY = y;

		FrameSequence[] seqs = new FrameSequence[count];
		for (int k = 0; k < count; k++) {
			seqs[k] = new FrameSequence(2, 101, 10, indices[k]);
		}

		pieceType = type;
		figure = new AnimatedSprite(GameState.tileGrid[pieceType], seqs);
		figure.width = GameState.tileGrid[pieceType][0].width;
		figure.halfWidth = figure.width / 2;
		figure.height = GameState.tileGrid[pieceType][0].height;
		figure.currentIndex = 0;

		// The size passed here is doubled, and clampToScreen doubles it again.
		int[] newpos = clampToScreen(posX, posY, figure.width << 1, figure.height << 1);
		posX = newpos[0];
		posY = newpos[1];
	}

	/**
	 * Maps x,y to screen space as 2*coordinate plus the offsetX/offsetY offset, pulls the box back
	 * inside areaW/areaH, then maps back. Example: x=10 and offsetX=4 give px=24; if unchanged, it
	 * returns (24-4)>>1 = 10.
	 */
	private final static int[] clampToScreen(int x, int y, int w, int h) {
		// Example with offsetX=0 and areaW=200: x=95 and w=10 give px=190, and since 190+20 > 200,
		// px is pulled back by 10 to 180, which returns x=90. Below fieldX, px moves to fieldX
		// plus twice w rather than to fieldX itself.
		int[] pos = new int[2];
		int px = (x << 1) + GameState.instance.offsetX, py = (y << 1) + GameState.instance.offsetY;
		if (px + (w << 1) > GameState.instance.areaW)
			px -= ((px + (w << 1)) - GameState.instance.areaW);
		if (px < GameState.instance.fieldX)
			px = GameState.instance.fieldX + (w << 1);
		if (py + (h << 1) > GameState.instance.areaH)
			py -= ((py + (h << 1)) - GameState.instance.areaH);
		if (py < GameState.instance.fieldY)
			py = GameState.instance.fieldY + (h << 1);
		px -= GameState.instance.offsetX;
		px >>= 1;
		py -= GameState.instance.offsetY;
		py >>= 1;
		pos[0] = px;
		pos[1] = py;
		return pos;
	}

	public final void respawn(GameState game, int mode) {
		// Mode -1 keeps the current timer. Mode 0 draws a longer timer, using a smaller random
		// part when the piece is about to turn inactive, and mode 1 draws 25 plus a random offset.
		if (mode != -1) {
			if (mode == 0) {
				if (!active) {
					timer = 55 + RandomUtil.nextNonNegativeInt(50);
				} else {
					timer = 55 + RandomUtil.nextNonNegativeInt(15);
				}
			}

			if (mode == 1) {
				if (!active) {
				}

				timer = 25 + RandomUtil.nextNonNegativeInt(15);
			}
		}
		active = !active;

		// Initialize position
		if (mode == 0) {
			posX = (game.areaW / 4) + RandomUtil.nextInt((game.areaW / 4) - 6);
			posY = (game.areaH / 4) + RandomUtil.nextInt((game.areaH / 4) - 6);
		} else {
			// Every mode other than 0, including -1, places the piece near the cursor. It is then
			// pushed off the low edges and kept below half the area size, by different margins on
			// screens wider than 128.
			posX = game.cursorX + RandomUtil.nextInt(Keys.playerSprite.width * 2);
			posY = game.cursorY + RandomUtil.nextInt(Keys.playerSprite.height * 2);

			if (posX <= 0) {
				posX = 3;
			}

			if (posY <= 0) {
				posY = 3;
			}

			if (posX + (figure.width) > (game.areaW / 2) - 6) {
				if (MainCanvas.screenWidth > 128) {
					posX = (game.areaW / 2) - figure.width - RandomUtil.nextNonNegativeInt(3);
				} else {
					posX = (game.areaW / 2) - 6;
				}
			}

			if (posY + (figure.height) > (game.areaH / 2) - 6) {
				if (MainCanvas.screenWidth > 128) {
					posY = (game.areaH / 2) - figure.height;
				} else {
					posY = (game.areaH / 2) - 6 - RandomUtil
							.nextNonNegativeInt(3);
				}
			}
		}

		if (mode == 0) {
			pieceType = RandomUtil.nextNonNegativeInt(5);
			// On levels up to 2, type 4 is rerolled until another type comes up.
			if (game.level <= 2) {
				while (pieceType == 4) {
					pieceType = RandomUtil.nextNonNegativeInt(5);
				}
			}

			// While the piece activates, type 2 counts spawnTimer up to 10, and once it stands at
			// 10 every later type 2 becomes 3; type 0 does the same with spawnIndex up to 2 and
			// then becomes 1.
			if (pieceType == 2 && active) {
				if (game.spawnTimer != 10) {
					game.spawnTimer++;
				} else {
					pieceType = 3;
				}
			}

			if (pieceType == 0 && active) {
				if (game.spawnIndex != 2) {
					game.spawnIndex++;
				} else {
					pieceType = 1;
				}
			}

			figure.images = GameState.tileGrid[pieceType];
		} else {
			// Modes other than 0 draw from type 5 upward.
			pieceType = RandomUtil.nextNonNegativeInt(3) + 5;
			figure.images = GameState.tileGrid[pieceType];
		}
		if (figure.images != null) {
			figure.width = figure.images[0].width;
			figure.height = figure.images[0].height;
		}
		// Restarts the animation for the new images.
		figure.tick = 0;

		int[] newpos = clampToScreen(posX, posY, figure.width << 1, figure.height << 1);

		posX = newpos[0];
		posY = newpos[1];
	}
}
