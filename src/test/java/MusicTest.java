/*
 * From the title, DOWN selects the music entry and each FIRE flips musicOn, starting from off.
 * Starting stage 1 with music on must load the sound set and make its first player the current
 * one, in the STARTED state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends GameDriver {
    @Test
    public void musicTogglesAndAStageStartsCueZero() throws Exception {
        startAtTitle();
        assertTrue(game().optionsAvailable);
        pressAction(DOWN);
        pressAction(FIRE);
        assertTrue(game().musicOn);
        pressAction(FIRE);
        assertFalse(game().musicOn);
        pressAction(FIRE);
        assertTrue(game().musicOn);

        playStage(1);
        assertTrue(game().sound.loaded);
        Player cue = game().sound.players[0];
        assertSame(cue, game().sound.currentPlayer);
        assertEquals(Player.STARTED, cue.getState());
    }
}
