package unnamed;

import com.sonyericsson.musicquiz.MusicQuiz;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * MusicScanner class that scans for music folders,
 * gets the supported types of audio files and
 * starts loading the tracks.
 */
public final class MusicScanner {

	/**
	 * Array of loaded tracks
	 */
	private static TrackTags[] tracks = null;

	/**
	 * Array determining, which tracks are loaded
	 */
	private static boolean[] trackLoaded = null;

	/**
	 * The loading process was stopped
	 */
	private static boolean stopped = false;

	/**
	 * The loading process was paused
	 */
	private static boolean paused = false;

	/**
	 * Game settings record store was opened
	 */
	public static boolean settingsLoaded = false;

	/**
	 * Number of tracks found
	 */
	public static int trackCount = 0;

	/**
	 * Number of loaded tracks
	 */
	public static int loadedCount = 0;

	/**
	 * Array of supported types of music files
	 */
	public static boolean[] supportedTypes = null;

	/**
	 * Directory to skip while scanning (the ringtones folder)
	 */
	private static String skipDir;

	/**
	 * Vector of paths to found music files
	 */
	private static Vector trackPaths = null;

	/**
	 * GUID of the ASF object holding title and author
	 */
	private static byte[] asfTitleGuid = { 0x33, 0x26, -78, 0x75, -114, 0x66,
			-49, 0x11, -90, -39, 0x00, -86, 0x00, 0x62, -50, 0x6c };

	/**
	 * GUID of the ASF object holding the content descriptors
	 */
	private static byte[] asfContentGuid = { 0x40, -92, -48, -46, 7, -29, -46,
			0x11, -105, -16, 0x00, -96, -55, 0x5e, -88, 0x50 };

	/**
	 * Gets the supported types of music files
	 * and scans the music directories.
	 */
	public static void scanFolders() {

		// Computed once per run; later scans reuse the flags.
		if (supportedTypes == null) {
			// get supported types of audio files
			supportedTypes = new boolean[5];
			/*
			 * 0 - audio/mpeg - 1 - audio/x-ms-wma - 2 - audio/3gpp - 3 -
			 * audio/3gpp2 - 4 - audio/mp4
			 */
			supportedTypes[0] = supportedTypes[1] = supportedTypes[2] = supportedTypes[3] = supportedTypes[4] = false;
			// Null asks for the types of all protocols. Each flag is set at most once.
			String[] contentTypes = Manager.getSupportedContentTypes(null);
			for (int i = 0; i < contentTypes.length; i++) {
				if (!supportedTypes[0]
						&& contentTypes[i].equalsIgnoreCase("audio/mpeg")) {
					supportedTypes[0] = true;
				} else if (!supportedTypes[1]
						&& contentTypes[i].equalsIgnoreCase("audio/x-ms-wma")) {
					supportedTypes[1] = true;
				} else if (!supportedTypes[2]
						&& contentTypes[i].equalsIgnoreCase("audio/3gpp")) {
					supportedTypes[2] = true;
				} else if (!supportedTypes[3]
						&& contentTypes[i].equalsIgnoreCase("audio/3gpp2")) {
					supportedTypes[3] = true;
				} else if (!supportedTypes[4]
						&& contentTypes[i].equalsIgnoreCase("audio/mp4")) {
					supportedTypes[4] = true;
				}
			}
		}

		// get music directories on phone memory root
		String phoneDir = "file://";
		String cardDir = null;
		String cardMusic = null;
		String cardSounds = null;

		FileConnection conn = null;
		try {
			// use the emulator's root folder when emulating
			String emulate = MusicQuiz.instance.getAppProperty("EMULATE");
			// EMULATE set to "true" scans the emulator root. Otherwise the music directory
			// property is used, then c:/Music, c:/Sounds and finally c:/.
			if (emulate != null) {
				if (emulate.equalsIgnoreCase("true")) {
					conn = (FileConnection) Connector.open("file:///root1/");
				} else {
					// open Music, Sounds or root
					String musicPath = System.getProperty("fileconn.dir.music");
					System.out.println(musicPath);
					if (musicPath != null) {
						conn = (FileConnection) Connector.open(musicPath);
					} else {
						conn = (FileConnection) Connector
								.open("file:///c:/Music/");
						if (!conn.exists()) {
							conn.close();
							conn = null;
							conn = (FileConnection) Connector
									.open("file:///c:/Sounds/");
							if (!conn.exists()) {
								conn.close();
								conn = null;
								conn = (FileConnection) Connector
										.open("file:///c:/");
							}
						}
					}
				}
			} else {

				// open Music, Sounds or root
				String musicPath = System.getProperty("fileconn.dir.music");
				System.out.println(musicPath);
				if (musicPath != null) {
					conn = (FileConnection) Connector.open(musicPath);
				} else {
					conn = (FileConnection) Connector.open("file:///c:/Music/");
					if (!conn.exists()) {
						conn.close();
						conn = null;
						conn = (FileConnection) Connector
								.open("file:///c:/Sounds/");
						if (!conn.exists()) {
							conn.close();
							conn = null;
							conn = (FileConnection) Connector
									.open("file:///c:/");
						}
					}
				}

			}
			phoneDir += conn.getPath();
			phoneDir += conn.getName();
			conn.close();

			// open card
			boolean card = false;

			conn = (FileConnection) Connector.open("file:///e:/");

			if (conn.exists()) {
				card = true;
			}

			if (card) {
				conn.close();
				cardDir = "file:///e:/" + phoneDir.substring(11);
				conn = (FileConnection) Connector.open(cardDir);
				// An empty remainder means the phone root was used; the card root is then not
				// taken as cardDir here.
				if (!conn.exists() || phoneDir.substring(11).length() == 0) {
					cardDir = null;
				}
				conn.close();
				conn = null;

				// e:/Music and e:/Sounds are added only when cardDir is not already that folder, so
				// nothing is scanned twice.
				if (cardDir == null
						|| !cardDir.equalsIgnoreCase("file:///e:/Music/")) {
					conn = (FileConnection) Connector
							.open("file:///e:/Music/");
					if (conn.exists()) {
						cardMusic = "file:///e:/Music/";
					}
					conn.close();
					conn = null;
				}

				if (cardDir == null
						|| !cardDir.equalsIgnoreCase("file:///e:/Sounds/")) {
					conn = (FileConnection) Connector
							.open("file:///e:/Sounds/");
					if (conn.exists()) {
						cardSounds = "file:///e:/Sounds/";
					}
					conn.close();
					conn = null;
				}

				// The card root is scanned only when no music folder was found on the card.
				if (cardDir == null && cardMusic == null && cardSounds == null) {
					cardDir = "file:///e:/";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e2) {
			}
		}

		// allocate vector for music paths
		trackPaths = new Vector(100, 100);
		trackCount = 0;

		// The ringtones folder below each root is skipped; scanDirectory clears skipDir after
		// the first match.
		skipDir = phoneDir + "ringtones/";
		if (!stopped)
			scanDirectory(phoneDir);

		if (!stopped && cardDir != null) {
			skipDir = cardDir + "ringtones/";
			scanDirectory(cardDir);
		}
		if (!stopped && cardMusic != null) {
			skipDir = cardMusic + "ringtones/";
			scanDirectory(cardMusic);
		}
		if (!stopped && cardSounds != null) {
			skipDir = cardSounds + "ringtones/";
			scanDirectory(cardSounds);
		}
		System.gc();
	}

	/**
	 * Scans the folder with given name
	 * @param dirname name of the folder to scan
	 */
	private static void scanDirectory(String dirname) {
		if (!stopped) {

			// Only the one matching folder is skipped; clearing skipDir ends any further
			// comparison.
			if (skipDir != null && skipDir.equalsIgnoreCase(dirname)) {
				skipDir = null;
				return;
			}
			FileConnection dir = null;

			try {
				dir = (FileConnection) Connector.open(dirname);
				Enumeration files = dir.list();
				dir.close();
				while (files.hasMoreElements() && !stopped) {
					// Yields on every entry so that other threads run during a long scan.
					Thread.yield();
					String fileName = (String) files.nextElement();
					String extension = null;
					// The last 4 characters are the extension; names of 4 characters or fewer are
					// not accepted. Directory entries end in "/".
					if (!fileName.endsWith("/") && fileName.length() > 4) {
						extension = fileName.substring(fileName.length() - 4);
					}
					if (fileName.endsWith("/")) {
						scanDirectory(dirname + fileName);
					} else if (extension != null
							&& ((supportedTypes[0] && extension
									.equalsIgnoreCase(".mp3"))
									|| (supportedTypes[1] && extension
											.equalsIgnoreCase(".wma"))
									|| (supportedTypes[2] && extension
											.equalsIgnoreCase(".3gp"))
									|| (supportedTypes[3] && extension
											.equalsIgnoreCase(".3g2")) || (supportedTypes[4] && (extension
									.equalsIgnoreCase(".m4a") || extension
									.equalsIgnoreCase(".mp4"))))) {
						trackPaths.addElement(dirname + fileName);
						trackCount++;
					}
					System.gc();
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				try {
					if (dir != null) {
						dir.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Allocates structures to hold currently loaded tracks
	 */
	public static void resetTracks() {
		// The arrays are sized by the current trackCount, and index i matches trackPaths element
		// i.
		if (trackPaths != null) {
			tracks = null;
			trackLoaded = null;
			tracks = new TrackTags[trackCount];
			trackLoaded = new boolean[trackCount];
			for (int i = 0; i < trackCount; i++) {
				tracks[i] = null;
				trackLoaded[i] = false;
			}
			loadedCount = 0;
		}
	}

	/**
	 * Loads the tracks in a for cycle.
	 * @param worker if called from scanner
	 * @param canvas if called from game in progress
	 */
	public static void loadTracks(BackgroundWorker worker, QuizCanvas canvas) {

		// Captured before the loop because loadTrack decrements trackCount on failures; indices
		// keep matching trackPaths.
		int count = trackCount;
		for (int i = 0; i < count; i++) {
			// wait while loading is paused
			if (worker != null) {
				// Waits on the monitor of the calling thread's object; resume must notify the same
				// object to wake it.
				synchronized (worker) {
					while (paused) {
						try {
							worker.wait();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			} else {
				synchronized (canvas) {
					while (paused) {
						try {
							canvas.wait();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						System.out.println("escaped from pause");
					}
				}
			}
			if (stopped)
				return;
			// Skips entries already loaded or already tried; trackLoaded is set even when loading
			// fails, so a bad file is not retried.
			if (tracks[i] == null && !trackLoaded[i]) {
				Thread.yield();
				if (loadTrack((String) trackPaths.elementAt(i), i)) {
					loadedCount++;
					// In the game thread the canvas is redrawn every 10th loaded track. When
					// enoughSongsLoaded is true the rest of the tracks are left unloaded.
					if (worker == null && loadedCount % 10 == 0) {
						canvas.render();
						if (canvas.enoughSongsLoaded()) {
							// Set here because the break jumps past the assignment below.
							trackLoaded[i] = true;
							break;
						}
					}
				}
				trackLoaded[i] = true;
			}
		}
		// The canvas path reaches loadingDone both when the loop completes and after the
		// enoughSongsLoaded break.
		if (stopped || canvas == null) {
			// BackgroundWorker thread
			if (worker != null) {
				// trackPaths is released once the background loader has finished; resetTracks then
				// leaves the arrays alone.
				trackPaths = null;
				System.gc();
			}
		} else {
			// QuizCanvas thread
			canvas.loadingDone();
		}
		// Cleared so the next call does not start out paused.
		paused = false;
	}

	/**
	 * Loads the track with given file name into
	 * array of tracks at given index.
	 * 
	 * @param fname file name
	 * @param index index in array to save tags
	 * @return true if successful
	 */
	private static boolean loadTrack(String fname, int index) {

		boolean read = false;

		FileConnection conn = null;
		InputStream fis = null;
		tracks[index] = null;

		try {
			conn = (FileConnection) Connector.open(fname);
			if (!conn.exists()) {
				// Every failure decrements trackCount, so after loading it counts readable tracks
				// while the arrays keep their original length.
				trackCount--;
				System.out.println("Not found: " + fname);
			} else {
				fis = conn.openInputStream();

				byte[] fileID = new byte[10];
				// read 'ID3'
				fis.read(fileID);
				// The ID3 size is checked against the file size first, so a header claiming more
				// than the file holds is rejected before any frame is read.
				if (fileID[0] == 'I' && fileID[1] == 'D' && fileID[2] == '3') {
					// mp3
					if (id3TagSize(fileID) > conn.fileSize() - 10) {
						trackCount--;
						System.out.println("Can't read: " + fname);
					} else if (fileID[3] == 2) {
						read = readId3v22(fis, fileID, fname, index);
					} else if (fileID[3] == 3) {
						read = readId3v23(fis, fileID, fname, index);
					} else if (fileID[3] == 4) {
						read = readId3v24(fis, fileID, fname, index);
					} else {
						trackCount--;
						System.out.println("Can't read: " + fname);
					}
				} else if (fileID[0] == 0x30
						&& (fileID[1] & 0xff) == 0x26
						&& (fileID[2] & 0xff) == 0xb2
						&& (fileID[3] & 0xff) == 0x75
						&& (fileID[4] & 0xff) == 0x8e
						&& (fileID[5] & 0xff) == 0x66
						&& (fileID[6] & 0xff) == 0xcf
						&& (fileID[7] & 0xff) == 0x11
						&& (fileID[8] & 0xff) == 0xa6
						&& (fileID[9] & 0xff) == 0xd9) {
					// asf/wma
					read = readAsf(fis, fileID, fname, index);
				} else {
					// mp4, 3gp, 3g2 or not music
					if (fileID[4] == 'f' && fileID[5] == 't' && fileID[6] == 'y'
							&& fileID[7] == 'p') {
						// mp4/m4a, 3gpp or 3gpp2?
						char extChar = fname.charAt(fname.length() - 3);
						read = readMp4(fis, fileID, fname, index,
								conn.fileSize(),
								(extChar == 'm' || extChar == 'M'));
					} else {
						String emulate = MusicQuiz.instance.getAppProperty("EMULATE");
						if (emulate != null
								&& emulate.equalsIgnoreCase("true")) {
							// skip in emulator
							trackCount--;
							System.out.println("Can't read in emulator: "
									+ fname);
						} else {

							byte[] trailer = new byte[128];

							// The 10 bytes already read plus fileSize - 138 puts the stream at
							// fileSize - 128, the start of a 128-byte trailer.
							fis.skip(conn.fileSize() - 138);
							fis.read(trailer);
							if (trailer[0] == 'T' && trailer[1] == 'A'
									&& trailer[2] == 'G') {
								// tag at the end of the file
								read = readTagTrailer(trailer, fname, index);
								// A trailer is kept only if TrackTags reports at least one of the
								// first four tags.
								if (tracks[index] == null
										|| tracks[index].getTag(0) != null
										|| tracks[index].getTag(1) != null
										|| tracks[index].getTag(2) != null
										|| tracks[index].getTag(3) != null) {
								} else {
									// no tags, skip
									read = false;
									tracks[index] = null;
									trackCount--;
									System.out.println("Contains no data: "
											+ fname);
								}
							} else {
								// not audio file or can't read file location
								trackCount--;
								System.out.println("Can't read: " + fname);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			trackCount--;
			System.out.println("Can't read: " + fname);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e2) {
			}
		}
		System.gc();
		return read;
	}

	/**
	 * Gets the array of tracks
	 * @return array of tracks
	 */
	public static TrackTags[] getTracks() {
		return tracks;
	}

	/**
	 * Opens input stream to track at given position of the array
	 * of tracks.
	 * 
	 * @param pos position in the array of tracks
	 * @return InputStream to music file
	 */
	public static InputStream openTrackStream(int pos) {
		if (tracks[pos] == null) {
			return null;
		} else {
			FileConnection conn = null;
			try {
				conn = (FileConnection) Connector.open(tracks[pos].source);
				if (conn.exists()) {
					return conn.openInputStream();
				} else {
					conn.close();
					conn = null;
				}
			} catch (Exception e1) {
				// file doesn't exist or error accessing file
				return null;
			} finally {
				try {
					if (conn != null) {
						// Closing the connection after opening the stream does not close the
						// stream, so the returned stream stays usable.
						conn.close();
					}
				} catch (Exception e) {
				}
			}
			return null;
		}
	}

	/**
	 * Remove the tracks at given positions from array of tracks
	 * according to indices of unplayable tracks.
	 * 
	 * @param unplayable vector containing indices of unplayable tracks
	 */
	public static void removeTracks(Vector unplayable) {
		for (int i = 0; i < unplayable.size(); i++) {
			int index = ((Integer) unplayable.elementAt(i)).intValue();
			// Counts drop only for entries still present, so a repeated index is not counted
			// twice.
			if (tracks[index] != null) {
				trackCount--;
				loadedCount--;
			}
			tracks[index] = null;
		}
	}

	/**
	 * Load language (selected for application) settings from RMS
	 */
	public static void loadLanguageSettings() {
		RecordStore rs = null;
		byte[] language = null;

		try {
			// A missing store leaves the current language as it is.
			rs = RecordStore.openRecordStore("QuizLanguageSettings", false);
		} catch (RecordStoreNotFoundException r) {
			return;
		} catch (RecordStoreFullException rs1) {
			rs1.printStackTrace();
		} catch (RecordStoreException rs2) {
			rs2.printStackTrace();
		}
		try {
			// The language index is the first byte of record 1.
			language = rs.getRecord(1);
			Localizer.getInstance().setLanguage(language[0]);

		} catch (Exception r1) {
			r1.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception rs3) {
				rs3.printStackTrace();
			}
		}
	}

	/**
	 * Save selected language settings to RMS
	 */
	public static void saveLanguageSettings() {
		RecordStore rs = null;

		try {
			// Creates the store if needed, private to this suite and not writable by others.
			rs = RecordStore.openRecordStore("QuizLanguageSettings", true, 0,
					false);

			byte[] language = new byte[1];
			language[0] = (byte) Localizer.getLanguageIndex();

			// The first record added to a new store gets ID 1, so later saves overwrite it.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, language, 0, 1);
			} else {
				rs.addRecord(language, 0, 1);
			}
		} catch (RecordStoreNotFoundException r) {
		} catch (RecordStoreFullException rs1) {
			rs1.printStackTrace();
		} catch (RecordStoreException rs2) {
			rs2.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception rs3) {
				rs3.printStackTrace();
			}
		}
	}

	/**
	 * Save last used game settings
	 * 
	 * @param settings last used game settings
	 */
	public static void saveGameSettings(byte[] settings) {
		RecordStore rs = null;

		try {
			// Exactly 6 bytes are stored; settings must hold at least that many.
			rs = RecordStore.openRecordStore("QuizGameSettings", true, 0, false);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, settings, 0, 6);
			} else {
				rs.addRecord(settings, 0, 6);
			}
		} catch (RecordStoreNotFoundException r) {
		} catch (RecordStoreFullException rs1) {
			rs1.printStackTrace();
		} catch (RecordStoreException rs2) {
			rs2.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception rs3) {
				rs3.printStackTrace();
			}
		}
	}

	/**
	 * Load last used game settings.
	 * 
	 * @return array of game settings
	 */
	public static byte[] loadGameSettings() {
		// Returned when the store is missing or record 1 cannot be read.
		byte[] result = { 1, 1, 2, 1, 0, 1 }; // default settings

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("QuizGameSettings", false);
		} catch (RecordStoreNotFoundException r) {
			return result;
		} catch (RecordStoreFullException rs1) {
			rs1.printStackTrace();
		} catch (RecordStoreException rs2) {
			rs2.printStackTrace();
		}
		// Set whenever the store opened, even if the record read below fails.
		settingsLoaded = true;
		try {
			return rs.getRecord(1);
		} catch (Exception r1) {
			r1.printStackTrace();
			return result;
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception rs3) {
				rs3.printStackTrace();
			}
		}
	}

	/**
	 * Set field 'stopped' to true to stop loading
	 */
	public static void stop() {
		stopped = true;
	}

	/**
	 * Set field 'paused' to true to pause loading
	 */
	public static void pause() {
		paused = true;
	}

	/**
	 * Set field 'paused' to false to resume loading
	 */
	public static void resume() {
		paused = false;
		// Wakes a thread waiting on the worker object, and only while that worker exists and is
		// unfinished.
		if (QuizCanvas.worker != null && !QuizCanvas.worker.finished) {
			synchronized (QuizCanvas.worker) {
				QuizCanvas.worker.notify();
			}
		}
	}

	/**
	 * Read the 128 byte tag at the end of the file
	 * 
	 * @param fileID tag data
	 * @param fname file name for creating TrackTags object
	 * @param index position in array of tracks
	 * @return true if successful
	 */
	private static boolean readTagTrailer(byte[] fileID, String fname,
			int index) {

		boolean read = false;
		try {
			String[] tags = new String[4];
			tags[0] = tags[1] = tags[2] = tags[3] = null;
			int pos;

			// Title occupies bytes 3 to 32. The loop scans back over trailing spaces and zeros.
			// Example: "Abc" followed by padding stops at 5, giving a length of 3 from offset 3.
			for (pos = 32; pos > 2
					&& (fileID[pos] == 32 || fileID[pos] == 0); pos--)
				;
			if (pos > 2) {
				tags[0] = new String(fileID, 3, pos - 2, "ISO-8859-1");
			}
			for (pos = 62; pos > 32
					&& (fileID[pos] == 32 || fileID[pos] == 0); pos--)
				;
			if (pos > 32) {
				tags[1] = new String(fileID, 33, pos - 32, "ISO-8859-1");
			}
			for (pos = 92; pos > 62
					&& (fileID[pos] == 32 || fileID[pos] == 0); pos--)
				;
			if (pos > 62) {
				tags[2] = new String(fileID, 63, pos - 62, "ISO-8859-1");
			}
			// Bytes 93 to 96 hold the year. A first byte below 10 means the bytes are read as
			// numbers and each is turned into decimal digits; otherwise they are read as text.
			if (fileID[93] == 0 || fileID[93] == 32) {
				// do nothing
			} else if (fileID[93] < 10) {
				// number
				tags[3] = Integer.toString(fileID[93])
						+ Integer.toString(fileID[94])
						+ Integer.toString(fileID[95])
						+ Integer.toString(fileID[96]);
			} else {
				// string
				tags[3] = new String(fileID, 93, 4, "ISO-8859-1");
			}
			tracks[index] = null;
			tracks[index] = new TrackTags(fname);
			tracks[index].cleanTags(tags);
			read = true;
		} catch (Exception e) {
			e.printStackTrace();
			tracks[index] = null;
			System.out.println("Can't read: " + fname);
			return false;
		}
		return read;
	}

	/**
	 * Read ID3v2.2 metadata
	 * 
	 * @param fis input stream of music file
	 * @param fileID file identification
	 * @param fname file name for creating TrackTags object
	 * @param index position in array of tracks
	 * @return true if successful
	 */
	private static boolean readId3v22(InputStream fis, byte[] fileID,
			String fname, int index) {
		boolean read = false;
		try {
			String[] tags = new String[4];
			tags[0] = tags[1] = tags[2] = tags[3] = null;
			// size of the tag
			long tag_end;
			// The tag size in the header is built from four 7-bit bytes, as in id3TagSize. It is
			// compared with the position counter, which starts at 0 just after the header.
			tag_end = fileID[9] < 0 ? 256 + fileID[9] : fileID[9];
			tag_end += (fileID[8] < 0 ? 256 + fileID[8] : fileID[8]) << 7;
			tag_end += (fileID[7] < 0 ? 256 + fileID[7] : fileID[7]) << 14;
			tag_end += (fileID[6] < 0 ? 256 + fileID[6] : fileID[6]) << 21;

			int position = 0;

			boolean unsync = (fileID[5] & 0x80) == 0x80;
			int type = -1, testFrameSize;
			int numTags = 4;
			// Frame headers are 6 bytes in ID3v2.2, unlike the 10-byte headers of ID3v2.3 and
			// ID3v2.4.
			byte[] frameID = new byte[6];
			byte[] content;

			while (position < tag_end && numTags != 0) {
				fis.read(frameID);
				// the padding may cause this
				if (frameID[0] == 0)
					break;
				position += 6;

				// An ID3v2.2 frame header is 6 bytes: a 3-character ID and a plain 24-bit
				// big-endian size. Example: 00 01 00 gives 256.
				testFrameSize = frameID[5] < 0 ? 256 + frameID[5] : frameID[5];
				testFrameSize += (frameID[4] < 0 ? 256 + frameID[4]
						: frameID[4]) << 8;
				testFrameSize += (frameID[3] < 0 ? 256 + frameID[3]
						: frameID[3]) << 16;
				// Stops at a frame that claims more bytes than are left in the tag, so a corrupt
				// size cannot drive the reads past the tag.
				if (testFrameSize < 0 || testFrameSize > tag_end - position) {
					break;
				}
				position += testFrameSize;

				if (frameID[0] == 'T' && frameID[1] == 'T' && frameID[2] == '2') {
					// title
					type = 0;
				} else if (frameID[0] == 'T' && frameID[1] == 'P'
						&& frameID[2] == '1') {
					// artist
					type = 1;
				} else if (frameID[0] == 'T' && frameID[1] == 'A'
						&& frameID[2] == 'L') {
					// album
					type = 2;
				} else if (frameID[0] == 'T' && frameID[1] == 'Y'
						&& frameID[2] == 'E') {
					// year
					type = 3;
				}
				if (type > -1) {
					content = new byte[testFrameSize];
					fis.read(content);
					if (unsync) {
						// Undoes unsynchronisation by deleting every 0x00 that follows 0xFF,
						// shifting the rest left and shrinking the length. The pair starting at
						// the encoding byte is not examined.
						for (int i = 2; i < testFrameSize; i++) {
							if (content[i - 1] == (byte) 0xFF
									&& content[i] == 0) {
								for (int j = i + 1; j < testFrameSize; j++) {
									content[j - 1] = content[j];
								}
								testFrameSize--;
							}
						}
					}
					// first byte is encoding descriptor, if 0 iso-8859-1
					if (content[0] == 0) {
						// Text is cut at the first NUL so that terminators or padding do not end
						// up in the tag.
						tags[type] = new String(content, 1, testFrameSize - 1,
								"ISO8859_1");
						if (tags[type].indexOf(0) != -1) {
							tags[type] = tags[type].substring(0, tags[type]
									.indexOf(0));
						}
					} else {
						// A nonzero encoding byte is read as UTF-16 with a byte order mark at
						// offsets 1 and 2. FF FE selects little-endian and FE FF big-endian; any
						// other mark leaves the tag null.
						if (content[1] == -1 && content[2] == -2) {
							tags[type] = decodeUtf16(content, 3,
									testFrameSize - 3, false);
						} else if (content[1] == -2 && content[2] == -1) {
							tags[type] = decodeUtf16(content, 3,
									testFrameSize - 3, true);
						} else {
							tags[type] = null;
						}
					}
					type = -1;
					// numTags counts down from 4 for each recognised frame. The loop ends once all
					// four are found, and a value still at 4 means none was found.
					numTags--;
				} else {
					// skip (garbage or unread)
					fis.skip(testFrameSize);
				}
			}
			// No recognised frame means the file is rejected rather than stored with empty tags.
			if (numTags == 4) {
				System.out.println("Contains no data: " + fname);
				tracks[index] = null;
				return false;
			}
			tracks[index] = null;
			tracks[index] = new TrackTags(fname);
			tracks[index].cleanTags(tags);
			read = true;
		} catch (Exception e) {
			e.printStackTrace();
			tracks[index] = null;
			return false;
		}
		return read;
	}

	/**
	 * Read ID3v2.3 metadata
	 * 
	 * @param fis input stream of music file
	 * @param fileID file identification
	 * @param fname file name for creating TrackTags object
	 * @param index position in array of tracks
	 * @return true if successful
	 */
	private static boolean readId3v23(InputStream fis, byte[] fileID,
			String fname, int index) {
		boolean read = false;
		try {
			String[] tags = new String[4];
			tags[0] = tags[1] = tags[2] = tags[3] = null;
			// size of the tag
			long tag_end;
			tag_end = fileID[9] < 0 ? 256 + fileID[9] : fileID[9];
			tag_end += (fileID[8] < 0 ? 256 + fileID[8] : fileID[8]) << 7;
			tag_end += (fileID[7] < 0 ? 256 + fileID[7] : fileID[7]) << 14;
			tag_end += (fileID[6] < 0 ? 256 + fileID[6] : fileID[6]) << 21;

			int position = 0;

			boolean unsync = (fileID[5] & 0x80) == 0x80;
			// Extended header: only the low byte of its size is read, and position is advanced by
			// it plus the 4 size bytes.
			if ((fileID[5] & 0x40) == 0x40) { // extended header
				fis.skip(3);
				int size = fis.read();
				position = size + 4;
				fis.skip(size);
			}

			int type = -1, testFrameSize;
			int numTags = 4;

			while (position < tag_end && numTags != 0) {
				// Reuses the 10-byte header buffer for frame headers. The tag size and the unsync
				// flag were taken from it above, so overwriting it is harmless.
				fis.read(fileID);
				if (fileID[0] == 0) {
					break; /* we have gone into padding */
				}
				position += 10;

				// ID3v2.3 frame sizes are plain 32-bit big-endian, 8 bits per byte. Example: 00 00
				// 01 00 gives 256.
				testFrameSize = fileID[7] < 0 ? 256 + fileID[7] : fileID[7];
				testFrameSize += (fileID[6] < 0 ? 256 + fileID[6] : fileID[6]) << 8;
				testFrameSize += (fileID[5] < 0 ? 256 + fileID[5] : fileID[5]) << 16;
				testFrameSize += (fileID[4] < 0 ? 256 + fileID[4] : fileID[4]) << 24;
				if (testFrameSize < 0 || testFrameSize > tag_end - position) {
					break;
				}
				position += testFrameSize;
				// frame type
				if (fileID[0] == 'T' && fileID[1] == 'I' && fileID[2] == 'T'
						&& fileID[3] == '2') {
					// title
					type = 0;
				} else if (fileID[0] == 'T' && fileID[1] == 'P'
						&& fileID[2] == 'E' && fileID[3] == '1') {
					// artist
					type = 1;
				} else if (fileID[0] == 'T' && fileID[1] == 'A'
						&& fileID[2] == 'L' && fileID[3] == 'B') {
					// album
					type = 2;
				} else if (fileID[0] == 'T' && fileID[1] == 'Y'
						&& fileID[2] == 'E' && fileID[3] == 'R') {
					// year
					type = 3;
				}
				// skip flags, compression, encryption, group identifiers
				if ((fileID[9] & 0x80) == 0x80) {
					fis.skip(4);
					testFrameSize -= 4;
				}
				// Encryption adds one method byte.
				if ((fileID[9] & 0x40) == 0x40) {
					fis.skip(1);
					testFrameSize--;
				}
				// Grouping adds one group identifier byte.
				if ((fileID[9] & 0x20) == 0x20) {
					fis.skip(1);
					testFrameSize--;
				}
				if (type > -1) {
					byte[] content;
					content = new byte[testFrameSize];
					fis.read(content);

					if (unsync) {
						for (int i = 2; i < testFrameSize; i++) {
							if (content[i - 1] == (byte) 0xFF
									&& content[i] == 0) {
								for (int j = i + 1; j < testFrameSize; j++) {
									content[j - 1] = content[j];
								}
								testFrameSize--;
							}
						}
					}
					// first byte is encoding descriptor, if 0 iso-8859-1
					if (content[0] == 0) {
						tags[type] = new String(content, 1, testFrameSize - 1,
								"ISO8859_1");
						if (tags[type].indexOf(0) != -1) {
							tags[type] = tags[type].substring(0, tags[type]
									.indexOf(0));
						}
					} else {
						if (content[1] == -1 && content[2] == -2) {
							tags[type] = decodeUtf16(content, 3,
									testFrameSize - 3, false);
						} else if (content[1] == -2 && content[2] == -1) {
							tags[type] = decodeUtf16(content, 3,
									testFrameSize - 3, true);
						} else {
							tags[type] = null;
						}
					}
					type = -1;
					numTags--;
				} else {
					// skip (TCOP, TXXX,...)
					fis.skip(testFrameSize);
				}
			}

			if (numTags == 4) {
				System.out.println("Contains no data: " + fname);
				// no data
				tracks[index] = null;
				return false;
			}
			tracks[index] = null;
			tracks[index] = new TrackTags(fname);
			tracks[index].cleanTags(tags);
			read = true;
		} catch (Exception e) {
			e.printStackTrace();
			tracks[index] = null;
			System.out.println("Can't read: " + fname);
			return false;
		}
		return read;
	}

	/**
	 * Read ID3v2.4 metadata
	 * 
	 * @param fis input stream of music file
	 * @param fileID file identification
	 * @param fname file name for creating TrackTags object
	 * @param index position in array of tracks
	 * @return true if successful
	 */
	private static boolean readId3v24(InputStream fis, byte[] fileID,
			String fname, int index) {
		boolean read = false;
		try {
			String[] tags = new String[4];
			tags[0] = tags[1] = tags[2] = tags[3] = null;
			// size of the tag
			long tag_end;
			tag_end = fileID[9] < 0 ? 256 + fileID[9] : fileID[9];
			tag_end += (fileID[8] < 0 ? 256 + fileID[8] : fileID[8]) << 7;
			tag_end += (fileID[7] < 0 ? 256 + fileID[7] : fileID[7]) << 14;
			tag_end += (fileID[6] < 0 ? 256 + fileID[6] : fileID[6]) << 21;

			int position = 0;

			boolean unsync = (fileID[5] & 0x80) == 0x80;
			if ((fileID[5] & 0x40) == 0x40) { // extended header
				int digit = fis.read();
				int size = (digit < 0 ? 256 + digit : digit) << 21;
				digit = fis.read();
				size += (digit < 0 ? 256 + digit : digit) << 14;
				digit = fis.read();
				size += (digit < 0 ? 256 + digit : digit) << 7;
				digit = fis.read();
				size += digit < 0 ? 256 + digit : digit;
				size -= 4;
				fis.skip(size);
			}

			int type = -1, testFrameSize;
			int numTags = 4;

			while (position < tag_end && numTags != 0) {
				fis.read(fileID);
				if (fileID[0] == 0) {
					break; /* we have gone into padding */
				}
				position += 10;

				// Unlike ID3v2.3, ID3v2.4 frame sizes are 7 bits per byte. Example: 00 00 01 00
				// gives 128, not 256.
				testFrameSize = fileID[7] < 0 ? 256 + fileID[7] : fileID[7];
				testFrameSize += (fileID[6] < 0 ? 256 + fileID[6] : fileID[6]) << 7;
				testFrameSize += (fileID[5] < 0 ? 256 + fileID[5] : fileID[5]) << 14;
				testFrameSize += (fileID[4] < 0 ? 256 + fileID[4] : fileID[4]) << 21;
				if (testFrameSize < 0 || testFrameSize > tag_end - position) {
					break;
				}
				position += testFrameSize;
				// frame type
				if (fileID[0] == 'T' && fileID[1] == 'I' && fileID[2] == 'T'
						&& fileID[3] == '2') {
					// title
					type = 0;
				} else if (fileID[0] == 'T' && fileID[1] == 'P'
						&& fileID[2] == 'E' && fileID[3] == '1') {
					// artist
					type = 1;
				} else if (fileID[0] == 'T' && fileID[1] == 'A'
						&& fileID[2] == 'L' && fileID[3] == 'B') {
					// album
					type = 2;
				} else if (fileID[0] == 'T' && fileID[1] == 'D'
						&& fileID[2] == 'R' && fileID[3] == 'C') {
					// date recorded
					type = 3;
				}
				// skip flags, group identifier byte, encryption method byte
				if ((fileID[9] & 0x40) == 0x40) {
					fis.skip(1);
					testFrameSize--;
				}
				// Encryption adds one method byte.
				if ((fileID[9] & 0x4) == 0x4) {
					fis.skip(1);
					testFrameSize--;
				}
				int frameUnsync = 0;
				// Frame-level unsynchronisation is handled by the same loop as tag-level
				// unsynchronisation.
				if ((fileID[9] & 0x2) == 0x2) {
					frameUnsync = 1;
				}
				// The data length indicator is 4 bytes and is skipped.
				if ((fileID[9] & 0x1) == 0x1) {
					fis.skip(4);
					testFrameSize -= 4;
				}
				if (type > -1) {
					byte[] content;
					content = new byte[testFrameSize];
					fis.read(content);

					// if unsynchronisation applied to the tag or the frame
					if (unsync || frameUnsync != 0) {
						for (int i = 2; i < testFrameSize; i++) {
							if (content[i - 1] == (byte) 0xff
									&& content[i] == 0) {
								for (int j = i + 1; j < testFrameSize; j++) {
									content[j - 1] = content[j];
								}
								testFrameSize--;
							}
						}
						// In the last frame of the tag, a trailing 0xFF 0x00 pair left after the
						// loop loses its 0x00.
						if (position >= tag_end
								&& content[testFrameSize - 1] == 0
								&& content[testFrameSize - 2] == (byte) 0xff) {
							testFrameSize--;
						}
					}
					// first byte is encoding descriptor, if 0 iso-8859-1 or if 3
					// utf-8
					if (content[0] == 0) {
						tags[type] = new String(content, 1, testFrameSize - 1,
								"ISO8859_1");
						if (tags[type].indexOf(0) != -1) {
							tags[type] = tags[type].substring(0, tags[type]
									.indexOf(0));
						}
					} else if (content[0] == 3) {
						tags[type] = new String(content, 1, testFrameSize - 1,
								"UTF8");
						if (tags[type].indexOf(0) != -1) {
							tags[type] = tags[type].substring(0, tags[type]
									.indexOf(0));
						}
					} else {
						if (content[0] == 2) {
							tags[type] = decodeUtf16(content, 1,
									testFrameSize - 1, true);
						} else if (content[1] == -1 && content[2] == -2) {
							tags[type] = decodeUtf16(content, 3,
									testFrameSize - 3, false);
						} else if (content[1] == -2 && content[2] == -1) {
							tags[type] = decodeUtf16(content, 3,
									testFrameSize - 3, true);
						} else {
							tags[type] = null;
						}
					}
					if (type == 3) {
						// get only year, if given whole date
						tags[type] = tags[type].substring(0, 4);
					}
					type = -1;
					numTags--;
				} else {
					// skip (TCOP, TXXX,...)
					fis.skip(testFrameSize);
				}
			}
			if (numTags == 4) {
				System.out.println("Contains no data: " + fname);
				// no data
				tracks[index] = null;
				return false;
			}
			tracks[index] = null;
			tracks[index] = new TrackTags(fname);
			tracks[index].cleanTags(tags);
			read = true;
		} catch (Exception e) {
			e.printStackTrace();
			tracks[index] = null;
			System.out.println("Can't read: " + fname);
			return false;
		}
		return read;
	}

	/**
	 * Read ASF/WMA metadata
	 * 
	 * @param fis input stream of music file
	 * @param fileID file identification
	 * @param fname file name for creating TrackTags object
	 * @param index position in array of tracks
	 * @return true if successful
	 */
	private static boolean readAsf(InputStream fis, byte[] fileID,
			String fname, int index) {
		int numTags = 0;
		boolean read = false;

		try {
			String[] tags = new String[4];
			tags[0] = tags[1] = tags[2] = tags[3] = null;
			byte[] asfHeaderObject = new byte[20];
			fis.read(asfHeaderObject);

			// The first 10 GUID bytes were checked by the caller; these are the remaining 6, so 16
			// GUID bytes are checked in total.
			if (asfHeaderObject[0] == 0x00 && asfHeaderObject[1] == -86
					&& asfHeaderObject[2] == 0x00 && asfHeaderObject[3] == 0x62
					&& asfHeaderObject[4] == -50
					&& asfHeaderObject[5] == 0x6c) {
			} else {
				// not ASF
				tracks[index] = null;
				System.out.println("Can't read: " + fname);
				return false;
			}
			/* Now read and process the header objects */
			int nobjects = asfHeaderObject[14] < 0 ? 256 + asfHeaderObject[14]
					: asfHeaderObject[14]; /* little endian */
			nobjects += (asfHeaderObject[15] < 0 ? 256 + asfHeaderObject[15]
					: asfHeaderObject[15]) << 8;
			nobjects += (asfHeaderObject[16] < 0 ? 256 + asfHeaderObject[16]
					: asfHeaderObject[16]) << 16;
			nobjects += (asfHeaderObject[17] < 0 ? 256 + asfHeaderObject[17]
					: asfHeaderObject[17]) << 24;
			long objectSize;
			byte[] object = new byte[24];
			byte[] content;
			int testFrameSize, testFrameSize2;
			int contType;
			// Stops early once both the title/author object and the descriptor object have been
			// handled.
			for (int objectCount = 0; objectCount < nobjects && numTags != 2; objectCount++) {
				fis.read(object);

				// Each header object starts with a 16-byte GUID followed by a 64-bit little-endian
				// size that includes these 24 bytes.
				objectSize = object[16] < 0 ? 256L + object[16] : object[16];
				objectSize += (object[17] < 0 ? 256L + object[17] : object[17]) << 8;
				objectSize += (object[18] < 0 ? 256L + object[18] : object[18]) << 16;
				objectSize += (object[19] < 0 ? 256L + object[19] : object[19]) << 24;
				objectSize += (object[20] < 0 ? 256L + object[20] : object[20]) << 32;
				objectSize += (object[21] < 0 ? 256L + object[21] : object[21]) << 40;
				objectSize += (object[22] < 0 ? 256L + object[22] : object[22]) << 48;
				objectSize += (object[23] < 0 ? 256L + object[23] : object[23]) << 56;

				if (matchesGuid(object, asfTitleGuid)) {
					// read title and author
					byte[] sLen = new byte[10];
					int i1, i2;
					// Five 16-bit little-endian lengths follow; only the first two, title and
					// author, are used. Strings are UTF-16 little-endian.
					fis.read(sLen);
					i1 = sLen[0] < 0 ? 256 + sLen[0] : sLen[0];
					i1 += (sLen[1] < 0 ? 256 + sLen[1] : sLen[1]) << 8;
					i2 = sLen[2] < 0 ? 256 + sLen[2] : sLen[2];
					i2 += (sLen[3] < 0 ? 256 + sLen[3] : sLen[3]) << 8;
					// unicode
					content = new byte[i1 + i2];
					fis.read(content);
					tags[0] = decodeUtf16(content, 0, i1, false);
					tags[1] = decodeUtf16(content, i1, i2, false);
					numTags++;
					// Skips whatever remains of the object after its 24-byte header, the 10 length
					// bytes and the two strings.
					fis.skip(objectSize - 24 - 10 - i1 - i2);
				} else if (matchesGuid(object, asfContentGuid)) {
					// read descriptors
					byte[] count = new byte[2];
					fis.read(count);
					// Count of descriptors. Each one holds a 2-byte name length, a UTF-16LE name,
					// a 2-byte value type and a 2-byte value length.
					testFrameSize = count[0] < 0 ? 256 + count[0] : count[0];
					testFrameSize += (count[1] < 0 ? 256 + count[1] : count[1]) << 8;
					// album and year
					int descriptorsFound = 0;
					for (int i = 0; i < testFrameSize && descriptorsFound != 2; i++) {
						byte[] label = new byte[2];
						fis.read(label);
						testFrameSize2 = label[0] < 0 ? 256 + label[0]
								: label[0];
						testFrameSize2 += (label[1] < 0 ? 256 + label[1]
								: label[1]) << 8;
						content = new byte[testFrameSize2];
						fis.read(content);
						String descriptor = decodeUtf16(content, 0,
								testFrameSize2, false);
						contType = -1;
						if (descriptor.equalsIgnoreCase("WM/AlbumTitle")) {
							// album title
							contType = 2;
						} else if (descriptor.equalsIgnoreCase("WM/Year")) {
							// year
							contType = 3;
						}
						byte[] valueData = new byte[4];
						fis.read(valueData);
						testFrameSize2 = valueData[2] < 0 ? 256 + valueData[2]
								: valueData[2];
						testFrameSize2 += (valueData[3] < 0 ? 256 + valueData[3]
								: valueData[3]) << 8;
						if (contType == -1) {
							fis.skip(testFrameSize2);
						} else {
							descriptorsFound++;
							// Value type 0 is text; other types are skipped but still count as
							// found.
							if (valueData[0] == 0) {
								byte[] value = new byte[testFrameSize2];
								fis.read(value);
								tags[contType] = decodeUtf16(value, 0,
										testFrameSize2, false);
							} else {
								// binary content
								fis.skip(testFrameSize2);
							}
						}
					}
					numTags++;
				} else {
					// skip other headers
					fis.skip(objectSize - 24);
				}
			}
			// Rejects the file only when none of the four tags was read.
			if (tags[0] == null && tags[1] == null && tags[2] == null
					&& tags[3] == null) {
				System.out.println("Contains no data: " + fname);
				tracks[index] = null;
				return false;
			}
			tracks[index] = null;
			tracks[index] = new TrackTags(fname);
			tracks[index].cleanTags(tags);
			read = true;
		} catch (Exception e) {
			e.printStackTrace();
			tracks[index] = null;
			System.out.println("Can't read: " + fname);
			return false;
		}
		return read;
	}

	/**
	 * Read metadata of mp4/3g2/3gp file.
	 * 
	 * @param fis input stream of music file
	 * @param fileID file identification
	 * @param fname file name for creating TrackTags object
	 * @param index position in array of tracks
	 * @param fileSize size of the file
	 * @param mp4	use mp4 metadata record
	 * @return true if successful
	 */
	private static boolean readMp4(InputStream fis, byte[] fileID,
			String fname, int index, long fileSize, boolean mp4) {
		String emulate = MusicQuiz.instance.getAppProperty("EMULATE");
		if (emulate != null
				&& emulate.equalsIgnoreCase("true")) {
			// skip in emulator
			tracks[index] = null;
			System.out.println("Can't read in emulator: " + fname);
			return false;
		}

		boolean read = false;
		try {
			String[] tags = new String[4];
			tags[0] = tags[1] = tags[2] = tags[3] = null;
			long size;

			byte[] udta = null;
			byte[] id3Data = null;

			// size of the first atom
			size = fileID[3] < 0 ? 256L + fileID[3] : fileID[3];
			size += (fileID[2] < 0 ? 256L + fileID[2] : fileID[2]) << 8;
			size += (fileID[1] < 0 ? 256L + fileID[1] : fileID[1]) << 16;
			size += (fileID[0] < 0 ? 256L + fileID[0] : fileID[0]) << 24;
			if (size == 0) {
				return false; // nothing read
			}

			// uncheckedData is the number of file bytes not yet walked past at top level. It
			// bounds the search for a meta atom after moov.
			long uncheckedData = fileSize;
			uncheckedData -= size;
			fis.skip(size - 10);
			byte[] atom = new byte[8];
			fis.read(atom);

			boolean udtaFound = false;
			boolean audioTrack = true;
			boolean id3found = false;
			boolean metaFound = false;
			// The walk ends at moov, or at the end of the file when there is none.
			while (uncheckedData > 0 && !(atom[4] == 'm' && atom[5] == 'o' && atom[6] == 'o' && atom[7] == 'v')) {
				size = atom[3] < 0 ? 256L + atom[3] : atom[3];
				size += (atom[2] < 0 ? 256L + atom[2] : atom[2]) << 8;
				size += (atom[1] < 0 ? 256L + atom[1] : atom[1]) << 16;
				size += (atom[0] < 0 ? 256L + atom[0] : atom[0]) << 24;
				if (size == 0) {
					return false;
				}
				if (atom[4] == 'm' && atom[5] == 'e' && atom[6] == 't'
						&& atom[7] == 'a') {
					// 'meta' atom before 'moov', look for ID3 data
					metaFound = true;
					// meta is a full atom: 8 header bytes plus 4 version and flag bytes, hence the
					// 12.
					fis.skip(4L);
					long remaining = size - 12;
					while (!id3found && remaining > 0) {
						fis.read(atom);
						long size2 = atom[3] < 0 ? 256L + atom[3] : atom[3];
						size2 += (atom[2] < 0 ? 256L + atom[2] : atom[2]) << 8;
						size2 += (atom[1] < 0 ? 256L + atom[1] : atom[1]) << 16;
						size2 += (atom[0] < 0 ? 256L + atom[0] : atom[0]) << 24;
						// Size 0 means the atom runs to the end of its container, so it takes
						// whatever remains.
						if (size2 == 0) {
							size2 = remaining;
						}
						remaining -= size2;
						if (atom[4] == 'I' && atom[5] == 'D' && atom[6] == '3'
								&& atom[7] == '2') {
							// ID3
							fis.skip(6L);
							id3found = true;
							id3Data = newBuffer(size2 - 14, fileSize);
							fis.read(id3Data);
						} else {
							fis.skip(size2 - 8);
						}
					}
					if (remaining > 0) { // skip rest of the meta atom
						fis.skip(remaining);
					}
					uncheckedData -= size;
					fis.read(atom);
				} else if (size == 1) {
					// 64-bit atom size follows
					fis.read(atom);
					size = (atom[3] < 0 ? 256L + atom[3] : atom[3]) << 32;
					size += (atom[2] < 0 ? 256L + atom[2] : atom[2]) << 40;
					size += (atom[1] < 0 ? 256L + atom[1] : atom[1]) << 48;
					size += (atom[0] < 0 ? 256L + atom[0] : atom[0]) << 56;
					size += atom[7] < 0 ? 256L + atom[7] : atom[7];
					size += (atom[6] < 0 ? 256L + atom[6] : atom[6]) << 8;
					size += (atom[5] < 0 ? 256L + atom[5] : atom[5]) << 16;
					size += (atom[4] < 0 ? 256L + atom[4] : atom[4]) << 24;
					uncheckedData -= size;
					fis.skip(size - 16);
					fis.read(atom);
				} else { // skip other atoms
					uncheckedData -= size;
					fis.skip(size - 8);
					fis.read(atom);
				}
			}
			if (atom[4] == 'm' && atom[5] == 'o' && atom[6] == 'o'
					&& atom[7] == 'v') {
				long moovSize = atom[3] < 0 ? 256L + atom[3] : atom[3];
				moovSize += (atom[2] < 0 ? 256L + atom[2] : atom[2]) << 8;
				moovSize += (atom[1] < 0 ? 256L + atom[1] : atom[1]) << 16;
				moovSize += (atom[0] < 0 ? 256L + atom[0] : atom[0]) << 24;
				if (moovSize == 0) {
					moovSize = uncheckedData;
				}
				// From here moovSize counts only the children of moov, and uncheckedData drops the
				// whole moov atom.
				moovSize -= 8;
				uncheckedData -= moovSize + 8;
				while (audioTrack && moovSize > 0) {
					fis.read(atom);
					long size2 = atom[3] < 0 ? 256L + atom[3] : atom[3];
					size2 += (atom[2] < 0 ? 256L + atom[2] : atom[2]) << 8;
					size2 += (atom[1] < 0 ? 256L + atom[1] : atom[1]) << 16;
					size2 += (atom[0] < 0 ? 256L + atom[0] : atom[0]) << 24;
					if (size2 == 0) {
						size2 = moovSize;
					}
					// size2 becomes the payload length; moovSize shrinks by payload plus header.
					size2 -= 8;
					moovSize -= size2 + 8;
					// Only the first udta is kept; later ones fall through to be skipped.
					if (!udtaFound && atom[4] == 'u' && atom[5] == 'd'
							&& atom[6] == 't' && atom[7] == 'a') {
						// keep user data for reading the tags
						udtaFound = true;
						udta = newBuffer(size2, fileSize);
						fis.read(udta);
					} else if (!id3found && atom[4] == 'm' && atom[5] == 'e'
							&& atom[6] == 't' && atom[7] == 'a') {
						fis.skip(4L);
						size2 -= 4;
						while (!id3found && size2 > 0) {
							fis.read(atom);
							long size3 = atom[3] < 0 ? 256L + atom[3] : atom[3];
							size3 += (atom[2] < 0 ? 256L + atom[2] : atom[2]) << 8;
							size3 += (atom[1] < 0 ? 256L + atom[1] : atom[1]) << 16;
							size3 += (atom[0] < 0 ? 256L + atom[0] : atom[0]) << 24;
							if (size3 == 0) {
								size3 = size2;
							}
							size2 -= size3;
							if (atom[4] == 'I' && atom[5] == 'D'
									&& atom[6] == '3' && atom[7] == '2') {
								// ID3
								fis.skip(6L);
								id3found = true;
								id3Data = newBuffer(size3 - 14, fileSize);
								fis.read(id3Data);
							} else {
								fis.skip(size3 - 8);
							}
						}
						if (size2 > 0) { // skip rest of the meta atom
							fis.skip(size2);
						}
					} else if (atom[4] == 't' && atom[5] == 'r'
							&& atom[6] == 'a' && atom[7] == 'k') {
						boolean mediaHeaderFound = false;
						// Inside trak the loop ends once both the media header and an ID3 atom are
						// found, or when the trak is exhausted.
						while ((!mediaHeaderFound || !id3found) && size2 > 0) {
							fis.read(atom);
							long size3 = atom[3] < 0 ? 256L + atom[3] : atom[3];
							size3 += (atom[2] < 0 ? 256L + atom[2] : atom[2]) << 8;
							size3 += (atom[1] < 0 ? 256L + atom[1] : atom[1]) << 16;
							size3 += (atom[0] < 0 ? 256L + atom[0] : atom[0]) << 24;
							if (size3 == 0) {
								size3 = size2;
							}
							size3 -= 8;
							size2 -= size3 + 8;
							if (!udtaFound && atom[4] == 'u' && atom[5] == 'd'
									&& atom[6] == 't' && atom[7] == 'a') {
								// keep user data for reading the tags
								udtaFound = true;
								udta = newBuffer(size3, fileSize);
								fis.read(udta);
							} else if (!id3found && atom[4] == 'm'
									&& atom[5] == 'e' && atom[6] == 't'
									&& atom[7] == 'a') {
								fis.skip(4L);
								size3 -= 4;
								while (!id3found && size3 > 0) {
									fis.read(atom);
									long size4 = atom[3] < 0 ? 256L + atom[3]
											: atom[3];
									size4 += (atom[2] < 0 ? 256L + atom[2]
											: atom[2]) << 8;
									size4 += (atom[1] < 0 ? 256L + atom[1]
											: atom[1]) << 16;
									size4 += (atom[0] < 0 ? 256L + atom[0]
											: atom[0]) << 24;
									if (size4 == 0) {
										size4 = size3;
									}
									size3 -= size4;
									if (atom[4] == 'I' && atom[5] == 'D'
											&& atom[6] == '3' && atom[7] == '2') {
										// ID3
										fis.skip(6L);
										id3found = true;
										id3Data = newBuffer(size4 - 14, fileSize);
										fis.read(id3Data);
									} else {
										fis.skip(size4 - 8);
									}
								}
								if (size3 > 0) { // skip rest of the meta atom
									fis.skip(size3);
								}
							} else if (atom[4] == 'm' && atom[5] == 'd'
									&& atom[6] == 'i' && atom[7] == 'a') {
								while (!mediaHeaderFound && size3 > 0) {
									fis.read(atom);
									long size4 = atom[3] < 0 ? 256L + atom[3]
											: atom[3];
									size4 += (atom[2] < 0 ? 256L + atom[2]
											: atom[2]) << 8;
									size4 += (atom[1] < 0 ? 256L + atom[1]
											: atom[1]) << 16;
									size4 += (atom[0] < 0 ? 256L + atom[0]
											: atom[0]) << 24;
									if (size4 == 0) {
										size4 = size3;
									}
									size4 -= 8;
									size3 -= size4 + 8;
									if (atom[4] == 'm' && atom[5] == 'i'
											&& atom[6] == 'n'
											&& atom[7] == 'f') {
										while (!mediaHeaderFound && size4 > 0) {
											fis.read(atom);
											long size5 = atom[3] < 0 ? 256L + atom[3]
													: atom[3];
											size5 += (atom[2] < 0 ? 256L + atom[2]
													: atom[2]) << 8;
											size5 += (atom[1] < 0 ? 256L + atom[1]
													: atom[1]) << 16;
											size5 += (atom[0] < 0 ? 256L + atom[0]
													: atom[0]) << 24;
											if (size5 == 0) {
												size5 = size4;
											}
											size5 -= 8;
											size4 -= size5 + 8;
											// Any media header type ends in 'mhd'; its first
											// letter tells the kind of track.
											if (atom[5] == 'm'
													&& atom[6] == 'h'
													&& atom[7] == 'd') {
												mediaHeaderFound = true;
												// only sound, hint or null
												// media headers are accepted
												if (atom[4] != 's'
														&& atom[4] != 'h'
														&& atom[4] != 'n') {
													// Any other media header makes the whole file count
													// as not music, and this also ends the walk through
													// moov.
													audioTrack = false;
												}
											}
											fis.skip(size5);
										}
										if (size4 > 0) { // skip rest of the minf atom
											fis.skip(size4);
										}
									} else { // skip other data
										fis.skip(size4);
									}
								}
								if (size3 > 0) { // skip rest of the mdia atom
									fis.skip(size3);
								}
							} else { // skip other atoms of the track
								fis.skip(size3);
							}
						}
						if (size2 > 0) { // skip rest of the trak atom
							fis.skip(size2);
						}
					} else { // skip other atoms in moov
						fis.skip(size2);
					}
				}
				// Once a meta atom was found before moov nothing further is read, so the rest of
				// moov need not be skipped.
				if (!metaFound && moovSize > 0) {
					// skip rest of the moov atom
					fis.skip(moovSize);
				}
				// A meta atom may also follow moov at top level; the search is bounded by the
				// bytes left in the file.
				while (!metaFound && uncheckedData > 0) {
					// look for a 'meta' atom after 'moov'
					fis.read(atom);
					size = atom[3] < 0 ? 256L + atom[3] : atom[3];
					size += (atom[2] < 0 ? 256L + atom[2] : atom[2]) << 8;
					size += (atom[1] < 0 ? 256L + atom[1] : atom[1]) << 16;
					size += (atom[0] < 0 ? 256L + atom[0] : atom[0]) << 24;
					if (size == 0) {
						size = uncheckedData;
					}
					uncheckedData -= size;
					if (atom[4] == 'm' && atom[5] == 'e' && atom[6] == 't'
							&& atom[7] == 'a') {
						metaFound = true;
						size -= 12;
						fis.skip(4L);
						while (!id3found && size > 0) {
							fis.read(atom);
							long size2 = atom[3] < 0 ? 256L + atom[3] : atom[3];
							size2 += (atom[2] < 0 ? 256L + atom[2] : atom[2]) << 8;
							size2 += (atom[1] < 0 ? 256L + atom[1] : atom[1]) << 16;
							size2 += (atom[0] < 0 ? 256L + atom[0] : atom[0]) << 24;
							if (size2 == 0) {
								size2 = size;
							}
							size -= size2;
							if (atom[4] == 'I' && atom[5] == 'D'
									&& atom[6] == '3' && atom[7] == '2') {
								// ID3
								fis.skip(6L);
								id3found = true;
								id3Data = newBuffer(size2 - 14, fileSize);
								fis.read(id3Data);
							} else {
								fis.skip(size2 - 8);
							}
						}
					} else if (uncheckedData != 0) {
						fis.skip(size - 8);
					}
				}
				// Rejected when a non-audio track was seen, or when neither user data nor ID3 was
				// found.
				if (!audioTrack || (!udtaFound && !id3found)) {
					tracks[index] = null;
					if (audioTrack) {
						System.out.println("Contains no data: " + fname);
					} else {
						System.out.println("Not a music file: " + fname);
					}
					return false;
				}

				if (id3found) { // read ID3v2.x
					ByteArrayInputStream id3Stream = new ByteArrayInputStream(
							id3Data);
					byte[] id3Header = new byte[10];
					id3Stream.read(id3Header);
					boolean id3read = false;
					if (id3Header[0] == 'I' && id3Header[1] == 'D'
							&& id3Header[2] == '3'
							&& id3TagSize(id3Header) <= id3Data.length - 10) {
						if (id3Header[3] == 2) {
							// id3v220
							id3read = readId3v22(id3Stream, id3Header, fname,
									index);
						} else if (id3Header[3] == 3) {
							// id3v230
							id3read = readId3v23(id3Stream, id3Header, fname,
									index);
						} else if (id3Header[3] == 4) {
							// id3v240
							id3read = readId3v24(id3Stream, id3Header, fname,
									index);
						}
					}
					// fall back to the user data if ID3 could not be read
					if (id3read || !udtaFound) {
						return id3read;
					}
				}
				int iCount = 0;
				// For 3gp and 3g2 files the 3GPP atoms are tried first; the mp4 item list is the
				// fallback and the only parser used for mp4 and m4a.
				if (!mp4) {
					// 3gp user data record
					iCount = read3gpMetadata(udta, tags);
				}
				if (mp4 || iCount == 0) {
					// mp4 metadata record
					iCount = readMp4Metadata(udta, tags);
				}// if both fails, skip file
				if (iCount == 0) {
					tracks[index] = null;
					System.out.println("Contains no data: " + fname);
					return false;
				}
				tracks[index] = null;
				tracks[index] = new TrackTags(fname);
				tracks[index].cleanTags(tags);
				read = true;
			} else {
				tracks[index] = null;
				if (audioTrack) {
					System.out.println("Contains no data: " + fname);
				} else {
					System.out.println("Not a music file: " + fname);
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			tracks[index] = null;
			System.out.println("Can't read: " + fname);
			return false;
		}
		return read;
	}

	/**
	 * Read title, performer, album and recording year atoms
	 * of 3gp user data
	 * 
	 * @return number of tags found
	 */
	private static int read3gpMetadata(byte[] atom, String[] tags) {
		int count = 0, position = 0, frameSize, contType, testFrameSize;
		int d2, d3, end = atom.length;
		try {
			while (count < 4 && position < end) {
				// get atom length
				frameSize = atom[position + 3] < 0 ? 256 + atom[position + 3]
						: atom[position + 3];
				frameSize += (atom[position + 2] < 0 ? 256 + atom[position + 2]
						: atom[position + 2]) << 8;
				frameSize += (atom[position + 1] < 0 ? 256 + atom[position + 1]
						: atom[position + 1]) << 16;
				frameSize += (atom[position] < 0 ? 256 + atom[position]
						: atom[position]) << 24;
				if (frameSize == 0) { // size 0: the atom runs to the end of the user data
					frameSize = end - position;
				}
				// frameSize becomes payload length, excluding the 4-byte size and 4-byte type.
				frameSize -= 8; // atom length includes standard info
				// determine its type
				contType = -1;

				// Each tag is taken only while still null, so the first matching atom wins and
				// count reaches at most 4.
				if (tags[0] == null && atom[position + 4] == 't'
						&& atom[position + 5] == 'i' && atom[position + 6] == 't'
						&& atom[position + 7] == 'l') {
					contType = 0;
				} else if (tags[1] == null && atom[position + 4] == 'p'
						&& atom[position + 5] == 'e' && atom[position + 6] == 'r'
						&& atom[position + 7] == 'f') {
					contType = 1;
				} else if (tags[2] == null && atom[position + 4] == 'a'
						&& atom[position + 5] == 'l' && atom[position + 6] == 'b'
						&& atom[position + 7] == 'm') {
					contType = 2;
				} else if (tags[3] == null && atom[position + 4] == 'y'
						&& atom[position + 5] == 'r' && atom[position + 6] == 'r'
						&& atom[position + 7] == 'c') {
					contType = 3;
				}

				position += 8; // position after atom length + type
				if (contType > -1) { // read content of the atom if any match
					count++;
					if (contType == 3) { // year
						// A yrrc atom has 4 version and flag bytes, then a 16-bit big-endian year.
						// Example: bytes 01 02 give 258.
						d2 = atom[position + 5] < 0 ? 256 + atom[position + 5]
								: atom[position + 5];
						d3 = atom[position + 4] < 0 ? 256 + atom[position + 4]
								: atom[position + 4];
						tags[contType] = Integer.toString(d3 << 8 | d2);
					} else {
						// Text atoms have 4 version and flag bytes and 2 language bytes before the
						// text.
						testFrameSize = frameSize - 6; // text follows 6 bytes

						// FE FF at the text start marks big-endian UTF-16; the 2 mark bytes are
						// excluded.
						if (atom[position + 6] == -2
								&& atom[position + 7] == -1) { // UTF-16
							// signature
							testFrameSize -= 2;
							tags[contType] = decodeUtf16(atom, position + 8,
									testFrameSize, true);
						} else { // other formats
							// drop trailing zero bytes
							if (atom[position + frameSize - 2] == 0) {
								testFrameSize -= 2;
							} else if (atom[position + frameSize - 1] == 0) {
								testFrameSize -= 1;
							}
							tags[contType] = new String(atom, position + 6,
									testFrameSize, "UTF8");
						}
					}
				}
				position += frameSize;
			}
		} catch (Exception e) {
			return 0;
		}
		return count;
	}

	/**
	 * Read title, artist, album and year from the 'ilst' atom
	 * inside the 'meta' atom of mp4 user data
	 * 
	 * @return number of tags found
	 */
	private static int readMp4Metadata(byte[] atom, String[] tags) {
		int count = 0, position = 0, frameSize, contType;

		boolean metaLevel = false;
		boolean ilstLevel = false;
		int end = atom.length;
		try {
			while (!metaLevel && position < end) {
				// get atom length
				frameSize = atom[position + 3] < 0 ? 256 + atom[position + 3]
						: atom[position + 3];
				frameSize += (atom[position + 2] < 0 ? 256 + atom[position + 2]
						: atom[position + 2]) << 8;
				frameSize += (atom[position + 1] < 0 ? 256 + atom[position + 1]
						: atom[position + 1]) << 16;
				frameSize += (atom[position] < 0 ? 256 + atom[position]
						: atom[position]) << 24;
				if (atom[position + 4] == 'm' && atom[position + 5] == 'e'
						&& atom[position + 6] == 't' && atom[position + 7] == 'a') { // meta
					// atom
					position += 12; // offset meta flags
					metaLevel = true;
					while (!ilstLevel && position < end) {
						// get atom length
						frameSize = atom[position + 3] < 0 ? 256 + atom[position + 3]
								: atom[position + 3];
						frameSize += (atom[position + 2] < 0 ? 256
								+ atom[position + 2] : atom[position + 2]) << 8;
						frameSize += (atom[position + 1] < 0 ? 256
								+ atom[position + 1] : atom[position + 1]) << 16;
						frameSize += (atom[position] < 0 ? 256
								+ atom[position] : atom[position]) << 24;
						if (atom[position + 4] == 'i' && atom[position + 5] == 'l'
								&& atom[position + 6] == 's' && atom[position + 7] == 't') { // ilst
							// atom
							ilstLevel = true;
							// The item loop is bounded by the end of ilst, not by the end of the
							// buffer.
							end = position + frameSize;
							position += 8; // position after atom length + type
							while (count < 4 && position < end) {
								// get atom length
								frameSize = atom[position + 3] < 0 ? 256
										+ atom[position + 3]
										: atom[position + 3];
								frameSize += (atom[position + 2] < 0 ? 256
										+ atom[position + 2]
										: atom[position + 2]) << 8;
								frameSize += (atom[position + 1] < 0 ? 256
										+ atom[position + 1]
										: atom[position + 1]) << 16;
								frameSize += (atom[position] < 0 ? 256
										+ atom[position] : atom[position]) << 24;
								if (frameSize == 0) { // runs to the end of ilst
									frameSize = end - position;
								}
								frameSize -= 8; // atom length includes standard
								// info
								// determine its type
								contType = -1;

								// Item atom types here start with the byte -87 (0xA9); both lower-
								// and upper-case artist types fill the artist tag.
								if (tags[0] == null && atom[position + 4] == -87
										&& atom[position + 5] == 'n'
										&& atom[position + 6] == 'a'
										&& atom[position + 7] == 'm') {
									contType = 0;
								} else if (tags[1] == null
										&& atom[position + 4] == -87
										&& atom[position + 5] == 'a'
										&& atom[position + 6] == 'r'
										&& atom[position + 7] == 't') {
									contType = 1;
								} else if (tags[1] == null
										&& atom[position + 4] == -87
										&& atom[position + 5] == 'A'
										&& atom[position + 6] == 'R'
										&& atom[position + 7] == 'T') {
									contType = 1;
								} else if (tags[2] == null
										&& atom[position + 4] == -87
										&& atom[position + 5] == 'a'
										&& atom[position + 6] == 'l'
										&& atom[position + 7] == 'b') {
									contType = 2;
								} else if (tags[3] == null
										&& atom[position + 4] == -87
										&& atom[position + 5] == 'd'
										&& atom[position + 6] == 'a'
										&& atom[position + 7] == 'y') {
									contType = 3;
								}

								position += 8; // position after atom length +
								// type
								if (contType > -1) {
									count++;
									if (contType == 3) { // year
										// Inside each item the data atom has a size, a type, 4
										// type bytes and 4 locale bytes; the text starts 16 bytes
										// in. Only 4 characters of the year are taken.
										tags[3] = new String(atom,
												position + 8 + 8, 4, "UTF8");
									} else {
										tags[contType] = new String(atom,
												position + 8 + 8,
												frameSize - 16, "UTF8");
									}
								}
								position += frameSize;
							}
						} else { // skip other atoms in meta
							if (frameSize != 0) {
								position += frameSize;
							} else { // size 0: the atom runs to the end
								position = end;
							}
						}
					}
				} else { // skip atoms other than meta
					if (frameSize != 0) {
						position += frameSize;
					} else { // size 0: the atom runs to the end
						position = end;
					}
				}
			}
		} catch (Exception e) {
			return 0;
		}
		return count;
	}

	/**
	 * Check for the GUID
	 * 
	 * @param guid1
	 * @param guid2
	 * @return true if the GUIDs match
	 */
	private static boolean matchesGuid(byte[] guid1, byte[] guid2) {
		// Compares the first 16 bytes; an ASF object header holds its GUID there, before the
		// 8-byte size.
		for (int i = 0; i < 16; i++) {
			if (guid1[i] != guid2[i])
				return false;
		}
		return true;
	}

	/**
	 * Gets the size of an ID3v2 tag from its 10 byte header
	 * 
	 * @param header tag header
	 * @return size of the tag without the header
	 */
	private static long id3TagSize(byte[] header) {
		// Each of the four size bytes carries 7 bits, so the shifts are 7, 14 and 21. Example:
		// bytes 00 00 02 01 give 2 * 128 + 1 = 257. The result does not include the 10-byte
		// header.
		return (header[9] & 0xff) + ((header[8] & 0xff) << 7)
				+ ((header[7] & 0xff) << 14) + ((long) (header[6] & 0xff) << 21);
	}

	/**
	 * Allocates a buffer for atom data that has to fit into the file
	 * 
	 * @param length length of the data
	 * @param limit size of the file
	 * @return allocated buffer
	 * @throws IOException if the length does not fit into the file
	 */
	private static byte[] newBuffer(long length, long limit) throws IOException {
		// Atom sizes come from the file itself, so a negative size or one larger than the whole
		// file throws instead of allocating a huge array. The caller's catch then rejects the
		// track.
		if (length < 0 || length > limit) {
			throw new IOException("Invalid atom size");
		}
		return new byte[(int) length];
	}

	/**
	 * Decodes UTF-16 text by converting it to UTF-8
	 * 
	 * @param stream array containing UTF-16 text stream
	 * @param start starting position in the stream
	 * @param len length of the stream
	 * @param bigEnd the stream is Big-Endian encoded
	 * @return metadata tag
	 */

	private static String decodeUtf16(byte[] stream, int start, int len,
			boolean bigEnd) {
		// Holds at most one code point per two input bytes, so count never exceeds len / 2.
		int[] ucs = new int[len / 2];
		int count = 0, ofs;
		int size = 0;
		// j indexes the high byte and k the low byte of each unit: for big-endian j=0, k=1, for
		// little-endian j=1, k=0.
		int i = start, j = bigEnd ? 0 : 1, k = bigEnd ? 1 : 0;
		// Walks the input two bytes at a time; a trailing odd byte is ignored, and a 0x0000 unit
		// ends the text early. The first pass only counts how many UTF-8 bytes the second pass
		// will write, so the output array is sized exactly.
		while (i + 1 < start + len) {
			ucs[count] = 0;
			if (((stream[i + j] & 0xff) >> 2) == 54) {
				ofs = stream[i + j] < 0 ? 256 + stream[i + j] : stream[i + j];
				ucs[count] += ((ofs - 216) << 18) + 0x10000;
				ofs = stream[i + k] < 0 ? 256 + stream[i + k] : stream[i + k];
				ucs[count] += ofs << 10;
				i += 2; // move position
				ofs = stream[i + j] < 0 ? 256 + stream[i + j] : stream[i + j];
				ucs[count] += (ofs - 220) << 8;
				ofs = stream[i + k] < 0 ? 256 + stream[i + k] : stream[i + k];
				ucs[count] += ofs;
				size += 4;
				count++;
				i += 2; // move position
			} else {
				if (stream[i] == 0 && stream[i + 1] == 0) {
					break;
				}
				ofs = stream[i + j] < 0 ? 256 + stream[i + j] : stream[i + j];
				ucs[count] += ofs << 8;
				ofs = stream[i + k] < 0 ? 256 + stream[i + k] : stream[i + k];
				ucs[count] += ofs;
				// Counts 1 UTF-8 byte below 128, 2 below 2048 and 3 otherwise, matching the
				// branches of the encoding loop below.
				size++; // one byte in UTF-8
				if (ucs[count] > 127) {
					size++;
					if (ucs[count] > 2047) {
						size++;
					}
				}
				count++;
				i += 2; // move position
			}
		}
		// Null rather than an empty string when nothing was decoded, for example an empty value or
		// one that starts with a 0x0000 unit.
		if (size == 0) {
			return null;
		}
		byte[] utf8 = new byte[size];
		size = 0;

		for (i = 0; i < count; i++) {
			if (ucs[i] < 128) {
				utf8[size] = (byte) ucs[i];
				size++;
			} else if (ucs[i] < 2048) {
				// Two-byte form. Example: 233 gives 192 + 3 = 195 and 128 + 41 = 169.
				utf8[size] = (byte) (192 + (ucs[i] >> 6));
				size++;
				utf8[size] = (byte) (128 + (ucs[i] & 0x3F));
				size++;
			} else if (ucs[i] < 65536) {
				// Three-byte form. Example: 8364 (0x20AC) gives 226, 128 + 2 = 130 and 128 + 44 =
				// 172.
				utf8[size] = (byte) (224 + (ucs[i] >> 12));
				size++;
				utf8[size] = (byte) (128 + ((ucs[i] & 0xFC0) >> 6));
				size++;
				utf8[size] = (byte) (128 + (ucs[i] & 0x3F));
				size++;
			} else {
				utf8[size] = (byte) (240 + (ucs[i] >> 18));
				size++;
				utf8[size] = (byte) (128 + ((ucs[i] & 0x3F000) >> 12));
				size++;
				utf8[size] = (byte) (128 + ((ucs[i] & 0xFC0) >> 6));
				size++;
				utf8[size] = (byte) (128 + (ucs[i] & 0x3F));
				size++;
			}
		}
		String s = null;
		try {
			s = new String(utf8, "UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
}
