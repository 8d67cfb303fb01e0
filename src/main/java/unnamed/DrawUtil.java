/*
 * Provides drawing and integer-math helpers for a fixed 240 by 400 canvas: tag-aware and wrapped
 * text layout, page counting, bitmap digits, translucent shade images, framed boxes, table-driven
 * trigonometry in 12-bit fixed point, and small random and stream helpers. Several helpers clip to
 * their rectangle and then reset the clip to the whole canvas. State is shared through static
 * fields. shadeImage is rebuilt by prepareShadeImage and reused by fillTiled and drawBackdrop. The
 * digit strips must be loaded before drawDigits, and countPages must run before nextPage.
 */
package unnamed;

import game.CGame;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lt.resource.GRAS;

public final class DrawUtil {

	/**
	 * Three digit strips filled by loadDigitImages; drawDigits indexes them by digitType 0 to 2
	 * and meets a null entry until that has run.
	 */
	private static Image[] digitImages;

	private static Random random = new Random();

	// tan(angle) * 4096 for angles 0..45 degrees
	private static final short[] atanTable = { 0, 71, 143, 215, 286, 358, 431, 503, 576, 649, 722, 796, 871, 946, 1021,
			1098, 1175, 1252, 1331, 1410, 1491, 1572, 1655, 1739, 1824, 1910, 1998, 2087, 2178, 2270, 2365, 2461, 2559,
			2660, 2763, 2868, 2976, 3087, 3200, 3317, 3437, 3561, 3688, 3820, 3955, 4096 };

	// sin(angle) * 4096 for angles 0..90 degrees
	private static final short[] sinTable = { 0, 71, 143, 214, 286, 357, 428, 499, 570, 641, 711, 782, 852, 921, 991,
			1060, 1129, 1198, 1266, 1334, 1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986, 2048, 2110, 2171,
			2231, 2290, 2349, 2408, 2465, 2522, 2578, 2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996, 3044, 3091, 3138,
			3183, 3228, 3271, 3314, 3355, 3396, 3435, 3474, 3511, 3547, 3582, 3617, 3650, 3681, 3712, 3742, 3770, 3798,
			3824, 3849, 3873, 3896, 3917, 3937, 3956, 3974, 3991, 4006, 4021, 4034, 4046, 4056, 4065, 4074, 4080, 4086,
			4090, 4094, 4095, 4096 };

	/**
	 * The last image built by prepareShadeImage; shadeType and shadeParam record what it was built
	 * from, so an identical request reuses it.
	 */
	private static Image shadeImage = null;

	private static byte shadeType = -1;

	private static int shadeParam = -1;

	/**
	 * Per strip, the cell width and the full height, both set by loadDigitImages.
	 */
	private static byte[][] digitSizes = null;

	/**
	 * Zoom stage for animateZoomBox, which adds one per call until it reaches 4; nothing in this
	 * class resets it.
	 */
	public static int pulseStep = 1;

	/**
	 * Colours for the rich-text [C=n] tag as 0xRRGGBB; an index past the last entry throws.
	 */
	public static final int[] colorPalette = { 0x00000000, 0x00FFFFFF, 0x00FF0000, 0x000012FF, 0x0000AEFF, 0x0000FFC0,
			0x0000FF1E, 0x009000FF, 0x00F600FF, 0x00FFE400, 0x00FFA200 };

	/**
	 * Sized by countPages to one zeroed slot per page; nextPage and prevPage keep pageIndex inside
	 * its bounds.
	 */
	public static short[] pageOffsets = null;

	public static byte pageIndex = 0;

	/**
	 * Line advance used by countPages, matching the lineHeight + 3 step of drawRichText; it is
	 * read from TextFont once, when this class is initialised.
	 */
	private static byte lineStep = (byte) (TextFont.lineHeight + 3);

	/**
	 * Takes the magnitude of a random int modulo bound, so a bound of zero throws
	 * ArithmeticException.
	 */
	public static final byte nextRandomByte(int bound) {
		return (byte) (Math.abs(random.nextInt()) % bound);
	}

	// binary search for the angle whose tangent is closest to value
	private static final int findAtanIndex(int value) {
		// Five halvings of step (11, 5, 2, 1, 0) narrow lower and upper around value, and the
		// closer of the two wins. Example: value 2048 probes 22, 33, 28, 26 and 27, ending with
		// lower 26 (1998) and upper 27 (2087); 2087 - 2048 = 39 is below 50, so 27 is returned.
		int lower = 0;
		int step = 22;
		int pos = 22;
		int upper = 44;
		while (step > 0) {
			step >>= 1;
			if (atanTable[pos] > value) {
				upper = pos;
				pos -= step;
			} else {
				lower = pos;
				pos += step;
			}
		}
		return atanTable[upper] - value < value - atanTable[lower] ? upper : lower;
	}

	/**
	 * Returns the direction of (dx, dy) in whole degrees from +x towards +y, from 0 to 360.
	 * Example: dx -10 and dy 5 give (5 << 12) / 10 = 2048, which is index 27; because dx < 0 and
	 * dy >= 0 the result is 180 - 27 = 153. Both zero yields 270.
	 */
	public static final int angleOf(int dx, int dy) {
		int angle;
		if (dx == 0) {
			if (dy > 0) {
				angle = 90;
			} else {
				angle = 270;
			}
		} else {
			int absDx;
			if (dx < 0) {
				absDx = -dx;
			} else {
				absDx = dx;
			}
			if (dy == 0) {
				if (dx > 0) {
					angle = 0;
				} else {
					angle = 180;
				}
			} else {
				int absDy;
				if (dy < 0) {
					absDy = -dy;
				} else {
					absDy = dy;
				}
				// Dividing by the larger magnitude keeps the ratio at most 4096, inside the
				// 45-degree table; when dy dominates, the complementary angle is taken.
				if (absDx >= absDy) {
					angle = findAtanIndex((absDy << 12) / absDx);
				} else {
					angle = 90 - findAtanIndex((absDx << 12) / absDy);
				}
				if (dx >= 0) {
					if (dy < 0) {
						angle = 360 - angle;
					}
				} else if (dy >= 0) {
					angle = 180 - angle;
				} else {
					angle += 180;
				}
			}
		}
		return angle;
	}

	/**
	 * Lays text out one character at a time inside rect (x, y, width, height), moving a cursor and
	 * acting on bracketed tags, while yOffset scrolls vertically. Returns the height used, from
	 * rect's top to the bottom of the last line.
	 */
	public static final int drawRichText(Graphics graphics, String text, short yOffset, short[] rect, int color) {
		graphics.setColor(color);
		short cursorX = rect[0];
		short cursorY = rect[1];
		graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
		// These persist across tags, so each is trusted only when it lies past the current '['
		// position.
		int eqIndex = 0;
		int slashIndex = 0;
		int scan;
		for (short index = 0; index < text.length(); index = (short) scan) {
			text.charAt(index);
			char ch = text.charAt(index);
			switch (ch) {
			// A tag takes its letter from before '=' and its number from after it, or else the
			// letter after '/' with value -1. Example: [C=2] selects colorPalette[2], 0xFF0000,
			// and [/C] restores the color argument. A '[' with no closing ']' runs off the string
			// and throws.
			case '[':
				char tag = '\0';
				scan = index;
				while (true) {
					scan++;
					scan = (short) scan;
					char tagChar = text.charAt(scan);
					if (tagChar == ']') {
						break;
					}
					if (tagChar == '/') {
						slashIndex = scan;
						continue;
					}
					if (tagChar == '=') {
						eqIndex = scan;
					}
				}
				if (slashIndex > index) {
					tag = text.charAt(slashIndex + 1);
				}
				short tagValue;
				if (eqIndex > index) {
					tag = text.charAt(eqIndex - 1);
					tagValue = Short.parseShort(text.substring(eqIndex + 1, scan));
				} else {
					tagValue = -1;
				}
				switch (tag) {
				case 'C':
					if (tagValue != -1) {
						graphics.setColor(colorPalette[tagValue]);
					} else {
						graphics.setColor(color);
					}
					break;
				// An icon takes a 16-pixel cell and wraps first if it would cross the right edge.
				case 'I':
					if (tagValue != -1) {
						if (cursorX + 16 > rect[0] + rect[2]) {
							cursorX = rect[0];
							cursorY = (short) (TextFont.lineHeight + 3 + cursorY);
						}
						short iconX = (short) (cursorX + 8);
						CGame.drawPublicIcon(graphics, tagValue, iconX,
								(short) (cursorY + yOffset + TextFont.halfLineHeight));
						cursorX += 16;
					}
					break;
				// [N=n] moves down n lines and [/N] one line; both return to the left edge.
				case 'N':
					if (tagValue != -1) {
						while (tagValue > 0) {
							cursorY += TextFont.lineHeight + 3;
							tagValue--;
						}
					} else {
						cursorY = (short) (TextFont.lineHeight + 3 + cursorY);
					}
					cursorX = rect[0];
					break;
				case 'T':
					if (tagValue != -1) {
						cursorX = (short) (tagValue * TextFont.spacing + cursorX);
					} else {
						cursorX = (short) (TextFont.spacing + cursorX);
					}
					break;
				}
				break;
			default:
				// Only rows that overlap the clip are drawn, but every character still moves the
				// cursor, so the layout and the returned height do not change with scrolling.
				// Characters below U+007F advance half a cell, others a full cell.
				if (cursorY + yOffset > rect[1] - TextFont.lineHeight
						&& cursorY + yOffset < rect[1] + rect[3]) {
					TextFont.drawText(graphics, String.valueOf(ch), cursorX, cursorY + yOffset, 20,
							graphics.getColor());
				}
				cursorX = (short) ((ch < '\u007f' ? TextFont.halfSpacing : TextFont.spacing) + cursorX);
				// Wrapping happens after the character is placed, once the cursor comes within one
				// full cell of the right edge.
				if (cursorX > rect[0] + rect[2] - TextFont.spacing) {
					cursorX = rect[0];
					cursorY = (short) (TextFont.lineHeight + 3 + cursorY);
					scan = index;
					break;
				}
				scan = index;
				break;
			}
			// After a tag scan points at ']', and after a character it points at that character,
			// so this moves to the next unread one.
			scan++;
		}
		graphics.setClip(0, 0, 240, 400);
		return TextFont.lineHeight + cursorY + 3 - rect[1];
	}

	/**
	 * Splits text into lines and draws each with flags as the anchor, returning the total height
	 * of the lines emitted. Every character is counted as halfSpacing + 2 pixels wide; '&' and '|'
	 * end a line and are not drawn.
	 */
	public static final int drawWrappedText(Graphics graphics, String text, short yOffset, short[] rect, int flags,
			int color) {
		short lineY = rect[1];
		short maxWidth = rect[2];
		int lineWidth = 0;
		graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
		int pos = 0;
		int lineStart = 0;
		short lastY = 0;
		String line = null;
		while (pos < text.length()) {
			lineWidth += TextFont.halfSpacing + 2;
			if (text.charAt(pos) == '&' || text.charAt(pos) == '|') {
				line = text.substring(lineStart, pos - 1 + 1);
				lineStart = pos + 1;
				lineWidth = 0;
			} else if (lineWidth > maxWidth) {
				pos--;
				line = text.substring(lineStart, pos + 1);
				lineStart = pos + 1;
				lineWidth = 0;
			} else if (pos == text.length() - 1) {
				line = text.substring(lineStart, pos + 1);
				lineWidth = 0;
			}
			short newY;
			if (line != null) {
				short[] lineRect = { rect[0], rect[1] };
				if ((flags & 0x20) != 0) {
					lineRect[1] = (short) (lineRect[1] + rect[3]);
				}
				// Flags follow the Graphics anchors: 1 (HCENTER) moves x to the middle of rect and
				// 8 (RIGHT) to its right edge.
				if ((flags & 1) != 0) {
					lineRect[0] = (short) (lineRect[0] + (rect[2] >> 1));
				} else if ((flags & 8) != 0) {
					lineRect[0] = (short) (lineRect[0] + rect[2]);
				}
				short lineX = lineRect[0];
				if (lineY + yOffset > rect[1] - TextFont.lineHeight
						&& lineY + yOffset < rect[1] + rect[3]) {
					TextFont.drawText(graphics, line, lineX, lineY + yOffset, flags, color);
				}
				// Lines here advance by lineHeight + 1, not the + 3 used by drawRichText and
				// countPages.
				short next = newY = (short) (TextFont.lineHeight + 1 + lineY);
				line = null;
				lineY = next;
			} else {
				newY = lastY;
			}
			pos++;
			lastY = newY;
		}
		graphics.setClip(0, 0, 240, 400);
		return lastY - rect[1];
	}

	// big-endian read; 1- and 2-byte values are sign-extended
	public static final int readPackedInt(byte[] bs, int offset, int size) {
		// Example: bytes 0xFF, 0xFE with size 2 give 0xFFFE, which the cast turns into -2; bytes
		// 0x01, 0xFF give 511.
		int value = 0;
		for (int i = size - 1; i >= 0; i--) {
			int shift = size - i - 1 << 3;
			// The 255 mask is needed because each byte is sign-extended when promoted to int;
			// without it 0xFF would set every higher bit.
			value |= 255 << shift & bs[offset + i] << shift;
		}
		switch (size) {
		case 1:
			value = (byte) value;
			break;
		case 2:
			value = (short) value;
			break;
		}
		return value;
	}

	public static InputStream openResource(String name) {
		return GRAS.getResourceAsStream(name);
	}

	public static final Image loadImage(String name) {
		Image image = null;
		try {
			// Any failure, including a missing file, is swallowed and null is returned.
			image = Image.createImage(new StringBuffer().append("/bin/").append(name).append(".png").toString());
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * Result runs from low to high inclusive: low 3 and high 5 take a remainder from 0 to 2 and
	 * add 3.
	 */
	public static short nextRandomShort(int low, int high) {
		return (short) (Math.abs(random.nextInt()) % (high - low + 1) + low);
	}

	public static final void loadDigitImages() {
		digitImages = new Image[3];
		digitSizes = new byte[3][2];
		digitImages[0] = loadImage("num_1");
		// Each strip is split into eleven equal cells, the digits 0-9 and then '/'. If a strip fails
		// to load, loadImage returns null and getWidth throws.
		digitSizes[0][0] = (byte) (digitImages[0].getWidth() / 11);
		digitSizes[0][1] = (byte) digitImages[0].getHeight();
		digitImages[1] = loadImage("num_2");
		digitSizes[1][0] = (byte) (digitImages[1].getWidth() / 11);
		digitSizes[1][1] = (byte) digitImages[1].getHeight();
		digitImages[2] = loadImage("num_3");
		digitSizes[2][0] = (byte) (digitImages[2].getWidth() / 11);
		digitSizes[2][1] = (byte) digitImages[2].getHeight();
	}

	/**
	 * Builds a 120 by 120 ARGB image with alpha honoured, only when type or param differs from the
	 * cached pair. Type 1 fills it with param as a colour, type 2 shades by distance from the
	 * top-left corner, and type 3 ramps alpha down the rows. Any other type leaves shadeImage null
	 * but still records the pair.
	 */
	public static final void prepareShadeImage(byte type, int param) {
		if (type != shadeType || param != shadeParam) {
			shadeImage = null;
			switch (type) {
			case 1:
				int[] pixels = new int[14400];
				for (int index = pixels.length - 1; index >= 0; index--) {
					pixels[index] = param;
				}
				shadeImage = Image.createRGBImage(pixels, 120, 120, true);
				break;
			case 2:
				pixels = new int[14400];
				// Spreads param over the 120-pixel radius: param 255 gives a scale of 2 and an
				// alpha of 240 at the edge.
				int scale = param / 120;
				for (short row = 119; row >= 0; row = (short) (row - 1)) {
					for (short col = 119; col >= 0; col = (short) (col - 1)) {
						int maxAxis;
						if (row > col) {
							maxAxis = row;
						} else {
							maxAxis = col;
						}
						// maxAxis climbs from the larger coordinate until its square reaches row²
						// + col², the ceiling of the distance. Example: row 3 and col 4 start at
						// 4; 16 is under 25, so it stops at 5.
						int distSq = row * row + col * col;
						while (maxAxis * maxAxis < distSq) {
							maxAxis++;
						}
						if (maxAxis > 120) {
							pixels[col * 120 + row] = -16777216;
						} else {
							pixels[col * 120 + row] = maxAxis * scale << 24;
						}
					}
				}
				shadeImage = Image.createRGBImage(pixels, 120, 120, true);
				break;
			case 3:
				pixels = new int[14400];
				for (int index = pixels.length - 1; index >= 0; index--) {
					// index / 120 is the row, so alpha is about row * param, clamped to opaque
					// black once it reaches 255.
					int alpha = index * param / 120;
					if (alpha < 255) {
						pixels[index] = alpha << 24;
					} else {
						pixels[index] = -16777216;
					}
				}
				shadeImage = Image.createRGBImage(pixels, 120, 120, true);
				break;
			}
			shadeType = type;
			shadeParam = param;
		}
	}

	/**
	 * Writes a short length and then each element, the format readShortArray reads back.
	 */
	public static final void writeShortArray(DataOutputStream stream, short[] values) throws IOException {
		stream.writeShort(values.length);
		for (int index = 0; index < values.length; index = (short) (index + 1)) {
			stream.writeShort(values[index]);
		}
	}

	/**
	 * Replays the line breaking of drawRichText without drawing, to count how many rect-sized
	 * pages the text fills. Tags are skipped whole and add no width, while '|' starts a new line.
	 */
	public static final void countPages(String text, short[] rect) {
		pageIndex = 0;
		pageOffsets = null;
		short maxWidth = rect[2];
		short maxHeight = rect[3];
		int pages = 1;
		short lineY = 0;
		short lineX = 0;
		for (int index = 0; index < text.length(); index = (short) (index + 1)) {
			char ch = text.charAt(index);
			switch (ch) {
			case '[':
				do {
					index = (short) (index + 1);
				} while (text.charAt(index) != ']');
				break;
			case '|':
				lineX = (short) (TextFont.spacing + 0);
				lineY = (short) (lineY + lineStep);
				// A page ends once the next line could not fit its full height within rect[3].
				if (lineY > maxHeight - TextFont.lineHeight) {
					pages = (short) (pages + 1);
					lineY = 0;
					lineX = 0;
				}
				break;
			default:
				lineX = (short) (lineX + (ch < '\u007f' ? TextFont.halfSpacing : TextFont.spacing));
				if (lineX > maxWidth - TextFont.spacing) {
					lineY = (short) (lineY + lineStep);
					if (lineY > maxHeight - TextFont.lineHeight) {
						pages = (short) (pages + 1);
						lineY = 0;
						lineX = 0;
					} else {
						lineX = 0;
					}
				}
				break;
			}
		}
		pageOffsets = new short[pages];
	}

	/**
	 * Draws the last prepared shadeImage four times, untransformed and with Sprite rotations 90
	 * (5), 180 (3) and 270 (6), each copy putting the image's top-left corner at (120, 200). A
	 * type 2 image thus forms a 240 by 240 square from y 80 to 320 that darkens away from that
	 * point, and the bands above and below are filled black.
	 */
	public static final void drawBackdrop(Graphics graphics) {
		graphics.drawImage(shadeImage, 120, 200, 0);
		graphics.drawRegion(shadeImage, 0, 0, 120, 120, 5, 0, 200, 0);
		graphics.drawRegion(shadeImage, 0, 0, 120, 120, 3, 0, 80, 0);
		graphics.drawRegion(shadeImage, 0, 0, 120, 120, 6, 120, 80, 0);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 80);
		graphics.fillRect(0, 320, 240, 80);
	}

	public static final void fillTiled(Graphics graphics, int regionX, int regionY, int regionW, int regionH,
			int color) {
		// Replaces the cached shadeImage with a solid tile, so a later drawBackdrop draws this
		// tile unless prepareShadeImage runs again; the top byte of color sets the alpha.
		prepareShadeImage((byte) 1, color);
		Image tile = shadeImage;
		int width = tile.getWidth();
		int height = tile.getHeight();
		graphics.setClip(regionX, regionY, regionW, regionH);
		short offsetY = 0;
		short offsetX = 0;
		while (offsetY < regionH) {
			while (offsetX < regionW) {
				graphics.drawImage(tile, regionX + offsetX, regionY + offsetY, 20);
				offsetX = (short) (offsetX + width);
			}
			offsetY = (short) (offsetY + height);
			offsetX = 0;
		}
		graphics.setClip(0, 0, 240, 400);
	}

	public static final void drawAlignedText(Graphics graphics, String text, short xOffset, short[] rect, int align,
			int color) {
		graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
		short x = rect[0];
		short y = rect[1];
		// 8 anchors at the right edge and 1 at the centre, otherwise the left; 0x20 picks the
		// bottom and 2 the middle, otherwise the top.
		if ((align & 8) != 0) {
			x = (short) (x + rect[2]);
		} else if ((align & 1) != 0) {
			x = (short) (x + (rect[2] >> 1));
		}
		TextFont.drawText(graphics, text, x + xOffset, (align & 0x20) != 0 ? (short) (y + rect[3])
				: (align & 2) != 0 ? (short) (y + (rect[3] >> 1)) : y, align, color);
		graphics.setClip(0, 0, 240, 400);
	}

	/**
	 * Draws each character as a cell from the chosen strip: '0' to '9' map to cells 0 to 9 and '/'
	 * to cell 10. Spaces and '-' are not drawn but keep their slot.
	 */
	public static final void drawDigits(Graphics graphics, String text, short[] rect, int align, byte digitType) {
		short x = rect[0];
		short y = rect[1];
		short centerX = (short) (x + (rect[2] >> 1));
		short centerY = (short) ((rect[3] >> 1) + y);
		int length = text.length();
		// Centres the run of cells on the middle of rect. Example: a cell width of 10 and "123"
		// give -(10 * 2 >> 1) = -10, so the cells are centred at centerX - 10, centerX and centerX
		// + 10.
		int startOffset = (3 & 8) != 0 ? 0 - digitSizes[digitType][0] * (length - 1)
				: (3 & 1) != 0 ? 0 - (digitSizes[digitType][0] * (length - 1) >> 1) : 0;
		for (int index = 0; index != length; index++) {
			int digit;
			switch (text.charAt(index)) {
			case '/':
				digit = 10;
				break;
			case ' ':
			case '-':
				continue;
			default:
				digit = text.charAt(index) - 48;
				break;
			}
			graphics.drawRegion(digitImages[digitType], digitSizes[digitType][0] * digit, 0,
					digitSizes[digitType][0], digitSizes[digitType][1], 0, digitSizes[digitType][0] * index + centerX
							+ startOffset, centerY, 3);
		}
	}

	public static final void drawTextInBox(Graphics graphics, String text, short[] rect, int align, int color) {
		short x = rect[0];
		short y = rect[1];
		TextFont.drawText(graphics, text, (align & 8) != 0 ? (short) (x + rect[2])
				: (align & 1) != 0 ? (short) (x + (rect[2] >> 1)) : x, (align & 0x20) != 0
				? (short) (rect[3] + y) : (align & 2) != 0 ? (short) ((rect[3] >> 1) + y) : y, align, color);
	}

	public static final void fillBox(Graphics graphics, short[] rect, int color) {
		fillTiled(graphics, rect[0], rect[1], rect[2], rect[3], color);
	}

	private static void drawFramedBox(Graphics graphics, short[] rect, Image[] images, int color) {
		// Fills the box inset by 3 pixels, then draws three one-pixel bevel lines per side, each
		// stopping 12 pixels short of the corners.
		fillTiled(graphics, rect[0] + 3, rect[1] + 3, rect[2] - 6, rect[3] - 6, color);
		graphics.setColor(6432559);
		graphics.drawLine(rect[0] + 12, rect[1], rect[0] + rect[2] - 12, rect[1]);
		graphics.drawLine(rect[0], rect[1] + 12, rect[0], rect[1] + rect[3] - 12);
		graphics.drawLine(rect[0] + 12, rect[1] + rect[3] - 1, rect[0] + rect[2] - 12, rect[1] + rect[3] - 1);
		graphics.drawLine(rect[0] + rect[2] - 1, rect[1] + 12, rect[0] + rect[2] - 1, rect[1] + rect[3] - 12);
		graphics.setColor(16762768);
		graphics.drawLine(rect[0] + 12, rect[1] + 1, rect[0] + rect[2] - 12, rect[1] + 1);
		graphics.drawLine(rect[0] + 1, rect[1] + 12, rect[0] + 1, rect[1] + rect[3] - 12);
		graphics.drawLine(rect[0] + 12, rect[1] + rect[3] - 2, rect[0] + rect[2] - 12, rect[1] + rect[3] - 2);
		graphics.drawLine(rect[0] + rect[2] - 2, rect[1] + 12, rect[0] + rect[2] - 2, rect[1] + rect[3] - 12);
		graphics.setColor(15172200);
		graphics.drawLine(rect[0] + 12, rect[1] + 2, rect[0] + rect[2] - 12, rect[1] + 2);
		graphics.drawLine(rect[0] + 2, rect[1] + 12, rect[0] + 2, rect[1] + rect[3] - 12);
		graphics.drawLine(rect[0] + 12, rect[1] + rect[3] - 3, rect[0] + rect[2] - 12, rect[1] + rect[3] - 3);
		graphics.drawLine(rect[0] + rect[2] - 3, rect[1] + 12, rect[0] + rect[2] - 3, rect[1] + rect[3] - 12);
		// animateZoomBox has no corner images, so its frames are drawn with plain corners.
		if (images == null)
			return;
		graphics.drawImage(images[0], rect[0], rect[1], 20);
		graphics.drawImage(images[1], rect[0] + rect[2] - 16, rect[1] - 8, 20);
		graphics.drawImage(images[2], rect[0] + rect[2] - 12, rect[1] + rect[3] - 12, 20);
		graphics.drawImage(images[3], rect[0], rect[1] + rect[3] - 12, 20);
	}

	/**
	 * Draws one frame per call of a box that grows from the centre of rect plus a 6-pixel margin,
	 * returning true once full size is drawn. Example: a frame width of 100 gives 100 >> 3 = 12,
	 * so half-widths of 12, 24 and 36 for pulseStep 1 to 3, then the full 100.
	 */
	public static boolean animateZoomBox(Graphics graphics, short[] rect, int color) {
		short[] frame = { (short) (rect[0] - 6), (short) (rect[1] - 6), (short) (rect[2] + 12),
				(short) (rect[3] + 12) };
		boolean done;
		if (pulseStep < 4) {
			int halfW = (frame[2] >> 3) * pulseStep;
			int halfH = (frame[3] >> 3) * pulseStep;
			// Keeps the box at least 24 pixels across, so the 12-pixel corner gaps of
			// drawFramedBox still fit.
			if (halfW < 12) {
				halfW = 12;
			}
			if (halfH < 12) {
				halfH = 12;
			}
			short[] zoomRect = new short[4];
			zoomRect[0] = (short) (frame[0] + (frame[2] >> 1) - halfW);
			short baseY = frame[1];
			zoomRect[1] = (short) ((frame[3] >> 1) + baseY - halfH);
			zoomRect[2] = (short) (halfW << 1);
			zoomRect[3] = (short) (halfH << 1);
			drawFramedBox(graphics, zoomRect, null, -1056968771);
			pulseStep++;
			done = false;
		} else {
			drawFramedBox(graphics, frame, null, -1056968771);
			done = true;
		}
		return done;
	}

	/**
	 * rect holds two corner points (x1, y1, x2, y2) in either order, not a size; points on the
	 * edges count as inside.
	 */
	public static final boolean containsPoint(short x, short y, short[] rect) {
		if (rect[0] > rect[2]) {
			if (x > rect[0] || x < rect[2]) {
				return false;
			}
		} else if (x < rect[0] || x > rect[2]) {
			return false;
		}
		if (rect[1] > rect[3]) {
			if (y > rect[1] || y < rect[3]) {
				return false;
			}
		} else if (y < rect[1] || y > rect[3]) {
			return false;
		}
		return true;
	}

	/**
	 * Both arrays hold corners as left, top, right, bottom; touching edges count, and a null
	 * argument gives false.
	 */
	public static final boolean intersects(short[] rect, int[] other) {
		return rect != null && other != null ? rect[0] <= other[2] && other[0] <= rect[2] && rect[1] <= other[3]
				&& other[1] <= rect[3] : false;
	}

	public static final short[] readShortArray(DataInputStream stream) throws IOException {
		short[] values = new short[stream.readShort()];
		for (int index = 0; index < values.length; index = (short) (index + 1)) {
			values[index] = stream.readShort();
		}
		return values;
	}

	/**
	 * Returns value * sin(angle) >> 12 for whole degrees 0 to 360, folding each quadrant onto the
	 * 0 to 90 table. Example: scaledSin(100, 210) reads sinTable[30] = 2048, giving 50, negated to
	 * -50.
	 */
	public static final int scaledSin(int value, int angle) {
		return angle <= 90 ? sinTable[angle] * value >> 12
				: angle <= 180 ? sinTable[180 - angle] * value >> 12 : angle <= 270 ? -(sinTable[angle - 180] * value >> 12)
						: -(sinTable[360 - angle] * value >> 12);
	}

	public static final void prevPage() {
		byte page;
		if (pageIndex > 0) {
			page = (byte) (pageIndex - 1);
		} else {
			page = 0;
		}
		pageIndex = page;
	}

	/**
	 * Uses cos(a) = sin(a + 90), subtracting 270 past 270 to wrap. Example: scaledCos(100, 300)
	 * becomes scaledSin(100, 30) = 50.
	 */
	public static final int scaledCos(int value, int angle) {
		return scaledSin(value, angle > 270 ? angle - 270 : angle + 90);
	}

	public static final void nextPage() {
		byte page;
		// Stops at the last page; without an earlier countPages, pageOffsets is null and this
		// throws.
		if (pageIndex < pageOffsets.length - 1) {
			page = (byte) (pageIndex + 1);
		} else {
			page = (byte) (pageOffsets.length - 1);
		}
		pageIndex = page;
	}
}
