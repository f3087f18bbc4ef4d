/*
 * Checks the title menu's exit row: after four DOWN presses the MIDlet still runs, and a fifth
 * DOWN followed by FIRE destroys it.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void theExitRowQuits() throws Exception {
        Phone.startWithSongs(12);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertFalse(Phone.destroyed());
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.destroyed());
    }
}
