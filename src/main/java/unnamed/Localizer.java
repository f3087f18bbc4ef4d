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
     * This default is replaced by the count read from the application properties in initialize.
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
     * ix must be in 0..languageCount-1. The index is stored before loading, so it changes even if
     * the load fails. Load errors are printed, not thrown.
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

    public static Localizer getInstance() {
        if (instance == null) {
            instance = new Localizer();
        }
        return instance;
    }
    public final static String[] optionTexts = new String[8];
    public final static String[] buttonTexts = new String[6];
    public final static String[] quizTexts = new String[9];
    public final static String[] scoreTexts = new String[13];
    public final static String[] questionTexts = new String[15];
    public final static String[] answerTexts = new String[8];
    public final static String[] hintTexts = new String[3];
    public final static String[] messageTexts = new String[7];
    public final static String[] errorTexts = new String[8];
    public final static String[] headerTexts = new String[9];
    public final static String[] sectionTexts = new String[20];

    private boolean loadLanguage(String fileName) throws IOException {
        System.out.println("Loading language " + fileName);

        // At most 124 kept lines fit here. A longer file fails with an exception partway through
        // the load, before any text array is filled.
        lines = new String[124];
        boolean exitLine = false;
        stream = null;
        stream = this.getClass().getResourceAsStream("/" + fileName + ".txt");
        if (stream == null) {
            System.out.println("Couldn't find " + fileName + ".txt");
            // A missing file leaves every text array holding the previous language's strings.
            return false;
        }

        //* now reading language file
        reader = new InputStreamReader(stream, "UTF-8");
        int ct = 0;
        buffer = new StringBuffer(500);
        try {
            // The reader always runs one character ahead: current holds the next unread character.
            current = reader.read();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        while (exitLine == false) {
            // Reads one line from the text file
            while (current != '\n' && current != '\r') {
                if (current != -1) {
                    buffer.append((char) current);
                    current = reader.read();
                } else {
                    exitLine = true;
                    break;
                }
            }
            // Blank lines do not advance ct, so they never shift the positions used below.
            if (buffer.length() == 0 && exitLine == false) {
                // Skip an empty line
                current = reader.read();
                continue;
            } else if (buffer.length() == 0 && exitLine == true) {
                // At the end of the file
                break;
            }
            final String text = buffer.toString();
            // Skip comments and label lines; keep the text after the last tab
            if (text.startsWith("//") == false
                    && text.startsWith("LABEL") == false) {
                // Comment and LABEL lines are not counted either. lines[k] is the (k+1)th kept
                // line. For "KEY\tHello" the stored text is "Hello"; a line with no tab is stored
                // whole.
                ++ct;
                lines[ct-1] = text.substring(
                        text.lastIndexOf('\t') + 1);
            }
            buffer.setLength(0);
            current = reader.read();
            // A last line without a trailing newline is still stored before the loop exits.
            if (exitLine == true) {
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

        questionTexts[0] = lines[8];
        questionTexts[1] = lines[5];
        questionTexts[2] = lines[6];
        questionTexts[3] = lines[7];
        questionTexts[4] = lines[78];
        questionTexts[5] = lines[77];
        questionTexts[6] = lines[75];
        questionTexts[7] = lines[62];
        questionTexts[8] = lines[76];
        questionTexts[9] = lines[64];
        questionTexts[10] = lines[74];
        questionTexts[11] = lines[42];
        questionTexts[12] = lines[43];
        questionTexts[13] = lines[0];
        questionTexts[14] = lines[13];

        answerTexts[0] = lines[89];
        answerTexts[1] = lines[80];
        answerTexts[2] = lines[81];
        answerTexts[3] = lines[83];
        answerTexts[4] = lines[79];
        answerTexts[5] = lines[86];
        answerTexts[6] = lines[84];
        answerTexts[7] = lines[88];
        
        hintTexts[0]=lines[56];
        hintTexts[1]=lines[46];
        hintTexts[2]=lines[37];

        messageTexts[0]=lines[97];
        messageTexts[1]=lines[90];
        messageTexts[2]=lines[95];
        messageTexts[3]=lines[96];
        messageTexts[4]=lines[99];
        messageTexts[5]=lines[94];
        messageTexts[6]=lines[92];

        errorTexts[0]=lines[105];
        errorTexts[1]=lines[107];
        errorTexts[2]=lines[103];
        errorTexts[3]=lines[101];
        errorTexts[4]=lines[111];
        errorTexts[5]=lines[109];
        errorTexts[6]=lines[108];
        errorTexts[7]=lines[110];

        // A missing line leaves a null here, which string concatenation turns into the text
        // "null", or "#null" with the prefix.
        headerTexts[0]="#"+lines[54];
        headerTexts[1]=lines[61]+" "+lines[58];
        headerTexts[2]="";
        headerTexts[3]=lines[59];
        headerTexts[4]="";
        headerTexts[5]="#"+lines[55];
        headerTexts[6]=lines[57];
        headerTexts[7]="";
        headerTexts[8]=lines[60];

        sectionTexts[0]="#"+lines[45];
        sectionTexts[1]=lines[47];
        sectionTexts[2]="";
        // These '#' entries use the same lines as quizTexts[0..5], so the two always match.
        sectionTexts[3]="#"+lines[22];
        sectionTexts[4]=lines[50];
        sectionTexts[5]="";
        sectionTexts[6]="#"+lines[29];
        sectionTexts[7]=lines[51];
        sectionTexts[8]="";
        sectionTexts[9]="#"+lines[17];
        sectionTexts[10]=lines[52];
        sectionTexts[11]="";
        sectionTexts[12]="#"+lines[31];
        sectionTexts[13]=lines[53];
        sectionTexts[14]="";
        sectionTexts[15]="#"+lines[14];
        sectionTexts[16]=lines[48];
        sectionTexts[17]="";
        sectionTexts[18]="#"+lines[19];
        sectionTexts[19]=lines[49];

        optionTexts[0]="#"+lines[34];
        optionTexts[1]=lines[39];
        optionTexts[2]="";
        optionTexts[3]="#"+lines[35];
        optionTexts[4]=lines[40];
        optionTexts[5]="";
        optionTexts[6]="#"+lines[36];
        optionTexts[7]=lines[41]+" "+ lines[38];

        // The raw line array is dropped after distribution so it can be collected.
        lines=null;
        System.gc();
        return true;

    }
}
