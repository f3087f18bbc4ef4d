/*
 * Checks that the fileconn.dir.music property points the song scan at c:/Songs: its six songs
 * load, and a song in c:/Music does not.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicDirTest {

    @Test
    public void theMusicFolderPropertyNamesThePhoneFolder() throws Exception {
        Phone.prepare("en");
        System.setProperty("fileconn.dir.music", "file:///c:/Songs/");
        Songs.album(Phone.file("c:/Songs"), 6);
        // This song is in the list only if c:/Music is scanned instead of c:/Songs.
        Songs.write(Phone.file("c:/Music/m.mp3"), Songs.song("M", "M", "M", "2000"));
        Phone.start();
        Phone.awaitLoaded();
        assertEquals("[c:/Songs/song0.mp3, c:/Songs/song1.mp3, c:/Songs/song2.mp3, c:/Songs/song3.mp3, c:/Songs/song4.mp3,"
                + " c:/Songs/song5.mp3]", Phone.loaded());
    }
}
