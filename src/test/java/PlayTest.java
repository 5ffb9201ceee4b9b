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
        waitFor(() -> !game().hudManager.available[1]);
        GridSprite enemy = game().hudManager.entities[1];
        assertEquals(0, enemy.tileY);
        assertTrue(enemy.tileX == 0 || enemy.tileX == 12 || enemy.tileX == 24);

        waitForPlayer();
        assertEquals(8, player().tileX);
        assertEquals(24, player().tileY);
        assertEquals(0, player().dir);

        int right = keyOf(RIGHT);
        game().keyPressed(right);
        waitFor(() -> player().dir == 1);
        game().keyReleased(right);
        Thread.sleep(300);
        assertFalse(player().moving);
        assertEquals(8, player().tileX);

        game().keyPressed(right);
        waitFor(() -> player().tileX == 9);
        game().keyReleased(right);

        int brick = 24 * 26 + 11;
        assertEquals(1, game().tileTypes[brick]);
        game().keyPressed(keyOf(FIRE));
        waitFor(() -> game().tileTypes[brick] == 0);
        game().keyReleased(keyOf(FIRE));
    }
}
