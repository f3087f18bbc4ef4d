/*
 * With neither c:/Music nor e:/Music, the scanner takes c:/Sounds and the card from its root down,
 * while c:/root.mp3 and the card's ringtones folder stay out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScanFallbackTest {

    @Test
    public void withoutMusicFoldersPhoneSoundsAndTheCardRootAreScanned() throws Exception {
        Phone.prepare("en");
        Songs.album(Phone.file("c:/Sounds"), 8);
        for (String path : new String[] { "c:/root.mp3", "e:/card.mp3", "e:/sub/card.mp3", "e:/ringtones/r.mp3" }) {
            Songs.write(Phone.file(path), Songs.song(path, "Artist " + path, "Album " + path, "2000"));
        }
        Phone.start();
        Phone.awaitLoaded();
        // Phone.loaded sorts the paths, so the scan's order does not matter here.
        assertEquals("[c:/Sounds/song0.mp3, c:/Sounds/song1.mp3, c:/Sounds/song2.mp3, c:/Sounds/song3.mp3, c:/Sounds/song4.mp3,"
                + " c:/Sounds/song5.mp3, c:/Sounds/song6.mp3, c:/Sounds/song7.mp3, e:/card.mp3, e:/sub/card.mp3]", Phone.loaded());
    }
}
