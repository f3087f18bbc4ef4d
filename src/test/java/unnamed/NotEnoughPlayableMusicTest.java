/*
 * Starts with five unplayable songs, with setting 2 reading 5. Opening the game must keep state 1
 * and show messages 13, 11 and 12 joined without spaces.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NotEnoughPlayableMusicTest {

    @Test
    public void tooFewSongsLeftAtTheFirstQuestionReportNotEnoughMusicAndQuit() throws Exception {
        Phone.startWithUnplayableSongs(5);
        assertEquals("5", Phone.board().getSettingValue(2));
        Phone.open(0);
        assertEquals(1, Phone.state());
        assertEquals(Localizer.messageTexts[13] + Localizer.messageTexts[11] + Localizer.messageTexts[12],
                Phone.get(Phone.canvas, "message"));
        // The left soft key is set to 2 for this message, and pressing it quits.
        assertEquals(2, Phone.get(Phone.canvas, "leftKey"));
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(Phone.destroyed());
    }
}
