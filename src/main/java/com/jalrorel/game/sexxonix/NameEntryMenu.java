/*
 * An on-screen keyboard for entering a high-score name. The constructor lays out a grid of charset
 * cells, cols wide, at the bottom of the screen. update grows the cells from a sixth of their size
 * to full size, then blinks the cursor. handleInput moves the cursor and edits nameText, and once
 * confirming is set, the next update stores the name through commitName or raises the SMS prompt.
 * In the last row, the second-to-last cell deletes and the last cell confirms.
 */
package com.jalrorel.game.sexxonix;

public final class NameEntryMenu {
	int offsetY = 0;
	int rows;
	int cols;
	String charset;
	int startX;
	int startY;
	int cursorRow = 0;
	int cursorCol = 0;
	int originX;
	int originY;
	int titleY;
	int logoY;
	int promptY;
	int nameY;
	boolean cursorVisible = true;
	GameState game;
	String nameText;
	int cellWidth;
	int cellHeight;
	boolean confirming = false;
	int targetCols;
	int targetRows;
	boolean animating;
	long lastBlink = 0;

	/**
	 * rows rounds up: 30 characters in 7 columns gives 4 rows plus a remainder, so 5 rows. Cells
	 * start at a sixth of cellW and cellH and grow in update. The grid sits at the bottom, with a
	 * bottom gap equal to the side margin.
	 */
	public NameEntryMenu(int cols, int cellW, int cellH, int originX, int originY, String charset, GameState game) {
		this.cols = cols;
		this.rows = charset.length() / cols;
		if (charset.length() % cols != 0) {
			this.rows++;
		}
		this.cellWidth = cellW / 6;
		this.cellHeight = cellH / 6;
		this.game = game;
		this.originX = originX;
		this.originY = originY;
		this.startX = (MainCanvas.screenWidth - this.cellWidth * cols) / 2 + this.originX;
		this.startY = MainCanvas.screenHeight - this.cellHeight * this.rows - (MainCanvas.screenWidth - this.cellWidth * cols) / 2 + this.originY;

		// The top of the keyboard text at full cell size.
		int sx = MainCanvas.screenHeight - this.rows * cellH - (MainCanvas.screenWidth - cols * cellW) / 2 + this.originY + (cellH - GameState.fontLarge.getHeight()) / 2 + 1 ;

		// The space above the keyboard, after the logo and two text lines, is split into four
		// equal gaps of logoY.
		int tmp = sx - this.game.overlay3.getHeight() - (GameState.fontLarge.getHeight() - 2) * 2;

		// round to the nearest multiple of four
		if (tmp % 4 >= 2) {
			tmp += 4;
		}

		// Example: tmp 50 rounds to 54, so logoY is 13 and offsetY below is 52 - 50 = 2; tmp 49
		// gives logoY 12 and offsetY -1.
		this.logoY = tmp / 4;

		if (sx != (this.logoY) * 4 + this.game.overlay3.getHeight() + (GameState.fontLarge.getHeight() - 2) * 2) {
			this.offsetY = (this.logoY) * 4 + this.game.overlay3.getHeight() + (GameState.fontLarge.getHeight() - 2) * 2 - sx;
		}

		// The title, the score prompt and the name sit one logoY apart, below each other.
		this.titleY = this.logoY;
		this.promptY = this.logoY * 2 + this.game.overlay3.getHeight();
		this.nameY = this.logoY * 3 + this.game.overlay3.getHeight() + GameState.fontLarge.getHeight() - 2;



		this.targetCols = cellW;
		this.targetRows = cellH;
		this.charset = charset;
		// Starts from the stored player name.
		this.nameText = HighScores.playerName;
		this.animating = true;
	}

	private void drawBackground(AbstractGraphics g) {
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		GameState.screen.drawDefaultBackground(g);

		g.drawImage(game.overlay3, MainCanvas.screenWidth / 2 - game.overlay3.getWidth() / 2 + 1, this.titleY, 0);
	}

	/**
	 * Puts the score and name into slot 8, sorts, saves, and then sets the menu flags; errors are
	 * printed.
	 */
	private void commitName() {
		try {
			game.highScores.scores[8] = "" + game.score;
			game.highScores.names[8] = nameText;
			game.highScores.sort();
			game.highScores.save();
			GameState.menuVisible = true;
			GameState.loadingScores = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the blinking underline after the name, or at screen centre when the name is empty.
	 * Each character is centred in its cell using its width from the font set that contains it.
	 */
	private void drawKeys(AbstractGraphics g) {
		int x;

		if (cursorVisible) {
			x = MainCanvas.screenWidth / 2 - MainCanvas.screenWidth / 40;
			if (nameText.length() != 0) {
				x = MainCanvas.screenWidth / 2 - (GameState.fontLarge.getStringWidth(nameText) + cellWidth * 2 / 3 + 2) / 2 + GameState.fontLarge.getStringWidth(nameText) + cellWidth / 3;
			}

			int y = this.nameY + GameState.fontLarge.getHeight();
			g.setColor(16448250);
			g.drawLine(x, y, x + cellWidth / 3 + 1, y);
			g.setColor(328965);
			g.drawLine(x + 1, y + 1, x + cellWidth / 3 + 1 + 1, y + 1);
		}

		for (int i = 0; i < this.charset.length(); i++) {
			char ch = this.charset.charAt(i);

			// find the character set of the font that holds this character
			int set = 0;
			int index;
			while (true) {
				if (set >= GameState.fontLarge.charWidths.length) {
					set = 0;
					index = -1;
					break;
				}
				if (GameState.fontLarge.charSets[set].indexOf(ch) != -1) {
					index = GameState.fontLarge.charSets[set].indexOf(ch);
					break;
				}
				set++;
			}

			x = startX + cellWidth * (i % cols) + (cellWidth - GameState.fontLarge.charWidths[set][index]) / 2 + 1;
			int y = startY + cellHeight * (i / cols) + (cellHeight - GameState.fontLarge.getHeight()) / 2 + 1;
			GameState.fontLarge.drawString(g, "" + ch, x, y, 20);
		}

		GameState.fontLarge.drawString(g, nameText, MainCanvas.screenWidth >> 1, this.nameY, 17);
		GameState.fontLarge.drawString(g, GameState.scoreLabel + " " + game.score, MainCanvas.screenWidth >> 1, this.promptY, 17);

	}

	/**
	 * Four lines, inset two to three pixels, frame the cell under the cursor.
	 */
	private void drawCursor(AbstractGraphics g) {
		g.setColor(16448250);
		g.drawLine(startX + cellWidth * cursorCol + 2, startY + cellHeight * cursorRow + 3, startX + cellWidth * cursorCol + 2, startY + cellHeight * (cursorRow + 1) - 2);
		g.drawLine(startX + cellWidth * (cursorCol + 1) - 2, startY + cellHeight * cursorRow + 3, startX + cellWidth * (cursorCol + 1) - 2, startY + cellHeight * (cursorRow + 1) - 2);
		g.drawLine(startX + cellWidth * cursorCol + 3, startY + cellHeight * cursorRow + 2, startX + cellWidth * (cursorCol + 1) - 3, startY + cellHeight * cursorRow + 2);
		g.drawLine(startX + cellWidth * cursorCol + 3, startY + cellHeight * (cursorRow + 1) - 1, startX + cellWidth * (cursorCol + 1) - 3, startY + cellHeight * (cursorRow + 1) - 1);

	}

	/**
	 * While animating, every step of more than 50 ms grows each cell dimension by one until both
	 * reach their targets, and recomputes the grid origin with offsetY. After that, a pending
	 * confirmation is handled; otherwise the cursor blinks every 200 ms. Both phases share
	 * lastBlink.
	 */
	public final void update() {
		if (animating) {
			if (game.now - lastBlink > 50) {
				if (cellWidth < targetCols) {
					cellWidth++;
				}
				if (cellHeight < targetRows) {
					cellHeight++;
				}

				if (cellWidth == targetCols && cellHeight == targetRows) {
					animating = false;
				}

				startX = (MainCanvas.screenWidth - cellWidth * cols) / 2 + originX;
				startY = MainCanvas.screenHeight - cellHeight * rows - (MainCanvas.screenWidth - cellWidth * cols) / 2 + originY + offsetY;
				lastBlink = game.now;
			}
		} else {
			if (confirming) {
				if (GameState.smsEnabled) {
					GameState.showSmsPrompt = true;
				} else {
					commitName();
					game.playMenuMusic = true;
					GameState.menuIndex = 0;
				}
				game.nameEntryActive = false;
				confirming = false;
				GameState.menuVisible = true;
				KeyHandler.clearKeyFlags();
			 } else if (game.now - lastBlink > 200) {
				cursorVisible = !cursorVisible;
				lastBlink = game.now;
			}
		}
	}

	public final void paint(AbstractGraphics g) {
		drawBackground(g);
		drawCursor(g);
		drawKeys(g);
	}

	/**
	 * Moves wrap around, so Up on row 0 goes to row rows-1. Each flag is cleared as it is
	 * consumed.
	 */
	public final void handleInput() {
		if (KeyHandler.keyUp) {
			KeyHandler.keyUp = false;
			cursorRow--;
			if (cursorRow < 0) {
				cursorRow += rows;
			}
		}
		if (KeyHandler.keyDown) {
			KeyHandler.keyDown = false;
			cursorRow++;
			cursorRow %= rows;
		}
		if (KeyHandler.keyLeft) {
			KeyHandler.keyLeft = false;
			cursorCol--;
			if (cursorCol < 0) {
				cursorCol += cols;
			}
		}
		if (KeyHandler.keyRight) {
			KeyHandler.keyRight = false;
			cursorCol++;
			cursorCol %= cols;
		}
		if (KeyHandler.keyCenter) {
			KeyHandler.keyCenter = false;
			// The charset positions under the delete and confirm cells are never typed, nor are
			// empty cells past the charset's end. Names are capped at 7 characters, and confirming
			// needs at least one.
			if (cursorRow == rows - 1 && cursorCol == cols - 2) {
				if (nameText.length() > 0) {
					nameText = nameText.substring(0, nameText.length() - 1);
				}
			} else if (cursorRow == rows - 1 && cursorCol == cols - 1) {
				if (nameText.length() > 0) {
					confirming = true;
				}
			} else if (nameText.length() < 7 && cursorRow * cols + cursorCol < charset.length()) {
				nameText = nameText + charset.charAt(cursorRow * cols + cursorCol);
			}
			KeyHandler.clearKeyFlags();
		}
		// Either soft key confirms directly when the name is not empty.
		if (KeyHandler.keySoftLeft || KeyHandler.keySoftRight) {
			if (nameText.length() > 0) {
				confirming = true;
			}
			KeyHandler.clearKeyFlags();
		}
	}
}
