/*
 * Fills both drives with music, other file types and decoys, and checks exactly which files are
 * loaded when c:/Music exists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScanTest {

    @Test
    public void phoneMusicFolderWithSubfoldersAndCardFoldersButNoRingtonesOrOtherTypes() throws Exception {
        Phone.prepare("en");
        Songs.album(Phone.file("c:/Music/more"), 8);
        // Left out below: the ringtones folder, the .wav, a file merely named mp3, c:/Sounds, the
        // phone root and the card root; the upper-case .MP3 is kept.
        for (String path : new String[] { "c:/Music/a.mp3", "c:/Music/B.MP3", "c:/Music/ringtones/r.mp3", "c:/Music/w.wav",
                "c:/Music/mp3", "c:/Sounds/s.mp3", "c:/root.mp3", "e:/Music/c.mp3", "e:/Sounds/d.mp3", "e:/card.mp3" }) {
            Songs.write(Phone.file(path), Songs.song(path, "Artist " + path, "Album " + path, "2000"));
        }
        Phone.start();
        Phone.awaitLoaded();
        // B.MP3 sorts before a.mp3 because upper-case letters come first in String order.
        assertEquals("[c:/Music/B.MP3, c:/Music/a.mp3, c:/Music/more/song0.mp3, c:/Music/more/song1.mp3, c:/Music/more/song2.mp3,"
                + " c:/Music/more/song3.mp3, c:/Music/more/song4.mp3, c:/Music/more/song5.mp3, c:/Music/more/song6.mp3,"
                + " c:/Music/more/song7.mp3, e:/Music/c.mp3, e:/Sounds/d.mp3]", Phone.loaded());
        assertEquals(12, MusicScanner.trackCount);
    }
}
