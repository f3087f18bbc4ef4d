package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    private static String value(int row) throws Exception {
        return Phone.board().getSettingValue(row);
    }

    @Test
    public void stepPickToggleApplyCancelAndSave() throws Exception {
        Phone.prepare("en");
        for (int i = 0; i < 12; i++) {
            // Three albums only: too few for album questions.
            Songs.write(Phone.file("c:/Music/s" + i + ".mp3"), Songs.song("Song " + i, "Band " + i, "Record " + (i % 3), "" + (1990 + i)));
        }
        Phone.start();
        Phone.awaitTitle();
        Phone.open(1);
        assertEquals(2, Phone.menu().state);

        // Two players need 14 songs of the 8 usable: the step falls back to one.
        Phone.key(Phone.RIGHT);
        assertEquals("1", value(0));
        Phone.keys(Phone.DOWN, Phone.RIGHT);
        assertEquals("10", value(1));

        // The question list greys 10 and more, the cursor wraps before them, fire applies.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(6, Phone.menu().state);
        assertEquals(3, Phone.get(Phone.menu(), "itemCount"));
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.get(Phone.menu(), "selected"));
        Phone.key(Phone.FIRE);
        assertEquals("3", value(2));

        // With three questions two players fit; three do not.
        Phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(2, Phone.get(Phone.menu(), "itemCount"));
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals("2", value(0));

        // The category list toggles with left and right; the menu key cancels, fire applies.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.RIGHT);
        assertTrue(Phone.board().isCategoryEnabled(1));
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(Phone.board().isCategoryEnabled(1));
        assertEquals("title", value(3));
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        assertEquals("mixed", value(3));

        // Albums alone can't make questions: a message, and the set before comes back.
        Phone.keys(Phone.FIRE, Phone.LEFT, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        assertTrue(Phone.canvas.messageShown);
        assertEquals(Localizer.messageTexts[7], Phone.get(Phone.canvas, "message"));
        assertTrue(Phone.board().isCategoryEnabled(0) && Phone.board().isCategoryEnabled(1) && !Phone.board().isCategoryEnabled(2));
        assertEquals("mixed", value(3));
        assertEquals("2", value(0));
        Phone.key(Phone.FIRE);

        Phone.keys(Phone.DOWN, Phone.RIGHT);
        assertEquals("Random", value(4));

        // Leaving saves; the next start reads the same settings.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu().state);
        byte[] saved = Phone.record("QuizGameSettings");
        assertArrayEquals(new byte[] { 2, 2, 0, 3, 1, 1 }, saved);
        assertArrayEquals(saved, MusicScanner.loadGameSettings());
        QuizBoard next = new QuizBoard(Phone.canvas, MusicScanner.loadGameSettings());
        for (int row = 0; row < 6; row++) {
            assertEquals(value(row), next.getSettingValue(row));
        }

        // Five players of 50 questions: no category has enough songs, and a step goes round once.
        QuizBoard tooMany = new QuizBoard(Phone.canvas, new byte[] { 5, 1, 7, 15, 0, 1 });
        tooMany.refreshSongs();
        tooMany.incrementSetting(3);
        tooMany.decrementSetting(3);
        assertEquals("mixed", tooMany.getSettingValue(3));
    }
}
