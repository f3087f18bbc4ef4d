package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** Builds music files for the tests: tags in each format the scanner reads, and MPEG frames. */
final class Songs {

    private Songs() {
    }

    /** n silent MPEG-1 Layer III frames, 128 kbit/s at 44.1 kHz: 417 bytes, 26 ms each. */
    static byte[] frames(int n) {
        byte[] out = new byte[417 * n];
        for (int i = 0; i < n; i++) {
            out[417 * i] = (byte) 0xFF;
            out[417 * i + 1] = (byte) 0xFB;
            out[417 * i + 2] = (byte) 0x90;
            out[417 * i + 3] = (byte) 0x64;
        }
        return out;
    }

    /** An ID3v2.3 song with title, artist, album and year, followed by a few frames. */
    static byte[] song(String title, String artist, String album, String year) {
        return join(tag(3, 0, join(frame(3, "TIT2", latin(title)), frame(3, "TPE1", latin(artist)),
                frame(3, "TALB", latin(album)), frame(3, "TYER", latin(year)))), frames(8));
    }

    /** An ID3v2 header of the given version and flags before body. */
    static byte[] tag(int version, int flags, byte[] body) {
        return join(new byte[] { 'I', 'D', '3', (byte) version, 0, (byte) flags }, syncsafe(body.length), body);
    }

    /** One frame: a 3-character id with a 24-bit size (2.2), a 32-bit size (2.3) or a syncsafe size (2.4). */
    static byte[] frame(int version, String id, byte[] content) {
        int n = content.length;
        byte[] head;
        if (version == 2) {
            head = new byte[] { 0, 0, 0, (byte) (n >> 16), (byte) (n >> 8), (byte) n };
        } else {
            head = join(new byte[4], version == 3 ? new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n }
                    : syncsafe(n), new byte[2]);
        }
        for (int i = 0; i < id.length(); i++) {
            head[i] = (byte) id.charAt(i);
        }
        return join(head, content);
    }

    static byte[] latin(String text) {
        return encoded(0, text, "ISO-8859-1");
    }

    static byte[] encoded(int encoding, String text, String charset) {
        try {
            return join(new byte[] { (byte) encoding }, text.getBytes(charset));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] syncsafe(int n) {
        return new byte[] { (byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f), (byte) ((n >> 7) & 0x7f), (byte) (n & 0x7f) };
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Cuts the song in file back to its ID3v2 tag, so that no player can play it. */
    static void mute(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        write(file, Arrays.copyOf(data, 10 + ((data[8] & 0x7f) << 7) + (data[9] & 0x7f)));
    }

    /** count songs named song0.mp3... in dir, each with its own title, artist, album and year. */
    static void album(File dir, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            write(new File(dir, "song" + i + ".mp3"), song("Title " + (char) ('A' + i), "Artist " + i, "Album " + i, "" + (1980 + i)));
        }
    }
}
