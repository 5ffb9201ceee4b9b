import javax.microedition.lcdui.Graphics;

public final class ShotPool {
    public TileBody[] effects = new TileBody[20];
    public int[] types = new int[20];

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
            types[index] = -1;
            effects[index] = new TileBody();
        index++;}
    }


    public final void clearAll() 
    {
        index = 0;
        while (index < 20) {
            types[index] = -1;
        index++;}
    }


    public final int findFree() {
        index = 0;
        while(index < 20) {
            if(types[index] == -1)
                return index;
        index++;}
        return -1;
    }

    public final void spawn(Graphics g, int type, int ntx, int nty, int dir, int solo) {
        freeIndex = findFree();
        if(freeIndex == -1) return;
        effects[freeIndex].init(type, g, ntx, nty, dir, solo);
        types[freeIndex] = type;
    }

    public final int countShots(int type)
    {
        matchCount = 0;
        index = 0;
        while(index < 20) {
            if(types[index] == type)
                matchCount++;
        index++;}
        return matchCount;
    }


    public final void drawAll(Graphics g) {
        index = 0;
        while(index<20) {
            if(types[index] == -1){
            index++;
            continue;}
            effects[index].drawDefault(g);
        index++;}
    }


    public final void updateAll(Graphics g) {
        index = 0;
        while(index < 20) {
            if(types[index] == -1){
            index++;
            continue;}
            done = effects[index].moveStep(g, types[index]);
            if(done)
                types[index] = -1;
        index++;}
        removeOverlaps();
    }


    public final void removeOverlaps() {
        index = 0;
        while(index<20) {
            if(types[index] == -1){
            index++;
            continue;}
            innerIndex = index + 1;
            while(innerIndex < 20) {
                if(types[innerIndex] == -1) {
                innerIndex++;
                continue;}
                dx = effects[index].positionX - effects[innerIndex].positionX;
                dy = effects[index].positionY - effects[innerIndex].positionY;
                rangeX = Math.abs(effects[index].width - effects[innerIndex].width) + 2;
                rangeY = Math.abs(effects[index].height - effects[innerIndex].height) + 2;
                if(dx >=-rangeX && dx <= rangeX && dy >=-rangeY && dy <= rangeY){
                    types[index] = -1;
                    types[innerIndex] = -1;
                }
            innerIndex++;}
        index++;}
    }
}
