/*
 * Runs in name order on the shared game, with the save kept in memory storage across tests:
 * continue without a save, saving on stage 1, continuing, a new game over a save with an unpaid
 * purchase, refused activation, trial end, a gift tap and a paid purchase. field() reads private
 * static CGame fields by reflection, and select() presses down until mainMenuIndex matches, then
 * confirms.
 */
package game;

import static game.GameRunner.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.letang.framework.plugin.cz.LTCharge;

import licence.LicenceServer;
import unnamed.ActivationScreen;
import unnamed.GameState;

/** Continue, save, SMS purchase, activation, trial end, gift tap. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GateJobsTest {
	@BeforeClass
	public static void licenceServer() throws Exception {
		// Started once before any test, so the activation in test e gets a reply from the server.
		LicenceServer.start(LicenceServer.PORT);
	}

	static Object field(String name) throws Exception {
		java.lang.reflect.Field f = CGame.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void select(int item) throws Exception {
		while ((Byte) field("mainMenuIndex") != item)
			key(-2);
		key(-5);
	}

	// Pause menu, main menu, yes.
	static void quitToMenu() throws Exception {
		key(-7);
		waitState(11, 2000);
		key(-2);
		key(-2);
		key(-2);
		key(-5);
		key(-5);
		waitState(1, 2000);
		frames(15);
	}

	@Test
	public void a_continueWithoutSaveShowsNotice() throws Exception {
		toMenu();
		CGame.frameDelay = 15;
		// With --rms memory, storage starts empty, so no save exists yet.
		assertFalse(SaveData.hasSave);
		select(1);
		assertEquals((byte) 1, field("messageKind"));
		assertEquals(CGame.storyLines[2], field("messageText"));
		key(-5);
		assertEquals((byte) -1, field("messageKind"));
		assertEquals(1, CGame.gameState);
	}

	@Test
	public void b_savePointStageWritesTheSave() throws Exception {
		select(0);
		launch();
		play(() -> CGame.gameState == 3 && CGame.currentStageId == 1, 0, 90000);
		// Clearing the flag and reopening shows that the save is read back from storage.
		SaveData.hasSave = false;
		SaveData.open();
		assertTrue(SaveData.hasSave);
	}

	@Test
	public void c_continueResumesTheSavedStage() throws Exception {
		quitToMenu();
		select(1);
		waitState(3, 20000);
		assertEquals(1, CGame.currentStageId);
		assertEquals(0, CGame.currentRole.param);
		quitToMenu();
	}

	@Test
	public void d_newGameWithSaveAsksAndClearsItThenPurchaseStaysUnpaid() throws Exception {
		select(0);
		// messageKind 2 asks whether to start over; left soft agrees and drops the save.
		assertEquals((byte) 2, field("messageKind"));
		key(-6);
		assertFalse(SaveData.hasSave);
		launch();
		// Answer 3 leads to purchase state 15; left soft leaves it unpaid there, and right soft
		// goes back to the menu.
		play(() -> CGame.gameState == 15, 3, 30000);
		key(-6);
		assertEquals(15, CGame.gameState);
		assertFalse(GameConfig.flags[0]);
		key(-7);
		waitState(1, 3000);
		frames(15);
	}

	@Test
	public void e_activationIsRefusedWithTheServerStatus() throws Exception {
		select(0);
		launch();
		play(() -> CGame.gameState == 21, 1, 30000);
		key(-6);
		key(-6);
		// Waits up to 100 polls of two frames each for the reply.
		for (int i = 0; i < 100 && ActivationScreen.serverStatus == null; i++)
			frames(2);
		frames(5);
		assertEquals("1302", ActivationScreen.serverStatus);
		assertFalse(ActivationScreen.unlocked);
		key(-7);
		key(-7);
		waitState(1, 3000);
		frames(15);
	}

	@Test
	public void f_trialEndReturnsToMenu() throws Exception {
		select(0);
		launch();
		play(() -> CGame.gameState == 18, 2, 30000);
		key(-5);
		waitState(1, 3000);
		frames(15);
	}

	@Test
	public void g_giftTapAsksForAnUnpaidGiftAndSaves() throws Exception {
		select(0);
		launch();
		int asked = LTCharge.getInstance().giftRequests();
		tap(200, 70);
		assertEquals(asked + 1, LTCharge.getInstance().giftRequests());
		// The gift request stays unpaid, so no award is shown, but the save is written anyway.
		assertFalse(CGame.waterAwardShown);
		assertTrue(SaveData.hasSave);
	}

	@Test
	public void h_aPurchasePaidByTheTestResumesTheEvent() throws Exception {
		// Continues the stage from test g; with the next payment marked paid, left soft pays, play
		// resumes and the pending event clears.
		play(() -> CGame.gameState == 15, 3, 30000);
		LTCharge.getInstance().payNextForTest();
		key(-6);
		waitState(3, 3000);
		assertTrue(GameConfig.flags[0]);
		assertNull(GameState.pending);
	}
}
