package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.*;

/**
 * The rules the jobs rest on, run on the game's own classes and data once the MIDlet has loaded
 * them and its loop is stopped.
 */
public class RulesTest {
	@BeforeClass
	public static void loadThenStop() throws Exception {
		GameRunner.start();
		GameRunner.waitState(14, 20000);
		Field running = CGame.class.getDeclaredField("running");
		running.setAccessible(true);
		running.setBoolean(null, false);
		Thread.sleep(500);
		CGame.gameState = 3;
		CGame.cameraBounds = new int[] { 0, 0, 240, 400 };
		GameData.loadChunk((short) 9);
		GameData.loadChunk((short) 7);
		GameData.loadChunk((short) 14);
		GameData.loadChunk((short) 13);
		GameData.loadChunk((short) 12);
		GameData.loadChunk(GameData.globalChunk);
	}

	static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	// A role placed by a stage record, as StageManager.build does.
	static Role role() {
		CGame.startRoleIndex = 0;
		Role role = CGame.createRole();
		role.load(new short[] { 0, 0, 24, 0, 0, -1, 9, 0, 120, 200, 0, 0, 0, 0, 0 });
		return role;
	}

	@Test
	public void anglesSinesAndRectangles() {
		assertEquals(0, DrawUtil.angleOf(5, 0));
		assertEquals(90, DrawUtil.angleOf(0, 5));
		assertEquals(180, DrawUtil.angleOf(-5, 0));
		assertEquals(270, DrawUtil.angleOf(0, 0));
		assertEquals(153, DrawUtil.angleOf(-2, 1));
		assertEquals(300, DrawUtil.angleOf(4, -7));
		assertEquals(27, DrawUtil.angleOf(2, 1));
		assertEquals(50, DrawUtil.scaledSin(100, 30));
		assertEquals(-100, DrawUtil.scaledSin(100, 270));
		assertEquals(100, DrawUtil.scaledCos(100, 0));
		assertEquals(511, DrawUtil.readPackedInt(new byte[] { 1, -1 }, 0, 2));
		assertEquals(-2, DrawUtil.readPackedInt(new byte[] { -1, -2 }, 0, 2));
		assertTrue(DrawUtil.containsPoint((short) 5, (short) 5, new short[] { 10, 10, 0, 0 }));
		assertFalse(DrawUtil.containsPoint((short) 11, (short) 5, new short[] { 0, 0, 10, 10 }));
		assertTrue(DrawUtil.intersects(new short[] { 0, 0, 10, 10 }, new int[] { 10, 10, 20, 20 }));
		assertFalse(DrawUtil.intersects(null, new int[] { 0, 0, 1, 1 }));
	}

	@Test
	public void dataFilesReadInTheirOrder() {
		assertEquals(16, GameData.chunkCount);
		assertEquals(3, GameData.dialogIconChunk);
		assertEquals(6, GameData.globalChunk);
		assertEquals(109, GameData.entityTypes[3]);
		FrameSet ship = GameData.chunks[9];
		assertEquals(-4, ship.getMaxSpeed(1));
		assertEquals(4, ship.getSpeed(4));
		assertEquals(16, ship.frameCount(10));
		assertEquals(0x9000 >> 12, ship.frameFlags(10, 1));
		short[] box = new short[4];
		ship.getBox((byte) 1, 0, 0, box);
		assertArrayEquals(new short[] { -8, -10, 8, 10 }, box);
		// the file's angle 90 is read reversed as 270, straight up
		assertEquals(270, LevelData.sprites[0][0][4]);
		assertEquals(7, LevelData.layouts[0][0][3]);
		assertEquals(0, TileMap.getBounds(8, 10)[1]);
		ChainCursor cursor = AttachmentRegistry.find((short) 0);
		assertFalse(cursor.atEnd());
		assertTrue(cursor.advance());
		assertFalse(cursor.advance());
		assertEquals(1, cursor.index);
	}

	@Test
	public void statsFollowTheCubicOfTheLevel() {
		short[][] saved = GameDataLoader.statCoefficients[5];
		try {
			GameDataLoader.statCoefficients[5] = new short[12][4];
			GameDataLoader.statCoefficients[5][0] = new short[] { 100, 0, 250, 1000 };
			GameDataLoader.statCoefficients[5][1] = new short[] { 0, 0, 0, -100 };
			short[] stats = Sprite.computeStats((short) 3, (short) 5);
			assertEquals(8 + 5 + 10, stats[0]);
			assertEquals(0x7fff, stats[1]);
			assertEquals(10, Sprite.computeStats((short) 1, (short) 5)[0]);
		} finally {
			GameDataLoader.statCoefficients[5] = saved;
		}
	}

	@Test
	public void roleEnergyShieldAndPowerLevels() {
		Role role = role();
		role.reset();
		CGame.bonusTarget = 0;
		role.adjustEnergy(-30);
		assertEquals(70, role.energy[0]);
		assertEquals(30, CGame.bonusTarget);
		role.adjustEnergy(-30);
		assertEquals(70, role.energy[0]);
		role.adjustEnergy(500);
		assertEquals(100, role.energy[0]);
		role.addExperience(150);
		assertEquals(0, role.powerLevel);
		role.addExperience(120);
		assertEquals(1, role.powerLevel);
		assertEquals(70, role.experience);
		role.powerLevel = 6;
		short bombs = role.energy[5];
		role.addExperience(200);
		assertEquals(1, role.powerLevel);
		assertEquals(bombs + 1, role.energy[5]);
	}

	@Test
	public void hitsAreFatalOnlyInPlay() {
		Role role = role();
		CGame.gameState = 9;
		role.adjustEnergy(-500);
		assertEquals(1, role.energy[0]);
		assertEquals(0, role.state);
		CGame.gameState = 3;
		Boss boss = (Boss) CGame.createByType(2);
		boss.init(new short[] { 2, 0, 24, 0, 0, 1, 13, 0, 120, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 1, 4, 3, 4, 5, 6, 0, 7,
				7, 7 });
		boss.energy[0] = boss.energy[1] = 10;
		CGame.currentRole = role;
		boss.adjustEnergy(-5);
		assertEquals(8, boss.energy[0]);
		boss.adjustEnergy(-32);
		assertEquals(0, boss.energy[0]);
		assertEquals(0, boss.state);
		boss.adjustEnergy(-1);
		assertEquals(1, boss.state);
	}

	@Test
	public void crystalTouchingTheRoleRaisesItsPower() {
		Role role = role();
		CGame.currentRole = role;
		Sprite crystal = CGame.createByType(3);
		crystal.init(new short[] { 3, 0, 24, 0, 0, -1, 14, 0, 120, 200, 0, 0, 0, 0, 0, 0 });
		crystal.pathData[0] = 60;
		CGame.extraBonus = 0;
		crystal.tick();
		assertEquals(60, CGame.extraBonus);
		assertEquals(60, role.experience);
		assertTrue(crystal.hasFlag(64));
		crystal.tick();
		assertEquals(60, role.experience);
	}

	@Test
	public void feeTextsTakeTheFeesFirstDigits() throws Exception {
		String[] texts = (String[]) get(GameConfig.class, "texts");
		assertEquals("正規版の購入は41回、1回400円です。", texts[0]);
		int[][] table = (int[][]) get(GameConfig.class, "feeTable");
		assertArrayEquals(new int[] { 1, 400 }, table[0]);
	}

	@Test
	public void activationReplyIsParsedForResultAndStatus() throws Exception {
		Method query = ActivationScreen.class.getDeclaredMethod("queryActivation");
		query.setAccessible(true);
		com.sun.net.httpserver.HttpServer server = licence.LicenceServer.start(licence.LicenceServer.PORT);
		try {
			assertEquals(false, query.invoke(null));
			assertEquals("1302", ActivationScreen.serverStatus);
		} finally {
			server.stop(0);
		}
		server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", licence.LicenceServer.PORT), 0);
		server.createContext("/", e -> {
			byte[] body = "hRet=0\r\nstatus=1301\r\n".getBytes();
			e.sendResponseHeaders(200, body.length);
			e.getResponseBody().write(body);
			e.close();
		});
		server.start();
		try {
			assertEquals(true, query.invoke(null));
			assertEquals("1301", ActivationScreen.serverStatus);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void saveRoundTripRestoresRoleAndSwitches() {
		Role role = role();
		CGame.currentStageId = 1;
		CGame.companionType = 4;
		role.coins = 1234;
		role.experience = 77;
		role.powerLevel = 3;
		role.energy[5] = 5;
		role.companion.setLevel((short) 2);
		role.attachments[0].advance();
		GameState.menuEnabled[1] = 2;
		SaveData.saveRecord("PRMS_ROL", 1);
		CGame.currentStageId = 0;
		CGame.companionType = 0;
		GameState.menuEnabled[1] = 0;
		SaveData.loadRecord("PRMS_ROL", 1);
		Role loaded = CGame.currentRole;
		assertNotSame(role, loaded);
		assertEquals(1, CGame.currentStageId);
		assertEquals(4, loaded.companion.animId);
		assertEquals(1234, loaded.coins);
		assertEquals(77, loaded.experience);
		assertEquals(3, loaded.powerLevel);
		assertEquals(5, loaded.energy[5]);
		assertEquals(2, loaded.companion.level);
		assertEquals(1, loaded.attachments[0].index);
		assertEquals(1, loaded.weapon.typeId);
		assertEquals(2, GameState.menuEnabled[1]);
	}

	@Test
	public void eventCommandsBranchSetSwitchesAndWaitForTheTrigger() {
		GameState.load((byte) 0);
		CGame.gameObjects = new Sprite[1];
		Sprite boss = CGame.createByType(2);
		boss.groupId = 1;
		GameState.enqueue(boss);
		assertNull(GameState.pending);
		GameState.menuSelections[0] = 0;
		GameState.menuEnabled[3] = 0;
		GameState.menuEnabled[4] = 0;
		// IF_ANSWER 0 == 1 (skips SET_SWITCH 3), SET_SWITCH 4 = 1, END
		GameState.pending = boss;
		GameState.cacheData = new byte[] { 3, 0, 1, 0, 3, 5, 3, 1, 5, 4, 1, 0 };
		GameState.cacheIndex = 0;
		CGame.gameState = 8;
		GameState.step();
		assertEquals(0, GameState.menuEnabled[3]);
		assertEquals(1, GameState.menuEnabled[4]);
		assertEquals(3, CGame.gameState);
		assertTrue(boss.hasFlag(2048));
		assertNull(GameState.pending);
	}

	@Test
	public void enemyShotsCostTheRoleAThirdAndContactHalfTheAttack() {
		Role role = role();
		CGame.currentRole = role;
		CGame.gameObjects = new Sprite[2];
		CGame.clearEntities();
		Sprite enemy = CGame.createByType(1);
		enemy.init(new short[] { 1, 0, 24, 0, 0, -1, 12, 0, 120, 200, 0, 0, 0, 0, 0, 0, 0, -1, 1, 0, 60, 1, -1, -1, 0,
				1, 3 });
		Actor.spawn(enemy, (short) 6, false);
		for (int i = 0; i < CGame.entityList.length; i++)
			if (CGame.entityList[i] != null)
				CGame.entityList[i].update();
		assertEquals(100 - (9 + enemy.energy[4]) / 3, role.energy[0]);
		Role fresh = role();
		CGame.currentRole = fresh;
		enemy.tick();
		assertEquals(1, enemy.state);
		assertEquals(100 - (enemy.energy[4] >> 1), fresh.energy[0]);
	}

	@Test
	public void drawingKeepsLayersMessageRowsColoursAndTheSlash() throws Exception {
		CGame.gameObjects = new Sprite[4];
		CGame.drawableCount = 0;
		Method sort = CGame.class.getDeclaredMethod("sortVisible", Sprite.class);
		sort.setAccessible(true);
		short[] layers = { 5, 3, 2, 1 };
		for (short i = 0; i < 4; i++) {
			Sprite s = CGame.createByType(1);
			s.setFlag(16);
			s.layer = layers[i];
			s.index = i;
			CGame.gameObjects[i] = s;
			sort.invoke(null, s);
		}
		assertArrayEquals(new short[] { 0, 1, 2, 3 }, java.util.Arrays.copyOf(CGame.drawOrder, 4));
		String saved = CGame.storyLines[1];
		try {
			CGame.storyLines[1] = saved + saved;
			Method show = CGame.class.getDeclaredMethod("showDialog", byte.class, byte.class);
			show.setAccessible(true);
			show.invoke(null, (byte) 2, (byte) 1);
			int rows = TextFont.stringWidth(CGame.storyLines[1]) / 240 + 4;
			assertEquals(rows * TextFont.lineHeight, ((short[]) get(CGame.class, "messageBox"))[3]);
		} finally {
			CGame.storyLines[1] = saved;
			Field kind = CGame.class.getDeclaredField("messageKind");
			kind.setAccessible(true);
			kind.setByte(null, (byte) 0);
		}
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 40);
		javax.microedition.lcdui.Graphics g = image.getGraphics();
		DrawUtil.drawWrappedText(g, "WWWW", (short) 0, new short[] { 0, 0, 240, 40 }, 20, 0xFF0000);
		int[] rgb = new int[240 * 40];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 40);
		boolean red = false;
		for (int px : rgb)
			red |= (px & 0xFFFFFF) == 0xFF0000;
		assertTrue(red);
		DrawUtil.drawDigits(g, "12/30", new short[] { 0, 0, 240, 40 }, 3, (byte) 0);
	}

	@Test
	public void itemsLinkedToOneTargetLoadInTwoChains() throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeByte(3);
		short[] links = { 2, 2, -1 };
		for (int i = 0; i < 3; i++) {
			out.writeUTF("item" + i);
			out.writeUTF("");
			out.writeUTF("");
			for (int k = 0; k < 12; k++)
				out.writeShort(k == 2 ? links[i] : 0);
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(0);
		}
		Method items = GameDataLoader.class.getDeclaredMethod("loadItems", java.io.DataInputStream.class);
		items.setAccessible(true);
		try {
			items.invoke(null, new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
			assertEquals(2, ((short[][]) get(GameDataLoader.class, "linkGroups")).length);
			assertEquals("item1", ((String[][]) get(GameDataLoader.class, "itemInfo"))[2][0]);
		} finally {
			GameDataLoader.load();
		}
	}

	@Test
	public void roleWithoutAttachmentsStillGetsItsStats() {
		Role bare = new Role();
		bare.param = 3;
		bare.init(new short[15]);
		assertNull(bare.attachments[0]);
		assertTrue(bare.energy[1] > 0);
		assertEquals(bare.energy[1], bare.energy[0]);
	}
}
