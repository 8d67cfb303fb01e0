package game;

import java.io.DataInputStream;

import unnamed.GameData;

/**
 * The game's text from /bin/text.bin: the help pages, then the story scroll and the main-menu
 * notices that become CGame.storyLines. It also holds the message that OverlayLayer shows over
 * play while one is current.
 */
public final class Dialog {
	public static String text;
	public static boolean active;
	private static String current;

	/** Reads the help text, a count byte, then that many lines. */
	public static void loadText() {
		try {
			DataInputStream in = GameData.openStream("/bin/text.bin");
			text = in.readUTF();
			CGame.storyLines = new String[in.readByte()];
			for (int i = 0; i < CGame.storyLines.length; i++)
				CGame.storyLines[i] = in.readUTF();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isShowing() {
		return current != null;
	}

	static String getCurrent() {
		return current;
	}

	/** Shows the message over play; null takes it down. */
	public static void setCurrent(String message) {
		current = message;
		active = message != null;
	}
}
