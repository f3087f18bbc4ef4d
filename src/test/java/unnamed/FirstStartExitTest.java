/*
 * Launches with a null locale, waits for the language list (state 1, menu state 4, input enabled),
 * and checks that the right soft key there destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartExitTest {

    @Test
    public void theExitKeyOnTheFirstLanguageListQuits() throws Exception {
        Phone.launch(null, 12);
        Phone.await("the language list", () -> Phone.state() == 1 && Phone.menu().state == 4 && Phone.canvas.inputEnabled);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.destroyed());
    }
}
