/*
 * Checks the shot rules with three tanks spawned fresh before each test: the player with owner 1
 * at column 8, row 24, and enemies with owners 5 and 6 on row 0. Hits go straight through hitTank
 * with the shooter's owner, and alive finds the target in the tank pool by owner. Shots are driven
 * directly through the shot pool while the game thread is left idle by idleWithEmptyMap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShotRulesTest extends GameDriver {
    static final byte PLAYER = 1, ENEMY = 5, OTHER_ENEMY = 6;
    Graphics g = offscreen();

    @BeforeClass
    public static void start() throws Exception {
        idleWithEmptyMap();
    }

    @Before
    public void field() {
        clearMap();
        game().shotPool.clearAll();
        game().tankPool.freeAll();
        game().tankPool.spawn(PLAYER, 0, 8, 24, 0);
        game().tankPool.spawn(ENEMY, 1, 0, 0, 2);
        game().tankPool.spawn(OTHER_ENEMY, 1, 12, 0, 2);
    }

    boolean alive(byte owner) {
        return game().tankPool.findByOwner(owner) >= 0;
    }

    @Test
    public void enemyBulletsDoNotHurtEnemiesButPlayerBulletsDo() {
        game().hitTank(ENEMY, OTHER_ENEMY);
        assertTrue(alive(ENEMY));
        game().hitTank(ENEMY, PLAYER);
        assertFalse(alive(ENEMY));
    }

    @Test
    public void theSpawnFlashProtectsThePlayer() {
        // A freshly spawned player is flashing, and a hit during the flash leaves it alive.
        assertTrue(player().flashTicks > 0);
        game().hitTank(PLAYER, ENEMY);
        assertTrue(alive(PLAYER));
        player().flashTicks = 0;
        game().hitTank(PLAYER, ENEMY);
        assertFalse(alive(PLAYER));
    }

    @Test
    public void twoBulletsThatMeetCancelOut() {
        int y = 12 * game().tileSize;
        // The bullets start 20 pixels apart and close by 3 + 3 = 6 pixels per update, so they meet
        // within four updates and both must be gone.
        game().shotPool.spawn(g, PLAYER, 40, y, 3, 0);
        game().shotPool.spawn(g, ENEMY, 60, y, -3, 0);
        for (int frame = 0; frame < 4; frame++) game().shotPool.updateAll(g);
        assertEquals(0, game().countShots(PLAYER));
        assertEquals(0, game().countShots(ENEMY));
    }

    @Test
    public void aTankCannotFireMoreBulletsThanItsLimit() {
        for (int shot = 0; shot < 3; shot++) {
            // tick is set back to 100 before each of the three calls. The pool must still hold
            // exactly maxShots player shots.
            player().tick = 100;
            player().fire(g);
        }
        assertEquals(player().maxShots, game().countShots(PLAYER));
    }
}
