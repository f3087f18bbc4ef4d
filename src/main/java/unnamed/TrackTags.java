package unnamed;

/**
 * The TrackTags class represents a set of music track metadata.
 */
public final class TrackTags {

    /**
     * The String path of the source.
     */
    public String source;
    /**
     * Slots 0..3 are checked against tagNames[0..3]: title, artist, album, year.
     */
    private String[] tags;
    private final static String[] tagNames =
            new String[]{"title", "artist", "album", "year", "<unknown>",
        "track", "cd"};
    /**
     * Creates a new, empty set of tags.
     * @param source The path of the source.
     */
    public TrackTags(final String source) {
        this.source = source;
        tags = new String[4];
    }

    /**
     * Null or too-short input is ignored and the previous tags are kept. Only the first four
     * entries are copied, and placeholder values become null.
     */
    public final void cleanTags(final String[] t) {
        if (t == null) {
            return;
        }
        if (t.length < 4) {
            return;
        }
        tags[0] = t[0];
        tags[1] = t[1];
        tags[2] = t[2];
        tags[3] = t[3];
        for (int i = 0; i < 4; ++i) {
            if (tags[i] == null) {
                continue;
            }
            if (tags[i].equalsIgnoreCase("")) {
                tags[i] = null;
                continue;
            }
            // The comparison ignores case, so "No Artist" in slot 1 is cleared.
            if (tags[i].equalsIgnoreCase("no " + tagNames[i])) {
                tags[i] = null;
                continue;
            }
            if (tags[i].equalsIgnoreCase(tagNames[i])) {
                tags[i] = null;
                continue;
            }
            // Album is also cleared when it reads "title" or "no title".
            if (i == 2) {
                if (tags[i].equalsIgnoreCase(tagNames[0])) {
                    tags[i] = null;
                    continue;
                }
                if (tags[i].equalsIgnoreCase("no " + tagNames[0])) {
                    tags[i] = null;
                    continue;
                }
            }
            if (tags[i].equalsIgnoreCase(tagNames[4])) {
                tags[i] = null;
                continue;
            }
            // "Track 07" is cleared: "track" matches and "07" parses. "Track" alone is kept,
            // because the length must exceed 5.
            if (i == 0 && tags[i].length() > 5) {
                if (tags[i].substring(0, 5).equalsIgnoreCase(tagNames[5])) {
                    String tmp = tags[i].substring(5).trim();
                    try {
                        Integer.parseInt(tmp);
                        tags[i] = null;
                        continue;
                    } catch (Exception ex) {
                    }
                }
            }
            // Album values such as "CD 2" or "cd2" are cleared. Non-numeric suffixes are kept.
            if (i == 2 && tags[i].length() > 2) {
                if (tags[i].substring(0, 2).equalsIgnoreCase(tagNames[6])) {
                    String tmp = tags[i].substring(2).trim();
                    try {
                        Integer.parseInt(tmp);
                        tags[i] = null;
                        continue;
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Returns the specified tag, null if not present.
     * @param tagIndex The index of the tag, different values have
     * special meaning.
     * @return The requested tag or null if not present.
     */
    public final String getTag(int tagIndex) {
        // tagIndex must be 0..3, and any other value throws.
        return tags[tagIndex];
    }
}
