/*
 * Plays stage 3 with calm enemies and destroys them all. It then checks that the tally adds a 3000
 * bonus to the three kill counts, that this score becomes the high score, and that FIRE returns to
 * the title with the high score kept.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinalStageTest extends GameDriver {
    @Test
    public void finishingStageThreeAddsTheBonusRecordsTheHighScoreAndReturnsToTheTitle() throws Exception {
        startAtTitle();
        calmEnemies();
        playStage(3);
        waitForPlayer();
        destroyAllEnemies();
        pressAction(FIRE);
        waitFor(() -> game().levelComplete);
        int score = game().score;
        assertEquals(3000 + game().countA + game().countB + game().countC, score);
        assertEquals(score, game().highScore);
        pressAction(FIRE);
        assertEquals(TITLE, game().screenState);
        assertEquals(score, game().highScore);
    }
}
