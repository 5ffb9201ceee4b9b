/*
 * Holds the eight tanks. Slot 0 is the player's PlayerTank, slots 1 to 7 are Chaser enemies, and
 * available[i] being true marks slot i as free. The sprites are built once and reused: spawn
 * resets and configures a slot by tank type, and handleHit applies damage, frees the slot of a
 * destroyed tank and reports to GameCanvas. images holds four facings per tank type and must be
 * filled by loadImages steps 0 to 4, in that order, before any spawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TankPool {
	public GridSprite[] entities = new GridSprite[8];
    public boolean[] available = new boolean[8];
    public Image[] images;

    // scratch variables for methods
    private int index = 0;
    private int slot;
    private int imageBase;
    private int ownerSlot;
    private int otherSlot;
    private boolean shooterIsEnemy;
    private int count;

    public TankPool()
    {
        while(index < 8){
            if(index == 0)
                entities[index] = new PlayerTank();
            else
                entities[index] = new Chaser();
            available[index] = true;
            index++;
        }

    }


    public final void loadTankImages(final int tankbase, final int basec)
    {
        try {
		    // Frames are stored in dir order (up, right, down, left) from pack frames tankbase+3,
		    // +2, +0 and +1. A load error is printed and leaves the rest of that group unset.
		    images[basec] = GameCanvas.instance.loadImage(tankbase+3, GameCanvas.instance.pakPath);
		    images[basec+ 1] = GameCanvas.instance.loadImage(tankbase+2, GameCanvas.instance.pakPath);
		    images[basec+ 2] = GameCanvas.instance.loadImage(tankbase, GameCanvas.instance.pakPath);
		    images[basec+ 3] = GameCanvas.instance.loadImage(tankbase+1, GameCanvas.instance.pakPath);
        }
        catch(Exception e) {
		        System.out.println("error with tank image load: " + e);
        }    
    }

    public final void loadImages(final int step)
    {

        if(step == 0) {
            images = new Image[16];
        }

        // Step 1 loads the player into images 0 to 3 from frames 20 to 23. Steps 2 to 4 load the
        // small, medium and large enemies into 4, 8 and 12 from the same frame numbers.
        if(step == 1 ) {
            loadTankImages(20,0);
        }
        if(step == 2) {
            loadTankImages(4,4);
        }
        if(step == 3 ) {
            loadTankImages(8,8);
        }
        if(step == 4 ) {
            loadTankImages(12,12);
        }
        
    }


    public final int findFree() {
        // Starts at 1 so an enemy never takes the player's slot.
        index = 1;
        while(index<8) {
            if(available[index])
                return index;
            index++;
        }
        return -1;
    }


    public final void spawn(final byte ownerByte, final int type, final int tx, final int ty, final int dir) {
        // Type 0 always reuses slot 0. flashTicks 50 gives the player 50 draw calls of blinking,
        // during which handleHit ignores hits.
        if(type == 0) {
            entities[0].reset();
            entities[0].setImages(images[0],images[1], images[2], images[3]);
            entities[0].speed = 3;
            entities[0].maxShots = 2;
            entities[0].cooldownFrames = 8;
            entities[0].speedShift = 0;
            entities[0].health = 1;
            // owner is set before placeAt in every branch because markOccupied writes it into the
            // grid.
            entities[0].owner = ownerByte;
            entities[0].enemy = false;
            entities[0].placeAt(tx, ty, dir);
            entities[0].delay = 0;
            entities[0].flashTicks = 50;
            available[0] = false;
            return;
        }
        slot = findFree();
        // With no free enemy slot nothing spawns. A type other than 1 to 3 leaves the found slot
        // free.
        if(slot<0) return;
		if(type == 1) {
            imageBase = 4;   
            entities[slot].reset();
            entities[slot].setImages(images[imageBase],images[imageBase+1], images[imageBase+2], images[imageBase+3]);
            entities[slot].speed = 3;
            entities[slot].maxShots = 2;
            entities[slot].cooldownFrames = 10;
            entities[slot].speedShift = 0;
            entities[slot].health = 1;
            entities[slot].enemy = true;
            entities[slot].owner = ownerByte;
            entities[slot].placeAt(tx, ty, dir);
            entities[slot].delay = 0;
            entities[slot].fireChance = 10;
            entities[slot].refireChance = 5;
            entities[slot].baseFireChance = 20;
            entities[slot].aimedFireChance = 65;
            entities[slot].type = type;
            available[slot] = false;
        }
		if(type == 2) {
            imageBase = 8;
            entities[slot].reset();
            entities[slot].setImages(images[imageBase],images[imageBase+1], images[imageBase+2], images[imageBase+3]);
            entities[slot].speed = 3;
            entities[slot].maxShots = 2;
            entities[slot].cooldownFrames = 20;
            // speedShift 1 moves 2 pixels per step, so this type crosses a tile in half the steps.
            entities[slot].speedShift = 1;
            entities[slot].health = 1;
            entities[slot].enemy = true;
            entities[slot].owner = ownerByte;
            entities[slot].placeAt(tx, ty, dir);
            entities[slot].delay = 0;
            entities[slot].fireChance = 15;
            entities[slot].refireChance = 3;
            entities[slot].baseFireChance = 40;
            entities[slot].aimedFireChance = 75;
            entities[slot].type = type;
            available[slot] = false;
        }
		if(type == 3) {
            imageBase = 12;
            entities[slot].reset();
            entities[slot].setImages(images[imageBase],images[imageBase+1], images[imageBase+2], images[imageBase+3]);
            entities[slot].speed = 3;
            entities[slot].maxShots = 3;
            entities[slot].cooldownFrames = 8;
            entities[slot].speedShift = 0;
            entities[slot].health = 3;
            entities[slot].enemy = true;
            entities[slot].owner = ownerByte;
            entities[slot].placeAt(tx, ty, dir);
            // delay 1 lets this type think and move only on every second update. With health 3 it
            // takes three hits to destroy.
            entities[slot].delay = 1;
            entities[slot].fireChance = 35;
            entities[slot].refireChance = 50;
            entities[slot].baseFireChance = 85;
            entities[slot].aimedFireChance = 85;
            entities[slot].type = type;
            available[slot] = false;
        }
	}


	public final void drawAll(Graphics g)
    {
		index = 0;
		while(index < 8){
			if(!available[index])
				entities[index].draw(g);
			index++;
		}
	}


	public final void updateAll(Graphics g)
    {
		index = 0;
		while(index < 8){
			if(!available[index])
				entities[index].update(g);
			index++;
		}
	}


	public final int findByOwner(final int id)
    {
		// Returns the first occupied slot whose owner equals id, or -1. Free slots are skipped
		// even if they still hold an old owner.
		index = 0;
		while(index< 8){
			if(!available[index])
				if(entities[index].owner == id)
					return index;
			index++;
		}
		return -1;
	}


	public final void resetPlayer()
    {
		available[0] = true;
	}


	public final void freeAll()
    {
		index = 0;
		while(index < 8){
			available[index] = true;
		index++;}
	}


	public final void handleHit(final byte hitOwner, final int shooterOwner) 
    {
		// A target that is still blinking ignores the hit completely, with no explosion.
		ownerSlot = findByOwner(hitOwner);
		if(ownerSlot >=0)
			if(entities[ownerSlot].flashTicks > 0)
				return;
		
		otherSlot = findByOwner(shooterOwner);

		// A shooter no longer in the pool counts as an enemy, so its shots still hurt the player
		// but not other enemies.
		shooterIsEnemy = true; 
		if(otherSlot >= 0)
			shooterIsEnemy = entities[otherSlot].enemy;

		if(ownerSlot >= 0)
			if(entities[ownerSlot].takeHit(shooterIsEnemy))
			{
                if(GameCanvas.instance.musicOn)
                    GameCanvas.instance.sound.play(4, 30, 1);
                if(entities[ownerSlot].enemy)
					GameCanvas.instance.spawnNextEnemy();

				// The slot is freed only when takeHit reports destruction. The player's slot
				// returns early, so onEnemyKilled runs only for slots 1 to 7.
				available[ownerSlot] = true;
				if(ownerSlot == 0) {
					GameCanvas.instance.resetPlayer();
					return;
				}

                GameCanvas.instance.onEnemyKilled(entities[ownerSlot].type);
			}
	}


	public final boolean hasFree()
    {
		// Slot 0 is checked too, so a dead player's free slot makes this true.
		index = 0;
		while(index < 8){
			if(available[index])
				return true;
		index++;}
		return false;
	}


	public final int countActive()
    {
        // Counts the player's slot as well as the enemies.
        count = 0;
		index = 0;
		while(index < 8){
			if(!available[index])
                count++;
        index++;}
        return count;
    }


	public final boolean noEnemiesLeft()
    {
        count = 0;
		// Starts at slot 1 so only enemies are counted.
		index = 1;
		while(index < 8){
			if(!available[index])
                count++;
        index++;}
        if(count > 0)
            return false;
		return true;
    }


    /**
     * images[1] is the player facing right, and images 4, 8 and 12 are each enemy type facing up.
     */
    public final Image getPlayerImage() { return images[1]; }
    public final Image getSmallTankImage() { return images[4]; }
    public final Image getMediumTankImage() { return images[8]; }
	public final Image getLargeTankImage() { return images[12]; }
}
