/*
 * Fixed pool of 20 shots. owners[i] of -1 marks slot i as free, and any other value is the
 * shooter's id. spawn takes the first free slot. updateAll moves every live shot, frees those
 * whose moveStep returns true, and then removeOverlaps cancels shots that meet.
 */
import javax.microedition.lcdui.Graphics;

public final class ShotPool {
    public TileBody[] shots = new TileBody[20];
    public int[] owners = new int[20];

    // scratch variables for methods
    private int index = 0;
    private int innerIndex;
    private int freeIndex;
    private int matchCount;
    private boolean done;
    private int dx;
    private int dy;
    private int rangeX;
    private int rangeY;

    public ShotPool()
    {
        while(index<20){
            owners[index] = -1;
            shots[index] = new TileBody();
        index++;}
    }


    public final void clearAll() 
    {
        index = 0;
        while (index < 20) {
            owners[index] = -1;
        index++;}
    }


    public final int findFree() {
        index = 0;
        while(index < 20) {
            if(owners[index] == -1)
                return index;
        index++;}
        return -1;
    }

    public final void spawn(Graphics g, int owner, int x, int y, int velX, int velY) {
        freeIndex = findFree();
        // When all 20 slots are busy, the shot is dropped.
        if(freeIndex == -1) return;
        shots[freeIndex].init(owner, g, x, y, velX, velY);
        owners[freeIndex] = owner;
    }

    public final int countShots(int owner)
    {
        matchCount = 0;
        index = 0;
        while(index < 20) {
            if(owners[index] == owner)
                matchCount++;
        index++;}
        return matchCount;
    }


    public final void drawAll(Graphics g) {
        index = 0;
        while(index<20) {
            if(owners[index] == -1){
            index++;
            continue;}
            shots[index].drawDefault(g);
        index++;}
    }


    public final void updateAll(Graphics g) {
        index = 0;
        while(index < 20) {
            if(owners[index] == -1){
            index++;
            continue;}
            done = shots[index].moveStep(g, owners[index]);
            if(done)
                owners[index] = -1;
        index++;}
        removeOverlaps();
    }


    public final void removeOverlaps() {
        index = 0;
        while(index<20) {
            if(owners[index] == -1){
            index++;
            continue;}
            innerIndex = index + 1;
            while(innerIndex < 20) {
                if(owners[innerIndex] == -1) {
                innerIndex++;
                continue;}
                // Two live shots cancel each other when they are close on both axes, with the
                // allowed gap widened by their speed difference. Shots with velX 3 and -3 meet
                // when within 8 pixels horizontally and 2 vertically.
                dx = shots[index].positionX - shots[innerIndex].positionX;
                dy = shots[index].positionY - shots[innerIndex].positionY;
                rangeX = Math.abs(shots[index].velX - shots[innerIndex].velX) + 2;
                rangeY = Math.abs(shots[index].velY - shots[innerIndex].velY) + 2;
                if(dx >=-rangeX && dx <= rangeX && dy >=-rangeY && dy <= rangeY){
                    // The inner loop carries on after freeing the outer shot, so that shot can
                    // also cancel other nearby shots in the same pass.
                    owners[index] = -1;
                    owners[innerIndex] = -1;
                }
            innerIndex++;}
        index++;}
    }
}
