/*
 * Checks the Spawner with no tanks, empty lanes, nothing pending and every random value fixed
 * before each test. laneType holds a kind per lane, with 0 meaning empty. spawnNext moves a
 * pending kind into a lane, and activateLane sets one directly. update turns a waiting lane into a
 * tank on the field once its spawn cell is free.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpawnRulesTest extends GameDriver {
    Graphics g = offscreen();
    Spawner spawner = game().spawner;

    @BeforeClass
    public static void start() throws Exception {
        idleWithEmptyMap();
    }

    @Before
    public void noEnemies() {
        clearMap();
        game().tankPool.freeAll();
        Arrays.fill(spawner.laneType, 0);
        spawner.pendingSmall = spawner.pendingMedium = spawner.pendingLarge = 0;
        Arrays.fill(RandomTable.table, 2); // lane 2, and a heavy enemy is asked for
    }

    @Test
    public void enemyKindsComeFromTheStageCounts() {
        spawner.pendingSmall = 1;
        spawner.spawnNext();
        // The pending small enemy goes into lane 2 as kind 1 and uses up the pending count.
        assertArrayEquals(new int[] {0, 0, 1}, spawner.laneType);
        assertEquals(0, spawner.pendingSmall);

        spawner.laneType[2] = 0;
        spawner.pendingLarge = 1;
        spawner.spawnNext();
        // With only a large enemy pending, lane 2 gets kind 3.
        assertArrayEquals(new int[] {0, 0, 3}, spawner.laneType);

        spawner.laneType[2] = 0;
        spawner.spawnNext();
        // With nothing pending, spawnNext leaves every lane empty.
        assertArrayEquals(new int[] {0, 0, 0}, spawner.laneType);
    }

    @Test
    public void anEnemyAskedForABusyLaneTakesTheNextFreeOne() {
        spawner.activateLane(2, 1);
        spawner.pendingLarge = 1;
        spawner.spawnNext();
        // Lane 2 already holds kind 1, so the large enemy goes to lane 0, the next free lane after
        // wrapping.
        assertArrayEquals(new int[] {3, 0, 1}, spawner.laneType);
    }

    @Test
    public void aLaneWhoseSpawnAreaIsTakenWaits() {
        spawner.activateLane(0, 1);
        // While cell 1, 1 in lane 0's spawn area is owned, twenty updates leave the lane waiting
        // and no enemy on the field.
        game().setCell((byte) 9, 1, 1);
        for (int frame = 0; frame < 20; frame++) spawner.update(g);
        assertEquals(1, spawner.laneType[0]);
        assertTrue(game().tankPool.noEnemiesLeft());

        game().clearCell(1, 1);
        spawner.update(g);
        assertEquals(0, spawner.laneType[0]);
        // Once the cell is cleared, one update empties the lane. The new enemy, found by owner
        // spawnCount + 1, stands at column 0, row 0.
        GridSprite enemy = game().tankPool.entities[game().tankPool.findByOwner(spawner.spawnCount + 1)];
        assertEquals(0, enemy.tileX);
        assertEquals(0, enemy.tileY);
    }

    @Test
    public void theRoundEndsOnlyOnceNoEnemyIsLeftToComeIn() {
        // onEnemyKilled starts the round-over timer only when no lane holds an enemy still waiting
        // to come in.
        game().timerRunning = false;
        spawner.laneType[1] = 1;
        game().onEnemyKilled(1);
        assertFalse(game().timerRunning);
        spawner.laneType[1] = 0;
        game().onEnemyKilled(1);
        assertTrue(game().timerRunning);
    }
}
