package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocaleTest {

    @Test
    public void aLocaleNamingALanguageFilePicksItWithoutAsking() throws Exception {
        Phone.prepare("de");
        Songs.album(Phone.file("c:/Music"), 12);
        Phone.start();
        Phone.awaitTitle();
        assertEquals(1, Localizer.getLanguageIndex());
        assertEquals("Spielen", Localizer.buttonTexts[0]);
        assertEquals("Beenden", Localizer.messageTexts[6]);
    }
}
