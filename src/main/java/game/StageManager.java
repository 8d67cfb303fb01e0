package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.GameData;
import unnamed.MapData;
import unnamed.SoundManager;
import unnamed.Sprite;

/**
 * One stage, read from /bin/stageN.bin: its music, its kind flags, the background map, the score
 * the results count against, the camera focus, the role's slot, the drop template and one sprite
 * record per slot.
 */
public final class StageManager {
	// Slots after the stage's own sprites, for copies made by CGame.cloneObject.
	private static final int CLONE_SLOTS = 15;
	public short startIndex;
	public short focusIndex;
	public short stageScore;
	public short musicId;
	public byte mode;
	public Sprite dropTemplate;
	private byte flags;
	private MapData map;
	private int[] colors;
	private short roleSlot;
	private short dropIndex;
	private short[][] records;

	public static StageManager create(byte stageId) {
		StageManager stage = new StageManager();
		try {
			DataInputStream in = GameData.openStream("/bin/stage" + stageId + ".bin");
			stage.musicId = in.readShort();
			stage.mode = (byte) stage.musicId;
			stage.flags = in.readByte();
			stage.map = MapData.load(in.readByte());
			stage.colors = new int[] { in.readInt(), in.readInt() };
			stage.stageScore = in.readShort();
			stage.focusIndex = in.readShort();
			stage.roleSlot = in.readShort();
			stage.dropIndex = in.readShort();
			stage.records = new short[in.readShort()][];
			for (int i = 0; i < stage.records.length; i++) {
				stage.records[i] = new short[in.readByte()];
				for (int j = 0; j < stage.records[i].length; j++)
					stage.records[i][j] = in.readShort();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stage;
	}

	/** Fills CGame.gameObjects from the records and puts the role in its slot. */
	public void build() {
		CGame.gameObjects = new Sprite[records.length + CLONE_SLOTS];
		startIndex = (short) records.length;
		for (short i = 0; i < records.length; i++) {
			Sprite sprite;
			if (i == roleSlot) {
				sprite = CGame.currentRole;
				records[i][6] = sprite.setId;
				sprite.load(records[i]);
				CGame.currentRole.controllable = true;
			} else {
				sprite = CGame.createByType(records[i][0]);
				if (sprite == null)
					continue;
				sprite.init(records[i]);
			}
			sprite.index = i;
			if (i == dropIndex)
				dropTemplate = sprite;
			else
				CGame.gameObjects[i] = sprite;
		}
		SoundManager.playSound(musicId, (byte) 0);
	}

	/** Fills the screen and draws the map's square cells, moved by the camera. */
	public void draw(Graphics g) {
		CGame.fillScreen(g, colors[0]);
		if (map == null || map.cellCount <= 0)
			return;
		g.setColor(colors[1]);
		int cell = map.cellCount / map.columns;
		for (int x = -(CGame.cameraX % cell + cell) % cell; x < 240; x += cell)
			g.drawLine(x, 0, x, 400);
		for (int y = -(CGame.cameraY % cell + cell) % cell; y < 400; y += cell)
			g.drawLine(0, y, 240, y);
	}

	public boolean isCleared(byte mask) {
		return (flags & mask) != 0;
	}

	public void dispose() {
		dropTemplate = null;
		records = null;
		map = null;
	}
}
