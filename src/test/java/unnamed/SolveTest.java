/*
 * With only 8 songs the starting settings ask for too many, so the board loosens them, to 3
 * questions here, and stores the loosened bytes in QuizGameSettings.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SolveTest {

    @Test
    public void tooFewSongsForTheSettingsLoosenThemAndSaveThem() throws Exception {
        Phone.startWithSongs(8);
        assertFalse(Phone.canvas.outOfMusic);
        assertEquals("3", Phone.board().getSettingValue(2));
        assertArrayEquals(new byte[] { 1, 1, 0, 1, 0, 1 }, Phone.record("QuizGameSettings"));
    }
}
