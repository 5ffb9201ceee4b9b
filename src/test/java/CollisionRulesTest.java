/*
 * Checks how tile types 2, 3 and 4 treat bullets and tanks on a stage-1 map that is cleared before
 * each test. A tile of type 1 is left at column 12 of ROW as a target, so whether it was cleared
 * shows whether a bullet got past column 8. shoot steps one TileBody at a time until moveStep
 * reports that it stopped. tankMovesRightOnto puts a tile at column 10, spawns a tank at column 8
 * and reports whether the player started moving right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CollisionRulesTest extends GameDriver {
    static final int ROW = 10;
    Graphics g = offscreen();

    @BeforeClass
    public static void start() throws Exception {
        idleWithEmptyMap();
    }

    @Before
    public void emptyMap() {
        clearMap();
        // Cells are indexed row * 26 + column, so this is cell 10 * 26 + 12 = 272, column 12 of
        // ROW.
        game().tileTypes[ROW * 26 + 12] = 1;
    }

    /** Fires a player bullet along ROW from x and returns where it stopped. */
    int shoot(int x, int speed) {
        TileBody bullet = new TileBody();
        // A y of ROW * tileSize + 1 puts the bullet one pixel inside row ROW, moving only along x.
        bullet.init(1, g, x, ROW * game().tileSize + 1, speed, 0);
        int steps = 0;
        while (!bullet.moveStep(g, 1)) assertTrue(++steps < 100);
        return bullet.positionX;
    }

    boolean tankMovesRightOnto(int tileType) {
        game().tileTypes[ROW * 26 + 10] = (byte) tileType;
        game().tankPool.spawn((byte) 1, 0, 8, ROW, 1);
        player().tryMove(1, 0, g);
        return player().moving;
    }

    @Test
    public void steelStopsBulletsAndStays() {
        game().tileTypes[ROW * 26 + 8] = 2;
        // Starting at x 0 with speed 3, the bullet stops short of x = 8 * tileSize, the left edge
        // of the steel.
        assertTrue(shoot(0, 3) < 8 * game().tileSize);
        assertEquals(2, game().tileTypes[ROW * 26 + 8]);
        assertEquals(1, game().tileTypes[ROW * 26 + 12]);
    }

    @Test
    public void waterStopsTanksButLetsBulletsPass() {
        game().tileTypes[ROW * 26 + 8] = 3;
        shoot(0, 3);
        assertEquals(0, game().tileTypes[ROW * 26 + 12]);
        assertEquals(3, game().tileTypes[ROW * 26 + 8]);
        assertFalse(tankMovesRightOnto(3));
    }

    @Test
    public void bushLetsBulletsAndTanksPass() {
        game().tileTypes[ROW * 26 + 8] = 4;
        shoot(0, 3);
        assertEquals(0, game().tileTypes[ROW * 26 + 12]);
        assertEquals(4, game().tileTypes[ROW * 26 + 8]);
        assertTrue(tankMovesRightOnto(4));
    }

    @Test
    public void theMapEdgeStopsBullets() {
        // Starting at x 10 and moving at -3, the bullet stops with an x below 0.
        assertTrue(shoot(10, -3) < 0);
    }
}
