/*
 * Launches under the de locale and checks that German, index 1, is chosen without asking, so the
 * button and soft key texts come up in German.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocaleTest {

    @Test
    public void aLocaleNamingALanguageFilePicksItWithoutAsking() throws Exception {
        Phone.launch("de", 12);
        Phone.awaitTitle();
        assertEquals(1, Localizer.getLanguageIndex());
        assertEquals("Spielen", Localizer.buttonTexts[0]);
        assertEquals("Beenden", Localizer.softKeyTexts[6]);
    }
}
