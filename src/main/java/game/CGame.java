package game;


import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Pickup;
import unnamed.Role;
import unnamed.GameData;
import unnamed.Actor;
import unnamed.FrameSet;
import unnamed.TextFont;
import unnamed.ActorTable;
import unnamed.DrawUtil;
import unnamed.ActivationScreen;
import unnamed.GameMenu;
import unnamed.GameDataLoader;
import unnamed.GameState;
import unnamed.KeyState;
import unnamed.TileMap;
import unnamed.Companion;
import unnamed.Enemy;
import unnamed.Trigger;
import unnamed.Boss;
import unnamed.Sprite;
import unnamed.SoundManager;
import unnamed.ErrorLog;

public class CGame extends Canvas implements Runnable {
	protected static final byte WORD_PER_LINE = 9;
	public static int awardTimer;
	public static Role currentRole;
	private static Sprite cameraTarget;
	private static String dialogText;
	private static Graphics offscreenGraphics;
	public static Image aboutImage;
	private static MIDlet midlet;
	public static short sceneScore;
	public static Sprite[] gameObjects;
	public static byte prevState;
	public static int scrollSpeed;
	public static Image exitImage;
	public static short sceneExtra;
	public static byte gameState;
	public static int cameraX;
	private static String menuTitle;
	public static Image yesImage;
	public static short dialogMode;
	private static String[] menuItems;
	public static byte currentStageId;
	public static int cameraY;
	public static Image noImage;
	public static short sceneId;
	private static short[] dialogSigns;
	private static int frameCounter;
	public static Image jifeiImage;
	public static short menuLayoutSlot;
	private static short[] dialogBox;
	public static byte pendingStageId;
	public static Image siwanImage;
	public static short portraitAnim;
	public static boolean waterAwardShown;
	public static byte sceneFlag;
	public static Image backgroundImage;
	public static short areaIndex;
	public static byte startRoleIndex;
	private static int shakeX;
	private static Image storyImage;
	public static short newObjectIndex;
	private static boolean running;
	public static byte companionType;
	private static int shakeY;
	private static Image storyBanner;
	public static short visibleCount;
	public static byte drawableCount;
	private static int introTimer;
	private static Image pauseImage;
	public static byte menuSlot;
	private static int logoWidth;
	private static Image logoImage;
	private static int logoHeight;
	private static Image logoBlinkImage;
	private static Image logoBuffer;
	private static int wobbleOffset;
	private static Image techImage;
	private static byte pendingAction;
	private static int fadeAlpha;
	private static Image tech1Image;
	private static int pulsePhase;
	private static Image about1Image;
	private static int dialogSignsCount;
	private static Image about2Image;
	public static short scoreRating;
	private static int dialogColor;
	private static Image backImage;
	private static int dialogEndColor;
	private static Image settingImage;
	private static int dialogStart;
	private static Image kaiImage;
	private static int dialogEnd;
	private static Image guanImage;
	private static short updateStep;
	private static int cameraMaxY;
	private static Image chooseImage;
	private static int cameraLimitY;
	private static Image loadingImage;
	private static Image lwImage;
	private static int menuSelected;
	private static Image lw1Image;
	public static byte frameDelay = 40;
	public static StageManager stageManager = null;
	private static ActivationScreen gameCanvas = null;
	public static boolean hiddenPaused = false;
	public static boolean pointerLeftHeld = false;
	public static boolean pointerRightHeld = false;
	public static boolean pointerCenterHeld = false;
	private static int lastPointerX = -1;
	private static int lastPointerY = -1;
	private static int logoAngle = 0;
	private static byte menuCursor = 0;
	private static short[] cullBounds = new short[4];

	private static String[] menuLabels = { "始めから", "続きから", "設定", "ヘルプ", "説明", "終了" };

	private static byte mainMenuIndex = 0;
	public static byte menuMode = -1;

	private static byte[][] menuIcons;
	private static byte menuRepeatState;
	private static short clearColor;

	public static boolean roleUpdateMode;
	public static AniPlayer aniPlayer;

	private static byte dialogLeftPad;
	private static byte dialogMaxLines;
	private static short dialogCharTimer;
	private static short dialogReveal;
	public static boolean dialogTyping;
	public static int[] cameraBounds;
	public static int[] cullBoundsInt;
	private static int resumeIndex;
	public static final byte[] specialTypes;
	public static short[] visibleOrder;
	public static short[] drawOrder;
	public static Actor[] entityList;

	private static int[][] effectQueue;
	private static boolean overlayActive;
	private static String messageText;
	private static byte messageKind;
	private static byte choiceResult;
	private static byte messageFrames;
	private static short[] messageBox;
	private static byte messageId;
	public static String[] storyLines;
	public static short scoreBase;
	public static short scoreBonus;
	public static short scoreLimit;
	public static short scoreTarget;
	public static short bonusTarget;
	public static short extraScore;
	public static short extraBonus;

	static {
		String[] musicLabels = { "音楽オン", "音楽オフ" };
		menuIcons = null;
		menuRepeatState = 0;
		clearColor = 255;
		roleUpdateMode = false;

		AniPlayer player = new AniPlayer();
		if (player.frameTable == null) {
			player.frameTable = new short[50][];
		}
		if (player.frameTimeCounters == null) {
			player.frameTimeCounters = new byte[50][];
		}
		aniPlayer = player;
		// The subtraction binds before the shift: a font height of 12 gives (18 - 12) >> 1 = 3,
		// which centres the text in an 18-pixel row.
		dialogLeftPad = (byte) (18 - TextFont.lineHeight >> 1);
		dialogMaxLines = 18;
		dialogCharTimer = 0;
		dialogReveal = 0;
		dialogTyping = false;
		cameraBounds = new int[4];
		cullBoundsInt = new int[4];
		resumeIndex = -1;
		// Chunk ids that stay loaded across stages. initStage also uses them, indexed by
		// startRoleIndex, as the player's set id.
		specialTypes = new byte[] { 9, 10, 11 };
		byte[] roleOrder = { 1, 2, 0 };
		visibleOrder = new short[80];
		drawOrder = new short[30];
		// Slots 0 to 139. Updating and drawing run from 139 down, and clearHalfEntities clears
		// only 0 to 89.
		entityList = new Actor[140];
		effectQueue = new int[3][];
		overlayActive = false;
		messageText = null;
		messageKind = -1;
		choiceResult = -1;
		messageFrames = 0;
		messageBox = new short[4];
		messageId = -1;
		storyLines = null;
		scoreBase = 0;
		scoreBonus = 0;
		scoreLimit = 0;
		scoreTarget = 0;
		bonusTarget = 0;
		extraScore = 0;
		extraBonus = 0;
	}

	/**
	 * The loaders run before setState(0) because that state loads images through them. midlet is
	 * set before the thread starts, because run() calls notifyDestroyed() on it when the loop
	 * ends.
	 */
	public CGame(MIDlet midlet) {
		gameState = -1;
		prevState = -1;
		if (backgroundImage == null) {
			backgroundImage = DrawUtil.loadImage("bg");
		}
		aboutImage = DrawUtil.loadImage("about");
		settingImage = DrawUtil.loadImage("set");
		kaiImage = DrawUtil.loadImage("kai");
		guanImage = DrawUtil.loadImage("guan");

		GameData.loadConfig();
		GameDataLoader.load();
		GameState.init();
		GameState.prepare();
		GameMenu.loadImages();
		DrawUtil.loadDigitImages();
		Dialog.loadText();
		SaveData.open();
		GameConfig.loadConfig(midlet);
		setState((byte) 0);
		SoundManager.preload();
		setFullScreenMode(true);
		SoundManager.init();
		CGame.midlet = midlet;

		preloadAssets();
		new Thread(this).start();
		gameCanvas = new ActivationScreen(240, 400);
		ActivationScreen.initKeyCodes(1, 2, 6, 7);
		gameCanvas.init(true, false, true, midlet);
		ActivationScreen.beginPurchase();
	}

	// Performs one step of stage loading and returns the step number before advancing.
	static int updateTick() {
		if (updateStep == 0) {
			byte stage = currentStageId;
			// One bit per chunk. For example, with chunkCount 130 there are 3 longs, and chunk 70
			// is bit 6 of word 1.
			long[] used = new long[GameData.chunkCount / 64 + 1];

			for (int idx = GameData.subLists[stage].length - 1; idx >= 0; idx--) {
				short chunk = GameData.subLists[stage][idx];
				used[chunk / 64] |= 1L << chunk % 64;
			}
			// Chunk 1 and the resident chunks are always marked, so the release below never frees
			// them.
			used[0] |= 2L;
			used[GameData.dialogIconChunk / 64] |= 1L << GameData.dialogIconChunk % 64;
			used[GameData.residentChunk / 64] |= 1L << GameData.residentChunk % 64;
			used[GameData.publicIconChunk / 64] |= 1L << GameData.publicIconChunk % 64;
			used[GameData.globalChunk / 64] |= 1L << GameData.globalChunk % 64;
			for (int idx = 0; idx < specialTypes.length; idx++)
				used[specialTypes[idx] / 64] |= 1L << specialTypes[idx] % 64;

			releaseUnusedAssets(used);
			GameState.sceneCache = null;
			GameState.sceneList = null;
			GameState.dialogTexts = null;
			if (GameState.cache != null) {
				GameState.cache.trim(2048);
				GameState.cache = null;
			}
			GameState.cacheCount = 0;
			GameState.cacheIndex = 0;
			GameState.cacheSlot = 0;
			GameState.cacheData = null;
			resumeIndex = -1;
			System.gc();
		} else if (updateStep >= 5 && updateStep <= 90) {
			// menuCursor doubles as the position in the stage's chunk list. setState(2) sets it to
			// -1, so the first step reads entry 0. Because it is a byte, it can reach at most 127
			// entries.
			if (++menuCursor < GameData.subLists[currentStageId].length) {
				short chunk = GameData.subLists[currentStageId][menuCursor];
				// The special-type chunks are already loaded by preloadAssets and kept by step 0,
				// so they are skipped here.
				if (chunk != specialTypes[0] && chunk != specialTypes[1] && chunk != specialTypes[2]) {
					GameData.loadChunk(chunk);
					// A load made at step 90 pulls the counter back to 89. After the
					// post-increment it is 90 again, so the steps stay at 90 while chunks remain.
					updateStep = updateStep == 90 ? (short) 89 : updateStep;
				}
			} else {
				// Once the list is done, the next increment makes the step 91.
				updateStep = 90;
			}
		} else if (updateStep == 91) {
			if (currentRole != null) {
				GameData.loadChunk(currentRole.setId);
				GameData.loadChunk(currentRole.weapon.spriteChunk);
			}
		} else if (updateStep == 95) {
			GameState.load(currentStageId);
		} else if (updateStep == 96) {
			stageManager = StageManager.create(currentStageId);
		} else if (updateStep == 99)
			stageManager.build();
		System.gc();
		return updateStep++;
	}

	/**
	 * Searches downwards from slot for the first empty entry. Returns -1 if none is free at or
	 * below slot.
	 */
	public static final int addEntity(Actor actor, int slot) {
		for (; slot >= 0; slot--)
			if (entityList[slot] == null) {
				entityList[slot] = actor;
				return slot;
			}

		return -1;
	}

	/**
	 * Returns null for a negative or out-of-range id. Only an id in range whose slot is empty is
	 * logged.
	 */
	public static final Sprite getObject(int id) {
		Sprite actor;
		if (id < 0) {
			actor = null;
		} else {
			actor = id < gameObjects.length ? gameObjects[id] : null;
			if (actor == null)
				ErrorLog.log(new StringBuffer()
						.append("runScript()->getObject(): \ufffd\ufffd\u026b\u00fb\ufffd\u0434\ufffd\ufffd\ufffd,\ufffd\ufffd\ufffd\ufffd\ufffd\u01f7\ufffd\u03aa\u022b\ufffd\u05bc\ufffd\ufffd\ue8e1actorID=")
						.append(id).toString());
		}
		return actor;
	}

	/**
	 * Slots below stageManager.startIndex are never handed out here. The copy goes to (x, y) and
	 * its active area is shifted by the same offset: an area left edge of 80 on an actor at baseX
	 * 100 becomes 130 for a copy at x 150. pathData gets its own array. Returns null when there is
	 * no free slot or actor is null; newObjectIndex is updated only when a slot is found.
	 */
	public static final Sprite cloneObject(Sprite actor, short x, short y, byte type) {
		int objectID = stageManager.startIndex;
		while (true) {
			if (objectID >= gameObjects.length) {
				ErrorLog.log("CGame.createObject():)\u0579\ufffd\ufffd\ufffd\ufffd\ufffd\u0473\ufffd\ufffd\ufffd15");
				objectID = -1;
				break;
			}
			if (gameObjects[objectID] == null) {
				newObjectIndex = (short) objectID;
				break;
			}
			objectID++;
		}
		if (objectID != -1 && actor != null) {
			Sprite copy = createByType(actor.typeId);
			copy.typeId = actor.typeId;
			copy.setId = actor.setId;
			copy.category = actor.category;
			copy.groupId = -1;
			copy.layer = actor.layer;
			copy.flags = actor.flags;
			copy.moveFlags = actor.moveFlags;
			copy.baseX = x;
			copy.x = x;
			copy.baseY = y;
			copy.y = y;
			copy.pathIndex = actor.pathIndex;
			copy.activeArea = new short[4];
			copy.activeArea[0] = (short) (actor.activeArea[0] + copy.baseX - actor.baseX);
			copy.activeArea[1] = (short) (actor.activeArea[1] + copy.baseY - actor.baseY);
			copy.activeArea[2] = (short) (actor.activeArea[2] + copy.baseX - actor.baseX);
			copy.activeArea[3] = (short) (actor.activeArea[3] + copy.baseY - actor.baseY);
			if (actor.pathData != null) {
				copy.pathData = new short[actor.pathData.length];
				System.arraycopy(actor.pathData, 0, copy.pathData, 0, actor.pathData.length);
			}
			copy.resetStats();
			if (copy.setId > 0) {
				copy.animState = new byte[2];
				copy.bounds = new short[4];
				copy.updateBounds();
			}
			gameObjects[objectID] = copy;
			gameObjects[objectID].index = (short) objectID;
			return gameObjects[objectID];
		}
		return null;
	}

	static short getTick() {
		return updateStep;
	}

	public static void flushResources() {
		SoundManager.stopMusic();
	}

	/**
	 * The first switch tidies up the state being left and the second prepares the new one. State
	 * 15 is an overlay, so moving to or from it keeps the resources of states 1, 3, 8 and 11 and
	 * skips their setup.
	 */
	public static void setState(byte nextState) {
		frameCounter = 0;
		switch (gameState) {
		case 0:
			storyImage = null;
			break;
		case 1:
			if (nextState != 15) {
				storyImage = null;
				menuIcons = null;
				menuMode = -1;
			}
			break;
		case 3:
			if (nextState != 15) {
				GameMenu.selectedIndex = -1;
				KeyState.maskKeys(15);
			}
			break;
		case 4:
			resetScore();
			break;
		case 8:
			if (nextState != 15)
				GameState.exit();
			break;
		case 9:
			dialogText = null;
			dialogSignsCount = 0;
			dialogSigns = null;
			DrawUtil.pulseStep = 1;
			dialogTyping = false;
			break;
		case 11:
			if (nextState != 15)
				GameMenu.closeScreen();
			break;
		case 13:
			menuTitle = null;
			menuItems = null;
			dialogBox = null;
			DrawUtil.pulseStep = 0;
			dialogTyping = false;
			break;
		case 14:
			storyImage = null;
			break;
		case 15:
			SoundManager.restartMusic();
			GameConfig.messageConnection = null;
			break;
		case 16:
			storyImage = null;
			break;
		default:
			break;
		}
		switch (nextState) {
		case 0:
			logoImage = DrawUtil.loadImage("logo_1");
			logoBlinkImage = DrawUtil.loadImage("logo_2");
			DrawUtil.loadImage("logo_3");
			pauseImage = DrawUtil.loadImage("pause");
			logoWidth = logoImage.getWidth();
			logoHeight = logoImage.getHeight();
			logoBuffer = Image.createImage(logoWidth, logoHeight);
			offscreenGraphics = logoBuffer.getGraphics();
			offscreenGraphics.setColor(9303029);
			offscreenGraphics.fillRect(0, 0, logoBuffer.getWidth(), logoBuffer.getHeight());
			fadeAlpha = 255;
			break;
		case 1:
			if (gameState != 15) {
				currentStageId = -1;
				KeyState.reset();
				if (SoundManager.enabled)
					SoundManager.playSound(0, (byte) 0);
				mainMenuIndex = SaveData.hasSave ? (byte) 1 : (byte) 0;
				GameData.loadChunk((short) 0);
				// One two-byte animation counter per animation in chunk 0.
				menuIcons = new byte[GameData.chunks[0].count][2];
				techImage = DrawUtil.loadImage("tech");
				tech1Image = DrawUtil.loadImage("tech1");
				about1Image = DrawUtil.loadImage("about1");
				about2Image = DrawUtil.loadImage("about2");
				exitImage = DrawUtil.loadImage("exit");
				yesImage = DrawUtil.loadImage("yes");
				noImage = DrawUtil.loadImage("no");
				backImage = DrawUtil.loadImage("back");
				loadingImage = DrawUtil.loadImage("loading");
				siwanImage = DrawUtil.loadImage("siwan");
				chooseImage = DrawUtil.loadImage("choose");
				jifeiImage = DrawUtil.loadImage("jifei");
			}
			break;
		case 2:
			updateStep = 0;
			menuCursor = (byte) -1;
			new LoaderThread().start();
			break;
		case 3:
			if (gameState != 15) {
				lw1Image = DrawUtil.loadImage("lw1");
				lwImage = DrawUtil.loadImage("lw");
				awardTimer = 0;
				waterAwardShown = false;
				KeyState.maskKeys(15);
			}
			break;
		case 4: {
			scoreBase = 0;
			scoreBonus = 0;
			clearEntities();
			// A scoreLimit of 0 throws ArithmeticException here. For example, 30 of 120 gives 25.
			// With bonusTarget 20 and energy[1] 80 the health part is 75, which makes the rating
			// 100. Negative parts count as 0.
			int collectedRate = scoreTarget * 100 / scoreLimit;
			int healthRate = 100 - bonusTarget * 100 / currentRole.energy[1];
			scoreRating = 0;
			if (collectedRate < 0) {
				collectedRate = 0;
			}
			scoreRating = (short) collectedRate;
			scoreRating = (short) (scoreRating + (healthRate < 0 ? 0 : healthRate));
			GameMenu.screens[9].open();
			break;
		}
		case 8:
			if (gameState != 15)
				GameState.enter();
			break;
		case 9:
			// looked up only for its error report on a missing actor
			getObject(sceneId);
			dialogText = GameState.dialogTexts[areaIndex];
			dialogSigns = GameState.dialogSignTables[areaIndex];
			// Signs are stored in triples: text position, kind, parameter.
			dialogSignsCount = dialogSigns.length / 3;
			dialogStart = 0;
			dialogEnd = dialogText.length();
			dialogColor = 16777215;
			dialogCharTimer = 0;
			switch (dialogMode) {
			case 0:
				dialogReveal = 0;
				dialogBox = null;
				break;
			case 1:
				menuLayoutSlot = 2;
				dialogBox = null;
				dialogReveal = 0;
				break;
			default:
				break;
			}
			GameMenu.resetDialog(menuLayoutSlot);
			break;
		case 11:
			if (gameState != 15) {
				KeyState.reset();
				GameMenu.clearScratch();
			}
			break;
		case 12:
			frameCounter = 0;
			break;
		case 13:
			menuTitle = GameState.menuTitles[menuSlot];
			menuItems = GameState.menuItemTables[menuSlot];
			dialogStart = 0;
			dialogEnd = menuTitle.length();
			menuSelected = 0;
			KeyState.reset();
			// One row per item plus the title row, each fontHeight + 3 high, plus 8. With a font
			// height of 12 and 3 items that is 68. The box is centred on (120, 200), the middle of
			// the 240x400 screen.
			short h = (short) ((menuItems.length + 1) * (TextFont.lineHeight + 3) + 8);
			short w = TextFont.stringWidth(menuTitle);
			dialogBox = new short[] { (short) (120 - (w >> 1)), (short) (200 - (h >> 1)), w, h };
			DrawUtil.pulseStep = 0;
			dialogTyping = false;
			break;
		case 14:
			storyImage = DrawUtil.loadImage("music");
			break;
		case 15:
			SoundManager.stopMusic();
			GameConfig.byteFlag = prevState;
			break;
		case 16:
			storyImage = DrawUtil.loadImage("story1");
			storyBanner = DrawUtil.loadImage("toum");
			break;
		default:
			break;
		}
		prevState = gameState;
		// prevState records the state being left. When leaving 15 it instead gets the state saved
		// in GameConfig.byteFlag on entry to 15, so a return to prevState skips the overlay.
		prevState = gameState == 15 ? GameConfig.byteFlag : gameState;
		gameState = nextState;
	}

	private static void showDialog(byte signKind, byte dialogId) {
		messageId = dialogId;
		messageText = storyLines[dialogId];
		messageKind = signKind;
		messageFrames = 0;
		int row = TextFont.stringWidth(storyLines[dialogId]) / 240 + (signKind == 2 ? 4 : 2);
		messageBox[3] = (short) (row * TextFont.lineHeight);
		messageBox[2] = 240;
		messageBox[1] = (short) (200 - messageBox[3] / 2);
		messageBox[0] = 0;
	}

	/**
	 * Stores a position and starts loading the given stage. pendingAction 2 moves the role to that
	 * position once loading has finished.
	 */
	public static void startShake(byte type, int shakeX, int shakeY, byte unused) {
		CGame.shakeX = shakeX;
		CGame.shakeY = shakeY;
		pendingAction = 2;
		enterState(type);
	}

	public static void setCameraTarget(Sprite target) {
		cameraTarget = target;
		// Puts the target 200 pixels below the top of the 400-pixel view; cameraX is left as it
		// is.
		cameraY = target.y - 200;
		updateCamera();
	}

	public static void drawWorld(Graphics graphics) {
		stageManager.draw(graphics);
		drawObjects(graphics);
		drawEntities(graphics);
		if (overlayActive)
			fillScreen(graphics, 0);
		// screen effects: [0] effect type, the rest are its parameters
		for (byte slot = 0; slot < effectQueue.length; slot++)
			if (effectQueue[slot] != null)
				switch (effectQueue[slot][0]) {
				// Shake: [1] counts frames left, [2] is the per-frame step and [3] the total
				// offset added so far. The step is turned to point back towards zero, so with step
				// 4 cameraY moves +4, 0, -4, 0 and so on. At the end the remaining offset is taken
				// off, which puts the camera back where it was.
				case 0:
					if (effectQueue[slot][1]-- > 0) {
						if (effectQueue[slot][3] != 0) {
							if (effectQueue[slot][3] > 0) {
								if (effectQueue[slot][2] > 0)
									effectQueue[slot][2] = -effectQueue[slot][2];
							} else {
								if (effectQueue[slot][2] < 0) {
									effectQueue[slot][2] = -effectQueue[slot][2];
								}
							}
						}
						cameraY += effectQueue[slot][2];
						effectQueue[slot][3] += effectQueue[slot][2];
					} else {
						cameraY -= effectQueue[slot][3];
						effectQueue[slot] = null;
					}
					break;
				// Like case 0, but the step shrinks by one each time the offset is back at zero,
				// so the swing dies out. The effect ends when the step reaches 0. With step 3 the
				// offsets run 2, 0, -1, 0.
				case 1:
					if (effectQueue[slot][2] != 0) {
						if (effectQueue[slot][3] == 0) {
							if (effectQueue[slot][2] > 0)
								effectQueue[slot][2]--;
							else
								effectQueue[slot][2]++;
						} else {
							if (effectQueue[slot][3] > 0) {
								if (effectQueue[slot][2] > 0)
									effectQueue[slot][2] = -effectQueue[slot][2];
							} else {
								if (effectQueue[slot][2] < 0) {
									effectQueue[slot][2] = -effectQueue[slot][2];
								}
							}
						}
						cameraY += effectQueue[slot][2];
						effectQueue[slot][3] += effectQueue[slot][2];
					} else {
						cameraY -= effectQueue[slot][3];
						effectQueue[slot] = null;
					}
					break;
				// Flash: [1] counts down and [2] is filled on odd counts only, so the colour
				// blinks every other frame until the count reaches 0.
				case 2:
					effectQueue[slot][1]--;
					if ((effectQueue[slot][1] & 1) != 0)
						fillScreen(graphics, effectQueue[slot][2]);
					else if (effectQueue[slot][1] <= 0)
						effectQueue[slot] = null;
					break;
				// Alternates between colour [2] on odd counts and [3] on even counts, and ends
				// when the count runs out.
				case 3:
					effectQueue[slot][1]--;
					if ((effectQueue[slot][1] & 1) != 0) {
						fillScreen(graphics, effectQueue[slot][2]);
					} else if (effectQueue[slot][1] > 0) {
						fillScreen(graphics, effectQueue[slot][3]);
					} else {
						effectQueue[slot] = null;
					}
					break;
				// Fade to black: [1] is the alpha byte, raised by [2] each frame. Once it reaches
				// 255 the screen stays black through overlayActive until a case 5 effect clears
				// it.
				case 4:
					if (effectQueue[slot][1] < 255) {
						DrawUtil.fillTiled(graphics, 0, 0, 240, 400, effectQueue[slot][1] << 24);
						effectQueue[slot][1] += effectQueue[slot][2];
					} else {
						fillScreen(graphics, 0);
						overlayActive = true;
						effectQueue[slot] = null;
					}
					break;
				case 5:
					if (effectQueue[slot][1] > 0) {
						overlayActive = false;
						DrawUtil.fillTiled(graphics, 0, 0, 240, 400, effectQueue[slot][1] << 24);
						effectQueue[slot][1] -= effectQueue[slot][2];
					} else {
						overlayActive = false;
						effectQueue[slot] = null;
					}
					break;
				// Red border: [2] is the total length and [1] counts down. The thickness is the
				// distance to the nearer end, so with [2]=10 it grows 2, 3, 4 and then shrinks
				// again.
				case 6:
					int rectStep;
					if (effectQueue[slot][1] <= 0) {
						effectQueue[slot] = null;
						continue;
					}
					graphics.setColor(16711680);
					if (effectQueue[slot][1] > (effectQueue[slot][2] >> 1))
						rectStep = effectQueue[slot][2] - effectQueue[slot][1];
					else
						rectStep = effectQueue[slot][1];
					for (; rectStep > 0; rectStep--) {
						graphics.drawRect(rectStep, rectStep, 240 - (rectStep << 1), 400 - (rectStep << 1));
					}
					effectQueue[slot][1]--;
					break;
				default:
					break;
				}

		GameMenu.drawHud(graphics);
		OverlayLayer.draw(graphics);
		AniPlayer player = aniPlayer;
		// Each entry is [0] chunk, [1] animation, [2] x, [3] y, [4] flags. Flag 4 means world
		// coordinates, drawn relative to the camera and moved by scrollSpeed each frame. Flag 2 is
		// passed on as the last draw argument. Flag 1 keeps the entry after it finishes. Longer
		// entries repeat x and y in 5-entry groups that share one counter.
		for (byte idx = 0; idx < player.frameTable.length; idx++)
			if (player.frameTable[idx] != null) {
				short[] anim = player.frameTable[idx];
				FrameSet frames = GameData.chunks[anim[0]];
				if (frames == null) {
					ErrorLog.log(new StringBuffer()
							.append("AniPlayer >> \ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ub8e1animationID = ")
							.append(anim[0]).toString());
					player.remove(idx);
				} else {
					if ((anim[4] & 4) != 0) {
						if (anim.length > 5) {
							for (byte part = 0; part < anim.length; part += 5) {
								frames.drawFrame(graphics, anim[part + 1], player.frameTimeCounters[idx][0],
										anim[part + 2] - cameraX, anim[part + 3] - cameraY, (anim[4] & 2) != 0);
								anim[part + 3] += scrollSpeed;
							}
							frames.advanceAnim(anim[1], player.frameTimeCounters[idx]);
						} else {
							frames.drawAnim(graphics, anim[1], player.frameTimeCounters[idx], anim[2] - cameraX,
									anim[3] - cameraY, (anim[4] & 2) != 0);
							anim[3] += scrollSpeed;
						}
					} else {
						frames.drawAnim(graphics, anim[1], player.frameTimeCounters[idx], anim[2], anim[3],
								(anim[4] & 2) != 0);
					}
					// Without flag 1, an entry is removed once both of its frame counters are back
					// at zero.
					if ((anim[4] & 1) == 0 && player.frameTimeCounters[idx][0] == 0
							&& player.frameTimeCounters[idx][1] == 0)
						player.remove(idx);
				}
			}
	}

	public static void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 240, 400);
	}

	public static final void drawPublicIcon(Graphics graphics, int iconId, short x, short y) {
		if (iconId < 0) {
			ErrorLog.log("drawPublicIcon() iconId < 0");
		} else {
			GameData.chunks[GameData.publicIconChunk].drawFrame(graphics, iconId, 0, x, y, false);
		}
	}

	/**
	 * Draws the revealed part of the dialog text, applying inline signs (line break, icon, color).
	 */
	private static void drawDialogText(Graphics g, int unused, short[] box) {
		short startX = box[0];
		int lineY = box[1] + dialogLeftPad;
		int lineCount = 0;
		g.setColor(dialogColor);
		int charIndex = dialogStart;
		int penX = startX;
		byte signCount = 0;
		for (; charIndex <= dialogStart + dialogReveal; charIndex++) {
			int signPos = 0;
			int hasBreak = 0;
			for (int signIdx = 0; signIdx < dialogSignsCount && signCount <= dialogMaxLines; signIdx++) {
				if (charIndex == dialogSigns[signPos])
					switch (dialogSigns[signPos + 1]) {
					case 0:
						// A page that starts at the break has already taken it.
						if (charIndex > dialogStart)
							hasBreak = 1;
						break;
					case 1: {
						byte signParam = (byte) (dialogSigns[signPos + 2] - 1);
						// Icons take 16 pixels. Only the first five are drawn, but every icon
						// moves the pen on.
						if (penX + 16 > box[0] + box[2] - 2) {
							lineCount++;
							penX = box[0] + 2;
							lineY += TextFont.lineHeight + 4;
							if (lineCount > 0) {
								dialogEnd = charIndex;
								continue;
							}
						}
						short iconId = (short) signParam;
						int iconX = (short) penX;
						short iconY = (short) lineY;
						byte nextCount = (byte) (signCount + 1);
						if (signCount < 5) {
							iconX += 8;
							GameData.chunks[GameData.dialogIconChunk].drawFrame(g, iconId, 0, (short) iconX,
									(short) (iconY + 8), false);
						}

						penX += 16;
						signCount = nextCount;
						break;
					}
					case 2: {
						short colorIndex = dialogSigns[signPos + 2];
						g.setColor(DrawUtil.colorPalette[colorIndex]);
						break;
					}
					case 3:
						g.setColor(16777215);
						break;
					default:
						System.out.println(new StringBuffer()
								.append("matchDialogSign():no match the dialog text sign = ")
								.append(dialogSigns[signIdx + 1]).toString());
						continue;
					}
				signPos += 3;
			}

			// The first wrap ends the page. dialogEnd records where it stopped, and state 9 later
			// resumes from there.
			if (charIndex < dialogEnd) {
				char ch = dialogText.charAt(charIndex);
				if (hasBreak != 0 || TextFont.charWidth(ch) + penX > box[0] + box[2]) {
					lineCount++;
					penX = box[0];
					lineY += 18;
					if (lineCount > 0) {
						dialogEnd = charIndex;
						continue;
					}
				}
				int oldColor = g.getColor();
				TextFont.drawText(g, String.valueOf(ch), penX, lineY, 20, oldColor);
				penX = TextFont.halfSpacing + penX;
				if (charIndex == dialogText.length() - 1)
					dialogEnd = dialogText.length();
			}
		}
		dialogEndColor = g.getColor();
	}

	private static void drawChoiceBox(Graphics graphics, short[] box) {
		TextFont.drawText(graphics, menuTitle, box[0], box[1] + 4, 20, 0);
		graphics.setColor(16777215);
		graphics.drawLine(box[0] + 6, box[1] + TextFont.spacing + 4, box[0] + box[2] - 6,
				box[1] + TextFont.spacing + 4);
		for (int idx = 0; idx < menuItems.length; idx++) {
			if (menuSelected == idx)
				TextFont.drawText(graphics, menuItems[idx], (box[2] >> 1) + box[0],
						(TextFont.lineHeight + 3) * (idx + 1) + (box[1] + 9), 17, 16711680);
			else
				TextFont.drawText(graphics, menuItems[idx], (box[2] >> 1) + box[0],
						(TextFont.lineHeight + 3) * (idx + 1) + (box[1] + 9), 17, 16777215);
		}
	}

	public static final void removeEntity(short slot) {
		entityList[slot] = null;
	}

	/**
	 * An effect of a type already queued replaces it. Otherwise the first free of the three slots
	 * is used, and if none is free the effect is logged and dropped.
	 */
	public static final void addEffect(int[] effect) {
		int freeSlot = -1;
		for (byte slot = 0; slot < 3; slot++)
			if (effectQueue[slot] == null) {
				if (freeSlot < 0)
					freeSlot = slot;
			} else if (effectQueue[slot][0] == effect[0]) {
				effectQueue[slot] = null;
				effectQueue[slot] = effect;
				return;
			}

		if (freeSlot >= 0) {
			effectQueue[freeSlot] = effect;
		} else
			ErrorLog.log("\ufffd\ufffd\u013b\ufffd\ufffd\u0427\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u036c\u02b1\ufffd\ufffd\ufffd\u0539\ufffd\ufffd\ufffd\ufffd\ufffd\u007f:3");
	}

	/**
	 * Chunks whose bit is clear are released and set to null. Each kept chunk marks the models it
	 * uses in usedNext, and any model that no kept chunk marked is released. An empty set
	 * therefore releases every chunk and model.
	 */
	private static final void releaseUnusedAssets(long[] used) {
		long[] usedNext = new long[GameData.modelCount / 64 + 1];
		for (int idx = 0; idx < GameData.chunkCount; idx++)
			if ((used[idx / 64] & 1L << idx % 64) != 0L) {
				if (GameData.chunks[idx] != null)
					GameData.chunks[idx].markUsed(usedNext);
			} else if (GameData.chunks[idx] != null) {
				GameData.chunks[idx].release();
				GameData.chunks[idx] = null;
			}

		for (int idx = 0; idx < GameData.modelCount; idx++)
			if (GameData.models[idx] != null && (usedNext[idx / 64] & 1L << idx % 64) == 0L) {
				GameData.models[idx].release();
				GameData.models[idx] = null;
			}
	}

	public static boolean inRect(int x, int y, short[] rect) {
		// Rect is x, y, width, height, and both edges count as inside.
		return x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3];
	}

	public static final Sprite createByType(int typeId) {
		Sprite actor;
		// Some type values produce no object and return null.
		switch (GameData.entityTypes[typeId]) {
		case -11:
			actor = null;
			break;
		case -10:
			actor = new Pickup();
			break;
		case 0:
			actor = null;
			break;
		case 30:
			actor = new Enemy();
			break;
		case 60:
		case 109:
			actor = new Pickup();
			break;
		case 90:
			actor = new Boss();
			break;
		case 100:
		case 103:
		case 104:
			actor = new Trigger();
			break;
		default:
			actor = new Sprite();
			break;
		}
		return actor;
	}

	public static void initMenuLayout() {
		cullBounds[2] = 180;
		cullBounds[3] = 200;
		// Centres the 180x200 panel on screen, at (30, 100).
		cullBounds[0] = (short) (240 - cullBounds[2] >> 1);
		cullBounds[1] = (short) (400 - cullBounds[3] >> 1);
		DrawUtil.countPages(Dialog.text, cullBounds);
	}

	public static void switchMode(byte mode) {
		SoundManager.playSound(mode, (byte) 0);
		stageManager.mode = mode;
	}

	private static void recordVisible(Sprite actor) {
		if (visibleCount < visibleOrder.length)
			visibleOrder[visibleCount++] = actor.index;
	}

	public static void drawHelpPanel(Graphics graphics) {
		fillScreen(graphics, 0);
		TextFont.drawText(graphics, "ヘルプ", cullBounds[0], cullBounds[1] - 10, 36, 16777215);
		String pageLabel = new StringBuffer().append(DrawUtil.pageIndex + 1).append("/")
				.append(DrawUtil.pageOffsets.length).toString();
		TextFont.drawText(graphics, pageLabel, cullBounds[2] + cullBounds[0], cullBounds[1] - 10, 40, 16777215);
		graphics.setColor(6710886);
		graphics.drawLine(cullBounds[0], cullBounds[1] - 5, cullBounds[0] + cullBounds[2], cullBounds[1] - 5);
		graphics.drawLine(cullBounds[0], cullBounds[1] + cullBounds[3] + 10, cullBounds[0] + cullBounds[2],
				cullBounds[1] + cullBounds[3] + 10);
		// The page is the run of lines countPages fits in the panel.
		int pageLines = (cullBounds[3] - TextFont.lineHeight) / (TextFont.lineHeight + 3) + 1;
		DrawUtil.drawRichText(graphics, Dialog.text,
				(short) -(DrawUtil.pageIndex * pageLines * (TextFont.lineHeight + 3)), cullBounds, 16777215);

		if (DrawUtil.pageIndex < DrawUtil.pageOffsets.length - 1) {
			graphics.drawImage(techImage, 0, 0, 0);
			graphics.setColor(16777215);
		}
		if (DrawUtil.pageIndex > 0) {
			graphics.drawImage(tech1Image, 0, 0, 0);
			graphics.setColor(16777215);
		}
	}

	public static void checkKeys() {
		if (KeyState.isPressed(4))
			DrawUtil.prevPage();
		if (KeyState.isPressed(8))
			DrawUtil.nextPage();
	}

	private static void initStage(byte stage) {
		createRole();
		pendingAction = 0;
		enterState((byte) 0);
	}

	// Builds the chosen ship and its companion as the current role.
	static Role createRole() {
		Role player = new Role();
		player.param = (short) startRoleIndex;
		player.init(new short[15]);
		player.companion = new Companion(player);
		player.companion.setSprite((short) companionType);
		player.setId = (short) specialTypes[startRoleIndex];
		currentRole = player;
		return player;
	}

	// Inserts the sprite into the draw order, found by binary search on its layer.
	private static void sortVisible(Sprite actor) {
		if (actor.hasFlag(16) && drawableCount < drawOrder.length) {
			if (drawableCount > 0) {
				short key = actor.layer;
				short[] order = drawOrder;
				byte count = drawableCount;
				int hi = count - 1;
				int lo = 0;
				int mid = -1;
				while (lo <= hi) {
					mid = lo + hi >> 1;
					if (key > gameObjects[order[mid]].layer) {
						if (mid != 0 && key >= gameObjects[order[mid - 1]].layer) {
							hi = mid - 1;
							continue;
						}
					} else if (key < gameObjects[order[mid]].layer) {
						if (mid != count - 1 && key <= gameObjects[order[mid + 1]].layer) {
							lo = mid + 1;
							continue;
						}
						mid++;
					}
					break;
				}

				short insertAt = (short) mid;
				if (insertAt != drawableCount) {
					for (short idx = (short) drawableCount; idx > insertAt; idx--)
						drawOrder[idx] = drawOrder[idx - 1];
				}
				drawOrder[insertAt] = actor.index;
				drawableCount++;
				return;
			}
			drawOrder[drawableCount++] = actor.index;
		}
	}

	public static final void drawEntities(Graphics graphics) {
		for (int idx = 139; idx >= 0; idx--)
			if (entityList[idx] != null)
				entityList[idx].paint(graphics);
	}

	public static void moveCamera() {
		cameraY += scrollSpeed;
		updateCamera();
	}

	private static void enterState(byte stage) {
		CGame.currentStageId = stage;
		setState((byte) 2);
	}

	public static final void drawObjects(Graphics graphics) {
		// Walked backwards so that higher layers end up on top.
		for (int idx = drawableCount - 1; idx >= 0; idx--) {
			Sprite sprite = gameObjects[drawOrder[idx]];
			sprite.draw(graphics, sprite.x - cameraX, sprite.y - cameraY);
		}
	}

	public static final void clearEntities() {
		for (int idx = 139; idx >= 0; idx--)
			entityList[idx] = null;
	}

	// messageKind 0: shown for a fixed time, 1: closed by any key, 2: confirm or cancel
	private static void drawMessage(Graphics graphics) {
		switch (messageKind) {
		case 0:
			DrawUtil.fillBox(graphics, messageBox, -1072942748);
			DrawUtil.drawWrappedText(graphics, messageText, (short) TextFont.halfLineHeight, messageBox, 17, 16777215);
			byte frames;
			// Kind 0 is drawn from state 3 and closes itself after 31 frames.
			if (messageFrames <= 30) {
				frames = (byte) (messageFrames + 1);
				messageFrames = frames;
			} else {
				frames = messageFrames;
			}
			messageFrames = frames;
			if (messageFrames > 30)
				finishMessage();
			break;
		case 1:
			if (messageFrames++ <= 2) {
				DrawUtil.fillBox(graphics, messageBox, -2146684572);
				graphics.setColor(48127);
				graphics.drawLine(messageBox[0], messageBox[1] - 1, messageBox[0] + messageBox[2],
						messageBox[1] - 1);
				graphics.drawLine(messageBox[0], messageBox[1] + messageBox[3], messageBox[0] + messageBox[2],
						messageBox[1] + messageBox[3]);
			}
			DrawUtil.drawWrappedText(graphics, messageText, (short) TextFont.halfLineHeight, messageBox, 17, 16777215);
			if (KeyState.hasPressed())
				finishMessage();
			break;
		case 2:
			if (messageFrames <= 3) {
				DrawUtil.fillBox(graphics, messageBox, -267636380);
			}
			DrawUtil.drawWrappedText(graphics, messageText, (short) TextFont.halfLineHeight, messageBox, 17, 16777215);
			int textY = messageBox[1] + messageBox[3] - 2;
			TextFont.drawText(graphics, "キャンセル", messageBox[2] + messageBox[0], textY, 40, 16777215);
			TextFont.drawText(graphics, "決定", messageBox[0], textY, 36, 16777215);
			if (KeyState.isPressed(4096)) {
				choiceResult = 1;
				finishMessage();
			}
			if (KeyState.isPressed(8192)) {
				choiceResult = 0;
				finishMessage();
			}
			// Clears keys every frame so that no other press outlasts the choice box.
			KeyState.reset();
			break;
		default:
			break;
		}
	}

	public static final void clearHalfEntities() {
		for (int idx = 89; idx >= 0; idx--)
			entityList[idx] = null;
	}

	/**
	 * Rebuilds visibleOrder and drawOrder from scratch each frame. Objects with flag 128 are
	 * dropped only at or above stageManager.startIndex; below that they stay in place.
	 */
	public static void updateObjects() {
		visibleCount = 0;
		drawableCount = 0;
		for (int idx = gameObjects.length - 1; idx >= 0; idx--) {
			Sprite sprite = gameObjects[idx];

			if (sprite != null)
				if (sprite.hasFlag(128)) {
					if (idx >= stageManager.startIndex)
						gameObjects[idx] = null;
				} else {
					switch (sprite.category) {
					case 0:
						sprite.advanceFrame();
						recordVisible(sprite);
						sortVisible(sprite);
						break;
					case 30:
					case 90:
						// A category 30 or 90 object that has not spawned yet is only checked for
						// its trigger. Flag 4 spawns it at once. Otherwise pathData[1] selects the
						// trigger: 0 when its bounds are on screen, 1 when it is lower than the
						// screen middle, 2 when it is below the bottom edge. The continue skips
						// ticking it this frame.
						if (!sprite.hasFlag(4096)) {
							if (sprite.hasFlag(4)) {
								sprite.onSpawn();
								break;
							}
							switch (sprite.pathData[1]) {
							case 0:
								if (DrawUtil.intersects(sprite.bounds, cameraBounds))
									sprite.onSpawn();
								continue;
							case 1:
								if (sprite.y > cameraMaxY && sprite.y > cameraLimitY)
									sprite.onSpawn();
								continue;
							case 2:
								if (sprite.y > cameraBounds[3])
									sprite.onSpawn();
								continue;
							default:
								continue;
							}
						}
						sprite.advanceFrame();
						recordVisible(sprite);
						if (DrawUtil.intersects(sprite.bounds, cameraBounds))
							sortVisible(sprite);
						break;
					case 60:
						if (DrawUtil.intersects(sprite.activeArea, cameraBounds)) {
							sprite.advanceFrame();
							recordVisible(sprite);
							sortVisible(sprite);
							break;
						}
						if (sprite.hasFlag(4))
							recordVisible(sprite);
						break;
					case 100:
					case 101:
					case 102:
					case 103:
					case 104:
						if (sprite.hasFlag(4)) {
							recordVisible(sprite);
							break;
						}
						if (DrawUtil.intersects(sprite.activeArea, cameraBounds))
							recordVisible(sprite);
						break;
					case 109:
						if (DrawUtil.intersects(sprite.bounds, cameraBounds)) {
							sprite.advanceFrame();
							recordVisible(sprite);
							sortVisible(sprite);
							break;
						}
						sprite.updateFlags();
						break;
					default:
						if (DrawUtil.intersects(sprite.bounds, cameraBounds)) {
							sprite.advanceFrame();
							recordVisible(sprite);
							sortVisible(sprite);
							break;
						}
						if (sprite.hasFlag(4))
							recordVisible(sprite);
						break;
					}
				}
		}
	}

	private static void preloadAssets() {
		GameData.loadChunk(GameData.dialogIconChunk);
		GameData.loadChunk(GameData.residentChunk);
		GameData.loadChunk(GameData.publicIconChunk);
		GameData.loadChunk(GameData.globalChunk);
		for (int idx = 0; idx < specialTypes.length; idx++)
			GameData.loadChunk((short) specialTypes[idx]);
	}

	private static void resetFlags() {
		for (int idx = 0; idx < GameState.menuEnabled.length; idx++) {
			if (GameState.menuFlags[idx] == 2)
				GameState.menuEnabled[idx] = 0;
		}

		GameState.menuEnabled[6] = 1;
	}

	/**
	 * The view is 240x400. cameraLimitY is the screen middle, and the cull rectangle reaches half
	 * a screen beyond each side.
	 */
	private static void updateCamera() {
		cameraMaxY = cameraY + 100;
		cameraLimitY = cameraY + 200;
		cameraBounds[0] = cameraX;
		cameraBounds[1] = cameraY;
		cameraBounds[2] = cameraX + 240;
		cameraBounds[3] = cameraY + 400;

		cullBoundsInt[0] = cameraBounds[0] - 120;
		cullBoundsInt[1] = cameraBounds[1] - 200;
		cullBoundsInt[2] = cameraBounds[2] + 120;
		cullBoundsInt[3] = cameraBounds[3] + 200;
	}

	// Ticks visible sprites; resumes from the saved index if a tick changed the game state.
	private static void updateVisible() {
		byte startState = gameState;
		int idx;
		if (resumeIndex >= 0)
			idx = resumeIndex;
		else
			idx = 0;
		for (; idx < visibleCount; idx++) {
			Sprite sprite = gameObjects[visibleOrder[idx]];
			if (sprite != null && sprite.hasFlag(8)) {
				sprite.tick();
				if (gameState != startState) {
					resumeIndex = idx;
					return;
				}
			}
		}
		resumeIndex = -1;
	}

	private static void updateEntities() {
		for (int idx = 139; idx >= 0; idx--)
			if (entityList[idx] != null)
				entityList[idx].update();
	}

	/**
	 * Confirming message 1 clears the save. Messages 7 and 8 end the main loop, which then shuts
	 * the game down.
	 */
	private static void finishMessage() {
		switch (messageId) {
		case 1:
			if (choiceResult == 1) {
				SaveData.clear();
				GameMenu.openScreen((byte) 1);
			}
			break;
		case 7:
		case 8:
			running = false;
			break;
		default:
			break;
		}
		messageText = null;
		messageKind = -1;
		messageId = -1;
		KeyState.reset();
	}

	private static final void resetScore() {
		scoreLimit = 0;
		scoreTarget = 0;
		bonusTarget = 0;
		extraScore = 0;
		extraBonus = 0;
		scoreRating = 0;
	}

	/**
	 * In state 21 this only waits. Otherwise play is paused and shown with pauseImage until key
	 * 8192, except in states 15 and 21.
	 */
	protected void hideNotify() {
		if (gameState == 21)
			try {
				Thread.sleep(500L);
			} catch (Exception exception) {
			}
		else {
			if (running && gameState != 15 && gameState != 21) {
				hiddenPaused = true;
				SoundManager.stopMusic();
			}
			KeyState.reset();
		}
	}

	protected void keyPressed(int keyCode) {
		// Negative key codes are mapped the same as positive ones.
		int key = Math.abs(keyCode);
		ActivationScreen.setPendingKey(key);
		KeyState.pendingKeys = KeyState.keyToMask(key) | KeyState.pendingKeys;
		KeyState.enqueue(KeyState.pendingKeys);
	}

	protected void keyReleased(int keyCode) {
		int key = Math.abs(keyCode);
		KeyState.pendingKeys = ~KeyState.keyToMask(key) & KeyState.pendingKeys;
		KeyState.enqueue(KeyState.pendingKeys);
	}

	/**
	 * Logic and drawing both happen here. The pause screen and open messages take precedence over
	 * the game state. Each case checks gameState again before drawing, because its logic may have
	 * switched state and released what it would draw.
	 */
	public void paint(Graphics graphics) {
		graphics.setFont(TextFont.font);
		if (hiddenPaused) {
			fillScreen(graphics, 0x000000);
			graphics.drawImage(pauseImage, 0, 0, 0);
			if (KeyState.isPressed(8192)) {
				SoundManager.restartMusic();
				hiddenPaused = false;
				KeyState.reset();
			}
		} else if (messageKind > 0) {
			drawMessage(graphics);
		} else {
			frameCounter++;
			try {
				switch (gameState) {
				case 0:
					introTimer++;
					// The intro lasts 85 frames. Over frames 0 to 20 the cover alpha falls 12 per
					// frame from 255, reaching 3 at frame 20. From 60 to 80 it rises again, and
					// the screen is black after 80.
					if (introTimer > 85) {
						setState((byte) 14);
					}
					if (gameState == 0) {
						fillScreen(graphics, 16777215);
						if (introTimer >= 0 && logoBlinkImage != null) {
							graphics.drawImage(logoBlinkImage, 120, 220, 33);
							double phase = (logoAngle * Math.PI / 6.0);
							// wobble the logo strip by strip into the offscreen buffer
							for (int strip = 0; strip < logoHeight - 3; strip += 3) {
								// The logo is copied in 3-pixel strips, each shifted by a sine
								// term whose amplitude grows with the strip's height. logoAngle
								// steps by pi/6, so one cycle is 12 frames.
								wobbleOffset = (int) ((1.0 + strip / 28.0)
										* Math.sin(phase
												+ logoHeight / 28.0 * (logoHeight - strip) / (strip + 1)));
								offscreenGraphics.drawRegion(logoImage, 0, strip, logoWidth, 3, 0, 0, strip + wobbleOffset,
										0);
							}
							if (++logoAngle >= 12) {
								logoAngle = 0;
							}
							graphics.drawRegion(logoBuffer, 0, 0, logoWidth, logoHeight, 0, 120, 220, 17);
						}
						int alpha;
						if (introTimer >= 0 && introTimer <= 20) {
							fadeAlpha -= 12;
							if (fadeAlpha < 0) {
								fadeAlpha = 0;
							}
							alpha = fadeAlpha << 24;
						} else if (introTimer >= 60 && introTimer <= 80) {
							fadeAlpha += 12;
							if (fadeAlpha > 255) {
								fadeAlpha = 255;
							}
							alpha = fadeAlpha << 24;
						} else {
							alpha = 0;
						}
						graphics.setClip(0, 0, 240, 400);
						DrawUtil.fillTiled(graphics, 0, 0, 240, 400, alpha);
						if (introTimer > 80) {
							fillScreen(graphics, 0);
						}
					}
					break;
				case 1:
					switch (menuMode) {
					case -5:
						if (KeyState.isPressed(20608)) {
							ActivationScreen.openMoreGame();
							setState((byte) -1);
							running = false;
							break;
						}
						if (KeyState.isPressed(8192)) {
							menuMode = -1;
						}
						break;
					case 0:
					case -1:
						if (KeyState.isPressed(20608)) {
							switch (mainMenuIndex) {
							case -5:
								ActivationScreen.openMoreGame();
								setState((byte) -1);
								running = false;
								break;
							case 0:
								if (!Dialog.active || !Dialog.isShowing())
									if (SaveData.hasSave)
										showDialog((byte) 2, (byte) 1);
									else
										GameMenu.openScreen((byte) 1);
								break;
							case 1:
								if (KeyState.isPressed(20608))
									if (SaveData.hasSave) {
										currentStageId = currentStageId;
										SaveData.loadRecord("PRMS_ROL", 1);
										pendingAction = 1;
										setState((byte) 2);
									} else {
										showDialog((byte) 1, (byte) 2);
									}
								break;
							case 2:
								GameMenu.exitRequested = false;
								// menuCursor is reused here as the sound on/off choice.
								menuCursor = SoundManager.enabled ? (byte) 0 : (byte) 1;
								menuMode = 2;
								break;
							case 3:
								menuMode = 3;
								initMenuLayout();
								break;
							case 4:
								cullBounds[2] = 180;
								cullBounds[3] = 360;
								cullBounds[0] = (short) (240 - cullBounds[2] >> 1);
								cullBounds[1] = (short) (400 - cullBounds[3] >> 1);
								menuMode = 4;
								break;
							case 5:
								ActivationScreen.setPendingKey(0);
								setState((byte) 22);
								break;
							default:
								break;
							}

						} else if (menuRepeatState == 0) {
							if (KeyState.isPressed(1) || KeyState.isPressed(4)) {
								// The length is added before the modulo so that index 0 wraps to
								// the last label: (0 - 1 + 6) % 6 = 5.
								mainMenuIndex = (byte) (--mainMenuIndex + menuLabels.length);
								mainMenuIndex = (byte) (mainMenuIndex % menuLabels.length);
								while (menuLabels[mainMenuIndex] == null)
									mainMenuIndex = (byte) (--mainMenuIndex % menuLabels.length);

								menuRepeatState = 2;
							} else if (KeyState.isPressed(2) || KeyState.isPressed(8)) {
								mainMenuIndex = (byte) (++mainMenuIndex % menuLabels.length);
								while (menuLabels[mainMenuIndex] == null)
									mainMenuIndex = (byte) (++mainMenuIndex % menuLabels.length);

								menuRepeatState = 1;
							}
						} else if (!KeyState.isHeld(15)) {
							// a released direction key lets the next press move the cursor again
							menuRepeatState = 0;
						}
						break;
					case 2:
						if (KeyState.isPressed(8192)) {
							if (!GameMenu.exitRequested) {
								menuMode = -1;
								setState((byte) 1);
							} else {
								GameMenu.openScreen((byte) 0);
							}
							break;
						}
						if (KeyState.isPressed(2)) {
							menuCursor = 1;
							break;
						}
						if (KeyState.isPressed(1)) {
							menuCursor = 0;
							break;
						}
						if (KeyState.isPressed(20608)) {
							menuMode = -1;
							switch (menuCursor) {
							case 0:
								if (!SoundManager.enabled)
									SoundManager.setEnabled((byte) 30);
								break;
							case 1:
								if (SoundManager.enabled) {
									SoundManager.setEnabled((byte) 0);
									menuMode = -1;
								}
								break;
							default:
								break;
							}
						}
						break;
					case 3:
						if (KeyState.isPressed(8192)) {
							menuMode = -1;
							break;
						}
						checkKeys();
						break;
					case 4:
						if (KeyState.isPressed(8192)) {
							menuMode = -1;
						}
						break;
					case 5:
						if (KeyState.isPressed(8192)) {
							menuMode = -1;
							break;
						}
						if (KeyState.isPressed(20608)) {
							setState((byte) -1);
							running = false;
						}
						break;
					default:
						break;
					}

					if (1 == gameState) {
						switch (menuMode) {
						case -5:
							fillScreen(graphics, 0);
							TextFont.drawText(graphics, "もっと多くの素晴らしいゲームを体験しますか?", 120, 200, 33, 16777215);
							TextFont.drawText(graphics, "決定", 0, 400, 36, 16777215);
							TextFont.drawText(graphics, "戻る", 240, 400, 40, 16777215);
							break;
						case -2:
							GameData.chunks[0].drawAnim(graphics, (short) 0, menuIcons[0], 120, 200, false);
							if (menuIcons[0][0] == 0 && menuIcons[0][1] == 0)
								menuMode = -1;
							break;
						case -1:
							GameData.chunks[0].drawAnim(graphics, (short) 0, menuIcons[0], 120, 200, false);
							if (menuIcons[0][0] == 0) {
								menuMode = 0;
							}
							break;
						case 0:
							GameData.chunks[0].drawAnim(graphics, (short) 1, menuIcons[0], 120, 200, false);
							GameData.chunks[0].drawAnim(graphics, (short) (mainMenuIndex + 2),
									menuIcons[mainMenuIndex + 2], 120, 200, false);
							break;
						case 2:
							graphics.drawImage(aboutImage, 0, 0, 0);
							graphics.drawImage(settingImage, 80, 100, 0);
							graphics.drawImage(kaiImage, 40, 150, 0);
							graphics.drawImage(guanImage, 155, 150, 0);
							if (menuCursor == (byte) 0) {
								graphics.drawImage(chooseImage, 15, 150, 0);
							} else {
								graphics.drawImage(chooseImage, 140, 150, 0);
							}
							graphics.drawImage(backImage, 200, 365, 0);
							break;
						case 3:
							drawHelpPanel(graphics);
							break;
						case 4:
							fillScreen(graphics, 0);
							graphics.drawImage(about1Image, 0, 0, 0);
							graphics.drawImage(about2Image, 90, 30, 0);
							break;
						case 5:
							fillScreen(graphics, 0);
							break;
						default:
							break;
						}
					}
					break;
				case 2:
					// Loading is done once updateTick has passed step 99. pendingAction 0 is a new
					// game, 1 a loaded save and 2 a stage entered at a stored position.
					if (updateStep >= 100) {
						switch (pendingAction) {
						case 0:
							for (int idx = 0; idx < GameState.menuEnabled.length; idx++)
								if (GameState.menuFlags[idx] != 0)
									GameState.menuEnabled[idx] = 0;
							GameState.menuEnabled[6] = 1;
							for (int idx = 0; idx < ActorTable.table.length; idx++)
								if (ActorTable.table[idx] != null)
									ActorTable.table[idx].state = 0;
							break;
						case 2:
							// Falls through on purpose, so case 2 also resets the flags.
							currentRole.setPosition((short) shakeX, (short) shakeY);
						case 1:
							resetFlags();
							break;
						default:
							break;
						}
						if (stageManager.focusIndex >= 0 && gameObjects[stageManager.focusIndex] != null)
							setCameraTarget(gameObjects[stageManager.focusIndex]);
						else
							setCameraTarget(currentRole);
						for (int idx = 0; idx < effectQueue.length; idx++)
							effectQueue[idx] = null;

						clearEntities();
						aniPlayer.clearAll();
						KeyState.reset();
						if (stageManager.isCleared((byte) 1)) {
							SaveData.saveRecord("PRMS_ROL", 1);
							resetScore();
							currentRole.controllable = false;
						}
						// scoreLimit adds up over the stages until resetScore clears it.
						scoreLimit += stageManager.stageScore;
						GameMenu.updateBar(currentRole, (byte) 1);
						GameMenu.updateBar(currentRole, (byte) 0);
						currentRole.adjustEnergy(currentRole.energy[1]);
						currentRole.reset();
						updateObjects();
						setState((byte) 3);
					}
					if (2 == gameState) {
						fillScreen(graphics, 0);
						graphics.drawImage(loadingImage, 0, 0, 0);
						TextFont.drawText(graphics, "ロード中..", 240 - TextFont.halfSpacing * 7, 400, 40, 16777215);
						for (int dot = 0; dot < updateStep % 4; dot++)
							TextFont.drawText(graphics, ".", dot * 6 + (240 - TextFont.halfSpacing * 7), 400, 36,
									16777215);
						TextFont.drawText(graphics, new StringBuffer().append(updateStep).append("%").toString(), 240,
								400, 40, 16777215);
					}
					break;
				case 3:
					updateObjects();
					if (roleUpdateMode) {
						currentRole.advanceFrame();
						currentRole.updateHurt();
					} else {
						updateVisible();
						updateEntities();
						moveCamera();
						if (currentRole.state != 1 && KeyState.isPressed(8192)) {
							GameMenu.openScreen((byte) 0);
						}
					}
					if (3 == gameState) {
						drawWorld(graphics);
						GameMenu.drawMessage(graphics);
						// A 6-frame cycle that shows each image for 3 frames.
						if (++pulsePhase >= 6)
							pulsePhase = 0;
						if (pulsePhase < 3)
							graphics.drawImage(lw1Image, 190, 60, 0);
						else if (pulsePhase < 6)
							graphics.drawImage(lwImage, 190, 60, 0);
						if (waterAwardShown) {
							if (awardTimer < 30)
								awardTimer++;
							if (awardTimer >= 30)
								waterAwardShown = false;
							graphics.setColor(65535);
							// The text rises 2 pixels per frame for 20 frames, from 200 to 160,
							// and stays there until frame 30.
							if (awardTimer <= 20)
								graphics.drawString("水晶+ 200", 70, 200 - awardTimer * 2, 0);
							else
								graphics.drawString("水晶+ 200", 70, 160, 0);
						}
						if (messageKind == 0)
							drawMessage(graphics);
					}
					break;
				case 4: {
					moveCamera();
					currentRole.applyVelocity();
					short scoreEnd = scoreTarget;
					short scoreBonusEnd = bonusTarget;
					// count the shown values up towards their targets
					if (GameMenu.screens[9].finished) {
						// Adds an eighth of the remaining gap, rounded up, so every frame moves by
						// at least 1: a gap of 100 adds 13.
						if (scoreBase < scoreEnd)
							scoreBase += (scoreEnd - scoreBase + 7 >> 3);
						else if (scoreBonus < scoreBonusEnd)
							scoreBonus += (scoreBonusEnd - scoreBonus + 7 >> 3);
						else {
							if (KeyState.isPressed(16512))
								setState(prevState);
						}
					}
					if (4 == gameState) {
						drawWorld(graphics);
						GameMenu.drawResult(graphics);
					}
					break;
				}
				case 6:
					if (KeyState.hasPressed())
						setState((byte) 1);
					if (6 == gameState) {
						fillScreen(graphics, 0);
						TextFont.drawText(graphics, "クリア", 120, 200, 33, 16777215);
						TextFont.drawText(graphics, "戻る", 240, 400, 40, 16777215);
					}
					break;
				case 8:
					GameState.step();
					if (8 == gameState)
						GameState.draw(graphics);
					break;
				case 9:
					updateObjects();
					updateVisible();
					updateEntities();
					moveCamera();
					if (dialogTyping) {
						switch (dialogMode) {
						case 0:
						case 1:
							// One character is revealed every other frame. After a full page there
							// is a 20-frame wait, then either the next page continues in the last
							// colour or state 8 follows.
							if (dialogCharTimer >= 20) {
								dialogCharTimer = 0;
								dialogReveal = 0;
								if (dialogEnd == dialogText.length()) {
									setState((byte) 8);
								} else {
									dialogStart = dialogEnd;
									dialogEnd = dialogText.length();
									dialogColor = dialogEndColor;
								}
							} else if (dialogStart + dialogReveal < dialogEnd) {
								if ((frameCounter & 1) == 0)
									dialogReveal++;
							} else
								dialogCharTimer++;
							break;
						default:
							break;
						}
					}
					if (9 == gameState) {
						drawWorld(graphics);
						switch (dialogMode) {
						case 0:
							dialogBox = GameMenu.drawDialog(graphics, menuLayoutSlot);
							if (dialogTyping && dialogBox != null)
								drawDialogText(graphics, 1, dialogBox);
							break;
						case 1:
							dialogBox = GameMenu.drawDialog(graphics, menuLayoutSlot);
							if (dialogTyping && dialogBox != null)
								drawDialogText(graphics, 1, dialogBox);
							break;
						default:
							break;
						}
					}
					break;
				case 11:
					GameMenu.update();
					if (11 == gameState) {
						GameMenu.paint(graphics);
					}
					break;
				case 12:
					if (12 == gameState) {
						// Frame 1 draws the world and prepares the shade, even frames draw the
						// backdrop, and frame 8 starts loading the pending stage.
						if (frameCounter == 1) {
							drawWorld(graphics);
							DrawUtil.prepareShadeImage((byte) 2, clearColor);
						} else if (frameCounter >= 8) {
							fillScreen(graphics, 0);
							startShake(pendingStageId, sceneScore, sceneExtra, sceneFlag);
						} else if (frameCounter % 2 == 0)
							DrawUtil.drawBackdrop(graphics);
					}
					break;
				case 13:
					if (dialogTyping) {
						if (KeyState.isPressed(1)) {
							if (--menuSelected < 0)
								menuSelected = 0;
						} else if (KeyState.isPressed(2) && ++menuSelected >= menuItems.length)
							menuSelected = menuItems.length - 1;

						if (KeyState.isPressed(8)) {
							if (dialogEnd == menuTitle.length()) {
								dialogStart = 0;
								dialogEnd = menuTitle.length();
							} else {
								dialogStart = dialogEnd;
								dialogEnd = menuTitle.length();
							}
						}
						if (KeyState.isPressed(16512)) {
							GameState.menuSelections[menuSlot] = menuSelected;
							setState((byte) 8);
							KeyState.reset();
						}
					}
					if (13 == gameState) {
						drawWorld(graphics);
						if (DrawUtil.animateZoomBox(graphics, dialogBox, -1056968771)) {
							drawChoiceBox(graphics, dialogBox);
							dialogTyping = true;
						}
					}
					break;
				case 14:
					if (KeyState.isPressed(4096)) {
						SoundManager.enabled = true;
						SoundManager.playSound(0, (byte) 0);
						setState((byte) 1);
					} else if (KeyState.isPressed(8192)) {
						SoundManager.enabled = false;
						setState((byte) 1);
					}
					if (14 == gameState) {
						graphics.drawImage(aboutImage, 0, 0, 0);
						graphics.drawImage(settingImage, 85, 100, 0);
						graphics.drawImage(kaiImage, 40, 150, 0);
						graphics.drawImage(guanImage, 170, 150, 0);
					}
					break;
				case 15:
					GameConfig.update();
					if (gameState == 15)
						GameConfig.render(graphics);
					break;
				case 16:
					if (KeyState.isPressed(8192))
						initStage((byte) 0);
					if (gameState == 16) {
						fillScreen(graphics, 0);
						// Each story image fades in over 127 frames and out over 127. The cover
						// alpha is (127 - f) * 2, so 254 at frame 0 and 2 at frame 126. The image
						// is swapped at frame 254 and the stage starts at 508.
						if (frameCounter < 127) {
							graphics.drawImage(storyImage, 120, 0, 17);
							DrawUtil.fillTiled(graphics, 0, 0, 240, 400, 127 - frameCounter << 1 << 24);
						} else if (frameCounter < 254) {
							graphics.drawImage(storyImage, 120, 0, 17);
							DrawUtil.fillTiled(graphics, 0, 0, 240, 400, frameCounter - 127 << 1 << 24);
						} else if (frameCounter == 254) {
							storyImage = null;
							storyImage = DrawUtil.loadImage("story2");
						} else if (frameCounter < 381) {
							graphics.drawImage(storyImage, 120, 0, 17);
							DrawUtil.fillTiled(graphics, 0, 0, 240, 400, 381 - frameCounter << 1 << 24);
						} else if (frameCounter < 508) {
							graphics.drawImage(storyImage, 120, 0, 17);
							DrawUtil.fillTiled(graphics, 0, 0, 240, 400, frameCounter - 381 << 1 << 24);
						} else if (frameCounter == 508) {
							initStage((byte) 0);
						}
						short[] textBox = { 20, 215, 200, 170 };
						// The story text scrolls up one pixel per frame, starting at y 200.
						DrawUtil.drawWrappedText(graphics, storyLines[0], (short) (200 - frameCounter), textBox, 20,
								16777215);
						graphics.drawRegion(storyBanner, 0, 0, 240, 98, 0, 0, 214, 0);
						// The same banner is rotated 180 degrees and anchored bottom-left at the
						// screen bottom.
						graphics.drawRegion(storyBanner, 0, 0, 240, 98, 3, 0, 400, 36);
						TextFont.drawText(graphics, "スキップ", 240, 400, 40, 16777215);
					}
					break;
				case 18:
					if (KeyState.isPressed(16512)) {
						if (SoundManager.enabled) {
							SoundManager.stopSound(0);
							SoundManager.playLoop((byte) 0);
						}
						setState((byte) 1);
					}
					if (gameState == 18) {
						fillScreen(graphics, 0);
						graphics.setColor(16711680);
						graphics.drawString("体験版終了", 80, 200, 0);
					}
					break;
				case 20:
					if (ActivationScreen.exitRequested) {
						ActivationScreen.exitRequested = false;
						if (ActivationScreen.businessFlag == 0)
							setState((byte) 14);
						else
							setState((byte) 1);
					} else {
						ActivationScreen.handleSoundPrompt();
					}
					if (gameState == 20)
						ActivationScreen.paint(graphics);
					break;
				case 21:
					SoundManager.stopMusic();
					ActivationScreen.processKeyInput();
					if (21 == gameState)
						if (ActivationScreen.unlocked && ActivationScreen.exitRequested) {
							ActivationScreen.exitRequested = false;
							SoundManager.restartMusic();
							GameState.menuEnabled[6] = 1;
							setState((byte) 3);
						} else if (!ActivationScreen.unlocked && ActivationScreen.exitRequested) {
							ActivationScreen.exitRequested = false;
							SoundManager.restartMusic();
							setState((byte) 1);
						} else {
							ActivationScreen.paintDialog(graphics);
						}
					break;
				case 22:
					if (ActivationScreen.exitRequested) {
						ActivationScreen.exitRequested = false;
						setState((byte) 1);
					} else {
						running = ActivationScreen.processMenuInput();
					}
					if (gameState == 22)
						ActivationScreen.paintMoreGame(graphics);
					break;
				default:
					ErrorLog.log(new StringBuffer().append("undefined game state: gameState=").append(gameState)
							.toString());
					break;
				}
			} catch (Exception e) {
				graphics.setColor(16776960);
				graphics.drawString(String.valueOf(e.getMessage()), 0, 0, 0);
				e.printStackTrace();
			}
		}
	}

	protected void pointer2Pressed(int x, int y) {
		KeyState.reset();
		pointerPressed(x, y);
	}

	protected void pointer2Released(int x, int y) {
		KeyState.reset();
		pointerReleased(x, y);
	}

	public void pointerDragged(int x, int y) {
		int dx, dy;
		// The first drag after a release gives a zero delta, because pointerReleased resets the
		// last position to -1.
		if (lastPointerX == -1 && lastPointerY == -1) {
			lastPointerX = x;
			lastPointerY = y;
			dx = 0;
			dy = 0;
		} else {
			dx = x - lastPointerX;
			dy = y - lastPointerY;
		}
		if ((gameState == 3 || gameState == 8 || gameState == 9) && x < 240 && y < 400) {
			currentRole.x += dx;
			currentRole.y += dy;
		}
		// volume slider
		if (gameState == 11) {
			cullBounds = TileMap.getBounds(0, 13);
			if (x > cullBounds[0] && x < cullBounds[2] + cullBounds[0] && y > cullBounds[1] - 20
					&& y < cullBounds[1] + 20 && GameMenu.sliderActive) {
				// The slider value is clamped to the bar width and sets the volume as a
				// percentage: 75 on a 150-pixel bar gives 50.
				if ((GameMenu.gameTime += dx) <= 0)
					GameMenu.gameTime = 0;
				else if (GameMenu.gameTime >= cullBounds[2])
					GameMenu.gameTime = cullBounds[2];
				SoundManager.setEnabled((byte) (GameMenu.gameTime * 100 / cullBounds[2]));
			}
		}
		if (gameState == 3) {
			cullBounds = TileMap.getBounds(8, 8);
			if (x > cullBounds[0] && x < cullBounds[2] + cullBounds[0] && y > cullBounds[1]
					&& y < cullBounds[1] + cullBounds[3]) {
				KeyState.queueKeys(128);
				return;
			}
			cullBounds = TileMap.getBounds(8, 9);
			if (x > cullBounds[0] && x < cullBounds[2] + cullBounds[0] && y > cullBounds[1]
					&& y < cullBounds[1] + cullBounds[3]) {
				KeyState.queueKeys(16);
				return;
			}
		}
		lastPointerX = x;
		lastPointerY = y;
	}

	public void pointerPressed(int x, int y) {
		if (hiddenPaused) {
			KeyState.queueKeys(8192);
		} else if (messageKind > 0) {
			if (messageKind == 1) {
				KeyState.queueKeys(20608);
				return;
			}
			if (y > messageBox[1] + messageBox[3] - 30 && y < messageBox[1] + messageBox[3] + 10) {
				if (x < 50) {
					KeyState.queueKeys(4096);
				} else if (x > 190) {
					KeyState.queueKeys(8192);
				}
			}
		} else {
			switch (gameState) {
			case 1:
				switch (menuMode) {
				case -5:
				case 5:
					if (y > 380)
						if (x < 30)
							KeyState.queueKeys(4096);
						else if (x > 210)
							KeyState.queueKeys(8192);
					break;
				case 0:
					for (int row = 0; row < 6; row++) {
						// Rows are 26 pixels tall starting at y 230. The first tap selects a row,
						// and a second tap on the same row confirms it.
						if (y > row * 26 + 230 && y < row * 26 + 256) {
							if (SoundManager.enabled)
								SoundManager.playLoop((byte) 3);
							if (row != mainMenuIndex)
								mainMenuIndex = (byte) row;
							else
								KeyState.queueKeys(16512);
						}
					}
					break;
				case 2:
					if (x > 0 && x < 135 && y > 0 && y < 350) {
						menuCursor = 0;
						if (!SoundManager.enabled)
							SoundManager.setEnabled((byte) 30);
					} else if (x > 135 && x < 235 && y > 0 && y < 350) {
						menuCursor = 1;
						if (SoundManager.enabled)
							SoundManager.setEnabled((byte) 0);
					}
					if (x > 190 && y > 350 && y < 400)
						KeyState.queueKeys(8192);
					break;
				case 3:
				case 4:
					if ((y > 340 && y < 400) && (x > 0 && x < 70))
						if (DrawUtil.pageIndex > 0)
							KeyState.queueKeys(4);
						else
							KeyState.queueKeys(8);
					else if (y > 360 && x > 200)
						KeyState.queueKeys(8192);
					break;
				default:
					break;
				}
				break;
			case 3:
				if (x > 176 && x < 226 && y > 52 && y < 90) {
					GameConfig.charge.setGift(2, 200);
					GameConfig.charge.startGift();
					SaveData.saveRecord("PRMS_ROL", 1);
				}
				if (inRect(x, y, TileMap.getBounds(8, 8))) {
					if (SoundManager.enabled)
						SoundManager.playLoop((byte) 6);
					KeyState.queueKeys(128);
					pointerLeftHeld = true;
				} else if (inRect(x, y, TileMap.getBounds(8, 9))) {
					if (SoundManager.enabled)
						SoundManager.playLoop((byte) 5);
					KeyState.queueKeys(16);
					pointerRightHeld = true;
				} else if (inRect(x, y, TileMap.getBounds(8, 10))) {
					KeyState.queueKeys(8192);
					pointerCenterHeld = true;
				} else if (x > 85 && x < 155) {
					KeyState.queueKeys(2048);
				}
				break;
			case 4:
				KeyState.queueKeys(20608);
				break;
			case 6:
				if (y > 380)
					if (x < 30)
						KeyState.queueKeys(4096);
					else if (x > 210)
						KeyState.queueKeys(8192);
				break;
			case 11:
				GameMenu.handleTouch(x, y);
				break;
			case 14:
				if (x > 0 && x < 120)
					KeyState.queueKeys(4096);
				else if (x > 120 && x < 240)
					KeyState.queueKeys(8192);
				break;
			case 15:
				if (x > 0 && x < 240 && y > 0 && y < 200) {
					KeyState.queueKeys(4096);
				}
				if (x > 0 && x < 70 && y > 330 && y < 400)
					KeyState.queueKeys(8192);
				break;
			case 16:
				if (x > 190 && x < 240 && y > 350 && y < 400)
					KeyState.queueKeys(8192);
				break;
			case 18:
				if (x > 0 && x < 240 && y > 0 && y < 400)
					KeyState.queueKeys(16512);
				break;
			case 20:
			case 22:
				ActivationScreen.handleCornerTap(x, y);
				break;
			case 21:
				ActivationScreen.handlePointerTap(x, y);
				break;
			default:
				break;
			}
		}
	}

	public void pointerReleased(int x, int y) {
		KeyState.reset();
		lastPointerX = -1;
		lastPointerY = -1;
		GameMenu.sliderActive = false;
	}

	public void run() {
		running = true;
		System.currentTimeMillis();
		while (running) {
			// Aims for one frame every frameDelay ms, which is 25 fps at 40. An early frame sleeps
			// at least 10 ms, and a late frame does not sleep.
			long nextFrame = System.currentTimeMillis() + frameDelay;
			KeyState.advance();
			repaint();
			serviceRepaints();
			long lastTime = System.currentTimeMillis();
			if (nextFrame > lastTime) {
				long delay = nextFrame - lastTime;
				try {
					if (delay > 10L)
						Thread.sleep(nextFrame - lastTime);
					else
						Thread.sleep(10L);
				} catch (InterruptedException interruptedException) {
				}
			}
		}
		if (!running) {
			cameraTarget = null;
			if (stageManager != null) {
				stageManager.dispose();
				stageManager = null;
			}
			// An empty set releases every chunk and model.
			releaseUnusedAssets(new long[GameData.chunkCount / 64 + 1]);
			if (gameObjects != null) {
				for (int idx = gameObjects.length - 1; idx >= 0; idx--)
					gameObjects[idx] = null;

				gameObjects = null;
			}
			GameState.sceneCache = null;
			GameState.sceneList = null;
			GameState.dialogTexts = null;
			clearEntities();
			aniPlayer.clearAll();
			midlet.notifyDestroyed();
			backgroundImage = null;
		}
	}
}
