/*
 * Checks the stage chooser. With two stages open, LEFT stops at 1 and RIGHT stops at 2. FIRE plays
 * the chosen stage and records it as the start stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageSelectTest extends GameDriver {
    @Test
    public void leftAndRightStayWithinTheOpenedStagesAndFireLoadsTheStage() throws Exception {
        startAtTitle();
        game().maxStage = 2;
        pressAction(FIRE);
        waitFor(() -> game().screenState == START && game().frameCount > 4);
        assertEquals(1, game().stage);
        pressAction(LEFT);
        assertEquals(1, game().stage);
        pressAction(RIGHT);
        pressAction(RIGHT);
        assertEquals(2, game().stage);

        // Even with maxStage 5, two RIGHT presses from stage 2 stop at 3.
        game().maxStage = 5;
        pressAction(RIGHT);
        pressAction(RIGHT);
        assertEquals(3, game().stage);

        pressAction(FIRE);
        waitFor(() -> game().screenState == PLAYING);
        assertEquals(3, game().startStage);
        // stage 3 has water where stage 1 has bricks
        assertEquals(3, game().tileTypes[5 * 26 + 6]);
    }
}
