/*
 * Starts the MIDlet on a small device skin under 110 pixels wide. It checks that the low pack is
 * chosen with 3-pixel tiles, 6-pixel tank images and no missing image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmallScreenTest extends GameDriver {
    @Test
    public void aSmallScreenLoadsLowPakAtTileSizeThree() throws Exception {
        startMidlet("--device", "org/microemu/device/default/low.xml");
        assertTrue(game().getWidth() < 110);
        assertEquals("/low.pak", game().pakPath);
        assertEquals(3, game().tileSize);
        assertEquals(6, game().tankPool.images[0].getWidth());
        assertFalse(allImages().contains(null));
    }
}
