/*
 * Moves a two-by-two-pixel body across the tile map in pixel steps and reports what it runs into.
 * Each moveStep paints the old marker black, queues the tiles it covered for redraw, adds velX and
 * velY, and rescans. scanTiles checks the tiles under the four corner pixels, recording blocked
 * tiles and hitting any foreign tank it overlaps. The flags go into tileFlags and are acted on by
 * drawCollisions, which destroys the blocked tiles, may spawn an explosion and then clears them.
 */
import javax.microedition.lcdui.Graphics;

public final class TileBody {
	public int positionX;
	public int positionY;
	public int velX;
	public int velY;
	public int tileFlags = 0;
	public int[] blockedTilesX;
	public int[] blockedTilesY;
	private int tileX0;
	private int tileY0;
	private int tileX1;
	private int tileY1;
	private int tileX2;
	private int tileY2;
	private int tileX3;
	private int tileY3;
	private int screenX;
	private int screenY;
	private int collisionBits;
	private boolean sameTile;
	private byte cellOwner0;
	private byte cellOwner1;
	private byte cellOwner2;
	private byte cellOwner3;

	public final void init(int owner, Graphics g, int positionX, int positionY,int velX, int velY) {
		this.positionX = positionX;
		this.positionY = positionY;
		this.velX = velX;
		this.velY = velY;
		this.blockedTilesX = new int[4];
		this.blockedTilesY = new int[4];

		this.tileFlags = scanTiles(owner);
		// The white marker is drawn only when the start position is clear; a collision found here
		// is handled by the first moveStep.
		if (this.tileFlags == 0) {
			drawMarker(g, 255, 255, 255);
		}
	}

	public final void drawDefault(Graphics g){
		drawMarker(g, 255, 255, 255);
	}

	public final boolean moveStep(Graphics g, int owner) {
		// Flags left over from init are processed without moving, and true reports the collision.
		if (this.tileFlags != 0) {
			drawCollisions(g);
			return true;
		}

		tileX0 = (this.positionX + 0) / GameCanvas.instance.tileSize;
		tileY0 = (this.positionY + 0) / GameCanvas.instance.tileSize;
		tileX1 = (this.positionX + 1) / GameCanvas.instance.tileSize;
		tileY1 = (this.positionY + 0) / GameCanvas.instance.tileSize;
		tileX2 = (this.positionX + 0) / GameCanvas.instance.tileSize;
		tileY2 = (this.positionY + 1) / GameCanvas.instance.tileSize;
		tileX3 = (this.positionX + 1) / GameCanvas.instance.tileSize;
		tileY3 = (this.positionY + 1) / GameCanvas.instance.tileSize;

		// The old position's corner tiles are queued and its marker painted black before the
		// position advances; the new position is not drawn here, drawDefault draws it in white.
		GameCanvas.instance.queueTileB(tileX0, tileY0);
		GameCanvas.instance.queueTileB(tileX1, tileY1);
		GameCanvas.instance.queueTileB(tileX2, tileY2);
		GameCanvas.instance.queueTileB(tileX3, tileY3);
		drawMarker(g, 0, 0, 0);

		this.positionX += this.velX;
		this.positionY += this.velY;
		this.tileFlags = scanTiles(owner);

		if (this.tileFlags != 0) {
			drawCollisions(g);
			return true;
		}
		return false;
	}

	public final void drawCollisions(Graphics g) {
		if ((this.tileFlags & 1) > 0) GameCanvas.instance.destroyTile(g, this.blockedTilesX[0], this.blockedTilesY[0]);
		if ((this.tileFlags & 2) > 0) GameCanvas.instance.destroyTile(g, this.blockedTilesX[1], this.blockedTilesY[1]);
		if ((this.tileFlags & 4) > 0) GameCanvas.instance.destroyTile(g, this.blockedTilesX[2], this.blockedTilesY[2]);
		if ((this.tileFlags & 8) > 0) GameCanvas.instance.destroyTile(g, this.blockedTilesX[3], this.blockedTilesY[3]);

		// An off-map result of 16 alone also spawns an explosion, while a tank hit (32) suppresses
		// it even when tiles were destroyed.
		if (this.tileFlags != 0 && (this.tileFlags & 32) == 0) {
			GameCanvas.instance.spawnExplosion(this.positionX, this.positionY);
		}

		// Clearing the flags makes each collision act only once.
		this.tileFlags = 0;
	}

	public final void drawMarker(Graphics g, int red, int green, int blue) {
		g.setColor(red, green, blue);

		screenX = (GameCanvas.instance.originX + this.positionX);
		screenY = (GameCanvas.instance.originY + this.positionY);
		g.fillRect(screenX, screenY, 2, 2);
	}

	// Returns bits 1/2/4/8 for each blocked corner tile, 16 when off the map, 32 when a tile was hit.
	public final int scanTiles(int owner) {
		// Negative coordinates return 16 before any lookup, so the blocked-tile arrays keep their
		// older values.
		if (this.positionX < 0) return 16;
		if (this.positionY < 0) return 16;

		// If tileSize were 8, position (7,3) maps its corners to tiles (0,0), (1,0), (0,0) and
		// (1,0), so corners 2 and 3 repeat earlier tiles and are skipped, leaving only bits 1 and
		// 2 possible.
		tileX0 = (this.positionX + 0) / GameCanvas.instance.tileSize;
		tileY0 = (this.positionY + 0) / GameCanvas.instance.tileSize;
		tileX1 = (this.positionX + 1) / GameCanvas.instance.tileSize;
		tileY1 = (this.positionY + 0) / GameCanvas.instance.tileSize;
		tileX2 = (this.positionX + 0) / GameCanvas.instance.tileSize;
		tileY2 = (this.positionY + 1) / GameCanvas.instance.tileSize;
		tileX3 = (this.positionX + 1) / GameCanvas.instance.tileSize;
		tileY3 = (this.positionY + 1) / GameCanvas.instance.tileSize;

		collisionBits = 0;
		sameTile = false;

		cellOwner0 = GameCanvas.instance.ownerAt(tileX0, tileY0);
		if (hitsTank(cellOwner0, owner)) collisionBits |= 32;
		if (!GameCanvas.instance.isPassable(tileX0, tileY0, false)) {
			blockedTilesX[0] = tileX0;
			blockedTilesY[0] = tileY0;
			collisionBits |= 1;
		}

		sameTile = false;
		if (tileX0 == tileX1 && tileY0 == tileY1) {
			sameTile = true;
		}
		if (!sameTile) {
			cellOwner1 = GameCanvas.instance.ownerAt(tileX1, tileY1);
			// The bit-32 guard means hitTank runs at most once per scan, even when several corners
			// overlap tanks.
			if ((collisionBits & 32) == 0 && hitsTank(cellOwner1, owner)) collisionBits |= 32;
			if (!GameCanvas.instance.isPassable(tileX1, tileY1, false)) {
				blockedTilesX[1] = tileX1;
				blockedTilesY[1] = tileY1;
				collisionBits |= 2;
			}
		}

		sameTile = false;
		if (tileX0 == tileX2 && tileY0 == tileY2) {
			sameTile = true;
		}
		if (tileX1 == tileX2 && tileY1 == tileY2) {
			sameTile = true;
		}
		if (!sameTile) {
			cellOwner2 = GameCanvas.instance.ownerAt(tileX2, tileY2);
			if ((collisionBits & 32) == 0 && hitsTank(cellOwner2, owner)) {
				collisionBits |= 32;
			}
			if (!GameCanvas.instance.isPassable(tileX2, tileY2, false)) {
				blockedTilesX[2] = tileX2;
				blockedTilesY[2] = tileY2;
				collisionBits |= 4;
			}
		}

		sameTile = false;
		if (tileX0 == tileX3 && tileY0 == tileY3) {
			sameTile = true;
		}
		if (tileX1 == tileX3 && tileY1 == tileY3) {
			sameTile = true;
		}
		if (tileX2 == tileX3 && tileY2 == tileY3) {
			sameTile = true;
		}
		if (!sameTile) {
			cellOwner3 = GameCanvas.instance.ownerAt(tileX3, tileY3);
			if ((collisionBits & 32) == 0 && hitsTank(cellOwner3, owner)) {
				collisionBits |= 32;
			}
			if (!GameCanvas.instance.isPassable(tileX3, tileY3, false)) {
				blockedTilesX[3] = tileX3;
				blockedTilesY[3] = tileY3;
				collisionBits |= 8;
			}
		}

		return collisionBits;
	}

	public final boolean hitsTank(byte cellOwner, int owner) {
		// Owner values 0 and Byte.MAX_VALUE count as no tank, and cells of the given owner are
		// ignored; any other owner is reported to the canvas before returning true.
		if (cellOwner == 0 || cellOwner == Byte.MAX_VALUE) {
			return false;
		}
		if (cellOwner == owner) {
			return false;
		}

		GameCanvas.instance.hitTank(cellOwner, owner);
		return true;
	}
}
