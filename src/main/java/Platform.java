/*
 * Wraps the device services the game uses behind static methods that share one class-wide state.
 * The first call to getLanguages, getLanguage or getText parses texts.txt, and the device locale
 * then picks the starting language; sprite and text resources are both read through lines. Sound
 * keeps at most one Player: every playSound replaces it, stopSound closes it, and each volume
 * change is applied to it. Each named record store holds a single record, and canvas must be set
 * before getWidth or getHeight is called.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The phone's services as the game sees them: screen, keys, the MIDlet's features, texts in the
 * chosen language, sound and the record store.
 */
public final class Platform {

	/**
	 * Set from outside this class; getWidth and getHeight read it directly.
	 */
	static Canvas canvas;
	/**
	 * Rows of {name, code} in the order of the "lang" lines; language i is the text at position i
	 * + 1 of each text row.
	 */
	private static String[][] languages;
	/**
	 * Maps a text id to its split line: element 0 is the id, element i + 1 the text in language i.
	 * It stays null until loadTexts runs, which the lazy checks rely on.
	 */
	private static Hashtable texts;
	/**
	 * Index into languages; it stays 0 when the locale matches no language.
	 */
	private static int language;
	/**
	 * Level 0 to 5; the starting 3 gives a new player level 60 on its VolumeControl.
	 */
	private static int volume = 3;
	private static Player player;

	public static int getWidth() {
		return canvas.getWidth();
	}

	public static int getHeight() {
		return canvas.getHeight();
	}

	/**
	 * A feature is the MIDlet property "Feature-n"; absent means off.
	 */
	public static String getFeature(int n) {
		return Launcher.instance.getAppProperty("Feature-" + n);
	}

	public static String getProviderName() {
		return getFeature(23);
	}

	/**
	 * Digit keys and arrows fold into the keypad digit of their direction: 50 up, 56 down, 52
	 * left, 54 right, 53 fire. Other keys keep their own code.
	 */
	public static int getGameAction(int key) {
		// Only these five negative codes are remapped, so an arrow and the matching digit key
		// reach the same handler.
		switch (key) {
			case -1:
				return 50;
			case -2:
				return 56;
			case -3:
				return 52;
			case -4:
				return 54;
			case -5:
				return 53;
		}
		return key;
	}

	/**
	 * Soft keys arrive as 14 (left) and 15 (right).
	 */
	public static int getSoftKeyIndex(int key) {
		// Left gives 0, right gives 1, and any other key gives -1.
		return (key == 14 || key == 15) ? key - 14 : -1;
	}

	/**
	 * texts.txt: "lang name code" lines, then one line per text id with a tab-separated text per
	 * language.
	 */
	private static void loadTexts() {
		texts = new Hashtable();
		Vector names = new Vector();
		String[] lines = lines("/texts.txt");
		for (int l = 0; l < lines.length; l++) {
			String line = lines[l];
			// Lang lines must come before text lines, because a text row is split into
			// names.size() + 1 parts. For "lang Deutsch de" the name is the part between "lang "
			// and the last space, "Deutsch", and the code is what follows it, "de".
			if (line.startsWith("lang ")) {
				int space = line.lastIndexOf(' ');
				names.addElement(new String[]{line.substring(5, space), line.substring(space + 1)});
			} else {
				String[] parts = new String[names.size() + 1];
				int from = 0;
				for (int i = 0; i < parts.length; i++) {
					int tab = line.indexOf('\t', from);
					parts[i] = line.substring(from, tab < 0 ? line.length() : tab);
					from = tab + 1;
				}
				// The id column must parse as a decimal integer; otherwise NumberFormatException
				// stops the loading.
				texts.put(Integer.valueOf(parts[0]), parts);
			}
		}
		languages = new String[names.size()][];
		names.copyInto(languages);
		String locale = System.getProperty("microedition.locale");
		for (int i = 0; i < languages.length; i++) {
			// This is a prefix match, so locale "de-DE" selects code "de". With several matches
			// the last one wins, and a null locale keeps the default.
			if (locale != null && locale.startsWith(languages[i][1])) {
				language = i;
			}
		}
	}

	/**
	 * The lines of a text resource, without blank lines and # comments.
	 */
	static String[] lines(String name) {
		Vector lines = new Vector();
		try {
			InputStream in = Platform.class.getResourceAsStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The bytes are gathered until end of stream and decoded in one go, so multi-byte
			// UTF-8 characters are never split.
			for (int b; (b = in.read()) >= 0;) {
				bytes.write(b);
			}
			in.close();
			String data = new String(bytes.toByteArray(), "UTF-8");
			for (int from = 0; from < data.length();) {
				int end = data.indexOf('\n', from);
				end = (end < 0) ? data.length() : end;
				// trim also drops the carriage return of CRLF line ends.
				String line = data.substring(from, end).trim();
				from = end + 1;
				if (line.length() > 0 && line.charAt(0) != '#') {
					lines.addElement(line);
				}
			}
		} catch (IOException e) {
		}
		// After a read error the lines gathered so far are still returned.
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * {name, code} pairs of the shipped languages.
	 */
	public static String[][] getLanguages() {
		if (texts == null) {
			loadTexts();
		}
		return languages;
	}

	public static int getLanguage() {
		// Called only for its side effect of loading the texts, so the locale default is set
		// before language is read.
		getLanguages();
		return language;
	}

	static void setLanguage(int index) {
		language = index;
	}

	/**
	 * Shows the texts in the language with this code.
	 */
	public static void launchEntry(String code) {
		// Calling getLanguages() in the condition loads the texts on first use; an unknown code
		// leaves the language unchanged.
		for (int i = 0; i < getLanguages().length; i++) {
			if (languages[i][1].equals(code)) {
				language = i;
			}
		}
	}

	public static String getText(int id) {
		getLanguages();
		String[] text = (String[]) texts.get(new Integer(id));
		// A missing id gives the empty string, which StatusBar.prepare takes to mean that a page
		// doesn't exist.
		return (text == null) ? "" : text[language + 1];
	}

	/**
	 * Replaces %0, %1, ... by the parameters.
	 */
	public static String format(String text, String[] params) {
		for (int i = 0; i < params.length; i++) {
			// Only the first occurrence of each marker is replaced: format("%0 of %1", {"3", "4"})
			// gives "3 of 4".
			int at = text.indexOf("%" + i);
			if (at >= 0) {
				text = text.substring(0, at) + params[i] + text.substring(at + 2);
			}
		}
		return text;
	}

	public static int getVolume() {
		return volume;
	}

	/**
	 * Volume runs from 0 (off) to 5 and applies to the playing sound at once.
	 */
	public static void setVolume(int level) {
		volume = level;
		if (player != null) {
			// VolumeControl takes levels 0 to 100, so level 5 maps to 100 and level 3 to 60.
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume * 20);
			}
		}
	}

	/**
	 * Sound id bundle n plays the resource /n.wav; loops -1 repeats it until stopped.
	 */
	public static void playSound(int id, int loops) {
		// The previous player is closed first even when volume is 0, so volume 0 also silences the
		// current sound.
		stopSound();
		if (volume == 0) {
			return;
		}
		try {
			// The high 16 bits of the id pick the file, so id (7 << 16) | 2 plays /7.wav; the low
			// bits are not used here.
			player = Manager.createPlayer(Platform.class.getResourceAsStream("/" + (id >> 16)
				+ ".wav"), "audio/x-wav");
			player.realize();
			player.setLoopCount(loops);
			// Applies the stored level to the new player before it starts.
			setVolume(volume);
			player.start();
		} catch (Exception e) {
			// Any failure while creating or starting leaves no player, so stopSound and setVolume
			// skip it.
			player = null;
		}
	}

	public static void stopSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public static byte[] loadRecord(String name) {
		try {
			// With false, a missing store throws and null comes back, which callers and tests read
			// as "nothing saved".
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] bytes = store.getRecord(1);
			store.closeRecordStore();
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null bytes delete the record.
	 */
	public static void saveRecord(String name, byte[] bytes, int unused) {
		try {
			if (bytes == null) {
				// Deleting a store that doesn't exist throws, and that exception is swallowed like
				// every other failure here.
				RecordStore.deleteRecordStore(name);
				return;
			}
			RecordStore store = RecordStore.openRecordStore(name, true);
			// In a fresh store addRecord creates record id 1, the id that loadRecord and setRecord
			// use.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void releaseResources() {
		// Drops only the cached sprite rows; Resources keeps the rows it parsed from sprites.txt.
		Resources.cache.clear();
	}

	/**
	 * Keeps every sprite of the bundle in the cache.
	 */
	public static void preload(int bundle, int first) {
		Resources.preload(bundle, first);
	}

	public static StatusBar getStatusBar() {
		// Each call builds a new bar, which reads the StatusBar-Title property when it is
		// constructed.
		return new StatusBar();
	}
}
