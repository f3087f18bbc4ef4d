/*
 * Picks the second entry of the language list, reached as title entry 3, and checks the effect.
 * The menu must return to state 0 at once, button and soft key texts must switch to German, and
 * index 1 must be saved as one byte.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageMenuTest {

    @Test
    public void switchesAtOnceAndSavesTheChoice() throws Exception {
        Phone.startWithSongs(12);
        Phone.open(3);
        assertEquals(4, Phone.menu().state);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(0, Phone.menu().state);
        assertEquals(1, Localizer.getLanguageIndex());
        assertEquals("Statistik", Localizer.buttonTexts[4]);
        assertEquals("Ja", Localizer.softKeyTexts[4]);
        assertArrayEquals(new byte[] { 1 }, Phone.record("QuizLanguageSettings"));
    }
}
