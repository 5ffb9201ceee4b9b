/*
 * Starts the MIDlet on the default device. It checks that the splash picks the high pack with
 * every image loaded and that key 1 brings up the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends GameDriver {
    @Test
    public void splashLoadsEveryResourceAndAKeyBringsUpTheTitle() throws Exception {
        startMidlet();
        assertEquals(SPLASH, game().screenState);
        assertEquals("/high.pak", game().pakPath);
        assertFalse(allImages().contains(null));
        press(Canvas.KEY_NUM1);
        waitFor(() -> game().screenState == TITLE);
    }
}
