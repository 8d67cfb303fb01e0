/*
 * Runs in name order on the shared game through one play session: ship choice, story and loading,
 * movement, power-up, bomb, pause menu, hidden pause and death. entities() counts filled
 * entityList slots, which the ship choice fills with its firing preview.
 */
package game;

import static game.GameRunner.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DrawUtil;
import unnamed.GameMenu;
import unnamed.Role;

/** Ship choice, story and loading, play, pause menu, hidden pause, death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
	static int entities() {
		int n = 0;
		for (int i = 0; i < CGame.entityList.length; i++)
			if (CGame.entityList[i] != null)
				n++;
		return n;
	}

	@Test
	public void a_newGameShowsShipChoiceWithFiringPreview() throws Exception {
		toMenu();
		CGame.frameDelay = 20;
		key(-5);
		waitState(11, 3000);
		frames(20);
		assertEquals(0, CGame.startRoleIndex);
		// Right then down moves the choice from ship 0 to ship 1, which also sets its companion
		// type.
		key(-4);
		key(-2);
		frames(2);
		assertEquals(1, CGame.startRoleIndex);
		assertEquals(1, CGame.companionType);
		tap(190, 177);
		frames(2);
		assertEquals(2, CGame.startRoleIndex);
		assertTrue(entities() > 0);
	}

	@Test
	public void b_storyThenLoadingThenPlay() throws Exception {
		key(-6);
		waitState(16, 3000);
		key(-7);
		waitState(3, 20000);
		assertEquals(2, CGame.currentRole.param);
		assertEquals(1, CGame.currentRole.companion.animId);
		assertEquals(0, CGame.currentStageId);
	}

	@Test
	public void c_shipMovesWithKeysDiagonalsAndDrag() throws Exception {
		frames(20);
		Role role = CGame.currentRole;
		int x = role.x;
		// Key 49 moves up and left at once, so both x and the on-screen y shrink; the drag after
		// it must move the ship exactly 30 px.
		hold(-4, 6);
		assertTrue("x " + x + " -> " + role.x + " state " + role.state + " gs " + CGame.gameState, role.x > x);
		x = role.x;
		int y = role.y - CGame.cameraY;
		hold(49, 6);
		assertTrue(role.x < x);
		assertTrue(role.y - CGame.cameraY < y);
		x = role.x;
		game().pointerDragged(100, 300);
		game().pointerDragged(130, 300);
		game().pointerReleased(130, 300);
		assertEquals(x + 30, role.x);
	}

	@Test
	public void d_shotsKillEnemiesWhoseCrystalsRaiseThePower() throws Exception {
		Role role = CGame.currentRole;
		play(() -> role.powerLevel > 0 && CGame.gameState == 3, 0, 60000);
		assertTrue(CGame.scoreTarget > 0);
		assertTrue(role.powerLevel > 0);
		int level = role.powerLevel;
		// powerLevel 1 is the full heal in Role.tick, so once key 48 spends it, energy[0] equals
		// energy[1] and powerLevel is 0.
		role.energy[0] = 10;
		role.powerLevel = 1;
		key(48);
		assertEquals(0, role.powerLevel);
		assertEquals(role.energy[1], role.energy[0]);
		assertTrue(level > 0);
	}

	@Test
	public void e_bombClearsShotsAndIsSpent() throws Exception {
		Role role = CGame.currentRole;
		int bombs = role.energy[5];
		// Needs a bomb left in energy[5]: Role.updateAttack enters state 4, and updateHurt spends
		// one bomb when it returns to state 3.
		key(53);
		assertEquals(4, role.state);
		waitFor(() -> role.state == 3);
		assertEquals(bombs - 1, role.energy[5]);
	}

	static void waitFor(Cond c) throws Exception {
		for (int i = 0; i < 400 && !c.ok(); i++)
			frames(1);
		assertTrue(c.ok());
	}

	@Test
	public void f_pauseMenuCellsAndSlider() throws Exception {
		key(-7);
		waitState(11, 2000);
		assertEquals(9, GameMenu.screens[0].state);
		key(-2);
		key(-5);
		key(-4);
		assertEquals(1, DrawUtil.pageIndex);
		key(-7);
		key(-2);
		assertEquals(11, GameMenu.screens[0].state);
		key(-5);
		waitState(1, 2000);
		assertEquals(2, CGame.menuMode);
		key(-7);
		waitState(11, 2000);
		game().pointerPressed(50, 333);
		game().pointerDragged(60, 333);
		game().pointerDragged(90, 333);
		game().pointerReleased(90, 333);
		// The drags from 60 to 90 leave gameTime at 30.
		assertEquals(30, GameMenu.gameTime);
		key(-2);
		key(-2);
		key(-2);
		assertEquals(12, GameMenu.screens[0].state);
		key(-5);
		key(-7);
		assertEquals(11, CGame.gameState);
		key(-1);
		key(-1);
		key(-1);
		key(-5);
		waitState(3, 2000);
	}

	@Test
	public void g_hiddenGamePausesUntilRightSoft() throws Exception {
		game().hideNotify();
		frames(5);
		int y = CGame.cameraY;
		frames(5);
		// While hidden, the camera does not scroll; right soft resumes it.
		assertEquals(y, CGame.cameraY);
		key(-7);
		frames(5);
		assertNotEquals("state " + CGame.gameState + " paused " + CGame.hiddenPaused + " scroll " + CGame.scrollSpeed, y, CGame.cameraY);
	}

	@Test
	public void h_deathShowsDeathScreenThenMenu() throws Exception {
		Role role = CGame.currentRole;
		for (int i = 0; i < 100 && role.state != 1; i++) {
			// adjustEnergy ignores hits during invulnerability, so the loss is repeated each frame
			// until the ship reaches state 1.
			role.adjustEnergy(-role.energy[1]);
			frames(1);
		}
		assertEquals(1, role.state);
		waitState(11, 5000);
		// The death path in Role.onFinish opens menu screen 3 in state 11; right soft leads back
		// to the menu.
		assertEquals(3, GameMenu.screens[3].index);
		key(-7);
		waitState(1, 2000);
	}
}
