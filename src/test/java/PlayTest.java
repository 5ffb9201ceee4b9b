/*
 * Plays the start of stage 1. The first enemy appears on row 0 at column 0, 12 or 24, and the
 * player appears at column 8, row 24 with dir 0. The first RIGHT only turns the player, with no
 * move over the next ticks. Holding RIGHT again moves it one column, and FIRE then clears the
 * brick ahead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameDriver {
    @Test
    public void enemiesComeInFromTheTopAndThePlayerSpawnsTurnsMovesAndShootsABrick() throws Exception {
        startAtTitle();
        calmEnemies();
        playStage(1);
        waitFor(() -> !game().tankPool.available[1]);
        GridSprite enemy = game().tankPool.entities[1];
        assertEquals(0, enemy.tileY);
        assertTrue(enemy.tileX == 0 || enemy.tileX == 12 || enemy.tileX == 24);

        waitForPlayer();
        assertEquals(8, player().tileX);
        assertEquals(24, player().tileY);
        assertEquals(0, player().dir);

        holdUntil(RIGHT, () -> player().dir == 1);
        int tick = player().tick;
        waitFor(() -> player().tick > tick + 3);
        assertFalse(player().moving);
        assertEquals(8, player().tileX);

        holdUntil(RIGHT, () -> player().tileX == 9);

        // Row 24, column 11: 24 * 26 + 11 = 635, two columns to the right of the player at column
        // 9.
        int brick = 24 * 26 + 11;
        assertEquals(1, game().tileTypes[brick]);
        holdUntil(FIRE, () -> game().tileTypes[brick] == 0);
    }
}
