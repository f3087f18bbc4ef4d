/*
 * Plays one of seven songs, makes the other six unplayable, answers correctly, then checks that
 * the game stops at settings menu state 2, with setting 3 changed from scoreTexts[5] to
 * scoreTexts[11] and a message naming the song that failed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class UnplayableLaterSongTest {

    @Test
    public void aSongThatCantPlayAndLeavesTooFewStopsTheGameWithItsNameOverTheLoosenedSettings() throws Exception {
        // Passing false and 1 mutes the other songs rather than deleting them, so the expected
        // message uses messageTexts[1].
        leaveTooFew(false, 1);
    }

    /**
     * Seven songs, three title questions; while the first plays, the others are deleted or lose
     * their audio. why is the messageTexts index of the message: 0 can't open, 1 can't play.
     */
    static void leaveTooFew(boolean delete, int why) throws Exception {
        Phone.startWithSongs(7);
        assertEquals("3", Phone.board().getSettingValue(2));
        assertEquals(Localizer.scoreTexts[5], Phone.board().getSettingValue(3));
        Phone.open(0);
        Phone.play();
        int playing = Phone.boardInt("currentSongIndex");
        TrackTags[] tracks = MusicScanner.getTracks();
        for (int i = 0; i < 7; i++) {
            File file = Phone.file(tracks[i].source.substring("file:///".length()));
            if (i == playing) {
                continue;
            } else if (delete) {
                file.delete();
            } else {
                Songs.mute(file);
            }
        }
        Phone.pick(Phone.correct());

        assertEquals(1, Phone.state());
        assertEquals(2, Phone.menu().state);
        assertEquals(Localizer.scoreTexts[11], Phone.board().getSettingValue(3));
        assertEquals(6, MusicScanner.loadedCount);
        // The expected text is messageTexts[13], one space, then the text for why, followed
        // directly by the song name.
        assertTrue(((String) Phone.get(Phone.canvas, "message")).startsWith(Localizer.messageTexts[13] + " " + Localizer.messageTexts[why] + "song"));
        Phone.key(Phone.FIRE);
        assertFalse(Phone.canvas.messageShown);
    }
}
