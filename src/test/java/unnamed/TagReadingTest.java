/*
 * Writes twelve readable files and four that should be dropped into c:/Music/formats beside eight
 * plain songs, starts the MIDlet once, and checks each file's title, artist, album and year as
 * Phone.tags joins them, null for a missing tag. The helpers at the end build TAG trailers, ASF
 * headers and MP4 atoms byte by byte; a file expected to give null is one the scanner dropped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.UnsupportedEncodingException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each tag format the scanner reads, from files in c:/Music of one MIDlet. */
public class TagReadingTest {

    /**
     * Every file must exist before the single start, since one MIDlet runs per JVM; the tests only
     * read what it loaded.
     */
    @BeforeClass
    public static void loadFormats() throws Exception {
        Phone.prepare("en");
        Songs.album(Phone.file("c:/Music"), 8);
        // ID3v2.2: three-letter frame ids with 24-bit frame sizes.
        write("v22.mp3", Songs.join(Songs.tag(2, 0, Songs.join(Songs.frame(2, "TT2", Songs.latin("Two Two")),
                Songs.frame(2, "TP1", Songs.latin("Artist 22")), Songs.frame(2, "TAL", Songs.latin("Album 22")),
                Songs.frame(2, "TYE", Songs.latin("1922")))), Songs.frames(4)));
        // Header flag 0x80 marks the tag unsynchronised: the 0 after 0xFF is stuffing the reader
        // must drop, so after encoding byte 0 the title reads as the character 0xFF followed by A.
        write("unsync.mp3", Songs.join(Songs.tag(3, 0x80, Songs.join(Songs.frame(3, "TIT2", new byte[] { 0, (byte) 0xFF, 0, 'A' }),
                Songs.frame(3, "TPE1", Songs.latin("Unsync")), Songs.frame(3, "TYER", Songs.latin("1923")))), Songs.frames(4)));
        // Encoding 1 with a byte-order mark: FF FE before a little-endian title, FE FF before a
        // big-endian artist; the TCON frame ahead of them must be skipped.
        write("utf16.mp3", Songs.join(Songs.tag(3, 0, Songs.join(Songs.frame(3, "TCON", Songs.latin("Pop")),
                Songs.frame(3, "TIT2", Songs.join(new byte[] { 1, (byte) 0xFF, (byte) 0xFE }, bytes("Gr\u00fc\u00dfe \u20ac", "UTF-16LE"))),
                Songs.frame(3, "TPE1", Songs.join(new byte[] { 1, (byte) 0xFE, (byte) 0xFF }, bytes("B\u00e4nd", "UTF-16BE"))))),
                Songs.frames(4)));
        // Flag 0x40 adds an extended header of syncsafe size 6 with one empty flag byte; after it
        // come syncsafe frame sizes, a UTF-8 title and a TDRC date of which only the year is kept.
        write("v24.mp3", Songs.join(Songs.tag(4, 0x40, Songs.join(new byte[] { 0, 0, 0, 6, 1, 0 },
                Songs.frame(4, "TIT2", Songs.encoded(3, "S\u00f8ng", "UTF-8")), Songs.frame(4, "TPE1", Songs.latin("Artist 24")),
                Songs.frame(4, "TALB", Songs.latin("Album 24")), Songs.frame(4, "TDRC", Songs.latin("2004-05-06")))),
                Songs.frames(4)));
        write("trailer.mp3", trailer("Trailer", "Artist T", "Album T", "1999"));
        write("song.wma", asf());
        write("ilst.m4a", mp4("M4A ", atom("udta", atom("meta", new byte[4], atom("ilst", item("\u00a9nam", "Ilst"),
                item("\u00a9ART", "Artist M"), item("\u00a9alb", "Album M"), item("\u00a9day", "2007-01-01"))))));
        // A meta atom straight under moov, whose ID32 atom holds 6 bytes ahead of an ID3v2.3 tag.
        write("id3.m4a", mp4("M4A ", atom("meta", new byte[4], atom("ID32", new byte[6], Songs.tag(3, 0, Songs.join(
                Songs.frame(3, "TIT2", Songs.latin("Inside")), Songs.frame(3, "TALB", Songs.latin("Album I"))))))));
        // 3GPP user data: titl and perf carry 6 bytes before their text, the title's closing NUL
        // must go, and yrrc ends in the 16-bit year 0x07D8, which is 2008.
        write("user.3gp", mp4("3gp6", atom("udta", atom("titl", new byte[6], bytes("Mobile\0", "UTF-8")),
                atom("perf", new byte[6], bytes("Artist G", "UTF-8")), atom("yrrc", new byte[] { 0, 0, 0, 0, 0x07, (byte) 0xD8 }))));
        // A free atom with a 64-bit size; zero-size atoms in user data and in ilst; no moov at all.
        write("wide.m4a", Songs.join(atom("ftyp", bytes("M4A ", "ISO-8859-1")), new byte[] { 0, 0, 0, 1, 'f', 'r', 'e', 'e', 0, 0, 0, 0, 0, 0, 0, 20 },
                new byte[4], atom("moov", atom("udta", atom("meta", new byte[4], atom("ilst", item("\u00a9nam", "Wide")))))));
        // The 8 zero bytes after titl form an atom of size 0, and the title read before it still
        // counts.
        write("zero.3gp", mp4("3gp6", atom("udta", atom("titl", new byte[6], bytes("Zero\0", "UTF-8")), new byte[8])));
        // Here the zero-size atom comes before meta, and the expected null shows that the title
        // behind it is never read.
        write("zero.m4a", mp4("M4A ", atom("udta", new byte[8], atom("meta", new byte[4], atom("ilst", item("\u00a9nam", "Zero"))))));
        write("pad.m4a", mp4("M4A ", atom("udta", atom("meta", new byte[4], atom("ilst", item("\u00a9nam", "Pad"), new byte[8])))));
        write("cut.m4a", Songs.join(atom("ftyp", bytes("M4A ", "ISO-8859-1")), atom("mdat", new byte[64])));
        write("notags.mp3", Songs.frames(8));
        write("othertags.mp3", Songs.join(Songs.tag(3, 0, Songs.frame(3, "TCON", Songs.latin("Rock"))), Songs.frames(4)));
        Phone.start();
        Phone.awaitLoaded();
    }

    @Test
    public void id3v22() {
        assertEquals("Two Two|Artist 22|Album 22|1922", Phone.tags("v22.mp3"));
    }

    @Test
    public void id3v23UnsynchronisedAndUtf16WithEitherByteOrder() {
        assertEquals("\u00ffA|Unsync|null|1923", Phone.tags("unsync.mp3"));
        assertEquals("Gr\u00fc\u00dfe \u20ac|B\u00e4nd|null|null", Phone.tags("utf16.mp3"));
    }

    @Test
    public void id3v24WithExtendedHeaderAndUtf8() {
        assertEquals("S\u00f8ng|Artist 24|Album 24|2004", Phone.tags("v24.mp3"));
    }

    @Test
    public void tagTrailer() {
        assertEquals("Trailer|Artist T|Album T|1999", Phone.tags("trailer.mp3"));
    }

    @Test
    public void asfTitleAuthorAlbumAndYear() {
        assertEquals("Windows|Artist W|Album W|2005", Phone.tags("song.wma"));
    }

    @Test
    public void mp4ItemListAndId3InsideMeta() {
        assertEquals("Ilst|Artist M|Album M|2007", Phone.tags("ilst.m4a"));
        assertEquals("Inside|null|Album I|null", Phone.tags("id3.m4a"));
    }

    @Test
    public void threeGppUserData() {
        assertEquals("Mobile|Artist G|null|2008", Phone.tags("user.3gp"));
    }

    @Test
    public void mp4AtomSizesOf64BitsOrZeroAndFilesWithoutMoov() {
        assertEquals("Wide|null|null|null", Phone.tags("wide.m4a"));
        assertEquals("Zero|null|null|null", Phone.tags("zero.3gp"));
        assertEquals("Pad|null|null|null", Phone.tags("pad.m4a"));
        assertNull(Phone.tags("zero.m4a"));
        assertNull(Phone.tags("cut.m4a"));
    }

    @Test
    public void filesWithoutTheFourTagsAreDropped() {
        assertNull(Phone.tags("notags.mp3"));
        assertNull(Phone.tags("othertags.mp3"));
        // The eight plain songs plus the twelve format files not expected to give null; the four
        // that do give null are not counted.
        assertEquals(8 + 12, MusicScanner.loadedCount);
    }

    private static void write(String name, byte[] data) throws Exception {
        Songs.write(Phone.file("c:/Music/formats/" + name), data);
    }

    static byte[] bytes(String text, String charset) {
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** MPEG frames followed by a 128-byte TAG trailer. */
    static byte[] trailer(String title, String artist, String album, String year) {
        // Title, artist and album take 30 zero-padded bytes at offsets 3, 33 and 63, the year 4 at
        // 93; the block ends the file, after the frames.
        byte[] tag = new byte[128];
        tag[0] = 'T';
        tag[1] = 'A';
        tag[2] = 'G';
        String[] fields = { title, artist, album, year };
        int[] at = { 3, 33, 63, 93 };
        for (int i = 0; i < 4; i++) {
            byte[] b = bytes(fields[i], "ISO-8859-1");
            System.arraycopy(b, 0, tag, at[i], b.length);
        }
        return Songs.join(Songs.frames(8), tag);
    }

    /**
     * Little-endian, low byte first: le(258, 2) gives {2, 1}.
     */
    private static byte[] le(long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    private static byte[] guid(int... values) {
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * The 64-bit little-endian size counts the 24-byte GUID and size header as well as the body.
     */
    private static byte[] asfObject(byte[] guid, byte[] body) {
        return Songs.join(guid, le(24 + body.length, 8), body);
    }

    /**
     * Little-endian UTF-16 with its closing NUL: "Pop" gives 8 bytes, the length the descriptors
     * record.
     */
    private static byte[] utf16(String text) {
        return bytes(text + "\0", "UTF-16LE");
    }

    /**
     * Name length, name, value type 0 for text, value length and value, in the order the extended
     * content description lists them.
     */
    private static byte[] descriptor(String name, String value) {
        return Songs.join(le(utf16(name).length, 2), utf16(name), le(0, 2), le(utf16(value).length, 2), utf16(value));
    }

    /** An ASF header with a content description and an extended content description. */
    private static byte[] asf() {
        // Five 16-bit lengths, for title, author and three zero ones, then the title and author
        // strings.
        byte[] content = asfObject(guid(0x33, 0x26, 0xB2, 0x75, 0x8E, 0x66, 0xCF, 0x11, 0xA6, 0xD9, 0x00, 0xAA, 0x00, 0x62, 0xCE, 0x6C),
                Songs.join(le(utf16("Windows").length, 2), le(utf16("Artist W").length, 2), new byte[6], utf16("Windows"),
                        utf16("Artist W")));
        // Three descriptors: the genre must be ignored, while the album title and the year fill
        // the two remaining fields.
        byte[] extended = asfObject(guid(0x40, 0xA4, 0xD0, 0xD2, 0x07, 0xE3, 0xD2, 0x11, 0x97, 0xF0, 0x00, 0xA0, 0xC9, 0x5E, 0xA8, 0x50),
                Songs.join(le(3, 2), descriptor("WM/Genre", "Pop"), descriptor("WM/AlbumTitle", "Album W"), descriptor("WM/Year", "2005")));
        // The header body: a 32-bit count of the two child objects and two reserved bytes ahead of
        // them.
        byte[] body = Songs.join(le(2, 4), new byte[] { 1, 2 }, content, extended);
        return asfObject(guid(0x30, 0x26, 0xB2, 0x75, 0x8E, 0x66, 0xCF, 0x11, 0xA6, 0xD9, 0x00, 0xAA, 0x00, 0x62, 0xCE, 0x6C), body);
    }

    /**
     * The 32-bit big-endian size counts the 8-byte header, so an empty body gives a size of 8.
     */
    private static byte[] atom(String type, byte[]... body) {
        byte[] content = Songs.join(body);
        int n = 8 + content.length;
        return Songs.join(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n }, bytes(type, "ISO-8859-1"), content);
    }

    /**
     * The data atom's 8 bytes give type 1, UTF-8 text, and a zero locale.
     */
    private static byte[] item(String type, String text) {
        return atom(type, atom("data", new byte[] { 0, 0, 0, 1, 0, 0, 0, 0 }, bytes(text, "UTF-8")));
    }

    /** An ftyp atom of the given brand and a moov atom holding children. */
    private static byte[] mp4(String brand, byte[]... children) {
        // ftyp holds the major brand, a zero minor version and the same brand again as the only
        // compatible brand.
        return Songs.join(atom("ftyp", bytes(brand, "ISO-8859-1"), new byte[4], bytes(brand, "ISO-8859-1")), atom("moov", children));
    }
}
