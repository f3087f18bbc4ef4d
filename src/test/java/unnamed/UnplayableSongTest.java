package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class UnplayableSongTest {

    @Test
    public void songsThatCantPlayAreSkippedRemovedAndTheSettingsLoosened() throws Exception {
        Phone.startWithSongs(12);
        Phone.open(1);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        Phone.play();

        // Every other song loses its audio frames and keeps its tags.
        int playing = Phone.boardInt("currentSongIndex");
        TrackTags[] tracks = MusicScanner.getTracks();
        for (int i = 0; i < tracks.length; i++) {
            if (i != playing) {
                Songs.mute(Phone.file(tracks[i].source.substring("file:///".length())));
            }
        }
        Phone.pick(Phone.correct());

        // Five are skipped with a message each; the sixth leaves too few, and the game stops.
        assertTrue(Phone.canvas.messageShown);
        assertTrue(((String) Phone.get(Phone.canvas, "message")).startsWith(Localizer.messageTexts[1] + "song"));
        assertEquals(1, Phone.state());
        assertEquals(6, MusicScanner.loadedCount);
        int removed = 0;
        for (int i = 0; i < tracks.length; i++) {
            removed += tracks[i] == null ? 1 : 0;
        }
        assertEquals(6, removed);

        // The six left are too few for title questions: the settings turn to the other categories.
        assertEquals(2, Phone.menu().state);
        assertEquals("mixed", Phone.board().getSettingValue(3));
        assertTrue(!Phone.board().isCategoryEnabled(0) && Phone.board().isCategoryEnabled(1));

        // A file name wider than the message frame is split by characters.
        Graphics g = Image.createImage(240, 320).getGraphics();
        Phone.ends("drawing a long file name", () -> {
            Phone.canvas.drawMessage(g, Localizer.messageTexts[1] + "Averyveryverylongsongfilenamewithoutanyspaces.mp3");
            return null;
        });
    }
}
