/*
 * Loads one language's UI strings from a UTF-8 text resource and places them into public static
 * arrays that other code reads. MusicQuiz first fills languageCount, localeFiles and localeNames
 * from the application properties. After that, setLanguage(ix) records ix and loads
 * localeFiles[ix] with ".txt" added, from the JAR root. The loader skips empty lines and lines
 * starting with "//" or "LABEL". It keeps the text after each line's last tab, numbering the kept
 * lines from 0. Fixed positions in that numbering then fill each text array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The Localizer class reads language strings from a text file at run-time.
 * It is a singleton.
 */
public final class Localizer {

    /**
     * Starts at 2 but is overwritten by MusicQuiz.initialize with the number of localename
     * properties found.
     */
    public static int languageCount = 2;
    public static String[] localeFiles;
    public static String[] localeNames;
    private static String[] lines = null;
    private InputStreamReader reader;
    private InputStream stream = null;
    private StringBuffer buffer;
    private int current;
    private static Localizer instance = null;
    /**
     * Stays -1 until setLanguage is first called.
     */
    private static int index = -1;

    private Localizer() {
    }

    public static int getLanguageIndex() {
        return index;
    }

    /**
     * ix must be within localeFiles. Load failures are printed rather than thrown. A missing file
     * returns false, so the arrays keep any strings from an earlier load.
     */
    public final void setLanguage(int ix) {
        System.out.println("setting language no " +ix+" which is "+ localeFiles[ix] + " " + localeNames[ix]);
        index=ix;
        try {
            loadLanguage(localeFiles[ix]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Created lazily on the first call; the MusicQuiz constructor makes that call.
     */
    public static Localizer getInstance() {
        if (instance == null) {
            instance = new Localizer();
        }
        return instance;
    }
    public final static String[] keysHelpTexts = new String[8];
    public final static String[] buttonTexts = new String[6];
    public final static String[] quizTexts = new String[9];
    public final static String[] scoreTexts = new String[13];
    public final static String[] messageTexts = new String[15];
    public final static String[] resultTexts = new String[8];
    public final static String[] helpTexts = new String[3];
    public final static String[] softKeyTexts = new String[7];
    public final static String[] statsTexts = new String[8];
    public final static String[] playHelpTexts = new String[9];
    public final static String[] settingsHelpTexts = new String[20];

    private boolean loadLanguage(String fileName) throws IOException {
        System.out.println("Loading language " + fileName);

        // Has room for 124 kept lines. A 125th kept line throws ArrayIndexOutOfBoundsException,
        // which setLanguage catches and prints.
        lines = new String[124];
        boolean endOfFile = false;
        stream = null;
        // A localefile value such as "lang1" is looked up as "/lang1.txt".
        stream = this.getClass().getResourceAsStream("/" + fileName + ".txt");
        if (stream == null) {
            System.out.println("Couldn't find " + fileName + ".txt");
            return false;
        }

        //* now reading language file
        reader = new InputStreamReader(stream, "UTF-8");
        int ct = 0;
        buffer = new StringBuffer(500);
        try {
            // Reads the first character ahead, because each pass of the loop expects current to
            // hold the next unread character.
            current = reader.read();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        while (endOfFile == false) {
            // Reads one line from the text file
            while (current != '\n' && current != '\r') {
                if (current != -1) {
                    buffer.append((char) current);
                    current = reader.read();
                } else {
                    endOfFile = true;
                    break;
                }
            }
            // Reads past the terminator of an empty line; the buffer is already empty, so nothing
            // is stored.
            if (buffer.length() == 0 && endOfFile == false) {
                // Skip an empty line
                current = reader.read();
                continue;
            } else if (buffer.length() == 0 && endOfFile == true) {
                // At the end of the file
                break;
            }
            final String text = buffer.toString();
            // Skip comments and label lines; keep the text after the last tab
            if (text.startsWith("//") == false
                    && text.startsWith("LABEL") == false) {
                // Only kept lines advance ct, so the fixed positions below ignore comments, labels
                // and blank lines. Adding or removing one kept line shifts every later position.
                ++ct;
                lines[ct-1] = text.substring(
                        text.lastIndexOf('\t') + 1);
            }
            buffer.setLength(0);
            current = reader.read();
            // The last line is stored even without a trailing newline; the loop exits only after
            // that.
            if (endOfFile == true) {
                break;
            }

        }
        reader.close();

        // Distribute the loaded lines by position into the text arrays
        buttonTexts[0] = lines[69];
        buttonTexts[1] = lines[68];
        buttonTexts[2] = lines[65];
        buttonTexts[3] = lines[66];
        buttonTexts[4] = lines[70];
        buttonTexts[5] = lines[92];

        quizTexts[0] = lines[22];
        quizTexts[1] = lines[29];
        quizTexts[2] = lines[17];
        quizTexts[3] = lines[31];
        quizTexts[4] = lines[14];
        quizTexts[5] = lines[19];
        quizTexts[6] = lines[73];
        quizTexts[7] = lines[72];
        quizTexts[8] = lines[26];

        scoreTexts[0] = lines[21];
        scoreTexts[1] = lines[25];
        scoreTexts[2] = lines[27];
        scoreTexts[3] = lines[24];
        scoreTexts[4] = lines[23];
        scoreTexts[5] = lines[30];
        scoreTexts[6] = lines[11];
        scoreTexts[7] = lines[10];
        scoreTexts[8] = lines[32];
        scoreTexts[9] = lines[12];
        scoreTexts[10] = lines[16];
        scoreTexts[11] = lines[15];
        scoreTexts[12] = lines[18];

        messageTexts[0] = lines[8];
        messageTexts[1] = lines[5];
        messageTexts[2] = lines[6];
        messageTexts[3] = lines[7];
        messageTexts[4] = lines[78];
        messageTexts[5] = lines[77];
        messageTexts[6] = lines[75];
        messageTexts[7] = lines[62];
        messageTexts[8] = lines[76];
        messageTexts[9] = lines[64];
        messageTexts[10] = lines[74];
        messageTexts[11] = lines[42];
        messageTexts[12] = lines[43];
        messageTexts[13] = lines[0];
        messageTexts[14] = lines[13];

        resultTexts[0] = lines[89];
        resultTexts[1] = lines[80];
        resultTexts[2] = lines[81];
        resultTexts[3] = lines[83];
        resultTexts[4] = lines[79];
        resultTexts[5] = lines[86];
        resultTexts[6] = lines[84];
        resultTexts[7] = lines[88];
        
        helpTexts[0]=lines[56];
        helpTexts[1]=lines[46];
        helpTexts[2]=lines[37];

        softKeyTexts[0]=lines[97];
        softKeyTexts[1]=lines[90];
        softKeyTexts[2]=lines[95];
        softKeyTexts[3]=lines[96];
        softKeyTexts[4]=lines[99];
        softKeyTexts[5]=lines[94];
        softKeyTexts[6]=lines[92];

        statsTexts[0]=lines[105];
        statsTexts[1]=lines[107];
        statsTexts[2]=lines[103];
        statsTexts[3]=lines[101];
        statsTexts[4]=lines[111];
        statsTexts[5]=lines[109];
        statsTexts[6]=lines[108];
        statsTexts[7]=lines[110];

        // The help arrays are built from groups of a "#"-prefixed line, a body line and an empty
        // string.
        playHelpTexts[0]="#"+lines[54];
        // Joins two kept lines with a space into one entry; keysHelpTexts[7] does the same.
        playHelpTexts[1]=lines[61]+" "+lines[58];
        playHelpTexts[2]="";
        playHelpTexts[3]=lines[59];
        playHelpTexts[4]="";
        playHelpTexts[5]="#"+lines[55];
        playHelpTexts[6]=lines[57];
        playHelpTexts[7]="";
        playHelpTexts[8]=lines[60];

        settingsHelpTexts[0]="#"+lines[45];
        settingsHelpTexts[1]=lines[47];
        settingsHelpTexts[2]="";
        settingsHelpTexts[3]="#"+lines[22];
        settingsHelpTexts[4]=lines[50];
        settingsHelpTexts[5]="";
        settingsHelpTexts[6]="#"+lines[29];
        settingsHelpTexts[7]=lines[51];
        settingsHelpTexts[8]="";
        settingsHelpTexts[9]="#"+lines[17];
        settingsHelpTexts[10]=lines[52];
        settingsHelpTexts[11]="";
        settingsHelpTexts[12]="#"+lines[31];
        settingsHelpTexts[13]=lines[53];
        settingsHelpTexts[14]="";
        settingsHelpTexts[15]="#"+lines[14];
        settingsHelpTexts[16]=lines[48];
        settingsHelpTexts[17]="";
        settingsHelpTexts[18]="#"+lines[19];
        settingsHelpTexts[19]=lines[49];

        keysHelpTexts[0]="#"+lines[34];
        keysHelpTexts[1]=lines[39];
        keysHelpTexts[2]="";
        keysHelpTexts[3]="#"+lines[35];
        keysHelpTexts[4]=lines[40];
        keysHelpTexts[5]="";
        keysHelpTexts[6]="#"+lines[36];
        keysHelpTexts[7]=lines[41]+" "+ lines[38];

        // Drops the temporary array so that only the text arrays keep the loaded strings.
        lines=null;
        System.gc();
        return true;

    }
}
