/*
 * Starts and quits two games from the pause menu. It then checks that on the next START screen
 * FIRE ends the MIDlet: the static instance is cleared and the emulator's current MIDlet is no
 * longer BattleTanx.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayLimitTest extends GameDriver {
    @Test
    public void afterTheGamesARunAllowsStartShowsTheEndScreenAndAKeyQuits() throws Exception {
        startAtTitle();
        for (int game = 0; game < 2; game++) {
            playStage(1);
            press(KEY_PAUSE);
            pressAction(DOWN);
            pressAction(FIRE);
            assertEquals(TITLE, game().screenState);
        }
        pressAction(FIRE);
        waitFor(() -> game().screenState == START && game().frameCount > 10);
        pressAction(FIRE);
        assertEquals(null, BattleTanx.instance);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BattleTanx);
    }
}
