package game;

import static game.GameRunner.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The exit screen goes back with right soft and ends the program with left soft. */
public class ExitJobTest {
	@Test
	public void exitScreenGoesBackOrEndsTheProgram() throws Exception {
		toMenu();
		key(-1);
		key(-5);
		waitState(22, 3000);
		key(-7);
		waitState(1, 3000);
		frames(15);
		key(-1);
		key(-5);
		waitState(22, 3000);
		key(-6);
		frames(10);
		java.lang.reflect.Field running = CGame.class.getDeclaredField("running");
		running.setAccessible(true);
		assertFalse(running.getBoolean(null));
		assertNull(CGame.gameObjects);
	}
}
