/*
 * Checks the save round trip. With no record the title shows the defaults. Music is then switched
 * on, the high score and stages are changed, and Exit on the title ends the MIDlet. A restart
 * through the emulator must read music on, high score 4321 and both stages at 2 back from the
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class SaveAndExitTest extends GameDriver {
    @Test
    public void exitOnTheTitleSavesAndEndsTheMidletAndTheNextStartLoadsTheState() throws Exception {
        startAtTitle();
        // no record yet: the defaults
        assertFalse(game().musicOn);
        assertEquals(1000, game().highScore);
        assertEquals(3, game().maxStage);
        assertEquals(1, game().startStage);

        // DOWN then FIRE switches music on; a second DOWN then FIRE picks Exit, which saves.
        pressAction(DOWN);
        pressAction(FIRE);
        game().highScore = 4321;
        game().maxStage = 2;
        game().startStage = 2;
        pressAction(DOWN);
        pressAction(FIRE);
        assertEquals(null, BattleTanx.instance);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BattleTanx);

        GameCanvas first = game();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waiting for a different GameCanvas makes sure the values below come from the store and
        // not from the old object.
        waitFor(() -> game() != first && game().initialized);
        assertTrue(game().musicOn);
        assertEquals(4321, game().highScore);
        assertEquals(2, game().maxStage);
        assertEquals(2, game().startStage);
        // loading closed the store again, so it can be deleted
        RecordStore.deleteRecordStore("TanxSave");
    }
}
