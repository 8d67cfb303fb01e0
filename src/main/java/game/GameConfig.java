/*
 * Loads a billing configuration from a bundled binary resource, keeps purchase flags in a record
 * store and drives a charge screen. loadConfig must run first: it parses the resource into static
 * arrays, then prepareContents rewrites the contents using channelFlag, loadData restores the
 * saved flags and fillTexts fills placeholders in the prompt texts. Each frame, update polls the
 * LTCharge instance and two keys, setting flags[0] and saving when a charge succeeds, while render
 * draws the charge image. All state is static and shared by these calls.
 */
package game;

import com.letang.framework.plugin.cz.LTCharge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

import unnamed.DeviceInfo;
import unnamed.DrawUtil;
import unnamed.GameState;
import unnamed.KeyState;
import unnamed.TileMap;

public final class GameConfig {

	/**
	 * Read last from the resource; 0 selects the device-info branch in prepareContents, any other
	 * value the plain prefix branch.
	 */
	private static int channelFlag;

	public static LTCharge charge;

	private static String cpId;

	private static DeviceInfo deviceInfo;

	private static int[] prices;

	private static String[] numbers;

	private static int[][] feeTable;

	/**
	 * Three-level integer table read from the resource, each level preceded by its own length.
	 */
	private static int[][][] results;

	private static String gameId;

	/**
	 * Amounts per entry; fillTexts divides them by prices[0] and indexes feeTable and texts with
	 * the same index.
	 */
	private static int[] fees;

	private static String[] passwords;

	private static boolean[] valid;

	private static String channelId;

	private static int[] doIndexes;

	/**
	 * numbers[i] XORed with passwords[i], built while parsing the password list.
	 */
	private static String[] encodedNumbers;

	private static String[] channels;

	private static String[] contents;

	private static String[] services;

	private static String[] updates;

	private static String[] texts;

	private static String[] successInfo;

	private static String[] recommends;

	private static String resourcePath = "/bin/l1.bin";

	/**
	 * Set only in prepareContents when channelFlag is 0 and DeviceInfo.getStatus() returns 1; it
	 * forces the count to 1 and the amount to the full fee in fillTexts.
	 */
	private static boolean freeMode = false;

	private static byte flagByte = 0x00;

	/**
	 * Persisted with flagBytes and savedInt; flags[0] becomes true after a successful charge.
	 */
	public static boolean[] flags = new boolean[9];

	private static byte[] flagBytes = new byte[9];

	private static String recordStoreName = "ARP_FEE";

	private static int savedInt = 0;

	public static MessageConnection messageConnection = null;

	public static byte byteFlag = -1;

	/**
	 * XORs every byte of the text with each byte of the key in turn.
	 */
	private static final String xorEncode(String strDEC, String cid) {
		// XORing each byte with every key byte in turn equals one XOR with the XOR of all key
		// bytes, so key bytes 0x01 and 0x03 flip each text byte by 0x02, and an empty key leaves
		// the text unchanged.
		byte[] s = strDEC.getBytes();
		byte[] d = cid.getBytes();

		for (int i = 0; i < s.length; i++) {
			for (int j = 0; j < d.length; j++) {
				s[i] = (byte) (s[i] ^ d[j]);
			}
		}

		return new String(s);
	}

	public static void saveData() {
		// open record store
		RecordStore rs;
		// A failed open leaves rs null, which triggers the create branch below.
		rs = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, false);
		} catch (Exception e) {
		}
		if (rs == null) {
			try {
				// A new store gets a one-byte placeholder record so that record id 1 exists for
				// setRecord further down.
				rs = RecordStore.openRecordStore(recordStoreName, true);
				rs.addRecord(new byte[] { 0 }, 0, 1);
			} catch (Exception e) {
			}
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			try {
				// Layout is 9 booleans, 9 bytes and one int, 22 bytes in all; loadData reads it
				// back in the same order.
				for (int i = 0; i < flags.length; i++) {
					dos.writeBoolean(flags[i]);
				}

				for (int i = 0; i < flagBytes.length; i++) {
					dos.writeByte(flagBytes[i]);
				}

				dos.writeInt(savedInt);
			} catch (IOException ioe) {
			}

			dos.close();
			byte[] buffer = baos.toByteArray();
			// Overwrites record 1 in place; any failure here is printed and the store may stay
			// open.
			rs.setRecord(1, buffer, 0, buffer.length);
			rs.closeRecordStore();
			baos.close();
		} catch (Exception shit) {
			shit.printStackTrace();
		}
	}

	public static void render(Graphics g) {
		CGame.fillScreen(g, 0x00);
		// Draws the whole image rotated by 90 degrees with its anchor at the origin.
		g.drawRegion(CGame.jifeiImage, 0, 0, CGame.jifeiImage.getWidth(),
				CGame.jifeiImage.getHeight(), Sprite.TRANS_ROT90, 0, 0,
				0);
	}

	public static void loadConfig(MIDlet midlet) {
		// Every field below is read in a fixed order, so the resource must match this sequence
		// exactly.
		DataInputStream ins = new DataInputStream(DrawUtil
				.openResource(resourcePath));
		try {
			cpId = ins.readUTF();
			System.out.println("CP_ID=" + cpId);
			gameId = ins.readUTF();
			System.out.println("GAME_ID=" + gameId);
			channelId = ins.readUTF();
			System.out.println("CHANNEL_ID=" + channelId);
			int len = ins.readInt();
			System.out.println("number len =" + len);
			numbers = new String[len];
			for (int i = 0; i < len; i++) {
				numbers[i] = ins.readUTF();
				System.out.println("number=" + numbers[i]);
			}

			len = ins.readInt();
			System.out.println("password len =" + len);
			passwords = new String[len];
			encodedNumbers = new String[len];
			for (int i = 0; i < len; i++) {
				passwords[i] = ins.readUTF();
				System.out.println("password[" + i + "]=" + passwords[i]);
				// Uses numbers[i], so the resource must list at least as many numbers as
				// passwords.
				encodedNumbers[i] = xorEncode(numbers[i], passwords[i]);
				System.out.println("number[" + i + "]=" + encodedNumbers[i]);
			}

			len = ins.readInt();
			System.out.println("chanel len =" + len);
			channels = new String[len];
			for (int i = 0; i < len; i++) {
				channels[i] = ins.readUTF();
				System.out.println("chanel=" + channels[i]);
			}

			len = ins.readInt();
			contents = new String[len];
			System.out.println("contents len =" + len);
			for (int i = 0; i < len; i++) {
				contents[i] = ins.readUTF();
				System.out.println("contents[" + i + "]=" + contents[i]);
			}

			len = ins.readInt();
			prices = new int[len];
			System.out.println("price len =" + len);
			for (int i = 0; i < len; i++) {
				prices[i] = ins.readInt();
				System.out.println("price[" + i + "]" + " = " + prices[i]
						+ " ");
			}

			len = ins.readInt();
			fees = new int[len];
			// Sized by the fee count; fillTexts writes one row of [count, amount] per text.
			feeTable = new int[len][2];
			System.out.println("fee len =" + len);
			for (int i = 0; i < len; i++) {
				fees[i] = ins.readInt();
				System.out.println("fee[" + i + "]" + " = " + fees[i] + " ");
			}

			len = ins.readInt();
			doIndexes = new int[len];
			System.out.println("doIndex len =" + len);
			for (int i = 0; i < len; i++) {
				doIndexes[i] = ins.readInt();
				System.out.println("doIndex[" + i + "]" + " = " + doIndexes[i]
						+ " ");
			}

			len = ins.readInt();
			valid = new boolean[len];
			System.out.println("boolValid len = " + len);
			for (int i = 0; i < len; i++) {
				valid[i] = ins.readBoolean();
				System.out.println("VALID[" + i + "]=" + valid[i]);
			}

			len = ins.readInt();
			results = new int[len][][];
			System.out.println("RESULT len =" + len);
			for (int i = 0; i < len; i++) {
				int inslen = ins.readInt();
				results[i] = new int[inslen][];

				for (int j = 0; j < results[i].length; j++) {
					inslen = ins.readInt();
					results[i][j] = new int[inslen];
					for (int k = 0; k < results[i][j].length; k++) {
						results[i][j][k] = ins.readInt();
						System.out.print("RESULT[" + i + "]" + "[" + j + "]"
								+ "[" + k + "] =" + results[i][j][k]);
					}
				}
				System.out.println();
			}

			len = ins.readInt();
			services = new String[len];
			System.out.println("strServices len =" + len);
			for (int i = 0; i < len; i++) {
				services[i] = ins.readUTF();
				System.out.println("strServices[" + i + "]=" + services[i]);
			}

			len = ins.readInt();
			updates = new String[len];
			System.out.println("strUpdate len =" + len);
			for (int i = 0; i < len; i++) {
				updates[i] = ins.readUTF();
				System.out.println("strUpdate[" + i + "]=" + updates[i]);
			}

			len = ins.readInt();
			texts = new String[len];
			System.out.println("texts len =" + len);
			for (int i = 0; i < len; i++) {
				texts[i] = ins.readUTF();
				System.out.println("strTexts[" + i + "]=" + texts[i]);
			}

			len = ins.readInt();
			successInfo = new String[len];
			System.out.println("successInfo len =" + len);
			for (int i = 0; i < len; i++) {
				successInfo[i] = ins.readUTF();
				System.out.println("successInfo[" + i + "]=" + successInfo[i]);
			}
			len = ins.readInt();
			recommends = new String[len];
			System.out.println("strRecommand len =" + len);
			for (int i = 0; i < len; i++) {
				recommends[i] = ins.readUTF();
				System.out.println("strRecommand[" + i + "]=" + recommends[i]);
				// Entries starting with '#' are stored as null.
				if (recommends[i].charAt(0) == '#') {
					recommends[i] = null;
				}
			}

			// Read after every list, so prepareContents must run after parsing.
			channelFlag = ins.readInt();
			System.out.println("CHANNEL_FLAG=======" + channelFlag);

			ins.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Order matters: fillTexts reads freeMode, which prepareContents sets.
		prepareContents(midlet);
		loadData();
		fillTexts();
		charge = LTCharge.getInstance();
		TileMap.getBounds(5, 5);
	}

	public static void loadData() {
		// open record store
		RecordStore rs = null;
		try {
			// Opens without creating, so a missing store leaves the in-memory defaults untouched.
			rs = RecordStore.openRecordStore(recordStoreName, false);
		} catch (Exception e) {
		}
		if (rs != null) {
			try {
				byte[] rawBackup = rs.getRecord(1);

				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(rawBackup));

				// Any exception stops reading; values read before it stay overwritten, later ones
				// keep their previous values.
				for (int i = 0; i < flags.length; i++) {
					flags[i] = dis.readBoolean();
				}

				for (int i = 0; i < flagBytes.length; i++) {
					flagBytes[i] = dis.readByte();
				}

				savedInt = dis.readInt();
				dis.close();
				rs.closeRecordStore();

			} catch (Exception e) {
			}

		}
	}

	private static void prepareContents(MIDlet midlet) {
		switch (channelFlag) {
		case 0:
			deviceInfo = new DeviceInfo(midlet);
			// When freeMode holds, the contents keep their raw values with no prefix at all.
			freeMode = DeviceInfo.getStatus() == 1;
			if (!freeMode) {
				for (int i = 0; i < contents.length; i++) {
					// Each entry becomes channels[0] followed by five space-separated device
					// fields and the original text.
					contents[i] = channels[0] + DeviceInfo.getIdentifier() + " "
							+ DeviceInfo.getModel() + " " + DeviceInfo.getPlatform() + " "
							+ DeviceInfo.getVersion() + " " + DeviceInfo.getExtraInfo() + " "
							+ contents[i];
					System.out.println("strContents[" + i + "] "
							+ contents[i]);
				}
			}
			break;
		default:
			for (int i = 0; i < contents.length; i++) {
				contents[i] = channels[0] + contents[i];
				System.out.println("strContents[" + i + "] " + contents[i]);
			}
			break;
		}
	}

	public static void update() {
		// A charge finished elsewhere is picked up here on the next frame, not only on a key
		// press.
		if (charge.chargeSuccess() && charge.isStarted()) {
			flags[0] = true;
			resetState();
			saveData();
		}
		if (KeyState.isPressed(4096)) {
			KeyState.reset();
			if (!charge.isStarted()) {
				charge.startCharge();
			}
			// Only an idle, started charge is checked; setStarted(false) then allows the next
			// press to start a new one.
			if (!charge.isRunning()) {
				if (charge.isStarted()) {
					if (charge.chargeSuccess()) {
						flags[0] = true;
						resetState();
						saveData();
					}
					charge.setStarted(false);
				}
			}
		}
		if (KeyState.isPressed(8192)) {
			KeyState.reset();
			flags[0] = false;
			// The second setState call overrides the first, so the state ends as 1.
			CGame.setState(CGame.prevState);
			CGame.setState((byte) 1);
			KeyState.reset();
		}
	}

	private static void fillTexts() {
		// With prices[0] zero or negative the texts keep their placeholders and feeTable stays
		// zero.
		if (prices[0] > 0) {
			for (int i = 0; i < texts.length; i++) {
				String str = "" + fees[i];
				char c = str.charAt(0);
				// Only the first digit of each number replaces the letter; fee 400 with price 200
				// gives S as '4', N as '2' and P as '2'.
				texts[i] = texts[i].replace('S', c);

				// A fee below the price counts as a single message of the whole fee; fee 100 with
				// price 200 gives count 1, amount 100.
				int num = freeMode ? 1 : fees[i] < prices[0] ? 1 : fees[i]
						/ prices[0];
				str = "" + num;
				c = str.charAt(0);
				texts[i] = texts[i].replace('N', c);

				feeTable[i][0] = num;
				int t = freeMode ? fees[i] : fees[i] < prices[0] ? fees[i]
						: prices[0];
				str = "" + t;
				feeTable[i][1] = t;
				c = str.charAt(0);
				texts[i] = texts[i].replace('P', c);
				// Appends the first service string to every text.
				texts[i] = texts[i] + services[0];

				System.out.println("checkTextInfo:texts[" + i + "]="
						+ texts[i]);
			}
		}
	}

	private static void resetState() {
		// Clears the current dialog, marks stateFlags[6], returns to the previous state and drops
		// pending key presses.
		Dialog.setCurrent(null);
		GameState.stateFlags[6] = 1;
		CGame.setState(CGame.prevState);
		KeyState.reset();
	}

}
