/*
 * Launches with 150 songs and checks that the title menu opens with input enabled and a counter
 * shown while QuizCanvas.worker is still loading, with fewer than 150 loaded. Once worker is null
 * again, all 150 are loaded and counted and the counter is off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadingTest {

    @Test
    public void enoughSongsOpenTheTitleMenuWhileAWorkerLoadsTheRest() throws Exception {
        Phone.launch("en", 150);
        Phone.await("the title menu and the worker", () -> Phone.state() == 1 && !Phone.canvas.loading && QuizCanvas.worker != null);
        assertTrue(Phone.canvas.inputEnabled);
        assertTrue(MusicScanner.loadedCount < 150);
        assertTrue(Phone.menu().showCounter);
        Phone.awaitTitle();
        Phone.await("the worker to end", () -> QuizCanvas.worker == null);
        assertEquals(150, MusicScanner.loadedCount);
        assertEquals(150, MusicScanner.trackCount);
        assertFalse(Phone.menu().showCounter);
    }
}
