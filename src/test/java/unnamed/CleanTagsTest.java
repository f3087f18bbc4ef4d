/*
 * Checks that TrackTags.cleanTags turns placeholder tag values into null and keeps real ones, and
 * that an array with fewer than four entries, or null, leaves the earlier tags as they were.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CleanTagsTest {

    /**
     * Cleans the values in title, artist, album, year order and joins the four results with '|',
     * so one comparison covers every slot; a null slot prints as 'null'.
     */
    private static String clean(String title, String artist, String album, String year) {
        TrackTags tags = new TrackTags("file:///c:/Music/a.mp3");
        tags.cleanTags(new String[] { title, artist, album, year });
        return tags.getTag(0) + "|" + tags.getTag(1) + "|" + tags.getTag(2) + "|" + tags.getTag(3);
    }

    @Test
    public void placeholdersBecomeNull() {
        assertEquals("null|null|null|null", clean("Track 07", "No Artist", "CD 2", ""));
        assertEquals("null|null|null|null", clean("<unknown>", "artist", "No Title", "Year"));
        // Matching ignores case, and a placeholder word is dropped whatever slot it sits in:
        // 'title' in the album slot goes, while 'Band' stays.
        assertEquals("null|Band|null|null", clean("TITLE", "Band", "title", "<Unknown>"));
    }

    @Test
    public void realValuesThatOnlyLookLikePlaceholdersStay() {
        assertEquals("Track|Tracker|CD Singles|1999", clean("Track", "Tracker", "CD Singles", "1999"));
        // A bare 'Track' or 'cd', and names that only begin like a placeholder, are kept; a null
        // year stays null.
        assertEquals("Track Two|No Doubt|cd|null", clean("Track Two", "No Doubt", "cd", null));
    }

    @Test
    public void tooShortInputKeepsThePreviousTags() {
        TrackTags tags = new TrackTags("file:///c:/Music/a.mp3");
        tags.cleanTags(new String[] { "Song", "Band", "Record", "2001" });
        // Neither the one-element array nor null replaces the tags from the full call, so the
        // title is still 'Song'.
        tags.cleanTags(new String[] { "Other" });
        tags.cleanTags(null);
        assertEquals("Song", tags.getTag(0));
    }
}
