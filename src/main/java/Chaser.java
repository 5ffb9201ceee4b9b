/*
 * Drives one grid enemy per tick: when not mid-step it may take a random new heading, turn to face
 * a player sharing its row or column, roll whether to fire, then step one tile ahead or pick a new
 * heading if blocked. Headings are 0 up, 1 right, 2 down, 3 left, matching the tryMove offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class Chaser extends GridSprite {
	public int moveTimer;
	private int roll;
	private int playerX;
	private int playerY;
	private int prevDir;
	private int fireRoll;
	private int chance;
	private boolean turnPending;

	public Chaser() {
		moveTimer = 0;
		turnPending = false;
	}

	public final void think(Graphics g) {
		moveTimer++;
		// moveTimer still counts while a step is in progress, so the 45-tick gate for random turns
		// includes travel time.
		if (moving) return;

		roll = RandomTable.next() % 100;
		// A random turn needs both a roll in 0..39 and more than 45 ticks since the last turn.
		if (roll < 40 && moveTimer > 45) {
			moveTimer = 0;
			chooseDirection();
			return;
		}

		playerX = GameCanvas.instance.getPlayerX();
		playerY = GameCanvas.instance.getPlayerY();

		// Rolls below 70 that did not turn randomly try to face the player; a turn uses up this
		// tick with no fire or move, and rolls 70 and up keep the heading.
		if (roll < 70) {
			prevDir = dir;
			if (playerX == tileX) {
				if (playerY > tileY) dir = 2;
				if (playerY < tileY) dir = 0;
			}
			if (playerY == tileY) {
				if (playerX > tileX) dir = 1;
				if (playerX < tileX) dir = 3;
			}
			if (prevDir != dir) {
				moveTimer = 0;
				return;
			}
		}

		fireRoll = RandomTable.next() % 100;
		chance = fireChance;

		// Each later override wins, so with animTick 3 and tileY 23 the chance is baseFireChance,
		// not 85, unless the chaser is lined up on the player.
		if (animTick < 5) chance = 85;
		if (turnPending) {
			chance = aimedFireChance;
			turnPending = false;
		}
		if (tick < 15) chance = refireChance;
		if (tileY >= 23) chance = baseFireChance;
		if (tileX >= 11 && tileX <= 13) chance = baseFireChance;

		if (playerX == tileX) {
			if (playerY > tileY && dir == 2) chance = aimedFireChance;
			if (playerY < tileY && dir == 0) chance = aimedFireChance;
		}
		if (playerY == tileY) {
			if (playerX > tileX && dir == 1) chance = aimedFireChance;
			if (playerX < tileX && dir == 3) chance = aimedFireChance;
		}

		if (fireRoll < chance) fire(g);

		if (dir == 3) {
			if (!isBlockedLeft()) {
				tryMove(-1, 0, g);
			} else {
				chooseDirection();
			}
			return;
		}

		if (dir == 1) {
			if (!isBlockedRight()) {
				tryMove(1, 0, g);
			} else {
				chooseDirection();
			}
			return;
		}

		if (dir == 0) {
			if (!isBlockedUp()) {
				tryMove(0, -1, g);
			} else {
				chooseDirection();
			}
			return;
		}

		if (dir == 2) {
			if (!isBlockedDown()) {
				tryMove(0, 1, g);
			} else {
				chooseDirection();
			}
			return;
		}
	}

	public final void chooseDirection() {
		// Heading 2 comes out about 56% of the time: 41 of 100 rolls force it, and the other 59
		// pick it one time in four.
		dir = RandomTable.next() % 4;
		if (RandomTable.next() % 100 <= 40) dir = 2;
		turnPending = true;
	}

	/**
	 * The sprite is treated as covering tileX..tileX+1 and tileY..tileY+1, so each check tests the
	 * two tiles of the column or row it would enter, then asks isAreaFree about the spot it would
	 * move to.
	 */
	public final boolean isBlockedLeft() {
		if (!GameCanvas.instance.isPassable(tileX - 1, tileY, true)) return true;
		if (!GameCanvas.instance.isPassable(tileX - 1, tileY + 1, true)) return true;
		if (!GameCanvas.instance.isAreaFree(owner, tileX - 1, tileY)) return true;
		return false;
	}

	public final boolean isBlockedRight() {
		if (!GameCanvas.instance.isPassable(tileX + 2, tileY, true)) return true;
		if (!GameCanvas.instance.isPassable(tileX + 2, tileY + 1, true)) return true;
		if (!GameCanvas.instance.isAreaFree(owner, tileX + 1, tileY)) return true;
		return false;
	}

	public final boolean isBlockedUp() {
		if (!GameCanvas.instance.isPassable(tileX, tileY - 1, true)) return true;
		if (!GameCanvas.instance.isPassable(tileX + 1, tileY - 1, true)) return true;
		if (!GameCanvas.instance.isAreaFree(owner, tileX, tileY - 1)) return true;
		return false;
	}

	public final boolean isBlockedDown() {
		if (!GameCanvas.instance.isPassable(tileX, tileY + 2, true)) return true;
		if (!GameCanvas.instance.isPassable(tileX + 1, tileY + 2, true)) return true;
		if (!GameCanvas.instance.isAreaFree(owner, tileX, tileY + 1)) return true;
		return false;
	}
}
