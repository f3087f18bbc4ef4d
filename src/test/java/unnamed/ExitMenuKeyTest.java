/*
 * Checks that the right soft key on the title menu, with twelve songs loaded, destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitMenuKeyTest {

    @Test
    public void theMenuKeyOnTheTitleMenuQuits() throws Exception {
        Phone.startWithSongs(12);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.destroyed());
    }
}
