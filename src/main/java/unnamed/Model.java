package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One image cut into rectangular modules. The file holds the module count, then x, y, width and
 * height of each module as shorts, then the PNG's length as an int and its bytes.
 */
public final class Model {
	// FrameSet draw modes 0-7: none, rotations by 90, 180 and 270, mirror, mirror rotated by
	// 180, mirror rotated by 90 and by 270.
	private static final int[] transforms = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
			Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90,
			Sprite.TRANS_MIRROR_ROT270 };
	private short[] modules;
	private Image image;

	public static Model read(DataInputStream in) throws IOException {
		Model model = new Model();
		model.modules = new short[in.readShort() << 2];
		for (int i = 0; i < model.modules.length; i++)
			model.modules[i] = in.readShort();
		byte[] png = new byte[in.readInt()];
		in.readFully(png);
		model.image = Image.createImage(png, 0, png.length);
		return model;
	}

	public void release() {
		image = null;
		modules = null;
	}

	public int moduleWidth(int module) {
		return modules[(module << 2) + 2];
	}

	public int moduleHeight(int module) {
		return modules[(module << 2) + 3];
	}

	public void drawModule(javax.microedition.lcdui.Graphics g, int module, int x, int y, int anchor, int mode) {
		int m = module << 2;
		g.drawRegion(image, modules[m], modules[m + 1], modules[m + 2], modules[m + 3], transforms[mode], x, y, anchor);
	}
}
