package com.jalrorel.game.sexxonix;

public final class GameObject {
	static int count = 0;

	int x;
	int y;
	SpriteSheet sprite;
	int halfWidth;
	int halfHeight;
	int frameTicks = 0;

	int state = 0;
	int timer = 0;

	boolean alive = false;
	boolean hidden = false;
	boolean blinking = false;
	boolean locked = false;

	/**
	 * Half sizes stay 0 without a sprite sheet. Halving rounds down, so a width of 7 gives 3.
	 */
	public GameObject(int posX, int posY, SpriteSheet behavior) {
		x = posX;
		y = posY;
		sprite = behavior;
		if(sprite != null) {
			halfWidth = sprite.width >> 1;
			halfHeight = sprite.height >> 1;
		}
	}

}
