package unnamed;

import game.CGame;
import game.GameConfig;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Runs stage events (game state 8). A sprite with groupId >= 0 asks for its group's event; the
 * event is a script of commands that open the dialog (9), the choice box (13), the results (4) and
 * the purchase screen (15) and come back here, or leave for play (3), a stage change (12), game
 * clear (6), activation (21) or the trial end (18).
 */
public final class GameState {
	private static final byte END = 0, DIALOG = 1, CHOICE = 2, IF_ANSWER = 3, IF_SWITCH = 4, SET_SWITCH = 5,
			MUSIC = 6, EFFECT = 7, ANIM = 8, STAGE = 9, RESULTS = 10, CLEAR = 11, PURCHASE = 12, ACTIVATE = 13,
			TRIAL = 14;
	public static Sprite pending;
	public static String[] dialogTexts;
	public static short[][] dialogSignTables;
	public static String[] menuTitles;
	public static String[][] menuItemTables;
	public static int[] menuSelections;
	public static short[] menuEnabled;
	public static byte[] menuFlags;
	public static byte[] stateFlags;
	// Per group: 0 starts the event at once, 1 only once the sprite has finished (flag 64).
	public static byte[] sceneCache;
	// Per group: its script.
	public static byte[][] sceneList;
	public static Cache cache;
	public static int cacheCount;
	public static int cacheIndex;
	public static int cacheSlot;
	// The running script, or null when no event runs.
	public static byte[] cacheData;

	/** The stage's event file as read, kept while the stage runs. */
	public static final class Cache {
		private byte[] data;

		/** Drops the bytes when they are longer than limit. */
		public void trim(int limit) {
			if (data != null && data.length > limit)
				data = null;
		}
	}

	public static void init() {
		menuSelections = new int[16];
		menuEnabled = new short[16];
		menuFlags = new byte[16];
		stateFlags = new byte[16];
	}

	/** Reads how each switch is reset: 0 kept, 1 cleared by a new game, 2 also on every load. */
	public static void prepare() {
		try {
			DataInputStream in = GameData.openStream("/bin/event.bin");
			byte[] kinds = new byte[in.readByte()];
			in.readFully(kinds);
			System.arraycopy(kinds, 0, menuFlags, 0, kinds.length);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads the stage's dialogs, choices and event scripts; a stage without the file has none. */
	public static void load(byte stageId) {
		pending = null;
		cacheData = null;
		cacheCount = 0;
		try {
			InputStream raw = DrawUtil.openResource("/bin/event" + stageId + ".bin");
			if (raw == null)
				return;
			cache = new Cache();
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			for (int b = raw.read(); b >= 0; b = raw.read())
				bytes.write(b);
			raw.close();
			cache.data = bytes.toByteArray();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(cache.data));
			dialogTexts = new String[in.readByte()];
			dialogSignTables = new short[dialogTexts.length][];
			for (int i = 0; i < dialogTexts.length; i++) {
				dialogTexts[i] = in.readUTF();
				dialogSignTables[i] = new short[in.readByte() * 3];
				for (int j = 0; j < dialogSignTables[i].length; j++)
					dialogSignTables[i][j] = in.readShort();
			}
			menuTitles = new String[in.readByte()];
			menuItemTables = new String[menuTitles.length][];
			for (int i = 0; i < menuTitles.length; i++) {
				menuTitles[i] = in.readUTF();
				menuItemTables[i] = new String[in.readByte()];
				for (int j = 0; j < menuItemTables[i].length; j++)
					menuItemTables[i][j] = in.readUTF();
			}
			cacheCount = in.readByte();
			sceneCache = new byte[cacheCount];
			sceneList = new byte[cacheCount][];
			for (int i = 0; i < cacheCount; i++) {
				sceneCache[i] = in.readByte();
				sceneList[i] = new byte[in.readShort()];
				in.readFully(sceneList[i]);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A sprite asks for its group's event; it starts unless the event waits for the sprite's end. */
	public static void enqueue(Sprite sprite) {
		if (sprite.groupId >= cacheCount || sceneCache[sprite.groupId] == 1 && !sprite.hasFlag(64))
			return;
		pending = sprite;
		CGame.setState((byte) 8);
	}

	/** Starts the pending sprite's script, unless an event is already running and comes back. */
	public static void enter() {
		if (cacheData == null && pending != null) {
			cacheSlot = pending.groupId;
			cacheData = sceneList[cacheSlot];
			cacheIndex = 0;
		}
	}

	/** Lets the trigger go once its event has ended. */
	public static void exit() {
		if (cacheData == null)
			pending = null;
	}

	public static void draw(Graphics g) {
		CGame.drawWorld(g);
	}

	private static int next(int size) {
		int value = DrawUtil.readPackedInt(cacheData, cacheIndex, size);
		cacheIndex += size;
		return value;
	}

	// Ends the event; a finished trigger does not ask again.
	private static void finish(boolean done) {
		if (done && pending != null)
			pending.setFlag(2048);
		cacheData = null;
	}

	/** Runs commands until one leaves state 8 or the script ends. */
	public static void step() {
		while (CGame.gameState == 8) {
			if (cacheData == null || cacheIndex >= cacheData.length) {
				finish(true);
				CGame.setState((byte) 3);
				return;
			}
			int command = next(1);
			switch (command) {
			case END:
				finish(true);
				CGame.setState((byte) 3);
				break;
			case DIALOG:
				CGame.dialogMode = (short) next(1);
				CGame.menuLayoutSlot = (short) next(1);
				CGame.areaIndex = (short) next(1);
				CGame.sceneId = (short) next(2);
				CGame.portraitAnim = (short) next(1);
				CGame.setState((byte) 9);
				break;
			case CHOICE:
				CGame.menuSlot = (byte) next(1);
				CGame.setState((byte) 13);
				break;
			case IF_ANSWER:
			case IF_SWITCH: {
				// The block of skip bytes runs only when the answer or switch has the value.
				int slot = next(1), value = next(1), skip = next(2);
				if ((command == IF_ANSWER ? menuSelections[slot] : menuEnabled[slot]) != value)
					cacheIndex += skip;
				break;
			}
			case SET_SWITCH: {
				int slot = next(1);
				menuEnabled[slot] = (short) next(1);
				break;
			}
			case MUSIC:
				CGame.switchMode((byte) next(1));
				break;
			case EFFECT: {
				int[] effect = new int[next(1)];
				for (int i = 0; i < effect.length; i++)
					effect[i] = next(2);
				CGame.addEffect(effect);
				break;
			}
			case ANIM:
				CGame.aniPlayer.playAnim((short) next(2), (short) next(2), (short) next(2), (short) next(2),
						(short) next(1));
				break;
			case STAGE:
				CGame.pendingStageId = (byte) next(1);
				CGame.sceneScore = (short) next(2);
				CGame.sceneExtra = (short) next(2);
				CGame.sceneFlag = (byte) next(1);
				finish(true);
				CGame.setState((byte) 12);
				break;
			case RESULTS:
				CGame.setState((byte) 4);
				break;
			case CLEAR:
				finish(true);
				CGame.setState((byte) 6);
				break;
			case PURCHASE:
				if (!GameConfig.flags[0] && stateFlags[6] == 0) {
					cacheIndex--;
					CGame.setState((byte) 15);
				}
				break;
			case ACTIVATE:
				if (!ActivationScreen.unlocked) {
					finish(false);
					CGame.setState((byte) 21);
				}
				break;
			case TRIAL:
				finish(true);
				CGame.setState((byte) 18);
				break;
			default:
				ErrorLog.log("GameState: unknown command at " + (cacheIndex - 1));
				finish(true);
				CGame.setState((byte) 3);
				break;
			}
		}
	}
}
