/*
 * Starts with ten unplayable songs and waits for the worker to end, then checks that opening entry
 * 0 lowers setting 2 from "5" to "3".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class UnplayableFirstSongsTest {

    @Test
    public void songsLeftForFewerQuestionsOpenTheLoosenedSettings() throws Exception {
        Phone.startWithUnplayableSongs(10);
        Phone.await("the worker to end", () -> QuizCanvas.worker == null);
        assertEquals("5", Phone.board().getSettingValue(2));
        Phone.open(0);
        assertEquals(1, Phone.state());
        assertEquals(2, Phone.menu().state);
        assertEquals("3", Phone.board().getSettingValue(2));

        // Fire, then the right soft key: the message closes, the menu returns to state 0, and
        // entry 4's first stats value reads 8.
        Phone.keys(Phone.FIRE, Phone.RIGHT_SOFT);
        assertFalse(Phone.canvas.messageShown);
        assertEquals(0, Phone.menu().state);
        Phone.open(4);
        assertEquals(8, ((int[]) Phone.get(Phone.menu(), "stats"))[0]);
    }
}
