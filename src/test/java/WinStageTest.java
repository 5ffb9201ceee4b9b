/*
 * Plays stage 1 until every enemy is destroyed and checks the scoreboard tally. FIRE then leads
 * through the next-stage screen into stage 2, which becomes the start stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinStageTest extends GameDriver {
    @Test
    public void destroyingTheLastEnemyEndsTheRoundAndTheTallyLeadsToTheNextStage() throws Exception {
        startAtTitle();
        calmEnemies();
        playStage(1);
        waitForPlayer();
        destroyAllEnemies();
        assertTrue(game().tankPool.noEnemiesLeft());
        pressAction(FIRE);
        assertEquals(SCOREBOARD, game().screenState);
        waitFor(() -> game().levelComplete);
        assertTrue(game().shownA + game().shownB > 0);
        // Each kill counted in shownA is worth 10 points and each in shownB 20. On a fresh game
        // the score is exactly their sum.
        assertEquals(10 * game().shownA, game().countA);
        assertEquals(20 * game().shownB, game().countB);
        assertEquals(game().countA + game().countB, game().score);

        pressAction(FIRE);
        assertEquals(NEXT_STAGE, game().screenState);
        assertEquals(2, game().stage);
        waitFor(() -> game().screenState == PLAYING);
        assertEquals(2, game().startStage);
    }
}
