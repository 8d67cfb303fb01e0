/*
 * Runs in name order on the shared game, from the start-up logo through the main menu and its
 * settings, help and about screens; select() presses down until mainMenuIndex matches, then
 * confirms.
 */
package game;

import static game.GameRunner.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DrawUtil;
import unnamed.SoundManager;

/** Start, main menu, settings, help, about. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
	private static byte menuIndex() throws Exception {
		java.lang.reflect.Field f = CGame.class.getDeclaredField("mainMenuIndex");
		f.setAccessible(true);
		return f.getByte(null);
	}

	private static void select(int item) throws Exception {
		while (menuIndex() != item)
			key(-2);
		key(-5);
	}

	@Test
	public void a_startShowsLogoSoundPromptThenMenu() throws Exception {
		start();
		assertEquals(0, CGame.gameState);
		waitState(14, 20000);
		// Left soft answers the sound prompt with sound on, while toMenu answers it with right
		// soft.
		key(-6);
		waitState(1, 5000);
		assertTrue(SoundManager.enabled);
		frames(15);
		assertEquals(0, CGame.menuMode);
	}

	@Test
	public void b_menuMovesWrapsAndTaps() throws Exception {
		assertEquals(0, menuIndex());
		// Up from item 0 wraps to item 5, and down from 5 wraps back to 0.
		key(-1);
		assertEquals(5, menuIndex());
		key(-2);
		assertEquals(0, menuIndex());
		key(-2);
		assertEquals(1, menuIndex());
		tap(120, 240);
		assertEquals(0, menuIndex());
		tap(120, 318);
		assertEquals(3, menuIndex());
		// A tap on the item already selected opens it, here the help screen in menuMode 3.
		tap(120, 318);
		assertEquals(3, CGame.menuMode);
		key(-7);
		assertEquals(-1, CGame.menuMode);
		frames(10);
	}

	@Test
	public void c_settingsSwitchMusicOffAndOn() throws Exception {
		select(2);
		assertEquals(2, CGame.menuMode);
		key(-2);
		key(-5);
		assertFalse(SoundManager.enabled);
		frames(10);
		select(2);
		// Up to the first entry and confirm turns music back on.
		key(-1);
		key(-5);
		assertTrue(SoundManager.enabled);
		frames(10);
		select(2);
		key(-7);
		assertEquals(1, CGame.gameState);
		frames(15);
		assertEquals(0, menuIndex());
	}

	@Test
	public void d_helpTurnsPages() throws Exception {
		select(3);
		assertEquals(3, CGame.menuMode);
		assertTrue(DrawUtil.pageOffsets.length > 1);
		// Left on the first page stays on page 0.
		key(-3);
		assertEquals(0, DrawUtil.pageIndex);
		key(-4);
		assertEquals(1, DrawUtil.pageIndex);
		key(-3);
		assertEquals(0, DrawUtil.pageIndex);
		key(-7);
		assertEquals(-1, CGame.menuMode);
		frames(10);
	}

	@Test
	public void e_aboutShowsAndGoesBack() throws Exception {
		select(4);
		assertEquals(4, CGame.menuMode);
		key(-7);
		assertEquals(-1, CGame.menuMode);
	}
}
