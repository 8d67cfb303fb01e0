package game;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Boss;
import unnamed.Role;
import unnamed.Sprite;

/** Starts the MIDlet in MicroEmulator's headless runner, as the README's command does, and drives it. */
public final class GameRunner {
	private static CGame game;

	public static synchronized CGame start() throws Exception {
		if (game == null) {
			Thread t = new Thread(() -> Headless.main(new String[] { "--resizableDevice", "240", "400", "--rms",
					"memory", "--appclassloader", "system", "unnamed.CMIDlet" }));
			t.setDaemon(true);
			t.start();
			long end = System.currentTimeMillis() + 30000;
			while (game == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				if (MIDletBridge.getCurrentMIDlet() != null
						&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof CGame)
					game = (CGame) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			}
		}
		return game;
	}

	/** Starts the game and answers the sound prompt, so the main menu is up. */
	public static CGame toMenu() throws Exception {
		start();
		waitState(14, 20000);
		key(-7);
		waitState(1, 5000);
		frames(15);
		return game;
	}

	/** From the ship choice: confirm, skip the story, wait for stage 0. */
	public static void launch() throws Exception {
		waitState(11, 3000);
		frames(20);
		key(-6);
		waitState(16, 3000);
		key(-7);
		waitState(3, 20000);
	}

	public static CGame game() {
		return game;
	}

	/** Waits until the game is in the state, or fails after the time given. */
	public static void waitState(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (CGame.gameState != state) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("game state " + CGame.gameState + ", expected " + state);
			Thread.sleep(5);
		}
	}

	public static void frames(int n) throws Exception {
		Thread.sleep(n * (CGame.frameDelay + 8L));
	}

	/** A press held for two frames, then released. */
	public static void key(int code) throws Exception {
		game.keyPressed(code);
		frames(2);
		game.keyReleased(code);
		frames(2);
	}

	public static void hold(int code, int n) throws Exception {
		game.keyPressed(code);
		frames(n);
		game.keyReleased(code);
		frames(1);
	}

	public static void tap(int x, int y) throws Exception {
		game.pointerPressed(x, y);
		frames(2);
		game.pointerReleased(x, y);
		frames(2);
	}

	public interface Cond {
		boolean ok();
	}

	/**
	 * Plays until the condition holds: in play the ship follows the lowest enemy on screen so its
	 * shots hit and bombs a boss on screen; a choice takes the answer given; results are passed.
	 */
	public static void play(Cond until, int answer, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		Role role = CGame.currentRole;
		while (!until.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("still in game state " + CGame.gameState);
			if (CGame.gameState == 13) {
				frames(12);
				for (int i = 0; i < answer; i++)
					key(-2);
				key(-5);
			} else if (CGame.gameState == 4) {
				key(-5);
			} else if (CGame.gameState == 3) {
				Sprite target = null;
				for (int i = 0; i < CGame.gameObjects.length; i++) {
					Sprite s = CGame.gameObjects[i];
					if (s != null && s.hasMoveFlag(1) && s.hasFlag(4096) && s.state == 0 && s.y > CGame.cameraY + 20
							&& s.y < role.y) {
						target = s;
						if (s instanceof Boss && role.state == 3 && role.energy[5] > 0)
							key(53);
					}
				}
				if (target != null && Math.abs(target.x - role.x) > 4)
					hold(target.x < role.x ? -3 : -4, 2);
				else
					frames(2);
			} else
				frames(2);
		}
	}
}
