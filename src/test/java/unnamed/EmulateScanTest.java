/*
 * With EMULATE: true in the descriptor, the scan reads root1 instead of the phone's music folder.
 * It loads the six album songs in order and leaves out both root1/trailer.mp3 and the c:/Music
 * song.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EmulateScanTest {

    @Test
    public void emulateScansRoot1AndSkipsTrailerTags() throws Exception {
        Phone.prepare("en");
        Songs.album(Phone.file("root1"), 6);
        Songs.write(Phone.file("root1/trailer.mp3"), TagReadingTest.trailer("T", "A", "B", "1999"));
        Songs.write(Phone.file("c:/Music/m.mp3"), Songs.song("M", "M", "M", "2000"));
        Phone.start(Phone.jadWith("EMULATE: true\n"));
        Phone.awaitLoaded();
        assertEquals("[root1/song0.mp3, root1/song1.mp3, root1/song2.mp3, root1/song3.mp3, root1/song4.mp3, root1/song5.mp3]",
                Phone.loaded());
    }
}
