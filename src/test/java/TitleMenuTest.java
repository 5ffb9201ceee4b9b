/*
 * Checks the title menu. DOWN and UP cycle through three entries and wrap at both ends, and with
 * optionsAvailable false the middle entry is skipped in both directions. It also checks the key
 * sequence that opens every stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest extends GameDriver {
    @Test
    public void upAndDownMoveBetweenStartMusicAndExitAndLeftThreeTimesRightUpDownOpensAllStages() throws Exception {
        startAtTitle();
        assertEquals(0, game().optionSelection);
        pressAction(DOWN);
        assertEquals(1, game().optionSelection);
        pressAction(DOWN);
        assertEquals(2, game().optionSelection);
        pressAction(DOWN);
        assertEquals(0, game().optionSelection);
        pressAction(UP);
        assertEquals(2, game().optionSelection);

        // With entry 1 gone, UP from 2 lands on 0 and DOWN from 0 lands on 2.
        game().optionsAvailable = false;
        pressAction(UP);
        assertEquals(0, game().optionSelection);
        pressAction(DOWN);
        assertEquals(2, game().optionSelection);

        // RIGHT, UP, DOWN alone, or after a single LEFT, leaves maxStage at 1; only three LEFT
        // presses before it raise maxStage to 3.
        game().maxStage = 1;
        pressAction(RIGHT);
        pressAction(UP);
        pressAction(DOWN);
        assertEquals(1, game().maxStage);
        pressAction(LEFT);
        pressAction(RIGHT);
        pressAction(UP);
        pressAction(DOWN);
        assertEquals(1, game().maxStage);
        pressAction(LEFT);
        pressAction(LEFT);
        pressAction(LEFT);
        pressAction(RIGHT);
        pressAction(UP);
        pressAction(DOWN);
        assertEquals(3, game().maxStage);
    }
}
