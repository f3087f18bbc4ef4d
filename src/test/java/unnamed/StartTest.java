/*
 * Starts with 40 songs, lets the splash bar pass 20, skips it with a key, then follows loading
 * through to the title menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashFillsAndAKeySkipsItThenLoadingThenTitleMenu() throws Exception {
        Phone.launch("en", 40);
        Phone.await("the bar filling", () -> Phone.state() == 0 && ((Integer) Phone.get(Phone.canvas, "progress")).intValue() >= 20);
        int progress = ((Integer) Phone.get(Phone.canvas, "progress")).intValue();
        // A digit key skips the splash: state moves to 1 at once, before the bar is full.
        Phone.key('5');
        assertEquals(1, Phone.state());
        assertTrue("skipped at " + progress, progress < 100);
        Phone.await("the loading screen", () -> Phone.canvas.loading);
        Phone.awaitTitle();
        assertEquals(0, Phone.menu().state);
        assertEquals(40, MusicScanner.loadedCount);
    }
}
