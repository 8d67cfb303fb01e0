/*
 * Runs in name order on the one game that GameRunner keeps, so each test starts where the previous
 * one stopped: the first launches stage 0 and reads the dialog, the second plays through a boss to
 * the results and stage 1, and the third plays on to game clear.
 */
package game;

import static game.GameRunner.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameMenu;
import unnamed.GameState;

/** Stage events, results and stage change, game clear. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventJobsTest {
	@Test
	public void a_triggerRunsDialogPagesAndChoice() throws Exception {
		toMenu();
		// frames() sleeps n times frameDelay plus 8 ms, so this also sets how long each key press
		// lasts.
		CGame.frameDelay = 15;
		key(-5);
		launch();
		play(() -> CGame.gameState == 9, 0, 30000);
		assertEquals(0, CGame.areaIndex);
		assertEquals(0, CGame.portraitAnim);
		play(() -> CGame.gameState == 9 && CGame.areaIndex == 1, 0, 30000);
		assertEquals(1, CGame.portraitAnim);
		// the second page reveals only its own characters before its 20-frame wait
		java.lang.reflect.Field start = CGame.class.getDeclaredField("dialogStart");
		java.lang.reflect.Field counter = CGame.class.getDeclaredField("frameCounter");
		start.setAccessible(true);
		counter.setAccessible(true);
		// Waits for dialogStart to leave 0, then samples frameCounter until state 9 ends.
		while (CGame.gameState == 9 && start.getInt(null) == 0)
			Thread.sleep(2);
		assertTrue(start.getInt(null) > 0);
		int from = counter.getInt(null);
		int last = from;
		while (CGame.gameState == 9) {
			last = Math.max(last, counter.getInt(null));
			Thread.sleep(2);
		}
		assertTrue(last - from < 45);
		waitState(13, 30000);
		frames(12);
		// Down then up leaves the choice on item 0, which the next assert checks.
		key(-2);
		key(-1);
		key(-5);
		assertEquals(0, GameState.menuSelections[0]);
		assertEquals(2, CGame.areaIndex);
	}

	@Test
	public void b_bossDeathLeadsToResultsAndNextStage() throws Exception {
		assertNotNull(GameState.pending);
		play(() -> CGame.gameState == 4, 0, 90000);
		short kills = CGame.scoreTarget;
		assertTrue(kills > 0);
		play(() -> GameMenu.screens[9].finished && CGame.scoreBase == kills, 0, 20000);
		assertTrue(CGame.scoreRating > 0);
		play(() -> CGame.gameState == 12, 0, 20000);
		waitState(3, 20000);
		assertEquals(1, CGame.currentStageId);
	}

	@Test
	public void c_stageOneEndsInGameClear() throws Exception {
		// Needs the stage 1 reached by the second test; confirming in state 6 returns to the main
		// menu.
		play(() -> CGame.gameState == 6, 0, 90000);
		key(-5);
		waitState(1, 3000);
	}
}
