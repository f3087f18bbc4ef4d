/*
 * Launches with four songs, too few for any settings, and checks the message shown with input
 * enabled: texts 11 and 12 joined by one space. FIRE on that message destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NotEnoughMusicTest {

    @Test
    public void tooFewSongsForAnySettingsShowAMessageWhoseDismissalQuits() throws Exception {
        Phone.launch("en", 4);
        Phone.await("the message", () -> Phone.canvas.outOfMusic && Phone.canvas.messageShown && Phone.canvas.inputEnabled);
        assertEquals(Localizer.messageTexts[11] + " " + Localizer.messageTexts[12], Phone.get(Phone.canvas, "message"));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.destroyed());
    }
}
