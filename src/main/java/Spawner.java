/*
 * Holds the count of pending enemy tanks and releases them through three entry lanes on the top
 * row. spawnNext picks a free lane and a tank size from the pending counts and arms that lane.
 * update tries this every 16 calls, counts down each armed lane, and spawns the tank once its 2x2
 * area at the lane is free. drawAll shows the blink for armed lanes.
 */
import javax.microedition.lcdui.Graphics;

public final class Spawner {
    public int spawnCount = 0;
    public int[] laneX;
    /**
     * 0 means the lane is idle, and 1 to 3 is the size of the armed tank.
     */
    public int[] laneType;
    public int[] laneTimer;
    public int pendingSmall = 0;
    public int pendingMedium = 0;
    public int pendingLarge = 0;
    /**
     * Starts above threshold so the first update tries a spawn at once.
     */
    public int interval = 100; 
    public int threshold = 15;
    public int chance = 4;

    private int laneChoice;
    private int roll;
    private int laneIndex;
    private int screenX;
    private int screenY;
    private int timer;
    private byte lastSpawnId;


    public Spawner() {
        pendingSmall = 0;
        pendingMedium = 0;
        pendingLarge = 0;

        laneX = new int[3];
        laneType = new int[3];
        laneTimer = new int[3];

        laneType[0] = 0;
        laneType[1] = 0;
        laneType[2] = 0;

        laneTimer[0] = 0;
        laneTimer[1] = 0;
        laneTimer[2] = 0;

        laneX[0] = 0;
        // Lane columns for the tank's left tile: the left edge, the middle and the right edge.
        laneX[1] = 12;
        laneX[2] = 24;
        spawnCount = 0;
    }


    public final void activateLane(int lane, int type) {
        laneType[lane] = type;
        laneTimer[lane] = 12;
    }


    public final void spawnNext() {
        if(laneType[0] != 0 && laneType[1] != 0 && laneType[2] != 0) return;
        if((pendingSmall + pendingMedium + pendingLarge) <= 0) return;
        laneChoice = RandomTable.next() % 3;
        while(laneType[laneChoice] != 0) laneChoice = (laneChoice + 1) % 3;
        // roll 1 is small, 2 medium and 3 large. A roll falls back to a smaller size when none of
        // its size is pending, but never to a larger one. So roll 1 with no small tanks pending
        // arms nothing on this call.
        roll = RandomTable.next() % 3;
        roll++;

        // try large first
        if(roll == 3) {
            if(pendingLarge > 0) {
                activateLane(laneChoice, roll);
                pendingLarge--;
            } else {
                roll = 2;
            }
        }

        // try medium
        if(roll == 2) {
            if(pendingMedium > 0) {
                activateLane(laneChoice, roll);
                pendingMedium--;
            } else {
                roll = 1;
            }
        }

        // fallback small
        if(roll == 1) {
            if(pendingSmall > 0) {
                activateLane(laneChoice, roll);
                pendingSmall--;
            }
        }
    }


    public final void drawAll(Graphics g) {
        laneIndex = 0;
        while(laneIndex < 3) {
            if(laneType[laneIndex] != 0)
                GameCanvas.instance.drawSpawnBlink(g,  laneX[laneIndex], 0, laneTimer[laneIndex]);
            laneIndex++;
        }
    }


    public final void update(Graphics g) {
        // interval is reset to 0 and then incremented, so it is 1 on the next call and passes
        // threshold 15 on the 17th call. Spawns are therefore tried every 16 calls.
        if(interval > threshold) {
            if((GameCanvas.instance.countTanks() < chance) && GameCanvas.instance.noEnemiesLeft())
                spawnNext();
            interval = 0;
        }

        interval++;
        laneIndex = 0;
        while(laneIndex < 3) {
            if(laneType[laneIndex] != 0) {
                screenX = GameCanvas.instance.originX + (laneX[laneIndex] * GameCanvas.instance.tileSize);
                screenY = GameCanvas.instance.originY;
                g.setColor(0,0,0);
                // Blanks the lane's 2x2 area on every update, before drawAll draws the blink.
                g.fillRect(screenX, screenY,
                        GameCanvas.instance.tileSize << 1,
                        GameCanvas.instance.tileSize << 1);
                timer = laneTimer[laneIndex];
                timer--;
                laneTimer[laneIndex] = timer;

                if(timer <= 0) {
                    // If the area is still taken, the timer drops below zero and the spawn is
                    // retried on every update.
                    if(GameCanvas.instance.isAreaFree((byte)0, laneX[laneIndex], 0)) {
                        GameCanvas.instance.needsFullRepaint = true;
                        // Ids start at 2 and wrap below 126; for example, spawnCount 5 gives id 7.
                        lastSpawnId = (byte) ((spawnCount+2) % 126);
                        GameCanvas.instance.spawnTank(lastSpawnId, laneType[laneIndex], laneX[laneIndex], 0, 2);
                        spawnCount++;
                        laneType[laneIndex] = 0;
                        laneTimer[laneIndex] = 0;
                    }
                }
            }
            laneIndex++;
        }
    }


    public final boolean isDone()
    {
        if((pendingSmall + pendingMedium + pendingLarge) <= 0 && (laneType[0] + laneType[1] + laneType[2]) == 0)
            return true;
        return false;
    }

}
