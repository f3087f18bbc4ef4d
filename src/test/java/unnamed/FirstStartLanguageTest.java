/*
 * Starts under the fi locale, which matches no language, and checks the language list that then
 * appears. The entry picked there, index 1, must become the active language, be saved, and give
 * the title menu its German texts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FirstStartLanguageTest {

    @Test
    public void noSavedLanguageAndNoMatchingLocaleAsksAndSavesThePick() throws Exception {
        Phone.launch("fi", 12);
        Phone.await("the language list", () -> Phone.state() == 1 && Phone.menu().state == 4 && Phone.canvas.inputEnabled);
        // While the list asks, the canvas's rightKey reads 3.
        assertEquals(3, Phone.get(Phone.canvas, "rightKey"));
        // As on the phone, the pick comes after the game thread has begun to wait for it.
        Phone.await("the game thread", () -> Phone.get(Phone.canvas, "thread") != null
                && ((Thread) Phone.get(Phone.canvas, "thread")).getState() == Thread.State.WAITING);
        // DOWN then FIRE picks the list entry at index 1.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(1, Localizer.getLanguageIndex());
        // The choice is stored as the single byte 1 in the QuizLanguageSettings record.
        assertArrayEquals(new byte[] { 1 }, Phone.record("QuizLanguageSettings"));
        Phone.awaitTitle();
        assertEquals("Spielen", Localizer.buttonTexts[0]);
    }
}
