/*
 * Drives two ways to lose on stage 1. Shooting through the bricks into the base ends the game with
 * exitOpen unset, and after more than 20 game-over frames FIRE leads to the scoreboard and then
 * back to the title. A hit on the player with no lives left ends the game with exitOpen set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LosingTest extends GameDriver {
    @Test
    public void aBulletOnTheBaseEndsTheGameAndTheScoreboardLeadsBackToTheTitle() throws Exception {
        startAtTitle();
        calmEnemies();
        playStage(1);
        waitForPlayer();
        // face the bricks in front of the base and shoot through them
        holdUntil(RIGHT, () -> player().dir == 1);
        holdUntil(FIRE, () -> game().gameOver);
        assertFalse(game().exitOpen);

        waitFor(() -> game().gameOverFrames > 20);
        pressAction(FIRE);
        assertEquals(SCOREBOARD, game().screenState);
        waitFor(() -> game().levelComplete);
        pressAction(FIRE);
        assertEquals(TITLE, game().screenState);
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception {
        startAtTitle();
        calmEnemies();
        playStage(1);
        waitForPlayer();
        // With lives at 0, this hit takes the last life.
        assertEquals(0, game().lives);
        // A flashing player is not hurt, as ShotRulesTest shows, so the hit waits for the flash to
        // end and lands between frames so that it does not race the game thread.
        waitFor(() -> player().flashTicks <= 0);
        betweenFrames(() -> game().hitTank(player().owner, 2));
        waitFor(() -> game().gameOver);
        assertTrue(game().exitOpen);
    }
}
