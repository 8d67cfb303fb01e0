package game;

import javax.microedition.lcdui.Graphics;

import unnamed.DrawUtil;
import unnamed.TextFont;

/** Draws the current Dialog message in a box over the world, above the HUD. */
final class OverlayLayer {
	private static final short[] box = { 10, 160, 220, 80 };

	static void draw(Graphics graphics) {
		if (Dialog.isShowing()) {
			DrawUtil.fillBox(graphics, box, 0xC0000000);
			DrawUtil.drawWrappedText(graphics, Dialog.getCurrent(), (short) TextFont.halfLineHeight, box, 17, 0xFFFFFF);
		}
	}
}
