/*
 * Runs the screens a MIDP game shows before play: a logo sequence, a splash with optional star
 * rating and sound prompt, a three-column logo animation, a paid-activation dialog and a "more
 * game" screen. All state is static and shared, so the constructor, the paint methods and the key
 * methods work on the same fields. The constructor reads tagged strings from a bundled resource,
 * and businessFlag from that resource picks the plain logo path (0) or the larger splash set. Keys
 * arrive through setPendingKey or the tap handlers and are consumed once by the process methods.
 * Activation sends an HTTP GET, parses status and hRet from the reply and saves an unlocked flag
 * in record 1 of a record store; exitRequested and running tell the caller to leave a screen.
 */
package unnamed;

import game.CGame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import lt.resource.GRAS;

/**
 * 界面显示类，在激活游戏等是界面显示透明的layer
 * 
 */
public final class ActivationScreen {
	private static MIDlet midlet;
	/**
	 * Snapshot of dialog x, y, width and height, filled on the first paintDialog call and reused
	 * afterwards, so later changes to dialogX or dialogWidth do not reach it.
	 */
	private static int[] dialogBounds;
	private static Image[] logoImages;
	private static String gameName;
	private static Image moreGameImage;
	/**
	 * Text rectangle inside the dialog (x, y, width, height), also computed once in paintDialog;
	 * the clip, line wrapping and scroll bar all use it.
	 */
	private static int[] textArea;
	private static String vendor;
	private static Image background;
	private static int keyLeftAlt;
	private static String price;
	private static Image gameLogo;
	private static int keyRightAlt;
	private static String moreUrl;
	private static Image soundPromptImage;
	private static int keyLeft;
	private static String activeUrl;
	private static Image starImage;
	private static int keyRight;
	private static String buyInfo;
	private static Image logo51;
	private static int screenWidth;
	private static String shareText;
	private static Image logo52;
	private static int screenHeight;
	private static String buyOkText;
	private static int orientation;
	private static String hadBuyText;
	private static String buyFailText;
	private static String message;
	private static int dialogWidth;
	private static String serverResponse;
	private static int dialogHeight;
	private static int dialogX;
	private static int dialogY;
	private static int starStartX;
	private static int starY;
	private static int starGap;
	private static int logoOffsetY;
	private static int logoOffsetX;
	/**
	 * Splash state for non-zero businessFlag: 0 splash, 1 sound prompt, 2 logo animation;
	 * paintSplash, paint and handleSoundPrompt move it forward and nothing here moves it back.
	 */
	private static int screenState = 0;
	/**
	 * Counts paint frames; paintLogoSequence splits it into 20-frame bands, one per logo image,
	 * and paintSplash leaves state 0 once it passes 10.
	 */
	private static int frameCounter = 0;
	public static boolean exitRequested = false;
	private static boolean firstRun = true;
	private static boolean canOpenMoreGame = false;
	private static boolean initialized = false;
	/**
	 * Single-slot key buffer: a later key or tap overwrites an unread one, and each process method
	 * reads it, takes its absolute value and clears it.
	 */
	private static int pendingKey = 0;
	private static boolean activated = false;
	public static boolean unlocked = false;
	private static boolean checking = false;
	private static boolean checkResult = false;
	private static boolean retryAvailable = false;
	private static boolean busy = false;
	private static boolean buyPending = false;
	/**
	 * Set from the [BUSINESSFLAG] entry by loadStrings; 0 selects the plain four-logo path in the
	 * constructor, paint, processMenuInput and paintMoreGame, and 2 also restores unlocked from
	 * the record store.
	 */
	public static int businessFlag = 0;
	private static int starCount = 0;
	/**
	 * Vertical text shift in pixels, kept between -scrollMax and 0 by processKeyInput and added to
	 * each line's y in paintDialog.
	 */
	private static int scrollOffset = 0;
	/**
	 * Pixels by which the wrapped text overruns the text area, recomputed on every paintDialog
	 * call with a message; scrolling keys act only while it is positive.
	 */
	private static int scrollMax = 0;
	public static String serverStatus = null;
	/**
	 * 100 ARGB pixels for a 10 by 10 tile that paintDialog repeats across the dialog background.
	 */
	private static int[] tilePattern = new int[100];
	private static Image tile = null;
	private static boolean showMoreGame = false;
	private static boolean running = true;
	private static boolean hasSound = false;
	private static int defaultDelay = 40;
	/**
	 * Default x centre of each of the three animation columns; loadResources overwrites these for
	 * several screen heights.
	 */
	private static int[] columnX = { 35, 88, 140 };
	private static int[] sequenceOffsets = { 16, 14, 5, 1, -3, -2, 2 };
	private static int[] rowY = { 18, 15, -2, 0 };
	/**
	 * Each row is one animation frame: three (image, y offset) pairs, one per column, followed by
	 * further values. Image -1 leaves the column empty, 3 and 4 force the left and right column x,
	 * and 5 draws logo51, logoImages[5] or logo52 depending on which rowY value is the offset.
	 * Values come from sequenceOffsets and rowY so paint can pick cases by equality with those
	 * arrays.
	 */
	private static int[][] animationFrames = { { 2, sequenceOffsets[6], 0, sequenceOffsets[6], 1, sequenceOffsets[6], 500 }, { 2, sequenceOffsets[2], 0, sequenceOffsets[2], 1, sequenceOffsets[2], 40 }, { 2, sequenceOffsets[1], 0, sequenceOffsets[1], 1, sequenceOffsets[1], 40 }, { 2, sequenceOffsets[0], 0, sequenceOffsets[0], 1, sequenceOffsets[0], 40, 2 }, { -1, rowY[0], -1, rowY[0], -1, rowY[0], 40 }, { -1, rowY[0], 5, rowY[0], -1, rowY[0], 40 }, { -1, rowY[0], 5, rowY[1], -1, rowY[0], 40 }, { -1, rowY[0], 5, rowY[2], -1, rowY[0], 40 }, { -1, rowY[0], 5, rowY[3], -1, rowY[0], 40 },
			{ -1, rowY[0], 5, rowY[0], -1, rowY[0], 40 }, { -1, rowY[0], 5, rowY[1], 5, rowY[0], 40, 1 }, { -1, rowY[0], 5, rowY[2], 5, rowY[1], 40 }, { 5, rowY[0], 5, rowY[3], 5, rowY[2], 40 }, { 5, rowY[1], 5, rowY[0], 5, rowY[3], 40 }, { 5, rowY[2], 5, rowY[1], 5, rowY[0], 40 },
			{ 5, rowY[3], 5, rowY[2], 5, rowY[1], 40 }, { 5, rowY[0], 5, rowY[3], 5, rowY[2], 40 }, { 5, rowY[1], 5, rowY[0], 5, rowY[3], 40 }, { 5, rowY[2], 2, sequenceOffsets[0], 5, rowY[0], 40 }, { 5, rowY[3], 2, sequenceOffsets[1], 5, rowY[1], 40 }, { 5, rowY[0], 2, sequenceOffsets[2], 5, rowY[2], 40 }, { 5, rowY[1], 2, sequenceOffsets[3], 5, rowY[3], 40 }, { 5, rowY[2], 2, sequenceOffsets[4], 5, rowY[0], 40 },
			{ 5, rowY[3], 2, sequenceOffsets[5], 5, rowY[1], 40 }, { 3, sequenceOffsets[0], 2, sequenceOffsets[6], 5, rowY[2], 40 }, { 3, sequenceOffsets[1], 2, sequenceOffsets[6], 5, rowY[3], 40 }, { 3, sequenceOffsets[2], 2, sequenceOffsets[6], 5, rowY[0], 40 }, { 3, sequenceOffsets[3], 2, sequenceOffsets[6], 5, rowY[1], 40 }, { 3, sequenceOffsets[4], 2, sequenceOffsets[6], 5, rowY[2], 40 }, { 3, sequenceOffsets[5], 2, sequenceOffsets[6], 5, rowY[3], 40 }, { 4, sequenceOffsets[0], 2, sequenceOffsets[6], 3, sequenceOffsets[6], 40 }, { 4, sequenceOffsets[1], 2, sequenceOffsets[6], 3, sequenceOffsets[6], 40 }, { 4, sequenceOffsets[2], 2, sequenceOffsets[6], 3, sequenceOffsets[6], 40 }, { 4, sequenceOffsets[6], 2, sequenceOffsets[6], 3, sequenceOffsets[6], 1000 } };
	/**
	 * Row of animationFrames drawn by the next paint call in state 2; it only moves forward.
	 */
	private static int frameIndex = 0;
	private static Player soundPlayer = null;
	private static String recordStoreName = "ACTIVE";


	public ActivationScreen(int width, int height) {
		screenWidth = 240;
		screenHeight = 400;
		// The dialog is inset 10 pixels on each side, so for the 240 by 400 screen it is 220 by
		// 380.
		dialogWidth = screenWidth - 20;
		dialogHeight = screenHeight - 20;
		// Must run first: businessFlag, the URLs and every message text come from the resource,
		// and the branches below depend on businessFlag.
		loadStrings();
		if (businessFlag == 2) {
			loadRecord();
		}
		if (businessFlag == 0) {
			// The plain path uses four images /bin/logo_0.png to /bin/logo_3.png, shown one after
			// another by paintLogoSequence.
			logoImages = new Image[4];
			for (int i = 0; i < logoImages.length; i++) {
				StringBuffer name = new StringBuffer();
				name.append("/bin/logo_").append(i).append(".png");
				logoImages[i] = loadImage(name.toString());
			}
		} else {
			// Any other flag loads the splash, star and animation images plus the sound player.
			loadResources(false);
		}
	}


	/**
	 * Return hadBuyText.
	 * 
	 * @return the hadBuyText.
	 */
	static String getHadBuyText() {
		return hadBuyText;
	}


	/**
	 * Set message.
	 * 
	 * @param info
	 *            the message to set.
	 */
	static String setMessage(String info) {
		return message = info;
	}


	private static String extractBetween(String response, String start, String end) {
		// Returns the text between the first start marker and the next end marker after it, or ""
		// if either is missing. Example: for "hRet=0\rstatus=1301\r" and "status=", startIndex
		// becomes 7 + 7 = 14, the end search from 15 finds "\r" at 18, giving "1301". The end
		// search begins one past the value start, so a value of length zero is skipped.
		int startIndex = response.indexOf(start);
		if (startIndex >= 0) {
			startIndex += start.length();
		}
		int endIndex = response.indexOf(end, startIndex + 1);
		return startIndex >= 0 && endIndex >= 0 ? response.substring(startIndex, endIndex) : "";
	}


	/**
	 * Load image from resource.
	 * 
	 * @param path
	 * @return
	 */
	private static Image loadImage(String path) {
		Image image = null;
		try {
			// Any failure, such as a missing resource, yields null; callers such as
			// paintLogoSequence check for null and skip that image.
			image = Image.createImage(path);
		} catch (Exception e) {
			/* do nothing */
		}
		return image;
	}


	/**
	 * Return midlet.
	 * 
	 * @return the midlet.
	 */
	static MIDlet getMidlet() {
		return midlet;
	}


	/**
	 * Handles the pending key event.
	 */
	public static void processKeyInput() {
		// fetch pending key and clear
		int key = Math.abs(pendingKey);
		// Clearing before any branch means a key is handled at most once, even when no branch
		// matches it.
		pendingKey = 0;
		if (key == 0) {
			return;
		}
		// handle scrolling if there is content overflow
		if (scrollMax > 0) {
			boolean scrolled = false;
			// Code 50 is the character '2' and 56 is '8', acting with the alternate keys as up and
			// down. Up adds 10 and stops at 0; down subtracts 10 and stops at -scrollMax. Example:
			// scrollMax 35 and offset -30 give 30 >= 25, so the offset snaps to -35 and does not
			// go past.
			if (key == 50 || key == keyLeftAlt) {
				scrollOffset += 10;
				if (scrollOffset >= 0) {
					scrollOffset = 0;
				}
				scrolled = true;
			} else if (key == 56 || key == keyRightAlt) {
				int maxScroll = -scrollMax;
				if (-scrollOffset >= scrollMax - 10) {
					scrollOffset = maxScroll;
				} else {
					scrollOffset -= 10;
				}
				scrolled = true;
			}
			// A scroll key is used up here so it cannot also trigger a soft-key action below.
			if (scrolled) {
				return;
			}
		}
		int leftSoft = keyLeft;
		int rightSoft = keyRight;
		// Orientation 1 swaps the meaning of the two soft keys.
		if (orientation == 1) {
			leftSoft = keyRight;
			rightSoft = keyLeft;
		}
		// While runActivationFlow is querying the server every key is dropped, and paintDialog
		// shows blank labels to match.
		if (busy) {
			return; // ignore input while busy
		}
		// Purchase info shown: left moves to the confirmation text (shareText, buyPending) and
		// right requests exit.
		if (checking) {
			if (key == leftSoft) {
				scrollOffset = 0;
				buyPending = true;
				message = shareText;
				checking = false;
			} else if (key == rightSoft) {
				scrollOffset = 0;
				exitRequested = true;
			}
		} else if (buyPending) {
			// Confirmation: left starts the server check and right returns to the purchase info.
			if (key == leftSoft) {
				buyPending = false;
				scrollOffset = 0;
				runActivationFlow();
			} else if (key == rightSoft) {
				beginPurchase();
			}
		} else if (!checkResult && !activated) {
			// After a failed check: left retries and right returns to the purchase info; with no
			// retry offered, keys do nothing here.
			if (retryAvailable) {
				if (key == leftSoft) {
					retryAvailable = false;
					scrollOffset = 0;
					runActivationFlow();
				} else if (key == rightSoft) {
					beginPurchase();
				}
			}
		} else if (key == rightSoft) {
			scrollOffset = 0;
			exitRequested = true;
		}
	}


	public static void setPendingKey(int key) {
		pendingKey = key;
	}


	public static void handlePointerTap(int x, int y) {
		// A tap in a 30 by 30 square at the dialog's bottom-left or bottom-right corner queues the
		// matching soft key, as if it had been pressed.
		if (x > dialogX && x < dialogX + 30 && y > dialogY + dialogHeight - 30 && y < dialogY + dialogHeight) {
			pendingKey = keyLeft;
		}
		if (x > dialogX + dialogWidth - 30 && x < dialogX + dialogWidth && y > dialogY + dialogHeight - 30 && y < dialogY + dialogHeight) {
			pendingKey = keyRight;
		}
	}


	/**
	 * init soft key.
	 * 
	 * @param leftEnter
	 * @param rightEnter
	 * @param left
	 * @param right
	 */
	public static void initKeyCodes(int leftEnter, int rightEnter, int left, int right) {
		// The soft and alternate keys are set to fixed codes here.
		keyLeftAlt = 1;
		keyRightAlt = 2;
		keyLeft = 6;
		keyRight = 7;
		if (Math.abs(keyLeft) == 21) {
			orientation = 1;
		}
	}


	public static void paint(Graphics g) {
		// The plain flag only runs the logo sequence; the counter is advanced here because
		// paintLogoSequence does not advance it itself.
		if (businessFlag == 0) {
			frameCounter++;
			paintLogoSequence(g);
		} else {
			switch (screenState) {
			case 0: // splash screen
				paintSplash(g, screenWidth < 176);
				break;
			case 1: // sound prompt
				paintSplash(g, screenWidth < 176);
				// Anchor 36 is LEFT|BOTTOM, so the prompt sits on the screen's bottom-left corner.
				// Without sound or a prompt image the state moves straight to the animation.
				if (hasSound && soundPromptImage != null) {
					g.drawImage(soundPromptImage, 0, screenHeight, 36);
					break;
				}
				screenState = 2;
				break;
			case 2: // logo animation
				// Anchor 3 is HCENTER|VCENTER: the background is centred and covers the previous
				// frame.
				g.drawImage(background, screenWidth / 2, screenHeight / 2, 3);
				for (int i = 0; i < 3; i++) {
					try {
						// Sleeps 500 ms inside paint when a column shows image 0 or 1 at the
						// sequenceOffsets[2] offset, delaying this frame and the ones after it.
						if ((animationFrames[frameIndex][i << 1] == 0 || animationFrames[frameIndex][i << 1] == 1) && animationFrames[frameIndex][(i << 1) + 1] == sequenceOffsets[2]) {
							Thread.sleep(500L);
						}
					} catch (Exception e) {
					}
					if (animationFrames[frameIndex][i << 1] != -1) {
						int xPos = columnX[i];
						// Images 3 and 4 are pinned to the outer columns whatever column slot they
						// appear in.
						if (animationFrames[frameIndex][i << 1] == 3) {
							xPos = columnX[0];
						} else if (animationFrames[frameIndex][i << 1] == 4) {
							xPos = columnX[2];
						}
						// Columns 1 and 2 are shifted one pixel left for logo51 and logo52; an
						// offset equal to rowY[3] draws nothing for image 5.
						if (animationFrames[frameIndex][i << 1] == 5) {
							int[] logoOffsetsX = { 0, -1, -1 };
							if (animationFrames[frameIndex][(i << 1) + 1] == rowY[0]) {
								g.drawImage(logo51, xPos + logoOffsetsX[i], logoOffsetX + 73, 17);
							} else if (animationFrames[frameIndex][(i << 1) + 1] == rowY[1]) {
								g.drawImage(logoImages[animationFrames[frameIndex][i << 1]], xPos, logoOffsetY + 100, 3);
							} else if (animationFrames[frameIndex][(i << 1) + 1] == rowY[2]) {
								g.drawImage(logo52, xPos + logoOffsetsX[i], logoOffsetX + 72, 17);
							}
						} else {
							// Ordinary images are centred at their column x and at offset + 100 +
							// logoOffsetY. Example: the first pair of row 3 on the default layout
							// puts logo 2 at x 35, y 16 + 100 + 0 = 116.
							g.drawImage(logoImages[animationFrames[frameIndex][i << 1]], xPos, animationFrames[frameIndex][(i << 1) + 1] + 100 + logoOffsetY, 3);
						}
					}
				}
				// One row per paint call; after the last row the images are released, the thread
				// waits one second and exit is requested.
				frameIndex++;
				if (frameIndex >= animationFrames.length) {
					releaseResources();
					try {
						Thread.sleep(1000L);
						exitRequested = true;
					} catch (Exception e) {
					}
				}
				break;
			default:
				break;
			}
		}
	}


	private static void fillBackground(Graphics g, int color) {
		g.setColor(color);
		// Also resets the clip to the full screen, which later drawing in paintDialog and
		// paintSplash relies on.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}


	private static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int fillColor, int strokeColor) {
		int previousColor = g.getColor();
		// A negative stroke colour skips the outline; otherwise four copies offset by one pixel
		// form it before the fill text is drawn on top.
		if (strokeColor >= 0) {
			g.setColor(strokeColor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
		}
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
		// Restores the caller's colour so the helper does not change later drawing.
		g.setColor(previousColor);
	}


	private static void paintSplash(Graphics g, boolean drawText) {
		frameCounter++;
		// Screens narrower than 176 pixels fall back to the plain logo sequence.
		if (drawText) {
			paintLogoSequence(g);
		} else {
			fillBackground(g, 0);
			if (starCount == 0) {
				// Shift binds looser than minus, so this is (screenWidth - w) / 2 and
				// (screenHeight / 2 - h) / 2. Example: a 100-pixel-tall logo on a 400 screen gets
				// y (200 - 100) >> 1 = 50.
				g.drawImage(gameLogo, screenWidth - gameLogo.getWidth() >> 1, screenHeight / 2 - gameLogo.getHeight() >> 1, 20);
				// Places logoImages[2] centred just below the logo, half its own height further
				// down.
				int logoY = (screenHeight / 2 - gameLogo.getHeight() >> 1) + gameLogo.getHeight() + logoImages[2].getHeight() / 2;
				g.drawImage(logoImages[2], screenWidth / 2, logoY, 17);
			} else {
				g.drawImage(gameLogo, screenWidth - gameLogo.getWidth() >> 1, screenHeight / 2 - gameLogo.getHeight() >> 1, 20);
				int y = starY;
				g.drawImage(logoImages[2], starStartX, y, 20);
				int starIconY = y + (logoImages[2].getHeight() - starImage.getHeight() >> 1);
				// Five star cells follow the label. The star image holds two halves side by side
				// and the clip shows one half-width cell: cells below starCount show the left
				// half, the rest are shifted to show the right half. Example: starCount 3 gives
				// three left-half cells and two right-half cells.
				for (int i = 0; i < 5; i++) {
					int x = logoImages[2].getWidth() + starStartX + starGap + (starGap + (starImage.getWidth() >> 1)) * i;
					int offset = i >= starCount ? starImage.getWidth() >> 1 : 0;
					g.setClip(x, starIconY, starImage.getWidth() >> 1, starImage.getHeight());
					g.drawImage(starImage, x - offset, starIconY, 20);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			// The splash stays for 10 frames before the sound prompt.
			if (frameCounter > 10) {
				screenState = 1;
			}
		}
	}


	private static void loadResources(boolean forWapSplash) {
		try {
			// The sound player is created on both paths; hasSound records whether that worked.
			hasSound = loadSoundPlayer();
			if (!forWapSplash) {
				logoImages = new Image[6];
				gameLogo = loadImage("/bin/sp/gamelogo.png");
				starImage = loadImage("/bin/sp/star.png");
				soundPromptImage = loadImage("/bin/sp/soundAsk.png");
				hasSound = hasSound || soundPromptImage == null;
				for (int i = 0; i < logoImages.length; i++) {
					StringBuffer name = new StringBuffer();
					name.append("/bin/sp/logo").append(i).append(".png");
					logoImages[i] = loadImage(name.toString());
				}
				background = loadImage("/bin/sp/bg.png");
				logo51 = loadImage("/bin/sp/logo51.png");
				logo52 = loadImage("/bin/sp/logo52.png");
				// Column x positions and offsets are fixed per screen height; a height not listed
				// keeps the values already in columnX.
				switch (screenHeight) {
				case 208:
					if (screenWidth == 208) {
						columnX[0] = 40;
						columnX[1] = 102;
						columnX[2] = 165;
					}
					break;
				case 240:
					columnX[0] = 75;
					columnX[1] = 160;
					columnX[2] = 245;
					logoOffsetY = 20;
					break;
				case 307:
				case 308:
				case 309:
				case 310:
				case 320:
					columnX[0] = 49;
					columnX[1] = 120;
					columnX[2] = 190;
					logoOffsetY = 58;
					logoOffsetX = 38;
					break;
				case 360:
					columnX[0] = 110;
					columnX[1] = 180;
					columnX[2] = 250;
					logoOffsetY = 88;
					logoOffsetX = 88;
					break;
				default:
					break;
				}
				// Centres the label plus five half-width stars: the whole leftover width is
				// halved, because the shift applies to the full difference.
				starStartX = screenWidth - (starGap + starImage.getWidth() / 2) * 5 - logoImages[2].getWidth() - starGap >> 1;
				starY = screenHeight >> 1;
				starGap = 2;
			} else {
				logoImages = new Image[4];
				for (int i = 0; i < logoImages.length; i++) {
					StringBuffer name = new StringBuffer();
					name.append("/bin/sp/logo_").append(i).append(".png");
					logoImages[i] = loadImage(name.toString());
				}
			}
		} catch (Exception e) {
			/* do nothing */
		}
	}


	/**
	 * Handles the pending key on the more-game screen.
	 * 
	 * @return whether the screen is still shown.
	 */
	public static boolean processMenuInput() {
		// handle pending key
		int key = Math.abs(pendingKey);
		// Same one-shot consumption as processKeyInput; the return value is running, and false
		// means the screen has closed.
		pendingKey = 0;
		if (key == 0) {
			return running;
		}
		if (businessFlag == 0) {
			int leftKey = keyLeft;
			int rightKey = keyRight;
			if (orientation == 1) {
				leftKey = keyRight;
				rightKey = keyLeft;
			}
			// Plain path: right requests exit and left closes the screen, both after the
			// orientation swap.
			if (key == rightKey) {
				exitRequested = true;
				return running;
			}
			if (key == leftKey) {
				running = false;
				return running;
			}
		} else {
			// First page: left requests exit; right shows the more-game page only when init has
			// run, otherwise closes.
			if (!showMoreGame) {
				if (key == keyLeft) {
					exitRequested = true;
					return running;
				}
				if (key == keyRight) {
					if (initialized) {
						showMoreGame = true;
					} else {
						running = false;
					}
				}
			} else {
				// More-game page: left opens the link and right closes the screen, dropping the
				// cached image.
				if (key == keyLeft) {
					openMoreGame();
					return running;
				}
				if (key == keyRight) {
					running = false;
					moreGameImage = null;
					return running;
				}
			}
		}
		return running;
	}


	/**
	 * Set busy.
	 * 
	 * @param info
	 *            the busy to set.
	 */
	static boolean setBusy(boolean info) {
		return busy = info;
	}


	/**
	 * Return buyOkText.
	 * 
	 * @return the buyOkText.
	 */
	static String getBuyOkText() {
		return buyOkText;
	}


	/**
	 * Handles the answer to the sound prompt.
	 */
	public static void handleSoundPrompt() {
		int key = Math.abs(pendingKey);
		pendingKey = 0;
		// The key is cleared whatever the state, and it is only used while the sound prompt is on
		// screen.
		if (hasSound && businessFlag != 0 && screenState == 1) {
			if (key == keyLeft) {
				if (hasSound) {
					try {
						// State 400 is Player.STARTED, so a sound already playing is not
						// restarted; it plays once.
						if (soundPlayer != null && soundPlayer.getState() != 400) {
							soundPlayer.setLoopCount(1);
							soundPlayer.start();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Either answer moves on to the logo animation.
				screenState = 2;
			} else if (key == keyRight) {
				screenState = 2;
			}
		}
	}


	/**
	 * 处理角点
	 * 
	 * @param x
	 * @param y
	 */
	public static void handleCornerTap(int x, int y) {
		// Unlike handlePointerTap, these are 40 by 40 squares at the screen's bottom corners
		// rather than the dialog's.
		if (x < 40 && y > screenHeight - 40 && y < screenHeight) {
			pendingKey = keyLeft;
		}
		if (x > screenWidth - 40 && x < screenWidth && y > screenHeight - 40 && y < screenHeight) {
			pendingKey = keyRight;
		}
	}


	public static void paintDialog(Graphics g2) {
		int x = 0;
		fillBackground(g2, 0);
		// The position is computed once: with a 220 by 380 dialog on 240 by 400 it is (10, 10).
		if (0 == dialogX || 0 == dialogY) {
			dialogX = (screenWidth - dialogWidth) / 2;
			dialogY = (screenHeight - dialogHeight) / 2;
		}
		if (dialogBounds == null) {
			dialogBounds = new int[4];
			dialogBounds[0] = dialogX;
			dialogBounds[1] = dialogY;
			dialogBounds[2] = dialogWidth;
			dialogBounds[3] = dialogHeight;
		}
		g2.setClip(dialogBounds[0], dialogBounds[1], dialogBounds[2], dialogBounds[3]);
		// The tile is rebuilt only when the first pattern entry differs from the fill value, so it
		// is built on the first call and reused after that.
		if (tilePattern[0] != -2062857191) {
			tile = null;
			for (int i = tilePattern.length - 1; i >= 0; tilePattern[i] = -2062857191, i--) {

			}
			// A 10 by 10 image with alpha; the loops below repeat it across the dialog inside the
			// clip.
			tile = Image.createRGBImage(tilePattern, 10, 10, true);
		}
		int y = 0;
		for (int h = dialogBounds[3]; y < h; y += 10) {
			while (x < dialogBounds[2]) {
				g2.drawImage(tile, dialogBounds[0] + x, dialogBounds[1] + y, 0);
				x += 10;
			}
			x = 0;
		}
		g2.setClip(0, 0, screenWidth, screenHeight);
		g2.setColor(1789033);
		g2.drawRoundRect(dialogBounds[0] + 1, dialogBounds[1] + 1, dialogBounds[2] - 2, dialogBounds[3] - 2, 2, 2);
		g2.setColor(4726840);
		g2.drawRoundRect(dialogBounds[0] + 2, dialogBounds[1] + 2, dialogBounds[2] - 4, dialogBounds[3] - 4, 2, 2);
		g2.setColor(4726840);
		g2.drawRoundRect(dialogBounds[0] + 5, dialogBounds[1] + 5, dialogBounds[2] - 10, dialogBounds[3] - 10, 2, 2);
		g2.drawLine(dialogBounds[0] + 5, dialogBounds[1] + 5 + 7, dialogBounds[2] - 10, dialogBounds[1] + 5 + 7);
		g2.drawLine(dialogBounds[0] + 5, dialogBounds[1] + 5 + 7 + 7, (dialogBounds[2] << 1) / 3, dialogBounds[1] + 5 + 7 + 7);
		g2.drawLine(dialogBounds[0] + 5 + 7, dialogBounds[1] + 5, dialogBounds[0] + 5 + 7, dialogBounds[3] - 10);
		g2.setColor(10921638);
		g2.drawRect(dialogBounds[0], dialogBounds[1], dialogBounds[2], dialogBounds[3]);
		// Inset from the dialog: x + 15, y + 20, width - 30, height - 50. Example: a 220 by 380
		// dialog at (10, 10) gives (25, 30, 190, 330).
		if (textArea == null) {
			textArea = new int[4];
			textArea[0] = dialogBounds[0] + 9 + 6;
			textArea[1] = dialogBounds[1] + 9 + 11;
			textArea[2] = dialogBounds[2] - 20 - 10;
			textArea[3] = dialogBounds[3] - 30 - 20;
		}
		if (message != null) {
			String info = message;
			int offset = scrollOffset;
			int[] area = textArea;
			// While busy, the text is drawn with anchor 17 (HCENTER|TOP) and x moves to the area's
			// centre; otherwise anchor 0 draws it from the left edge.
			int align = !busy ? 0 : 17;
			int lineY = area[1];
			int maxWidth = area[2];
			g2.setClip(area[0], area[1], area[2], area[3]);
			String line = null;
			int nextY = 0;
			int lineStart = 0;
			int lineWidth = 0;
			// wrap the message into lines; '&' and '|' force a line break
			for (int i = 0; i < info.length(); i++) {
				char ch = info.charAt(i);
				// The width includes the current character, so the test below sees the line as it
				// would be with that character added.
				lineWidth += g2.getFont().stringWidth(new StringBuffer().append(ch).append("").toString());
				if (info.charAt(i) != '&' && info.charAt(i) != '|') {
					if (lineWidth > maxWidth) {
						// On overflow, i steps back so the character that did not fit starts the
						// next line; the line drawn ends before it.
						i--;
						line = info.substring(lineStart, i + 1);
						lineWidth = 0;
						lineStart = i + 1;
					} else if (i == info.length() - 1) {
						line = info.substring(lineStart, i + 1);
						lineWidth = 0;
					}
					// A pending line is drawn here and the next baseline is set one font height
					// plus 5 pixels lower; scrollOffset shifts every line.
					if (line != null) {
						int[] anchorPos = { area[0], area[1] };
						if ((align & 0x20) != 0) {
							anchorPos[1] += area[3];
						}
						if ((align & 1) != 0) {
							anchorPos[0] += area[2] >> 1;
						} else if ((align & 8) != 0) {
							anchorPos[0] += area[2];
						}
						int lineX = anchorPos[0];
						g2.setColor(16756480);
						g2.drawString(line, lineX, lineY + offset, align);
						nextY = g2.getFont().getHeight() + 5 + lineY;
						line = null;
						lineY = nextY;
					}
				} else {
					// A '&' or '|' ends the line without printing itself; the stored line is drawn
					// when the next ordinary character passes the check above.
					line = info.substring(lineStart, i);
					lineWidth = 0;
					lineStart = i + 1;
				}
			}
			// Overflow past the text area. Example: lines ending at nextY 400 with area top 30 and
			// height 330 give scrollMax 40, so scrolling down stops at -40.
			scrollMax = nextY - area[1] - textArea[3];
		}
		if (scrollMax > 0) {
			int[] scrollBar = new int[4];
			scrollBar[0] = textArea[0] + textArea[2] + 3;
			scrollBar[1] = textArea[1] + 5;
			scrollBar[2] = 6;
			scrollBar[3] = textArea[3] - 15;
			g2.setColor(16764672);
			g2.setClip(0, 0, screenWidth, screenHeight);
			g2.drawRect(scrollBar[0], scrollBar[1], scrollBar[2], scrollBar[3]);
			// The thumb is a quarter of the track and moves over the other three quarters.
			// Example: track 315 gives 236 pixels; offset -20 with scrollMax 40 places it 118
			// pixels down.
			g2.fillRect(scrollBar[0], scrollBar[1] + Math.abs(scrollOffset * (scrollBar[3] * 3 / 4) / scrollMax), scrollBar[2], scrollBar[3] / 4);
			g2.fillTriangle(scrollBar[0], scrollBar[1] - 1, scrollBar[0] + scrollBar[2] / 2, scrollBar[1] - scrollBar[2] - 1, scrollBar[0] + scrollBar[2],
					scrollBar[1] - 1);
			g2.fillTriangle(scrollBar[0], scrollBar[1] + scrollBar[3] + 1 + 1, scrollBar[0] + scrollBar[2] / 2, scrollBar[1] + scrollBar[3] + 1 + 1
					+ scrollBar[2], scrollBar[0] + scrollBar[2], scrollBar[1] + scrollBar[3] + 1 + 1);
		}
		g2.setClip(0, 0, screenWidth, screenHeight);
		// Soft-key labels depend on the dialog state and orientation; a null label, such as after
		// a failure with no retry, is not drawn.
		String[] entries = new String[2];
		if (buyPending) {
			if (orientation == 0) {
				entries[0] = "\u0237\ufffd\ufffd";
				entries[1] = "\ufffd\ufffd\ufffd\ufffd";
			} else {
				entries[0] = "\ufffd\ufffd\ufffd\ufffd";
				entries[1] = "\u0237\ufffd\ufffd";
			}
		} else if (!busy) {
			if (!checking) {
				if (activated || checkResult) {
					if (orientation == 0) {
						entries[0] = "";
						entries[1] = "\ufffd\ufffd\ufffd\ufffd";
					} else {
						entries[0] = "\ufffd\ufffd\ufffd\ufffd";
						entries[1] = "";
					}
				} else if (retryAvailable) {
					entries[0] = "\ufffd\ufffd\ufffd\ufffd";
					entries[1] = "\ufffd\ufffd\ufffd\ufffd";
				}
			} else if (orientation == 0) {
				entries[0] = "\u0237\ufffd\ufffd";
				entries[1] = "\ufffd\ufffd\ufffd\ufffd";
			} else {
				entries[0] = "\ufffd\ufffd\ufffd\ufffd";
				entries[1] = "\u0237\ufffd\ufffd";
			}
		} else {
			entries[0] = "";
			entries[1] = "";
		}
		if (entries[0] != null) {
			// Anchors 36 and 40 put the labels on the dialog's bottom-left and bottom-right
			// corners, 5 pixels in.
			drawOutlinedText(g2, entries[0], dialogX + 5, dialogY + dialogHeight - 5, 36, 16756480, 0);
		}
		if (entries[1] != null) {
			drawOutlinedText(g2, entries[1], dialogX + dialogWidth - 5, dialogY + dialogHeight - 5, 40, 16756480, 0);
		}
	}


	/**
	 * Requests the activation status from the server.
	 * 
	 * @return whether the server accepted the request.
	 */
	static boolean queryActivation() {
		return requestActivationStatus();
	}


	/**
	 * Set checkResult.
	 * 
	 * @param info
	 *            the checkResult to set.
	 */
	static boolean setCheckResult(boolean info) {
		return checkResult = info;
	}


	/**
	 * Return buyFailText.
	 * 
	 * @return the buyFailText.
	 */
	static String getBuyFailText() {
		return buyFailText;
	}


	public static void beginPurchase() {
		message = null;
		// Setting checking and clearing every other flag puts processKeyInput in its first branch,
		// with the text scrolled back to the top.
		message = buyInfo;
		checking = true;
		scrollOffset = 0;
		buyPending = false;
		checkResult = false;
		activated = false;
		retryAvailable = false;
	}


	public static void paintMoreGame(Graphics g2) {
		if (running) {
			fillBackground(g2, 0);
			if (businessFlag == 0) {
				// The plain path draws fixed images from CGame at set positions.
				g2.drawImage(CGame.backgroundImage, 0, 0, 0);
				g2.drawImage(CGame.exitImage, 50, 130, 0);
				g2.drawImage(CGame.yesImage, 0, 375, 0);
				g2.drawImage(CGame.noImage, 190, 375, 0);
			} else {
				// Loaded on first use and dropped when the screen closes, so reopening loads it
				// again.
				if (moreGameImage == null) {
					moreGameImage = loadImage("/bin/sp/moreGame.png");
				}
				String[] drawLines = new String[3];
				{
					g2.setColor(16777215);
					// showMoreGame switches between the more-game page, with its image and text
					// lines, and the first question page.
					if (showMoreGame) {
						g2.drawImage(moreGameImage, screenWidth / 2, screenHeight / 2, 3);
						drawLines[0] = "\ufffd\ufffd\u0fab\ufffd\ufffd\ufffd\ufffd\u03f7";
						drawLines[1] = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03f7\u01b5\ufffd\ufffd";
						drawLines[2] = "wap.games.example";
						for (int i = 0; i < drawLines.length; i++) {
							g2.drawString(drawLines[i], screenWidth / 2, screenHeight / 2 + (g2.getFont().getHeight() + 1) * i, 33);
						}
						drawOutlinedText(g2, "\u0237\ufffd\ufffd", 5, screenHeight - 5, 36, 0, 16711680);
						drawOutlinedText(g2, "\ufffd\u02f3\ufffd", screenWidth - 5, screenHeight - 5, 40, 0, 65280);
					} else {
						drawOutlinedText(g2, "\u0237\ufffd\ufffd\ufffd\u02f3\ufffd", screenWidth / 2, screenHeight / 2, 33, 0, 16777215);
						drawOutlinedText(g2, "\ufffd\ufffd", screenWidth - 5, screenHeight - 5, 40, 0, 16711680);
						drawOutlinedText(g2, "\ufffd\ufffd", 5, screenHeight - 5, 36, 0, 65280);
					}
				}
			}
		}
	}


	/**
	 * Return checkResult.
	 * 
	 * @return the checkResult.
	 */
	static boolean getCheckResult() {
		return checkResult;
	}


	/**
	 * Set retryAvailable.
	 * 
	 * @param info
	 *            the retryAvailable to set.
	 */
	static boolean setRetryAvailable(boolean info) {
		return retryAvailable = info;
	}


	/**
	 * Return moreUrl.
	 * 
	 * @return the moreUrl.
	 */
	static String getMoreUrl() {
		return moreUrl;
	}


	public static void openMoreGame() {
		// With canOpenMoreGame set, a LinkLauncher thread is started; otherwise the screen closes
		// and the URL is handed to the platform.
		if (canOpenMoreGame) {
			new LinkLauncher().start();
		} else {
			moreGameImage = null;
			running = false;
			try {
				// Needs init to have stored midlet; any failure here only prints a stack trace.
				midlet.platformRequest(moreUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	private static void paintLogoSequence(Graphics g2) {
		// Each logo gets a 20-frame band: images 0 and 1 on white or black depending on
		// businessFlag, images 2 and 3 on white.
		if (frameCounter < 20) {
			int background;
			if (businessFlag == 0) {
				background = 16777215;
			} else {
				background = 0;
			}
			fillBackground(g2, background);
			if (logoImages[0] != null) {
				g2.drawImage(logoImages[0], screenWidth / 2, screenHeight / 2, 3);
			} else {
				// A missing image skips its band by adding 20, which can move the counter into the
				// next band during the same call. Example: logoImages[1] missing at frame 20 gives
				// 40, so image 2 is drawn in that same call.
				frameCounter += 20;
			}
		}
		int fillColor;
		if (frameCounter >= 20 && frameCounter < 40) {
			if (businessFlag == 0) {
				fillColor = 16777215;
			} else {
				fillColor = 0;
			}
			fillBackground(g2, fillColor);
			if (logoImages[1] != null) {
				g2.drawImage(logoImages[1], screenWidth / 2, screenHeight / 2, 3);
			} else {
				frameCounter += 20;
			}
		}
		if (frameCounter >= 40 && frameCounter < 60) {
			fillBackground(g2, 16777215);
			if (logoImages[2] != null) {
				g2.drawImage(logoImages[2], screenWidth / 2, screenHeight / 2, 3);
			} else {
				frameCounter += 20;
			}
		}
		if (frameCounter >= 60 && frameCounter < 80) {
			fillBackground(g2, 16777215);
			if (logoImages[3] != null) {
				g2.drawImage(logoImages[3], screenWidth / 2, screenHeight / 2, 3);
			} else {
				frameCounter += 20;
			}
		}
		// After all four bands the images are released and exit is requested.
		if (frameCounter >= 80) {
			releaseResources();
			exitRequested = true;
		}
	}


	/**
	 * Return activated.
	 * 
	 * @return the activated.
	 */
	static boolean isActivated() {
		return activated;
	}


	/**
	 * Clear the checking.
	 * 
	 * @return false.
	 */
	static boolean clearChecking(boolean flag) {
		// Always returns false once the purchase info state is left.
		checking = false;
		return false;
	}


	/**
	 * Saves the current activation state.
	 * 
	 */
	static void persistState() {
		saveRecord();
	}


	/**
	 * 向服务器请求激活
	 * 
	 * @return 与服务器通信是否成功
	 */
	private static boolean requestActivationStatus() {
		HttpConnection connection = null;

		InputStream inputStream = null;
		try {
			// Opens the activeUrl read by loadStrings; any exception, including a bad or missing
			// URL, ends in the final return false.
			connection = (HttpConnection) Connector.open(activeUrl);
			Thread.yield();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", System.getProperty("microedition.platform"));
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("X-Online-Host", "gmp.i139.cn:80");
			connection.setRequestProperty("Accept", "*/*");
			// Only a 200 response is read; other codes return false and leave activated unchanged.
			if (connection.getResponseCode() == 200) {
				inputStream = connection.openInputStream();
				boolean isOK = false;
				StringBuffer responseBuffer = new StringBuffer();
				int c;
				while ((c = inputStream.read()) != -1) {
					// Each byte becomes one char, so the reply is read as single-byte text.
					responseBuffer.append((char) c);
				}
				serverResponse = responseBuffer.toString();
				inputStream.close();
				connection.close();
				// serverStatus keeps the raw status for the failure message in runActivationFlow.
				serverStatus = extractBetween(serverResponse, "status=", "\r");
				activated = extractBetween(serverResponse, "status=", "\r").equals("1301");
				// Returns true only for hRet "0". Example: "hRet=0\rstatus=1301\r" sets
				// serverStatus to "1301", activated to true and returns true.
				isOK = extractBetween(serverResponse, "hRet=", "\r").equals("0");
				return isOK;
			}
		} catch (Exception e) {
		} finally {
			// Closes again after the success path; exceptions here are ignored.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
		return false;
	}


	private static void runActivationFlow() {
		try {
			if (firstRun) {
				// With firstRun set, the work is handed to a ConnectThread and this method returns
				// at once.
				new ConnectThread().start();
			} else {
				// busy blocks key input and blanks the labels while the request runs on the
				// calling thread.
				busy = true;
				message = "\ufffd\ufffd\ufffd\u0535\ufffd\ufffd\ufffd\u03f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...";
				checkResult = requestActivationStatus();
				try {
					// The fixed five-second wait keeps the waiting message on screen before the
					// result is shown.
					Thread.sleep(5000L);
				} catch (Exception e) {
				}
				// An already-activated status counts as success even when hRet was not "0".
				checkResult = checkResult || activated;
				busy = false;
				// Retry is offered only after a failure, which gives processKeyInput its retry
				// branch.
				retryAvailable = !checkResult;
				// Both success cases set unlocked and save it to the record store before the
				// result text is shown.
				if (activated) {
					message = null;
					message = hadBuyText;
					unlocked = true;
					saveRecord();
				} else if (checkResult) {
					unlocked = true;
					saveRecord();
					message = null;
					message = buyOkText;
				} else {
					message = null;
					// On failure the message is buyFailText plus a fixed suffix holding
					// serverStatus, or -1 when no status was parsed.
					if (serverStatus != null && serverStatus != "") {
						StringBuffer arg2 = new StringBuffer().append(buyFailText);
						StringBuffer arg3 = new StringBuffer().append("(\u05f4\u032c\ufffd\ub8fa");
						arg3 = arg3.append(serverStatus);
						message = arg2.append(arg3.append(")").toString()).toString();
					} else {
						StringBuffer arg4 = new StringBuffer().append(buyFailText);
						StringBuffer arg5 = new StringBuffer().append("(\u05f4\u032c\ufffd\ub8fa-1)");
						message = arg4.append(arg5.toString()).toString();
					}
				}
				// Leaving checking moves processKeyInput to the result or retry branches.
				checking = false;
			}
		} catch (Exception e) {
		}
	}


	private static boolean loadSoundPlayer() {
		try {
			soundPlayer = Manager.createPlayer(DrawUtil.openResource("/bin/sp/logo_soud.wav"), "audio/wav");
		} catch (Exception e) {
		}
		// true only when the player was created; hasSound comes from this.
		return soundPlayer != null;
	}


	private static void releaseResources() {
		gameLogo = null;
		soundPromptImage = null;
		starImage = null;
		background = null;
		// Expects logoImages to be non-null; afterwards every image and the player are dropped.
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = null;
		}
		logoImages = null;
		logo51 = null;
		logo52 = null;
		soundPlayer = null;
	}


	private static void loadStrings() {
		Vector lines = new Vector();
		try {
			// The resource holds alternate tag and value lines, each line ending in CR LF.
			DataInputStream inputStream = new DataInputStream(DrawUtil.openResource("/bin/active.bin"));
			byte[] rawBytes = new byte[3];
			GRAS.read(inputStream, rawBytes);
			String encoding;
			// The first three bytes are compared with byte-order-mark patterns to choose the
			// charset name used to decode each line.
			if (rawBytes[0] == -1 && rawBytes[1] == -2) {
				encoding = "UICODE";
			} else if (rawBytes[0] == -2 && rawBytes[1] == -1) {
				encoding = "UICODE";
			} else if (rawBytes[0] == -17 && rawBytes[1] == -69 && rawBytes[2] == -65) {
				encoding = "UTF-8";
			} else {
				encoding = "US-ASCII";
			}
			byte[] buffer = new byte[128];
			String utf8Chunk = null;
			int bufIndex = 0;
			int c;
			while ((c = inputStream.read()) != -1) {
				// A CR followed by LF ends a line. A CR not followed by LF is dropped along with
				// the byte read after it, and text after the last CR LF is never added.
				if (13 == c && inputStream.read() == 10) {
					if (utf8Chunk == null) {
						utf8Chunk = new String();
					}
					lines.addElement(new StringBuffer().append(utf8Chunk).append(new String(buffer, 0, bufIndex, encoding)).toString());
					utf8Chunk = null;
					bufIndex = 0;
				} else {
					buffer[bufIndex++] = (byte) c;
					// A full 128-byte buffer is decoded into utf8Chunk and emptied, so lines
					// longer than 128 bytes are built in pieces.
					if (128 == bufIndex) {
						utf8Chunk = utf8Chunk == null ? new String() : utf8Chunk;
						utf8Chunk = new StringBuffer().append(utf8Chunk).append(new String(buffer, 0, 128, encoding)).toString();
						bufIndex = 0;
					}
				}
			}
		} catch (IOException e) {
			/* swallow for now */
		}
		byte idx = 0;
		while (idx < lines.size()) {
			String line = (String) lines.elementAt(idx);
			// A tag line's value is the following line; idx is moved onto it, and the idx++ below
			// moves past it.
			if (line.indexOf("[GAMENAME]") >= 0) {
				gameName = (String) lines.elementAt(++idx);
			} else if (line.indexOf("[VENDOR]") >= 0) {
				vendor = (String) lines.elementAt(++idx);
			} else if (line.indexOf("[PRICE]") >= 0) {
				price = (String) lines.elementAt(++idx);
			} else if (line.indexOf("[BUYOK]") >= 0) {
				buyOkText = (String) lines.elementAt(++idx);
			} else if (line.indexOf("[HADBUY]") >= 0) {
				hadBuyText = (String) lines.elementAt(++idx);
			} else if (line.indexOf("[BUYFAIL]") >= 0) {
				buyFailText = (String) lines.elementAt(++idx);
			} else if (line.indexOf("[MOREURL]") >= 0) {
				moreUrl = (String) lines.elementAt(++idx);
			} else if (line.indexOf("[ACTIVEURL]") >= 0) {
				activeUrl = (String) lines.elementAt(++idx);
			} else if (line.indexOf("[USEAGENT]") >= 0) {
				((String) lines.elementAt(++idx)).equals("true");
			} else if (line.indexOf("[BUSINESSFLAG]") >= 0) {
				businessFlag = Integer.parseInt((String) lines.elementAt(++idx));
			} else if (line.indexOf("[STAR]") >= 0) {
				starCount = Integer.parseInt((String) lines.elementAt(++idx));
			}
			idx++;
		}
		// buyInfo and shareText join gameName, vendor and price with '|' separators, which
		// paintDialog turns into line breaks.
		buyInfo = new StringBuffer().append("\ufffd\ufffd\u03f7\ufffd\ufffd\u01a3\ufffd").append(gameName).append("|\ufffd\ufffd\ufffd\ufffd\ufffd\u1e69\ufffd\u0323\ufffd").append(vendor).append("|\ufffd\u02b7\ufffd\u02f5\ufffd\ufffd").append(price).append("\u052a|\ufffd\ufffd\ufffd\u0237\ufffd\u03f0\ufffd\u0165\u0237\ufffd\u03f9\ufffd\ufffd\ufffd\u04bb\ufffd\u03bc\ufffd\ufffd\ue8ec\ufffd\ufffd\ufffd\ufffd\u02b9\ufffd\u00e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdj\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03f7\ufffd\ufffd\u02f4\u03bc\ufffd\ufffd\uecbb\ufffd\u06f7\ufffd").toString();
		shareText = new StringBuffer().append("\ufffd\ud8bb\udd35\u013f\u037b\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd|").append("\ufffd\ufffd\u03f7\ufffd\ufffd\u01a3\ufffd").append(gameName).append("|\ufffd\ufffd\ufffd\ufffd\ufffd\u1e69\ufffd\u0323\ufffd").append(vendor).append("|\ufffd\u02b7\ufffd\u02f5\ufffd\ufffd").append(price).append("\u052a|\ufffd\ufffd\ufffd\u0237\ufffd\u03f0\ufffd\u0165\u0237\ufffd\u03f9\ufffd\ufffd\ufffd|\ufffd\u0439\ufffd\ufffd\u01b6\ufffd").toString();
	}


	private static void saveRecord() {
		RecordStore store = null;
		// First try to open the existing record store.
		try {
			// Opening without create fails when the store does not exist yet.
			store = RecordStore.openRecordStore(recordStoreName, false);
		} catch (Exception e) {
		}
		// If it could not be opened, create it.
		if (null == store) {
			try {
				// A new store gets a one-byte placeholder so record ID 1 exists for the setRecord
				// call below.
				store = RecordStore.openRecordStore(recordStoreName, true);
				// Just save a dummy init value as 1st record.
				byte[] initVal = { 0 };
				store.addRecord(initVal, 0, 1);
			} catch (Exception e) {
			}
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bytes);
			try {
				// The unlock flag is stored as one byte from DataOutputStream.writeBoolean.
				os.writeBoolean(unlocked);
			} catch (Exception e) {
			}
			os.close();
			byte[] buffer = bytes.toByteArray();
			// Replace the first record with the unlock flag.
			store.setRecord(1, buffer, 0, buffer.length);
			store.closeRecordStore();
			bytes.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private static void loadRecord() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordStoreName, false);
		} catch (Exception e) {
		}
		// No store means no saved purchase, so unlocked is false.
		if (null == store) {
			unlocked = false;
		} else {
			try {
				// read saved data
				byte[] buffer = store.getRecord(1);
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
				// Reads the byte written by saveRecord; a read failure leaves unlocked as it was.
				unlocked = stream.readBoolean();
				stream.close();
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Resets the flow flags and stores the hosting MIDlet.
	 * 
	 * @param midletRef
	 *            the hosting MIDlet instance.
	 */
	public final void init(boolean imeiEnabled, boolean userAgentEnabled, boolean productFlag, MIDlet midletRef) {
		// initialized lets processMenuInput show the more-game page, firstRun makes
		// runActivationFlow use ConnectThread, and canOpenMoreGame false makes openMoreGame go
		// through platformRequest on this midlet.
		initialized = true;
		firstRun = true;
		canOpenMoreGame = false;
		midlet = midletRef;
	}
}
