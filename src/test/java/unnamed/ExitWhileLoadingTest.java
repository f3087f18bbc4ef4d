/*
 * Launches in English with sixty songs and checks that the right soft key, pressed while the
 * loading screen is up, destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitWhileLoadingTest {

    @Test
    public void theRightSoftKeyQuitsWhileLoading() throws Exception {
        Phone.launch("en", 60);
        Phone.await("the loading screen", () -> Phone.canvas.loading);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.destroyed());
    }
}
