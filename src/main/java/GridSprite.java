/*
 * Base for a tank that covers a 2x2 block of tiles and moves one tile at a time on a grid held by
 * GameCanvas. Each frame, update calls the subclass's think, which may call tryMove and fire, and
 * then step advances a started move pixel by pixel. tryMove claims the destination cells with
 * setCell before the move starts, and step releases the old cells and marks the new ones when the
 * move ends. dir is 0 up, 1 right, 2 down, 3 left, and it indexes images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GridSprite {
    public Image[] images;
    public boolean moving;
    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;
    public int dir;
    public int stepCount;
    public int dx;
    public int dy;
    public int tick;
    /**
     * Id that this tank writes into grid cells and gives to its shots. TankPool also looks tanks
     * up by it.
     */
    public byte owner;
    public int type = 0;

    public int speed = 3;
    public int maxShots = 3;
    public int cooldownFrames = 4;
    public int health = 2;
    public boolean enemy = true;
    public int delay = 0;
    public int delayCounter = 0;
    public int fireChance = 10;
    public int refireChance = 10;
    public int baseFireChance = 10;
    public int aimedFireChance = 10;
    /**
     * Left shift applied to each pixel step. A value of 1 doubles the distance per step and halves
     * the number of steps per tile.
     */
    public int speedShift = 0;
    public int animTick = 0;
    /**
     * While this is above zero the tank blinks, and TankPool ignores any hit on it.
     */
    public int flashTicks = 0;

    // scratch variables for methods
    private int hitResult;
    private int velX;
    private int velY;
    private int offX;
    private int offY;
    private int prevDir;
    private boolean canMove;
    private int screenX;
    private int screenY;
    private int tileCol;
    private int tileRow;
    private int loopX;
    private int loopY;


    public GridSprite() {
        owner = 0;
        reset();
    }


    public final void reset() {
        animTick = 0;
        tick = 0;
        dir = 0;
        images = null;
        tileX = 0;
        tileY = 0;
        pixelX = 0;
        pixelY = 0;
        moving = false;
        stepCount = 0;
        dx = 0;
        dy = 0;
        dir = 0;
        delay = 0;
        delayCounter = 0;
    }


    public final void draw(Graphics g) {
        if(images == null) return;
        // An idle tank still queues its surrounding tiles each frame. A moving tank does this in
        // step instead.
        if(!this.moving) {
            markArea();
        }
        // blink logic for player
        if((flashTicks & 2) > 0 || flashTicks <= 0) 
            g.drawImage(images[dir], pixelX + GameCanvas.instance.originX, pixelY + GameCanvas.instance.originY, 0);
        else  {
            // Bit 1 of flashTicks switches the blink. Counting down from 50, it draws at 50,
            // blanks at 49 and 48, draws at 47 and 46, and so on. At zero or below it always
            // draws.
            g.setColor(0,0,0);
            g.fillRect(pixelX +GameCanvas.instance.originX, pixelY + GameCanvas.instance.originY, GameCanvas.instance.tileSize << 1, GameCanvas.instance.tileSize << 1);
            
        }
        if(flashTicks > 0) flashTicks--;
        animTick++;
    }


    public final void fire(Graphics g) {
        // tick counts frames since our last shot
        if(tick < cooldownFrames) return;
        // A tank may have at most maxShots live shots carrying its owner id, as counted by
        // GameCanvas.
        hitResult = GameCanvas.instance.countShots(this.owner);
        if(hitResult >= maxShots) return;
        // Restarting tick here makes cooldownFrames the minimum number of updates between two
        // shots.
        tick = 0;
        velX = 0;
        velY = 0;
        offX = 0;
        offY = 0;
        // The offsets place the shot just outside the edge the tank faces, near the middle of that
        // edge. With tileSize 8, a tank facing right fires from pixelX+16, pixelY+7 with velX
        // equal to speed.
        if(dir == 3) {
                velX = -speed;
                offX = -2;
                offY = GameCanvas.instance.tileSize-1;
        }
        if(dir == 1) {
                velX = speed;
                offX = GameCanvas.instance.tileSize<<1;
                offY = GameCanvas.instance.tileSize-1;
        }
        if(dir == 0) {
                velY = -speed;
                offX = GameCanvas.instance.tileSize-1;
                offY = -2;
        }
        if(dir == 2) {
                velY = speed;
                offX = GameCanvas.instance.tileSize-1;
                offY = GameCanvas.instance.tileSize<<1;
        }
        GameCanvas.instance.fireShot(g, owner, pixelX + offX, pixelY + offY, velX, velY);

    }


    public final void tryMove(int ndx, int ndy, Graphics g) {
        if(moving) return;
        prevDir = dir;
        // Later checks win, so a vertical request overrides a horizontal one when both are
        // nonzero.
        if(ndx<0)
            dir = 3;
        if(ndx>0)
            dir = 1;
        if(ndy<0)
            dir = 0;
        if(ndy>0)
            dir = 2;

        canMove = true;

        // border
		if(tileX == 0 && dir ==3)
				canMove = false;
		// The top-left tile may range from 0 to 24 on each axis, and stepping past either end is
		// refused.
		if(tileX == 24 && dir ==1)
				canMove = false;
		if(tileY == 0 && dir ==0)
				canMove = false;
		if(tileY == 24 && dir ==2)
				canMove = false;


        // A change of facing uses up the call. The tank turns in place and moves on a later call
        // if the key is still held.
        if (prevDir != dir)
            canMove = false;

        if(canMove) {
            // All four cells of the 2x2 destination must be passable, and then isAreaFree checks
            // the block against other owners.
            if(!GameCanvas.instance.isPassable(tileX+ndx, tileY+ndy, true))
                canMove = false;

            if(!GameCanvas.instance.isPassable(tileX+ndx+1, tileY+ndy, true))
                canMove = false;

            if(!GameCanvas.instance.isPassable(tileX+ndx, tileY+ndy+1, true))
                canMove = false;

            if(!GameCanvas.instance.isPassable(tileX+ndx+1, tileY+ndy+1, true))
                canMove = false;

            if(canMove && !GameCanvas.instance.isAreaFree(owner, tileX + ndx, tileY+ndy))
                canMove =false;
        }

        if(!canMove){
            // A refused move still redraws the tank so that a new facing shows.
            drawStatic(g);
            return;
        }

        moving = true;
        stepCount = 0;
        dx = ndx;
        dy = ndy;

        // The destination cells are claimed now, so during the move the tank holds both its old
        // and its new cells.
        GameCanvas.instance.setCell(owner, tileX+ndx, tileY+ndy);
        GameCanvas.instance.setCell(owner, tileX+ndx+1, tileY+ndy);
        GameCanvas.instance.setCell(owner, tileX+ndx, tileY+ndy+1);
        GameCanvas.instance.setCell(owner, tileX+ndx+1, tileY+ndy+1);

    }


    public final void update(Graphics g) {
        tick++;
        delayCounter++;
        // think and step run once every delay+1 updates, while tick still counts every call. With
        // delay 1 they run on every second call.
        if(delayCounter <= delay) return;
        delayCounter = 0;
        think(g);
        if(moving)
            step(g);
    }


    public abstract void think(Graphics g);

    public final void drawStatic(Graphics g) {
        if(images == null) return;
        g.setColor(0,0,0);
        screenX = GameCanvas.instance.originX + pixelX;
        screenY = GameCanvas.instance.originY + pixelY;
        g.fillRect(screenX,screenY, 
                    GameCanvas.instance.tileSize<<1,
                    GameCanvas.instance.tileSize<<1);
        g.drawImage(images[dir], screenX, screenY, 0);
    }


    public final void placeAt(int x, int y, int newDir) {
        // The old cells are cleared before the coordinates change, and the new ones are marked
        // afterwards.
        clearOccupied();
        tileX = x;
        tileY = y;
        pixelX = x * GameCanvas.instance.tileSize;
        pixelY = y * GameCanvas.instance.tileSize;
        dir = newDir;
        markOccupied();
    }


    public final void markOccupied() {
        GameCanvas.instance.setCell(owner, tileX, tileY);
        GameCanvas.instance.setCell(owner, tileX + 1, tileY);
        GameCanvas.instance.setCell(owner, tileX, tileY + 1);
        GameCanvas.instance.setCell(owner, tileX + 1, tileY + 1);
    }


    public final void clearOccupied() {
        GameCanvas.instance.clearCell(tileX, tileY);
        GameCanvas.instance.clearCell(tileX + 1, tileY);
        GameCanvas.instance.clearCell(tileX, tileY + 1);
        GameCanvas.instance.clearCell(tileX + 1, tileY + 1);
    }


    public final void markArea() {
        // Tiles are taken from the pixel position, so mid-step the block starts at the tile
        // holding the top-left pixel. Three columns and three rows cover a 2x2 tank that straddles
        // a tile boundary.
        tileCol = (pixelX + 0) / GameCanvas.instance.tileSize;
        tileRow = (pixelY + 0) / GameCanvas.instance.tileSize;

        // 3x3 grid around tank
        GameCanvas.instance.queueBush(tileCol - 0, tileRow - 0);
        GameCanvas.instance.queueBush(tileCol - 0, tileRow + 1);
        GameCanvas.instance.queueBush(tileCol - 0, tileRow + 2);

        GameCanvas.instance.queueBush(tileCol + 1, tileRow - 0);
        GameCanvas.instance.queueBush(tileCol + 1, tileRow + 1);
        GameCanvas.instance.queueBush(tileCol + 1, tileRow + 2);

        GameCanvas.instance.queueBush(tileCol + 2, tileRow - 0);
        GameCanvas.instance.queueBush(tileCol + 2, tileRow + 1);
        GameCanvas.instance.queueBush(tileCol + 2, tileRow + 2);
    }


    public final void step(Graphics g) {
        screenX = GameCanvas.instance.originX + pixelX;
        screenY = GameCanvas.instance.originY + pixelY;
        g.setColor(0,0,0);
        g.fillRect(screenX,screenY,
                GameCanvas.instance.tileSize<<1, 
                GameCanvas.instance.tileSize<<1);
        markArea();
        // Each step moves dx<<speedShift pixels, and the move ends after tileSize>>speedShift
        // steps. For example, tileSize 8 with speedShift 1 gives 2 pixels per step over 4 steps.
        pixelX += (dx << this.speedShift);
        pixelY += (dy << this.speedShift);
        markArea();
        stepCount++;
        if(stepCount >= (GameCanvas.instance.tileSize >> this.speedShift)) {
            // clearOccupied must run before tileX and tileY change so that it frees the old block.
            // markOccupied then re-marks the new block, including the half it shares with the old
            // one.
            clearOccupied();
            tileX += dx;
            tileY += dy;
            pixelX = tileX * GameCanvas.instance.tileSize;
            pixelY = tileY * GameCanvas.instance.tileSize;
            moving = false;
            markOccupied();
        }
    }


    public final void setImages(Image u, Image r, Image d, Image l) {
        images = new Image[4];
        images[0] = u;
        images[1] = r;
        images[2] = d;
        images[3] = l;
    }


    public final boolean takeHit(final boolean shooterIsEnemy)
    {
        // The explosion appears at the tank's centre even when the hit is then ignored.
        GameCanvas.instance.spawnExplosion(pixelX + GameCanvas.instance.tileSize, pixelY + GameCanvas.instance.tileSize);
        // shooter and target are on the same side
		if(shooterIsEnemy == enemy)
            return false;
        health--;
        if(health>0)
            return false;
        // On destruction this clears the owner's marks in the 4x4 tile block around the tank. That
        // block also covers cells reserved by a move in any direction.
        loopX = tileX-1;
        while(loopX<=(tileX+2)){
        loopY=tileY-1;
        while(loopY<=(tileY+2)){
            GameCanvas.instance.clearIfMatches(loopX, loopY, owner);
        loopY++;}
        loopX++;
        }
        return true;
    }
}
