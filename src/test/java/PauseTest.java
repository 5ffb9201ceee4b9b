/*
 * Checks the in-game menu opened with key 0. While it is open the player's tick does not advance,
 * DOWN then UP returns to Continue so that FIRE resumes, and DOWN then FIRE exits to the title. In
 * between, pauseApp and startApp are called as a phone would call them, and the stage must still
 * be playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PauseTest extends GameDriver {
    @Test
    public void zeroPausesContinueResumesAndExitGoesToTheTitle() throws Exception {
        startAtTitle();
        calmEnemies();
        playStage(1);
        waitForPlayer();
        press(KEY_PAUSE);
        assertTrue(game().inMenu);
        int tick = player().tick;
        // Sleeping 300 ms gives the game loop time for many frames, so an unchanged tick shows
        // that none of them played.
        Thread.sleep(300); // frames go by, and none plays
        assertEquals(tick, player().tick);

        pressAction(DOWN);
        pressAction(UP);
        pressAction(FIRE);
        assertFalse(game().inMenu);
        waitFor(() -> player().tick > tick);

        // the phone pauses and resumes the MIDlet: the stage goes on, in one game loop
        BattleTanx.instance.pauseApp();
        BattleTanx.instance.startApp();
        Thread.sleep(300);
        assertEquals(PLAYING, game().screenState);
        // Counts threads whose stack contains GameCanvas.run; a resume that started a second game
        // loop would make this 2.
        assertEquals(1, Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.toString(stack).contains("GameCanvas.run")).count());

        press(KEY_PAUSE);
        pressAction(DOWN);
        pressAction(FIRE);
        assertEquals(TITLE, game().screenState);
    }
}
