package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Loads 12 songs, two of them with a single tag, and checks the statistics screen: 12 songs, 10
 * titles, then for artist, album and year the songs having one and the distinct values.
 */
public class StatisticsTest {

    @Test
    public void countsSongsTagsAndDistinctValues() throws Exception {
        Phone.prepare("en");
        for (int i = 0; i < 10; i++) {
            Songs.write(Phone.file("c:/Music/s" + i + ".mp3"), Songs.song("Song " + i, "Band " + (i % 4), "Record " + (i % 2), "" + (1990 + i)));
        }
        Songs.write(Phone.file("c:/Music/untitled.mp3"), Songs.join(Songs.tag(3, 0, Songs.frame(3, "TPE1", Songs.latin("band 1"))),
                Songs.frames(4)));
        Songs.write(Phone.file("c:/Music/year.mp3"), Songs.join(Songs.tag(3, 0, Songs.frame(3, "TYER", Songs.latin("1990"))),
                Songs.frames(4)));
        Phone.start();
        Phone.awaitTitle();
        Phone.open(4);
        assertEquals(5, Phone.menu().state);
        // Artists give 4, not 5, since "band 1" counts with "Band 1"; the year 1990 appears twice,
        // so there are 10 distinct years.
        assertArrayEquals(new int[] { 12, 10, 11, 4, 10, 2, 11, 10 }, (int[]) Phone.get(Phone.menu(), "stats"));
    }
}
