/*
 * Starts the MIDlet on a medium device skin 110 to 129 pixels wide. It checks that the medium pack
 * is chosen with 4-pixel tiles, 8-pixel tank images and no missing image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MediumScreenTest extends GameDriver {
    @Test
    public void aMediumScreenLoadsMedPakAtTileSizeFour() throws Exception {
        startMidlet("--device", "org/microemu/device/default/med.xml");
        assertTrue(game().getWidth() >= 110 && game().getWidth() < 130);
        assertEquals("/med.pak", game().pakPath);
        assertEquals(4, game().tileSize);
        assertEquals(8, game().tankPool.images[0].getWidth());
        assertFalse(allImages().contains(null));
    }
}
