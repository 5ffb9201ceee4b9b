import javax.microedition.lcdui.Graphics;

public final class Chaser extends GridSprite {
	public int moveTimer;
	private int roll;
	private int playerX;
	private int playerY;
	private int prevDir2;
	private int roll2;
	private int threshold;
	private boolean turnPending;

	public Chaser() {
		moveTimer = 0;
		turnPending = false;
	}

	public final void think(Graphics g) {
		moveTimer++;
		if (moving) return;

		roll = RandomTable.next() % 100;
		if (roll < 40 && moveTimer > 45) {
			moveTimer = 0;
			chooseDirection();
			return;
		}

		playerX = GameCanvas.instance.getPlayerX();
		playerY = GameCanvas.instance.getPlayerY();

		if (roll < 70) {
			prevDir2 = dir;
			if (playerX == tileX) {
				if (playerY > tileY) dir = 2;
				if (playerY < tileY) dir = 0;
			}
			if (playerY == tileY) {
				if (playerX > tileX) dir = 1;
				if (playerX < tileX) dir = 3;
			}
			if (prevDir2 != dir) {
				moveTimer = 0;
				return;
			}
		}

		roll2 = RandomTable.next() % 100;
		threshold = fireDelay;

		if (animTick < 5) threshold = 85;
		if (turnPending) {
			threshold = spawnChance;
			turnPending = false;
		}
		if (tick < 15) threshold = burstCount;
		if (tileY >= 23) threshold = rangeLimit;
		if (tileX >= 11 && tileX <= 13) threshold = rangeLimit;

		if (playerX == tileX) {
			if (playerY > tileY && dir == 2) threshold = spawnChance;
			if (playerY < tileY && dir == 0) threshold = spawnChance;
		}
		if (playerY == tileY) {
			if (playerX > tileX && dir == 1) threshold = spawnChance;
			if (playerX < tileX && dir == 3) threshold = spawnChance;
		}

		if (roll2 < threshold) fire(g);

		if (dir == 3) {
			if (!canMoveLeft()) {
				tryMove(-1, 0, g);
			} else {
				chooseDirection();
			}
			return;
		}

		if (dir == 1) {
			if (!canMoveRight()) {
				tryMove(1, 0, g);
			} else {
				chooseDirection();
			}
			return;
		}

		if (dir == 0) {
			if (!canMoveUp()) {
				tryMove(0, -1, g);
			} else {
				chooseDirection();
			}
			return;
		}

		if (dir == 2) {
			if (!canMoveDown()) {
				tryMove(0, 1, g);
			} else {
				chooseDirection();
			}
			return;
		}
	}

	public final void chooseDirection() {
		dir = RandomTable.next() % 4;
		if (RandomTable.next() % 100 <= 40) dir = 2;
		turnPending = true;
	}

	// The canMove* checks return true when the way is blocked.
	public final boolean canMoveLeft() {
		if (!GameCanvas.instance.isPassable(tileX - 1, tileY, true)) return true;
		if (!GameCanvas.instance.isPassable(tileX - 1, tileY + 1, true)) return true;
		if (!GameCanvas.instance.isAreaFree(owner, tileX - 1, tileY)) return true;
		return false;
	}

	public final boolean canMoveRight() {
		if (!GameCanvas.instance.isPassable(tileX + 2, tileY, true)) return true;
		if (!GameCanvas.instance.isPassable(tileX + 2, tileY + 1, true)) return true;
		if (!GameCanvas.instance.isAreaFree(owner, tileX + 1, tileY)) return true;
		return false;
	}

	public final boolean canMoveUp() {
		if (!GameCanvas.instance.isPassable(tileX, tileY - 1, true)) return true;
		if (!GameCanvas.instance.isPassable(tileX + 1, tileY - 1, true)) return true;
		if (!GameCanvas.instance.isAreaFree(owner, tileX, tileY - 1)) return true;
		return false;
	}

	public final boolean canMoveDown() {
		if (!GameCanvas.instance.isPassable(tileX, tileY + 2, true)) return true;
		if (!GameCanvas.instance.isPassable(tileX + 1, tileY + 2, true)) return true;
		if (!GameCanvas.instance.isAreaFree(owner, tileX, tileY + 1)) return true;
		return false;
	}
}
