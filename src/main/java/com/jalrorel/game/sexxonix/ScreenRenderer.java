/*
 * Renders every screen of the game onto an AbstractGraphics surface, picking one screen per frame
 * from flags held in GameState and in the game instance. render is the entry point and dispatches
 * to the splash, purchase dialogs, message boxes, online score screen, name entry, menus, loading
 * text or the in-game frame. The in-game frame draws the cached imgExtra board, then the border,
 * sprites, trail, bonus pieces, HUD and status bar over it. Menu-style screens share the title
 * image, an optional side image, and a striped panel cached in game.overlay4 that is rebuilt only
 * while GameState.firstStart is set. loadHelpText must fill helpLines and creditLines before the
 * help or credits list is shown.
 */
package com.jalrorel.game.sexxonix;

import javax.microedition.lcdui.Graphics;
import java.util.Vector;

/**
 * ScreenRenderer handles rendering for the MainCanvas
 */
public final class ScreenRenderer extends MainCanvas{
	/**
	 * Index of the first help or credits row that drawScrollList shows. It is static, so the
	 * scroll position carries from frame to frame, and drawScrollList clamps it against the row
	 * count.
	 */
	static int scrollOffset = 0; 
	/**
	 * Top of the striped panel. Each menu-style screen recomputes it as screenHeight*2/14 plus the
	 * title height minus 2, and uses it to place overlay4 and the text on it.
	 */
	static int headerY;
	public static int colorWhite = 0xffffff;
	public static int colorHighlight = 0x56264d;
	/**
	 * Fill colour used wherever a background or frame image is missing or too small to cover its
	 * area.
	 */
	public static int colorBackground = 0xd03030;
	/**
	 * Thickness in pixels of the white bars around the play area. The bars also extend padding
	 * pixels past the field on each side, which gives the width areaW + padding*2.
	 */
	static int padding = 6;
	GameState game;
	Vector helpLines;
	Vector creditLines;
	/**
	 * Holds a pixel height, not a count: the inner height of the striped panel. drawTitledScreen,
	 * drawOptionsMenu and drawScoreTable set it, and drawStripedGrid and drawScrollList read it.
	 */
	int rowCount;
	/**
	 * Half of the vertical slack left after whole text rows are fitted into the panel.
	 * drawScrollList adds it to the start y so the rows sit centred.
	 */
	int leftMargin;
	/**
	 * Set to true by drawScrollList once the list has more rows than fit. Nothing in this class
	 * sets it back to false.
	 */
	static boolean overflow;

	public ScreenRenderer(GameState game){
		this.game = game;
		// Rounds an odd screenHeight up to even, so every screenHeight >> 1 centre splits the
		// screen evenly. For example, 207 becomes 208.
		if (screenHeight % 2 == 1) screenHeight++;
	}


	/**
	 * Draws black dots on every second pixel along each inner horizontal (xEdges) and vertical
	 * (yEdges) edge of level index. The direction of a segment picks the side of the edge:
	 * left-to-right horizontals use row y and right-to-left ones use y-1; top-to-bottom verticals
	 * use column x-1 and bottom-to-top ones use x. Example: horizontal {10,40,16} puts dots at x
	 * 10, 12 and 14 on row 40.
	 */
	private void drawCellMarks(AbstractGraphics g, int index){
		g.setClip(0,0, game.areaW, game.areaH);
		g.setColor(0x050505);
		// A RuntimeException in the horizontal pass ends only that pass. The vertical pass below
		// still runs.
		try{
		for (int i = 0; i < game.levels[index].xEdges.segments.length; i++){
			// Edges on the top or bottom boundary (y 0 or areaH) are skipped. The white frame
			// drawn elsewhere covers that line.
			if (game.levels[index].xEdges.segments[i][1] == 0 || game.levels[index].xEdges.segments[i][1] == game.areaH) continue;
			if (game.levels[index].xEdges.segments[i][0] < game.levels[index].xEdges.segments[i][2]){
				for (int j = game.levels[index].xEdges.segments[i][0]; j < game.levels[index].xEdges.segments[i][2]; j+=2){
					g.drawLine(j,game.levels[index].xEdges.segments[i][1], j ,game.levels[index].xEdges.segments[i][1]);
				}						
			} else{
				for (int j = game.levels[index].xEdges.segments[i][2]; j < game.levels[index].xEdges.segments[i][0]; j+=2){
					g.drawLine(j,game.levels[index].xEdges.segments[i][1]-1, j ,game.levels[index].xEdges.segments[i][1]-1);
				}						
			}
		}				
		} catch (RuntimeException e) {
		}
		for (int i = 0; i < game.levels[index].yEdges.segments.length; i++){
			// Vertical edges on the left or right boundary (x 0 or areaW) are skipped in the same
			// way.
			if (game.levels[index].yEdges.segments[i][0] == 0 || game.levels[index].yEdges.segments[i][0] == game.areaW) continue;
			if (game.levels[index].yEdges.segments[i][1] < game.levels[index].yEdges.segments[i][3]){
				for (int j = game.levels[index].yEdges.segments[i][1]; j < game.levels[index].yEdges.segments[i][3]; j+=2){
					g.drawLine(game.levels[index].yEdges.segments[i][0]-1,j, game.levels[index].yEdges.segments[i][0]-1 ,j);
				}						
			} else{
				for (int j = game.levels[index].yEdges.segments[i][3]; j < game.levels[index].yEdges.segments[i][1]; j+=2){
					g.drawLine(game.levels[index].yEdges.segments[i][0],j, game.levels[index].yEdges.segments[i][0],j);
				}						
			}
		}		
	}


	/**
	 * Paints the panel image. The background is shifted up by yOff, so when the image is later
	 * drawn at y = yOff it lines up with the screen background. Then a black dot pattern is laid
	 * over rowCount rows starting at pad, and a dark red band of pad pixels is drawn above and
	 * below.
	 */
	private void drawStripedGrid(AbstractGraphics g, int yOff, int pad){
		drawBackground(g, -yOff);
		g.setColor(0x050505);
		int k = 0;
		for (int i = pad; i < rowCount + pad; i++){
			// Dots go every third column. The starting column switches between 0 and 1 on each
			// row, so row pad gets x 0, 3, 6 and the next row gets 1, 4, 7.
			for (int j =k; j < screenWidth; j+=3){
				g.drawLine(j,i, j,i);
			}
			if (k == 0) k = 1;
			else k = 0;
		}
		g.setColor(0x751a17);
		g.fillRect(0, 0, screenWidth, pad);
		g.fillRect(0, pad + rowCount, screenWidth, pad);		

	}


	private void drawScrollList(AbstractGraphics g, int yOff, boolean flip2){
		// Number of whole text lines that fit in the panel, using fontHeight-1 as the line step.
		// Example: a 100 px panel with a 14 px font gives 100/13 = 7 lines, and the 9 px left over
		// makes leftMargin 4.
		int rowCount = this.rowCount / (GameState.fontLarge.getHeight() -  1);
		leftMargin = (this.rowCount - rowCount * (GameState.fontLarge.getHeight() - 1)) / 2;		
		// Start y is the panel top passed in, plus the centring margin, minus one pixel.
		yOff = leftMargin + yOff - 1;		
		Vector rows = creditLines;
		// The help text is shown while helpVisible is set. Otherwise the credits are shown.
		if (GameState.helpVisible) rows = helpLines;		
		// If the panel plus one more font line would pass the bottom of the screen, one fewer row
		// is shown.
		if (yOff + this.rowCount + GameState.fontLarge.getHeight() > screenHeight) rowCount--;
		if (rowCount < rows.size()) overflow = true;
		// Keeps the visible window from running past the last row, and at row 0 when all rows fit.
		if (scrollOffset + rowCount > rows.size()){ 
			// Example: 20 rows, 7 visible and scrollOffset 15 gives 15+7 > 20, so scrollOffset
			// becomes 13 and the last row still shows at the bottom.
			scrollOffset = Math.max(0, rows.size() - rowCount);
		}
		drawSideImage(flip2);
		// Draws rowCount rows from scrollOffset at x = 3. Only when this returns false is nextText
		// drawn at the bottom left.
		boolean res = GameState.drawTextRange(g, rows, GameState.fontLarge, 3, yOff,  scrollOffset, rowCount, Graphics.TOP | Graphics.LEFT); 	
		g.setClip(0,0, screenWidth, screenHeight);
		// The menu label at the bottom right appears only on the about and help pages.
		if (GameState.aboutPageShown || GameState.helpVisible){
			GameState.fontLarge.drawString(g, game.menuText, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (!res){
			GameState.fontLarge.drawString(g, game.nextText, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
		
	}


	/**
	 * Draws a question or message screen: background, title, the cached striped panel with text
	 * centred on it, and optional softkey labels, name at the bottom left and info at the bottom
	 * right. A null label is skipped. The local rowCount starts as fontHeight-4 for panel sizing
	 * and is later raised by one to serve as the line step.
	 */
	private void drawTitledScreen(AbstractGraphics g, Vector text, String name, String info){
		headerY = screenHeight * 2/14 + game.overlay3.getHeight() - 2;
		int pad = screenWidth / 50;
		int rowCount = GameState.fontLarge.getHeight() - 4;
		int pad2 = screenWidth / 50;
		// Panel inner height with pad = screenWidth/50. Example: width 176 and font 14 give pad 3,
		// so 18 + 10 + 70 = 98 px.
		this.rowCount = pad * 6 + (pad + 2) * 2 + rowCount * 7;
		g.setClip(0,0, screenWidth, screenHeight);
		drawDefaultBackground(g); 
		drawTitle(g);

		if (GameState.firstStart){
			// The image adds pad2 on top and bottom for the red bands that drawStripedGrid paints
			// there.
			game.overlay4 = GameImage.createImage(screenWidth, this.rowCount + 2 * pad2);
			drawStripedGrid(game.overlay4.getGraphics(), headerY, pad2);
			GameState.firstStart = false;
		}
		g.drawImage(game.overlay4, 0, headerY, 0);
		g.setClip(0,0, screenWidth, screenHeight);
		rowCount++;
		// Centres the block on the panel: headerY + half the image height - half of (line step ×
		// lines). Example: image height 104, 3 lines, step 11 gives headerY + 52 - 16 = headerY +
		// 36.
		GameState.drawText(g, text, GameState.fontLarge, screenWidth >> 1, headerY + ((game.overlay4.getHeight() >> 1) - (rowCount * text.size() >> 1)), Graphics.BASELINE | Graphics.HCENTER);
		// A null name or info is not drawn.
		if (name != null ) GameState.fontLarge.drawString(g, name, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		if (info != null) GameState.fontLarge.drawString(g, info, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}


	/**
	 * Draws a warning frame around the play area when the player is near play area borders
	 */
	private void drawFrame(AbstractGraphics g, boolean forse){
		// Each side gets a white bar when the cursor is within half a player sprite of that side,
		// within a full sprite while bonusCountdown is set, or always when forse is true. The
		// cursor is in map cells. The bars sit at y = cellSize (top), just above the status strip
		// (bottom), at marginLeft (left) and at fieldX + areaW (right).
		g.setClip(0,0, screenWidth, screenHeight);

		g.setColor(0xfafafa);
		if (game.cursorY <= Keys.playerHalfHeight || (game.cursorY <= Keys.playerHalfHeight << 1 && game.bonusCountdown) || forse){
			g.fillRect(game.marginLeft, game.cellSize, game.areaW + padding * 2, padding );				
		}
		if (game.cursorY >= game.mapRows - (Keys.playerHalfHeight << 1) || (game.cursorY >= game.mapRows - (Keys.playerHalfWidth << 1) && game.bonusCountdown) || forse){
			g.fillRect(game.marginLeft, screenHeight - game.timerL - padding , game.areaW + padding * 2, padding );			
		}
		if (game.cursorX <= Keys.playerHalfWidth || (game.cursorX <= Keys.playerHalfWidth << 1 && game.bonusCountdown) || forse){
			g.fillRect(game.marginLeft, game.cellSize + padding, padding, game.areaH);						
		}
		if (game.cursorX >= game.mapCols -  (Keys.playerHalfWidth << 1) || (game.cursorX >= game.mapCols -  (Keys.playerHalfWidth << 1) && game.bonusCountdown) || forse){
			g.fillRect(game.fieldX + game.areaW, game.cellSize + padding, padding, game.areaH);		
		}
	}

	/**
	 * Draws overlay2 against the right edge, vertically centred, or flush with the bottom when
	 * flip2 is set. Example: screen 208 and image 80 give y 64, or 128 with flip2. It draws on
	 * currentGraphics, not on a passed-in graphics.
	 */
	private void drawSideImage(boolean flip2){
		if (game.overlay2 != null){
			int aY = (screenHeight - game.overlay2.getHeight()) >> 1;
			if (flip2) aY = screenHeight - (game.overlay2.getHeight());
			currentGraphics.drawImage(game.overlay2, screenWidth - game.overlay2.getWidth(), aY, 0);
		}
	}

	/**
	 * Draw background
	 */
	private void drawBackground(AbstractGraphics g, int y){
		g.setClip(0,0, screenWidth, screenHeight);
		// The "/back" image is loaded on first use and kept in game.overlay. While the load leaves
		// it null, each call tries again and falls back to a flat fill.
		if (game.overlay == null) game.overlay = LevelLoader.loadImage2("/back");
		if (game.overlay != null){
			// An image smaller than the screen in either direction is drawn over a colorBackground
			// fill, so the uncovered part is not left stale.
			if (game.overlay.getWidth() < screenWidth || game.overlay.getHeight() < screenHeight){
				g.setColor(colorBackground);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			// A negative y shifts the image up. drawStripedGrid relies on this to align its panel
			// with the screen background.
			g.drawImage(game.overlay, 0, y, 0);
		} else {
			g.setColor(colorBackground);
			g.fillRect(0, 0, screenWidth, screenHeight);			
		}
		
	}


	/**
	 * Level intro transition. It draws imgTitle into board, then draws imgBonus through horizontal
	 * bands placed every 12 px, each ending at i and transitionStep pixels tall. Then it draws
	 * imgExtra at the field position on screen.
	 */
	private void drawCurtain(AbstractGraphics g){
		AbstractGraphics b = game.board;
		b.drawImage(game.imgTitle, 0, 0, 0);
		for (int i = 8; i < game.areaH  + 12; i+=12){
			// Example: with transitionStep 4, the band for i = 8 covers rows 4-7 and the band for
			// i = 20 covers rows 16-19. At a step of 12 the bands touch. The last band is cut so
			// it stops at areaH.
			if (i < game.areaH)	b.setClip(0, i - GameState.transitionStep, game.areaW, GameState.transitionStep);
			else b.setClip(0, i - GameState.transitionStep, game.areaW, game.areaH - i + GameState.transitionStep);
			b.drawImage(game.imgBonus, 0, 0, 0);
		}
		g.setClip(0,0, screenWidth, screenHeight);
		g.drawImage(game.imgExtra, game.fieldX, game.fieldY, 0);
	}

	/**
		 * Render playing field into image buffer
		 */
	private void renderBoardBuffer(AbstractGraphics g){
		g.setClip(0,0, screenWidth, screenHeight);
		AbstractGraphics b = game.board;
		b.drawImage(game.imgBonus, 0, 0, 0);
		for (int i = 0; i < game.levels.length; i++){
			// Levels without an outline add nothing to the board.
			if (game.levels[i].outline == null) continue;
			for (int j = 0; j < game.levels[i].outline.segments.length; j++){
				// Each outline segment is a rectangle given as x1, y1, x2, y2. imgTitle shows
				// through it over the imgBonus base.
				b.setClip(game.levels[i].outline.segments[j][0], game.levels[i].outline.segments[j][1], game.levels[i].outline.segments[j][2] - game.levels[i].outline.segments[j][0],  game.levels[i].outline.segments[j][3] - game.levels[i].outline.segments[j][1]);
				b.drawImage(game.imgTitle, 0, 0, 0);
			}				
		}
		if (game.firstPaint){
			for (int i = 0; i < game.levels.length; i++){
				// drawCellMarks sets its own clip, replacing the last outline clip left on b.
				drawCellMarks(b, i);
			}	
		}
		GameState.needsRebuild = false;
	}

	/**
		 * Draw animated enemies and Qix sprite over the play area
		 */
	private void drawSprites(AbstractGraphics g){

		for (int i = 0; i < game.blocks.length; i++){
			GameObject block = game.blocks[i];
			SpriteSheet blockSprite = block.sprite;
			// Block positions are in map cells, doubled to pixels. jitterX shifts the sprite in x
			// and jitterY shifts it in y.
			int x = (block.x << 1) + game.offsetX + block.jitterX;
			int y = (block.y << 1) + game.offsetY;
			blockSprite.draw(g, x, y + block.jitterY);
		}
		// Enemy positions are used as pixels here, unlike block and cursor positions, which are
		// doubled. The first pass lights the border bar on every side an enemy is close to, within
		// 3 px of areaW or areaH or at 1 or less.
		if (game.enemiesActive && !game.enemiesVanished){
			for (int i = 0; i < game.enemies.length; i++){
				GameObject qix = game.enemies[i];
				g.setColor(0xfafafa);
				if (qix.x >= game.areaW - 3) g.fillRect(game.fieldX  + game.areaW, game.cellSize, padding, game.areaH + padding * 2);
				if (qix.x <= 1) g.fillRect(game.marginLeft, game.cellSize, padding, game.areaH + padding * 2);
				if (qix.y >= game.areaH - 3) g.fillRect(game.marginLeft, screenHeight - game.timerL - padding , game.areaW + padding * 2, padding );
				if (qix.y <= 1) g.fillRect(game.marginLeft, game.cellSize , game.areaW + padding * 2, padding );
			}
			for (int i = 0; i < game.enemies.length; i++){
				GameObject qix = game.enemies[i];
				// Each enemy is drawn as a 2×2 core in the current animFrame palette colour, with
				// four short pink ticks to its left, top, right and bottom. Each tick is left out
				// at the listed edge positions.
				g.setColor(GameState.palette[game.animFrame]);
				g.fillRect(qix.x + game.offsetX, qix.y +  game.offsetY, 2, 2);    			
				g.setColor(0xff8c8c);
				if (qix.x != -padding && qix.x != game.areaW) g.drawLine(qix.x + game.offsetX - 1, qix.y +  game.offsetY, qix.x + game.offsetX - 1, qix.y +  game.offsetY + 1);      			
				if (qix.y != -padding && qix.y != game.areaH) g.drawLine(qix.x + game.offsetX, qix.y +  game.offsetY - 1, qix.x + game.offsetX + 1, qix.y +  game.offsetY - 1);    			
				if (qix.x != game.areaW + padding - 2 && qix.x != -2) g.drawLine(qix.x + game.offsetX - 1 + 3, qix.y +  game.offsetY, qix.x + game.offsetX  - 1 + 3, qix.y +  game.offsetY + 1);  
				if (qix.y != game.areaH + padding - 2 && qix.y != -2) g.drawLine(qix.x + game.offsetX, qix.y +  game.offsetY  - 1+ 3, qix.x + game.offsetX + 1, qix.y +  game.offsetY - 1+ 3);    
			}			
		}		
	}

	/**
		 * Draw player sprite, trail and marks to cut off the area
		 */
	private void drawSelection(AbstractGraphics g){
		// poseC is shared with the enemy and bonus drawing, so currentIndex and tick must be set
		// before every draw.
		if (game.dying)
		{
			// Frame 3 of poseC, with tick taken from shakeCount, is centred on the cursor pixel:
			// the doubled cell minus 5.
			game.poseC.currentIndex = 3;
			game.poseC.tick = game.shakeCount;
			game.poseC.draw(g, (game.cursorX << 1) + game.offsetX - 5, (game.cursorY << 1) + game.offsetY - 5);			
		}else
		{
			// The trail is drawn first so the player sprite lies on top of it.
			drawTrails(g);			
			int eX = 1;
			int eY = 1;
			// A width-5 sprite needs no one-pixel nudge. On the last column or row, the nudge
			// becomes -1 instead.
			if (Keys.playerSprite.width == 5){ 
				eX = 0;
				eY = 0;
			}
			if (game.cursorX == game.mapCols - 1)	eX = -1;
			if ( game.cursorY == game.mapRows - 1)	eY = -1;
			// Example: cursorX 10, offsetX 6, playerHalfWidth 3, eX 1 gives x = 1 + 20 + 6 - 3 - 1
			// = 23.
			int x = eX + (game.cursorX << 1) + game.offsetX - Keys.playerHalfWidth - 1;
			int y = eY + (game.cursorY << 1) + game.offsetY - Keys.playerHalfHeight - 1;
			Keys.playerSprite.draw(g, x, y);	  
			// The bonusCountdown marker is placed using poseMain.halfWidth and poseMain.width as given.
			if (game.bonusCountdown) game.poseMain.draw(g, x + Keys.playerHalfWidth - (game.poseMain.halfWidth >> 1), y + Keys.playerHalfHeight - (game.poseMain.width >> 1));
		}

	}


	/**
		 * Draw the trail being cut by the player and the marks along it
		 */
	private void drawTrails(AbstractGraphics g){

		// Direction nudge for the grey guide line when there is no clipRegion: +1 for right or
		// down, -2 for left or up. Only the first held direction counts.
		int dX = 0, dY = 0;
		if (Keys.dirRight) dX = 1;
		else if (Keys.dirLeft) dX = -2;
		else if (Keys.dirDown) dY = 1;
		else if (Keys.dirUp) dY = -2;

		// clipRegion holds the finished legs of the trail as rows {x1, y1, x2, y2} in field
		// pixels. Each leg gets a double row of white dots. While startedB is set, it also gets a
		// black centre line whose ends are pushed by x and x2 depending on which way the
		// neighbouring legs turn, so the corners meet.
		if (game.clipRegion != null){

			for (int i = 0; i < game.clipRegion.segments.length; i++){
				if (game.clipRegion.segments[i][0] == game.clipRegion.segments[i][2]) // vertical line
				{  			
					int yPos = 0, yPos2 = 0;
					int lineColor = 0xfafafa;
					int x = 0, x2 = 0;				
					g.setColor(lineColor);
					// Top-to-bottom leg. Dots run from y1+3 to y2-2. The first leg instead spans
					// y1 to y2-1. Example: leg 0 from 10 to 30 with offsetY 4 gives rows 14 to 32,
					// which is 10 dot rows.
					if (game.clipRegion.segments[i][1] < game.clipRegion.segments[i][3]){
						if (i == 0) yPos = game.clipRegion.segments[i][1] + 1 + game.offsetY;
						else yPos = game.clipRegion.segments[i][1] + 3 +  game.offsetY;
						yPos2 = game.clipRegion.segments[i][3]  - 2 +  game.offsetY;
						if (i == 0) {
							yPos --;
							yPos2 ++;
						}
						// Start shift of the black line: 0 for the first leg or when the previous
						// leg lies to the left, 2 when it lies to the right.
						if (i == 0) x = 0;
						else if (game.clipRegion.segments[i - 1][0] < game.clipRegion.segments[i][0]) x = 0;
						else x = 2;
						// End shift comes from the next leg's x. The last leg has no next leg, so
						// Keys.dirRight decides instead.
						if (i != game.clipRegion.segments.length - 1) {
							if (game.clipRegion.segments[i + 1][2] > game.clipRegion.segments[i][0]) x2 = -2;
							else x2 = 2;
						} else { 
							if (Keys.dirRight) x2 = -2;
							else x2 = 2;
						}
					} else {
						yPos = game.clipRegion.segments[i][3] + 3 +  game.offsetY;  
						if (i == 0) 	yPos2 = game.clipRegion.segments[i][1]  + 1 +  game.offsetY;
						else yPos2 = game.clipRegion.segments[i][1]  - 1 +  game.offsetY;
						if (i == 0) x = 0;
						else if (game.clipRegion.segments[i - 1][0] < game.clipRegion.segments[i][0]) x = 2;
						else x = -2;
						if (i != game.clipRegion.segments.length - 1) {						
							if (game.clipRegion.segments[i + 1][2] > game.clipRegion.segments[i][0]) x2 = 2;
							else x2 = 0;
						} else {
							if (Keys.dirRight) x2 = 2;
							else x2 = 0;
						}
					}
					// Since x1 equals x2, each drawLine is one pixel. The two dots sit at x-1 and
					// x+1 on every other row.
					while (yPos < yPos2){							 	
						g.drawLine(game.clipRegion.segments[i][0] - 1 + game.offsetX, yPos, game.clipRegion.segments[i][2] - 1 + game.offsetX , yPos);
						g.drawLine(game.clipRegion.segments[i][0] + 1 + game.offsetX, yPos, game.clipRegion.segments[i][2] + 1 + game.offsetX , yPos);
						yPos+=2;
					}

					g.setColor(0x050505);
					if (game.startedB)g.drawLine(game.clipRegion.segments[i][0] + game.offsetX + 2, game.clipRegion.segments[i][1]  +  game.offsetY + x, game.clipRegion.segments[i][2] + game.offsetX + 2, game.clipRegion.segments[i][3] +  game.offsetY + x2);

				} else {
					int xPos = 0, xPos2 = 0, x = 0, x2 = 0;	
					g.setColor(0xfafafa);
					// Left-to-right leg. Dot columns run from x1 (x1-1 after the first leg) up to
					// x2+2, at y-1 and y+1.
					if (game.clipRegion.segments[i][0] < game.clipRegion.segments[i][2]){
						if (i == 0) xPos = game.clipRegion.segments[i][0] + game.offsetX;
						else xPos = game.clipRegion.segments[i][0] - 1 + game.offsetX;
						xPos2 = game.clipRegion.segments[i][2]  + 2 + game.offsetX;
						if (i == 0) x = 0;
						else if (game.clipRegion.segments[i - 1][1] < game.clipRegion.segments[i][1]) x = 0;
						else x = 2;
						if (i != game.clipRegion.segments.length - 1) {
							if (game.clipRegion.segments[i + 1][3] > game.clipRegion.segments[i][1]) x2 = -2;
							else x2 = 2;
						} else {
							// For the last horizontal leg, the end shift depends on whether up is
							// held.
							if (!Keys.dirUp) x2 = -2;
							else x2 = 2;
						}


					} else {
						// Right-to-left leg. Columns run from x2-1 to x1+2, and the first leg
						// stops two pixels sooner.
						xPos = game.clipRegion.segments[i][2] - 1 + game.offsetX;  
						xPos2 = game.clipRegion.segments[i][0]  + 2 + game.offsetX;
						if (i == 0) xPos2 -= 2;
						if (i == 0) x = 0;
						else if (game.clipRegion.segments[i - 1][1] < game.clipRegion.segments[i][1]) x = 2;
						else x = -2;
						if (i != game.clipRegion.segments.length - 1) {						
							if (game.clipRegion.segments[i + 1][3] > game.clipRegion.segments[i][1]) x2 = 2;
							else x2 = 0;
						} else{
							if (Keys.dirUp) x2 = 0;
							else x2 = 2;
						}
					}
					while (xPos < xPos2){
						g.drawLine(xPos, game.clipRegion.segments[i][1] - 1 +  game.offsetY, xPos , game.clipRegion.segments[i][3] - 1 +  game.offsetY);
						g.drawLine(xPos, game.clipRegion.segments[i][1] + 1 +  game.offsetY, xPos , game.clipRegion.segments[i][3] + 1 +  game.offsetY);
						xPos +=2;
					}

					g.setColor(0x050505);
					if (game.startedB)g.drawLine(game.clipRegion.segments[i][0] + game.offsetX + x, game.clipRegion.segments[i][1] + 2 +  game.offsetY, game.clipRegion.segments[i][2] + game.offsetX + x2, game.clipRegion.segments[i][3] + 2 +  game.offsetY);
				}
			}		    		
		}
		// The leg in progress, from the previous turn (prevX, prevY) to the cursor, is drawn while
		// selectedCell is not -1. Cell coordinates are doubled to pixels. sX shifts the start of
		// the black line by the side on which the last finished leg lies, or by a fixed 1 or -2
		// when there are no finished legs.
		if (game.selectedCell != -1){

			int lineColor = 0xfafafa;
			int sX = 0;
			int yPos = 0, yPos2 = 0;

			g.setColor(lineColor); 
			if (game.prevX == game.cursorX) {
				if (game.prevY < game.cursorY){
					// Example: prevY 5, cursorY 9, offsetY 4 gives rows 14 to 21, so dots on 14,
					// 16, 18 and 20.
					yPos = (game.prevY << 1) +  game.offsetY ;
					yPos2 = (game.cursorY << 1)  - 1 +  game.offsetY ;
					if (game.clipRegion == null) sX = 1;
					else if (game.clipRegion.segments[game.clipRegion.segments.length - 1][0] < game.cursorX << 1) sX = 0;
					else sX = 2;
				}
				else{
					yPos = (game.cursorY << 1) + 2 +  game.offsetY ; 
					yPos2 = (game.prevY << 1)  +  game.offsetY ;
					if (game.clipRegion == null) {
						yPos2 -=2;
						sX = -2;
					}
					else if (game.clipRegion.segments[game.clipRegion.segments.length - 1][0] < game.cursorX << 1) sX = 2;
					else sX = -2;
				}
				while (yPos < yPos2){
					// Two dot columns at the doubled x minus 2 and at the doubled x, mirroring the
					// ±1 pair used for finished legs.
					g.drawLine((game.prevX << 1) + game.offsetX - 2 , yPos,  (game.cursorX << 1) + game.offsetX - 2, yPos);
					g.drawLine((game.prevX << 1) + game.offsetX  , yPos,  (game.cursorX << 1) + game.offsetX , yPos);
					yPos+=2;
				}
				g.setColor(0x050505);
				if (game.startedB) g.drawLine((game.prevX << 1) + 1 + game.offsetX, (game.prevY << 1) + sX  - 1 +  game.offsetY , (game.cursorX << 1) + 1 + game.offsetX, (game.cursorY << 1) - 1 + game.offsetY);

			} else {
				int xPos = 0, xPos2 = 0;
				if (game.prevX < game.cursorX) {
					// With finished legs present, the row starts two pixels earlier so it joins
					// the previous leg.
					if (game.clipRegion == null) xPos = (game.prevX << 1) + game.offsetX;
					else xPos = (game.prevX << 1) - 2 + game.offsetX;
					xPos2 = (game.cursorX << 1) + 1 + game.offsetX;
					if (game.clipRegion == null) sX = 1;
					else if (game.clipRegion.segments[game.clipRegion.segments.length - 1][1] < (game.cursorY << 1) - 1) sX = 0;
					else sX = 2;
				} else{
					xPos = (game.cursorX << 1) - 2 + game.offsetX;
					xPos2 = (game.prevX << 1) + 1 + game.offsetX;	
					if (game.clipRegion == null) {
						// With no finished legs, the right-to-left row ends four pixels sooner.
						xPos2 -= 4;
						sX = -2;
					} 
					else if (game.clipRegion.segments[game.clipRegion.segments.length - 1][1] < (game.cursorY << 1) - 1) sX = 2;
					else sX = -2;
				}
				while (xPos < xPos2){
					g.drawLine(xPos, (game.prevY << 1) - 2 +  game.offsetY , xPos, (game.cursorY << 1) - 2 +  game.offsetY);
					g.drawLine(xPos ,(game.prevY << 1) +  game.offsetY , xPos, (game.cursorY << 1) +  game.offsetY);
					xPos += 2;
				}
				g.setColor(0x050505);
				if (game.startedB) g.drawLine((game.prevX << 1) - 1 + sX + game.offsetX, (game.prevY << 1) + 1 +  game.offsetY , (game.cursorX << 1) - 1 + game.offsetX, (game.cursorY << 1) + 1 + game.offsetY);	
			}
		} 
		// A grey centre line is drawn last, over the dots. With no finished legs, the current leg
		// is nudged by dX and dY. Otherwise the current leg and every finished leg are drawn
		// without a nudge.
		if (game.selectedCell != -1){
			g.setColor(0x565656);
			if (game.clipRegion == null){
			g.drawLine((game.prevX << 1) - 1 + dX + game.offsetX, (game.prevY << 1) - 1 + dY + game.offsetY, (game.cursorX << 1) - 1 + dX + game.offsetX, (game.cursorY << 1) - 1 + dY + game.offsetY);
			} else {
				g.drawLine((game.prevX << 1) - 1 + game.offsetX, (game.prevY << 1) - 1  +  game.offsetY, (game.cursorX << 1) - 1 + game.offsetX, (game.cursorY << 1) - 1 +  game.offsetY);
				for (int i = 0; i < game.clipRegion.segments.length; i++){
					g.drawLine(game.clipRegion.segments[i][0] + game.offsetX , game.clipRegion.segments[i][1] + game.offsetY, game.clipRegion.segments[i][2] + game.offsetX, game.clipRegion.segments[i][3] + game.offsetY);					
				}
				
			}
		}
	}
	/**
	 * While flashC is set, draws poseC over each enemy inside the field (0..areaW by 0..areaH). It
	 * uses frame 2 when flashOnC is set and frame 3 otherwise, with tick flashCountC, offset 5 px
	 * up and left of the enemy.
	 */
	private void drawSelectedCells(AbstractGraphics g){
		if (game.flashC){
			for (int i = 0; i < game.enemies.length; i++){
				GameObject qix = game.enemies[i];
				if (qix.x < 0 || qix.y < 0 || qix.x > game.areaW || qix.y > game.areaH) continue;
				if (game.flashOnC) game.poseC.currentIndex = 2;
				else game.poseC.currentIndex = 3;
				game.poseC.tick = game.flashCountC;
				game.poseC.draw(g, qix.x + game.offsetX - 5, qix.y + game.offsetY - 5);
			}		
		}

	}


	/**
		 * Draw bonus pieces over the play area
		 */
	private void drawPieces(AbstractGraphics g){
		for (int i = 0; i < game.bonuses.length; i++){
			Piece bonus = game.bonuses[i];
			// Pieces not active are not drawn. Only indices 0 and 1 can flash.
			if (!bonus.active) continue;
			// Piece 0 flashes with the A set of flags and counter, and piece 1 with the B set. A
			// flashing piece shows poseC in place of its own figure.
			if ((game.flashA && i == 0) || (game.flashB && i == 1))
			{
				if (game.flashA && i == 0)
				{
					if (game.flashOnA) game.poseC.currentIndex = 2;
					else game.poseC.currentIndex = 3;
					game.poseC.tick = game.flashCountA;												
					// Offsets poseC by the difference of the halfWidth and width fields of the two
					// sprites.
					int x = (bonus.posX << 1) + game.offsetX + bonus.figure.halfWidth - game.poseC.halfWidth;
					int y = (bonus.posY << 1) + game.offsetY + bonus.figure.width - game.poseC.width;
					game.poseC.draw(g, x, y);	
				}

				if (game.flashB && i == 1)
				{
					if (game.flashOnB) game.poseC.currentIndex = 2;
					else game.poseC.currentIndex = 3;
					game.poseC.tick = game.flashCountB;								
					int x = (bonus.posX << 1) + game.offsetX + bonus.figure.halfWidth - game.poseC.halfWidth;
					int y = (bonus.posY << 1) + game.offsetY;
					y += bonus.figure.width - game.poseC.width;
					game.poseC.draw(g, x, y);	
				}
			} else game.bonuses[i].figure.draw(g,(bonus.posX << 1) + game.offsetX,(bonus.posY << 1) + game.offsetY );
		}
		if (game.bonusPopup){
			// The popup sprite uses popupX shifted by offsetX, and popupY as given.
			game.pose.draw(g,game.popupX + game.offsetX,game.popupY );
		}		
	}

	/**
		 * Draw game over screen 
		 */
	private void drawGameOverScreen(AbstractGraphics g){
		// The backdrop and status bar are repainted on every call, not only on a full redraw.
		drawBackdrop(g);
		drawStatusBar(g);
		// gameOverText shows while elapsedSeconds is 2 or less. On the first frame after that,
		// gameOver is cleared and endGame runs, so this draw call is what leaves the game-over
		// state.
		if (game.elapsedSeconds <= 2) GameState.fontLarge.drawString(g, game.gameOverText, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
		else{
			GameState.gameOver = false;
			game.endGame();
		}
	}

	/**
		 * Draw level number and target percentage in the middle of the screen
		 */
	private void drawHud(AbstractGraphics g){
		// Shows the level and goal for the first 3 seconds. Screens 132 px wide or narrower split
		// the goal and percent text onto separate lines, fontHeight-3 apart. Example: height 208
		// and font 14 give lines at y 93, 104 and 115.
		if (game.elapsedSeconds <= 3){
			GameState.fontLarge.drawString(g, game.levelText + ": " + game.level, screenWidth >> 1, (screenHeight >> 1) - (GameState.fontLarge.getHeight() - 3), Graphics.TOP | Graphics.HCENTER);
			if (screenWidth <= 132) {
				GameState.fontLarge.drawString(g, game.areaText + ": " + game.goal, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
				GameState.fontLarge.drawString(g, game.percentText, screenWidth >> 1, (screenHeight >> 1) + GameState.fontLarge.getHeight() - 3, Graphics.TOP | Graphics.HCENTER);
			}
			else GameState.fontLarge.drawString(g, game.areaText + ": " + game.goal + " " + game.percentText, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
		 * Draw splash screen
		 */
	private void drawSplash(AbstractGraphics g){
		g.setClip(0,0,screenWidth, screenHeight);
		g.setColor(colorWhite);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (game.splashImage != null) g.drawImage(game.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		// The banner lines sit at the bottom: y = screenHeight - lines × fontHeight. Example: 2
		// lines, font 14, height 208 gives y 180.
		if (GameState.banEnabled && GameState.bannerShown)
		{
			g.setClip(0,0,screenWidth, screenHeight);
			int y = screenHeight - GameState.banText.size() * GameState.fontLarge.getHeight();
			GameState.drawText(g,GameState.banText,GameState.fontLarge,screenWidth >> 1 ,y,Graphics.BASELINE | Graphics.HCENTER);
		}		
	}

	/**
		 * Draw intro and question screens on a plain background
		 */
	private void drawMessageBox(AbstractGraphics g){
		g.setClip(0, 0, screenWidth, screenHeight);
		// When rotateWarning is set, only a dark red fill is drawn. The checks below need it clear
		// and firstRun clear.
		if (GameState.rotateWarning) g.setColor(0x990000);
		else g.setColor(colorBackground);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (!GameState.rotateWarning && !game.firstRun){
			// Only the first matching state is drawn: site prompt, then sound question, then
			// phaseA banner, then phaseB title.
			if (GameState.sitePromptShown){
				GameState.drawText(g, GameState.ssiteQuestions, GameState.fontLarge, screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
				GameState.fontLarge.drawString(g, game.yesText, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				GameState.fontLarge.drawString(g, game.noText, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			} else if (game.soundQuestionShown){
				GameState.drawText(g, GameState.presentsTexts, GameState.fontLarge, screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
				GameState.fontLarge.drawString(g, game.yesText, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				GameState.fontLarge.drawString(g, game.noText, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			}   
			else if (game.phaseA){
				// Centres the banner, a gap of one ninth of its height and one font line. Example:
				// screen 208, banner 90, font 14 gives (208-90-10-14)/2 + 3 = 50, with the text at
				// 50 + 90 + 10 - 3 = 147.
				int yPos = 3 + ((screenHeight - game.bannerImage.getHeight() - ((game.bannerImage.getHeight()) / 9 ) - GameState.fontLarge.getHeight()) >> 1);
				g.drawImage(game.bannerImage,(screenWidth >> 1) - (game.bannerImage.getWidth() >> 1), yPos, 0);
				GameState.fontLarge.drawString(g, game.presentsText, screenWidth >> 1, yPos + game.bannerImage.getHeight() + (game.bannerImage.getHeight() / 9)  - 3, Graphics.TOP | Graphics.HCENTER);

			} 
			else if (game.phaseB){
				g.drawImage(game.overlay3,(screenWidth >> 1) - ((game.overlay3.getWidth() - 2) >> 1), (screenHeight >> 1) - ((game.overlay3.getHeight() - 2) >> 1), 0);
			}
		}
	}

	/**
		 * Draw image buffer with last level and score 
		 */
	private void drawResultScreen(AbstractGraphics g){

		// levelEndTimer counts every call to this method.
		game.levelEndTimer++;
		g.setClip(0,0,screenWidth,screenHeight);
		AbstractGraphics b = game.board;
		// When levelEnd is set, the whole board shows imgTitle. Otherwise the board is reset to
		// the plain imgBonus base.
		if (game.levelEnd) b.drawImage(game.imgTitle, 0, 0, 0);
		else {
			b.setClip(0, 0, game.imgBonus.getWidth(), game.imgBonus.getHeight());
			b.drawImage(game.imgBonus, 0, 0, 0);   	
		}
		g.drawImage(game.imgExtra, game.fieldX, game.fieldY, 0);	
		if (game.levelEnd){
			drawFrame(g, true);
			int height = GameState.fontLarge.getHeight();
			GameState.fontLarge.drawString(g, game.completeText, screenWidth >> 1, (screenHeight >> 1) - (2 * height), Graphics.BASELINE | Graphics.HCENTER);
			game.timeBonus = 0;
			// 200 points per second under 160. Example: 100 s gives 200 × 60 = 12000, and 160 s or
			// more gives 0. The life bonus line only prints lifeCount with "X5000"; levelBonus is
			// shown as the total.
			if (game.elapsedSeconds >= 160) game.timeBonus = 0;  
			else game.timeBonus = 200 * (160 - game.elapsedSeconds);   
			GameState.fontLarge.drawString(g, game.bonusText + ": " + game.timeBonus, screenWidth >> 1, (screenHeight >> 1) - height, Graphics.BASELINE | Graphics.HCENTER);
			GameState.fontLarge.drawString(g, game.lifeBonusText + ": " + (game.lifeCount) + "X5000", screenWidth >> 1, (screenHeight >> 1), Graphics.BASELINE | Graphics.HCENTER);
			GameState.fontLarge.drawString(g, game.askScoreText + ": " + game.levelBonus, screenWidth >> 1, (screenHeight >> 1) + height, Graphics.BASELINE | Graphics.HCENTER);
		}
		// keyText is aligned by its bottom to y = areaH.
		GameState.fontLarge.drawString(g, game.keyText, screenWidth >> 1, game.areaH, Graphics.BOTTOM | Graphics.HCENTER);
	} 

	/**
		 * Draw menu screen 
		 */
	private void drawMenuScreen(AbstractGraphics g){
		g.setClip(0,0,screenWidth, screenHeight);
		drawDefaultBackground(g);
		g.drawImage(game.overlay3,(screenWidth >> 1) - ((game.overlay3.getWidth() - 2) >> 1), game.overlay3.getHeight() - 2, 0);
		// While netRequested and netConfirmed are both set, each frame shows downloadingText and
		// sets scoresReady. Before confirmation it shows the download question with yes and no
		// labels.
		if (game.netRequested){
			if (game.netConfirmed){
				GameState.fontLarge.drawString(g, game.downloadingText, screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
				game.scoresReady = true;
			} else {
				// Centres the question block by placing half of lines × (fontHeight+1) above the
				// middle.
				int y = (screenHeight >> 1) - ((GameState.downloadQuestion.size() * (GameState.fontLarge.getHeight() + 1)) >> 1);
				GameState.drawText(g, GameState.downloadQuestion, GameState.fontLarge, screenWidth >> 1, y, Graphics.BASELINE | Graphics.HCENTER);
				GameState.fontLarge.drawString(g, game.yesText, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				GameState.fontLarge.drawString(g, game.noText, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}  else {
			// errorLabel is shown unless scoresSubmitted is set.
			if (!GameState.scoresSubmitted) GameState.fontLarge.drawString(g, GameState.errorLabel, screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
			GameState.fontLarge.drawString(g, game.menuText, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}
	

	/**
		 * Draw status bar for score, percentage completed, total progress and lives left
		 */
	private void drawStatusBar(AbstractGraphics g){
		int xPos, yPos;
		// The clip limits all drawing to the strip under the field, areaW + padding*2 wide from
		// marginLeft.
		g.setClip(game.marginLeft, screenHeight - game.timerL, game.areaW + padding * 2, game.timerL);
		if (game.frameBottom != null){			
			// Tiles frameBottom down from the top of the strip until the screen bottom is covered.
			for (int i = screenHeight - game.timerL; i <= screenHeight; i+=game.frameBottom.getHeight()){
				g.drawImage(game.frameBottom, 0, i, 0);  
			}
		}else{
			g.setColor(colorBackground);
			g.fillRect(0,screenHeight - game.timerL,screenWidth, game.timerL);	    		
		}

		xPos = game.marginLeft;
		// Vertically centres the text in the strip of height timerL, with a small font-dependent
		// lift. Example: timerL 20 and font 14 give 20 - 2 - 1 = 17, so the text top is 17 px
		// above the screen bottom.
		int yH = game.timerL - ((game.timerL - (GameState.fontLarge.getHeight() + 2)) >> 1) - ((GameState.fontLarge.getHeight() - 4) / 6);
		yPos = screenHeight - yH;   	
		GameState.fontLarge.drawString(g, GameState.lifeLabel, xPos, yPos, Graphics.TOP | Graphics.LEFT);	
		xPos += GameState.fontLarge.getStringWidth(GameState.lifeLabel);
		int symCount;
		// Lives are padded to two digits, with a leading space on screens wider than 132.
		if (game.lifeCount < 10){
			String pref = "0";
			if (screenWidth > 132) pref = " 0";
			GameState.fontSmall.drawString(g, pref + game.lifeCount, xPos, yPos, Graphics.TOP | Graphics.LEFT);
			xPos += GameState.fontSmall.getStringWidth(pref + game.lifeCount + " ");
		} else{
			String pref = "";
			if (screenWidth > 132) pref = " ";
			GameState.fontSmall.drawString(g, pref + game.lifeCount, xPos, yPos, Graphics.TOP | Graphics.LEFT);
			xPos += GameState.fontSmall.getStringWidth(pref + game.lifeCount + " ");
		}

		int score = game.score + game.levelBonus;
		// Zero-pads the score to 8 digits: 7 zeros, less one per digit after the first. Example:
		// 4520 gives 3 divisions, so symCount 4 and " 0000" + "4520". Narrow screens get no
		// padding. Scores of 10^8 or more drive symCount negative, so no zeros are added.
		symCount = 7;
		while (score >= 10){
			score /= 10;
			symCount--;
		}
		String pref = " ";
		for (int i = 0; i < symCount; i++) pref += "0";      
		if (screenWidth <= 132) pref = "";
		GameState.fontLarge.drawString(g, GameState.scoreLabel, xPos, yPos, Graphics.TOP | Graphics.LEFT);
		GameState.fontSmall.drawString(g, pref + (game.score + game.levelBonus), xPos + GameState.fontLarge.getStringWidth(GameState.scoreLabel), yPos, Graphics.TOP | Graphics.LEFT);

		// totalCells must be non-zero. The value stops updating once levelEnding is set, so the
		// result screen keeps the last figure. Example: 300 of 1200 filled gives 100 - 25 = 75.
		if (!game.levelEnding) game.progress = 100 - (game.freeArea * 100 / game.totalCells);
		// Wide screens show progress/goal; narrow screens show progress only. The text is
		// right-aligned against marginRight. Its width is summed from fontSmall set 0, so every
		// character of the line must appear in charSets[0].
		if (screenWidth > 132){
			String line = game.progress + "%/" + game.goal + "%";
			int width = 0;
			for (int i = 0; i < line.length(); i++){
				width += GameState.fontSmall.charWidths[0][GameState.fontSmall.charSets[0].indexOf(line.charAt(i))];
			}
			GameState.fontSmall.drawString(g, line, screenWidth - game.marginRight - width, yPos, Graphics.TOP | Graphics.LEFT);
		} else {
			String line = game.progress + "%";
			int width = 0;
			for (int i = 0; i < line.length(); i++){
				width += GameState.fontSmall.charWidths[0][GameState.fontSmall.charSets[0].indexOf(line.charAt(i))];
			}
			GameState.fontSmall.drawString(g, line, screenWidth - game.marginRight - width, yPos, Graphics.TOP | Graphics.LEFT);
		}

	}


	/**
		 * Draw main game field background
		 */
	private void drawBackdrop(AbstractGraphics g){
		// Draws the top, left, right and bottom frame images, or colour fills where an image is
		// missing. Then it draws all four white bars and the status bar. Clearing fullRedraw sends
		// the next frame down the normal path.
		g.setClip(0,0,screenWidth, screenHeight);
		if (game.frameTop != null) g.drawImage(game.frameTop, 0, 0, Graphics.TOP | Graphics.LEFT);
		else{
			g.setColor(colorBackground);
			g.fillRect(0,0,screenWidth, game.cellSize);	    		
		}
		if (game.frameLeft != null) g.drawImage(game.frameLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
		else{
			g.setColor(colorBackground);
			g.fillRect(0,0,game.marginLeft, screenHeight);	    		
		}
		if (game.frameRight != null) g.drawImage(game.frameRight, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);	    	
		else{
			g.setColor(colorBackground);
			g.fillRect(screenWidth - game.marginRight,0,game.marginRight, screenHeight);	    		
		}		
		if (game.frameBottom != null) g.drawImage(game.frameBottom, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		else{
			g.setColor(colorBackground);
			g.fillRect(0,screenHeight - game.timerL,screenWidth, game.timerL);	    		
		}

		g.setColor(0xfafafa);
		g.fillRect(game.marginLeft, game.cellSize, game.areaW + padding * 2, padding );    	
		g.fillRect(game.marginLeft, screenHeight - game.timerL - padding , game.areaW + padding * 2, padding ); 

		g.fillRect(game.marginLeft, game.cellSize + padding, padding, game.areaH);		
		g.fillRect(game.fieldX + game.areaW, game.cellSize + padding, padding, game.areaH);	
		drawStatusBar(g);
		GameState.fullRedraw = false;

	}

	/**
		 * Draw requested visual element
		 */
	private void drawGameFrame(AbstractGraphics g){
		// Only the first matching state is drawn each frame: full backdrop, intro curtain, result
		// screen, board rebuild, or the normal frame. A rebuild frame shows the new board only
		// through drawFrame, and imgExtra is copied to the screen on the following normal frame.
		if (GameState.fullRedraw)	drawBackdrop(g);
		else if (game.introAnimating)	drawCurtain(g);
		else if (game.levelEnding)	drawResultScreen(g);
		else if (GameState.needsRebuild){
			renderBoardBuffer(g);
			drawFrame(g, true);
		}  else	{
			// In a normal frame the board image goes first, then the border bars, then everything
			// else on top of it.
			g.drawImage(game.imgExtra, game.fieldX, game.fieldY, 0);
			drawFrame(g, false);
			if (GameState.gameOver)  drawGameOverScreen(g);
				else{
					// Layer order: blocks and enemies, trail and player, enemy flashes, bonus
					// pieces, HUD text. The touch menu comes last so nothing covers it.
					drawSprites(g);
					drawSelection(g);
					drawSelectedCells(g); 
					drawPieces(g);  
					drawHud(g);
					// The status strip is repainted only when dirty is set, and the flag is
					// cleared after the repaint.
					if (game.dirty)
					{
						drawStatusBar(g);
						game.dirty = false;
					}
					if (GameState.touchMenuImage != null){
						g.setClip(0,0,screenWidth, screenHeight);
						g.drawImage(GameState.touchMenuImage, GameState.touchX, GameState.touchY, Graphics.TOP | Graphics.LEFT);
					}
				}
		}	
	}

	/**
		 * Draw options menu
		 */
	private void drawOptionsMenu(AbstractGraphics g){

		// Panel height is labels × (row + pad) + pad + pad2, with row = 1.5 × font height.
		// Example: 5 labels, font 14, width 176 gives row 21, pad 3 and pad2 5, so 5 × 24 + 8 =
		// 128 px.
		int iCount = GameState.menuLabels.length;
		headerY = screenHeight * 2/14 + game.overlay3.getHeight() - 2;
		int pad = screenWidth / 50;
		int rowCount = GameState.fontLarge.getHeight() + (GameState.fontLarge.getHeight() >> 1);
		int pad2 = screenWidth / 50 + 2;
		this.rowCount = iCount * (rowCount + pad) + (pad + pad2);
		g.setClip(0,0, screenWidth, screenHeight);
		drawDefaultBackground(g); 
		boolean flip2 = drawTitle(g);
		if (GameState.firstStart){
			// The image adds pad on top and bottom for the red bands, so the labels start at
			// headerY + pad + pad2.
			game.overlay4 = GameImage.createImage(screenWidth, this.rowCount + 2 * pad);
			// overlay4 is cached and rebuilt only when firstStart is set. This panel and the one
			// in drawTitledScreen have different heights, so the flag must be set again when
			// switching between them, or the old size is reused.
			drawStripedGrid(game.overlay4.getGraphics(), headerY, pad);
			GameState.firstStart = false;
		}

		g.drawImage(game.overlay4, 0, headerY, 0);
		int hF = GameState.fontLarge.getHeight() >> 1;
		if (!GameState.aboutPageShown && !GameState.helpVisible){
			int yPos = headerY + pad + pad2;
			g.setColor(colorHighlight);
			// The highlight bar for menuIndex starts half a font height above its label and is row
			// + hF + 1 tall, so it covers the label with a margin.
			int y = yPos + 2 + GameState.menuIndex * (rowCount + pad) - hF;
			
			g.fillRect(0, y, screenWidth, rowCount + hF + 1);
			g.setClip(0,0,screenWidth, screenHeight);
			drawSideImage(flip2);	
			
			g.setClip(0,0,screenWidth, screenHeight);
			for (int i = 0; i < GameState.menuLabels.length; i++){
				GameState.fontLarge.drawString(g, GameState.menuLabels[i], 10, yPos + i * (rowCount + pad), Graphics.TOP | Graphics.LEFT);

			}    		 
		} else	drawScrollList(g, headerY + pad, flip2);	 
		if (game.infiniteLives)
		{
			g.setClip(0,0,screenWidth, screenHeight);
			GameState.fontLarge.drawString(g, "CHEAT ON", screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);  
		}
	}

	/**
	 * Draw the high score table
	 */
	private void drawScoreTable(AbstractGraphics g){
	
		// Uses whatever panel overlay4 holds and never rebuilds it. The panel height formula is
		// the one drawTitledScreen uses.
		headerY = (screenHeight * 2/14 + game.overlay3.getHeight() - 2);
		int maxWidth = screenWidth;
		// The right edge of the table stops at the side image. If that would leave half the screen
		// or less, it is set to two thirds of the width.
		if (game.overlay2 != null){
			maxWidth = screenWidth - game.overlay2.getWidth();
			if (maxWidth <= screenWidth / 2) maxWidth = screenWidth / 3 * 2;
		}        		
		int scoreA, scoreB, scoreC;
		// Width bands choose scoreB (rows shown), scoreA (rank x; names start at 3 × scoreA) and
		// scoreC (extra gap between rows).
		if (screenWidth > 200) {
			scoreB = 8;
			scoreA = 6;
			scoreC = 2;
		} else if(screenWidth > 150){
			scoreB = 8;
			scoreA = 5;   
			scoreC = 1;				
		}else {
			scoreB = 7;
			scoreA = 4;       		
			scoreC = 0;
		}
		int pad2 = GameState.fontLarge.getHeight() - 4;
		int pad = screenWidth / 50;

		rowCount = 2 * (screenWidth / 50 + 2) + 6 * (screenWidth / 50) + 7 * pad2; 
		g.setClip(0,0, screenWidth, screenHeight);
		drawDefaultBackground(g);
		boolean flip2 = drawTitle(g);
		g.drawImage(game.overlay4, 0, headerY, 0);
		drawSideImage(flip2);	

		// Top offset that centres scoreB rows of pad2-3 px with gaps of scoreC+3. Example: width
		// 176 and font 14 give 3 + (98 - 56 - 28)/2 = 10, with rows 11 px apart.
		int xN = pad + ( (rowCount - scoreB * (pad2 - 3) - (scoreB - 1) * (scoreC + 3)) >> 1);
		// Reads names and scores 0 to scoreB-1, so both arrays need at least that many entries.
		for (int i = 0; i < scoreB; i++){        			
			int yPos = headerY + xN + i * (pad2 + scoreC);
			if (i == 0) GameState.fontLarge.drawString(g, "" + (i + 1), scoreA + 1, yPos, Graphics.TOP | Graphics.LEFT);
			else GameState.fontLarge.drawString(g, "" + (i + 1), scoreA, yPos, Graphics.TOP | Graphics.LEFT);
			int recWidth =	GameState.fontLarge.getStringWidth(game.highScores.names[i]);
			Vector lines;
			String info = game.highScores.names[i];
			// A name of "." draws no name, but info stays ".", which still sets where the dot
			// leader starts. A name too wide for the space left of its score is cut to the first
			// line that splitText returns.
			if (!game.highScores.names[i].equals(".")) {
				int width =	GameState.fontLarge.getStringWidth(game.highScores.scores[i]);
				if (recWidth + scoreA * 3 > maxWidth - width) lines = GameState.splitText(maxWidth - width - scoreA * 3, game.highScores.names[i], GameState.fontLarge);
				else lines = new Vector();
				if (lines.size() > 0) info = (String) lines.elementAt(0);
				GameState.fontLarge.drawString(g, info, scoreA * 3, yPos, Graphics.TOP | Graphics.LEFT);        				
			}
			int width =	maxWidth - GameState.fontLarge.getStringWidth(game.highScores.scores[i])  - scoreA * 3 - GameState.fontLarge.getStringWidth(info);        			
			String line = "";
			// Dots are added until the gap is used up, so the leader can run past the gap by up to
			// one dot width before the right-aligned score.
			while (width > 0){
				line += ".";
				width -=  GameState.fontLarge.getStringWidth(".");
			}	
			GameState.fontLarge.drawString(g, line, scoreA * 3 + GameState.fontLarge.getStringWidth(info), yPos, Graphics.TOP | Graphics.LEFT);
			GameState.fontLarge.drawString(g, game.highScores.scores[i], maxWidth, yPos, Graphics.TOP | Graphics.RIGHT);
		}
		g.setClip(0,0, screenWidth, screenHeight);
		if (GameState.onlineScores) GameState.fontLarge.drawString(g, game.topScoresText, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		GameState.fontLarge.drawString(g, game.menuText, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draws the title at screenHeight/14. With a side image, the title is centred in the space to
	 * its left, shifted 2 px right. If that space is too narrow, the title is centred on the
	 * screen and true is returned so drawSideImage moves the side image to the bottom. Example:
	 * width 176, side 60, title 100 gives (116-98)/2 + 2 = 11.
	 */
	private boolean drawTitle(AbstractGraphics g){
		g.setClip(0,0, screenWidth, screenHeight);
		boolean flip2 = false;    		    		
		if (game.overlay2 != null){
			int xA = screenWidth - game.overlay2.getWidth();
			int xO = ((xA - (game.overlay3.getWidth() - 2)) >> 1) + 2;
			if (xO < 0) {
				xO = (screenWidth - game.overlay3.getWidth()) >> 1;
				flip2 = true;
			}
			g.drawImage(game.overlay3,xO, screenHeight / 14, 0);
		} else{
			g.drawImage(game.overlay3,screenWidth >> 1, screenHeight / 14, Graphics.TOP | Graphics.HCENTER);
		}
		return flip2;
	}
	
	private void drawMenuByState(AbstractGraphics g){
		// Draws only while needsRedraw is set, and the first matching prompt flag wins. This
		// method never clears needsRedraw.
		if (GameState.needsRedraw){
			if (GameState.newGameConfirm) drawTitledScreen(g, GameState.newGameQuestion, game.yesText, game.noText);
			else if (GameState.showSmsPrompt) drawTitledScreen(g, GameState.smsTexts, game.yesText, game.noText);
			else if (GameState.smsConfirmed)	drawTitledScreen(g, GameState.smsOkTexts, game.yesText, null);
			else if (GameState.smsRejected) drawTitledScreen(g, GameState.smsFailTexts, game.yesText, game.noText);    		
			else if (GameState.wapPromptShown) drawTitledScreen(g, GameState.wapQuestion, game.yesText, game.noText);
			else if (GameState.globalScoreRequested) drawTitledScreen(g, game.globalScoreQuestions, game.yesText, game.noText);
			else if (GameState.resultReady) drawScoreTable(g);        			
				else drawOptionsMenu(g); 
		}	
	}

	private void drawDialogA(AbstractGraphics g){
		// Draws nothing when none of the three purchase flags is set.
		if (GameState.buyPending) drawTitledScreen(g, GameState.buyTexts, game.yesText, game.noText);
		else if (GameState.buyConfirmed)  	drawTitledScreen(g, GameState.smsOkTexts, game.continueText, null);
		else if (GameState.buyRejected)  drawTitledScreen(g, GameState.smsFailTexts, game.yesText, game.noText);   	
	}  	
	
	private void drawDialogB(AbstractGraphics g){
		// Draws nothing when none of the three flags is set.
		if (GameState.bgPending) drawTitledScreen(g, GameState.bgQuestions, game.yesText, game.noText);
		else if (GameState.bgConfirmed)  	drawTitledScreen(g, GameState.smsOkTexts, game.continueText, null);
		else if (GameState.bgRejected)  drawTitledScreen(g, GameState.smsFailTexts, game.yesText, game.noText);  
	}  	
	
	
    /**
     * Draw game screen based on current game state
     */
    public final void render(AbstractGraphics g){
        // The first matching flag wins, so the order sets the priority. Any exception is reported
        // as text on currentGraphics rather than stopping the frame.
        try{
			if (game.splashActive) drawSplash(g);				
			else if (GameState.buyActive) drawDialogA(g);				
			else if (GameState.bgPromptActive) drawDialogB(g);     		
			else if (game.loadDone) drawMessageBox(g);
			else if (game.onlineScoresActive) drawMenuScreen(g);
			else if (game.nameEntryActive) game.nameEntry.paint(g);
			else if (GameState.menuVisible) drawMenuByState(g); 
			else if (GameState.loadingVisible) {
				// The clip and fill reach 10 px below screenHeight. The text is drawn on
				// currentGraphics, not on g.
				g.setClip(0,0, screenWidth, screenHeight + 10);
				g.setColor(colorBackground);
				g.fillRect(0, 0, screenWidth, screenHeight + 10);
				GameState.fontLarge.drawString(currentGraphics, game.loadingText, screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);			
			}     		 
			else if (GameState.inGame) drawGameFrame(g);  		
        }catch (Exception e){
        	// The message goes to currentGraphics, not to g.
        	GameState.fontLarge.drawString(currentGraphics, "Exception!", 0, 0, Graphics.TOP | Graphics.LEFT);
            e.printStackTrace();
        }    	
    }

    /**
     * Draw default background
     */
    public final void drawDefaultBackground(AbstractGraphics g){
    		   	   	
              // The background drawn at y = 0 lines up with the panels built by drawStripedGrid.
              drawBackground(g, 0);
    }

	public final void loadHelpText(){
		try{
    	// Wrap width is the screen minus 3, or the space left of the side image. If that space is
    	// less than half the screen, two thirds of the width is used instead. Example: width 176
    	// and side 100 give 73, which is less than 88, so 117.
    	int imgW = screenWidth - 3;
    	if (game.overlay2 != null){
    		imgW = screenWidth - game.overlay2.getWidth() - 3;
    		if (imgW < (screenWidth >> 1)) imgW = screenWidth / 3 * 2;
    	}
    	helpLines = GameState.splitText(imgW, game.instance.config.getText("HLP_TXT"), GameState.fontLarge);
    	String credits = game.instance.config.getText("CRDS_TEXT");
        // Only the first "%VER%" is replaced, with the VER text, a space and the MIDlet-Version
        // property, or "1.0.0" when that property is absent.
        final int tagIndex = credits.indexOf("%VER%");
        if (tagIndex != -1){
        	String ver = game.instance.config.getText("VER");
        	String versionStr = SexXonix.getAppProperty("MIDlet-Version");
            if (versionStr == null)  versionStr = "1.0.0";
            ver += " " + versionStr;
            credits = credits.substring(0, tagIndex) +  ver + credits.substring(tagIndex + "%VER%".length());
        }
    	// If any step throws, the catch below leaves helpLines and creditLines as they were.
    	creditLines = GameState.splitText(imgW, credits, GameState.fontLarge);
	
		}catch(Exception e){
		}				     	
		
	}

}
