/*
 * Holds an entity's position, sprite, kind, jitter offsets and four movement flags; the
 * constructor takes half sizes from the sprite and leaves them 0 when it is null.
 */
package com.jalrorel.game.sexxonix;

public final class GameObject {
	static int frozen = 0;

	int x;
	int y;
	SpriteSheet sprite;
	int halfWidth;
	int halfHeight;
	int kind = 0;

	int jitterX = 0;
	int jitterY = 0;

	boolean movingRight = false;
	boolean movingLeft = false;
	boolean movingUp = false;
	boolean movingDown = false;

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
