package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Key masks, presses, holds and releases, and the snapshot queue. */
public class KeyStateTest {
	@Before
	public void clear() {
		KeyState.reset();
	}

	@Test
	public void arrowsAndDigitsShareDirectionMasks() {
		int[][] pairs = { { 1, 50, 1 }, { 2, 56, 2 }, { 3, 52, 4 }, { 4, 54, 8 } };
		for (int[] p : pairs) {
			assertEquals(p[2], KeyState.keyToMask(p[0]));
			assertEquals(p[2], KeyState.keyToMask(p[1]));
		}
		assertEquals(16384, KeyState.keyToMask(5));
		assertEquals(4096, KeyState.keyToMask(6));
		assertEquals(8192, KeyState.keyToMask(7));
		assertEquals(128, KeyState.keyToMask(53));
		assertEquals(16, KeyState.keyToMask(48));
		assertEquals(0, KeyState.keyToMask(20));
	}

	@Test
	public void pressIsNewOnlyOnItsFirstFrameAndReleaseEndsTheHold() {
		KeyState.enqueue(1);
		KeyState.enqueue(1 | 8);
		KeyState.enqueue(0);
		KeyState.advance();
		assertTrue(KeyState.isPressed(1));
		assertTrue(KeyState.isHeld(1));
		KeyState.advance();
		assertFalse(KeyState.isPressed(1));
		assertTrue(KeyState.isPressed(8));
		assertTrue(KeyState.isHeld(1));
		KeyState.advance();
		assertFalse(KeyState.isHeld(9));
		assertTrue(KeyState.isPressed(0));
		// with the queue empty, the pending keys stand for the frame
		KeyState.pendingKeys = 2;
		KeyState.advance();
		assertTrue(KeyState.isPressed(2));
	}

	@Test
	public void queueHoldsFiveSnapshotsAndMaskKeepsDirections() {
		for (int i = 0; i < 5; i++)
			assertTrue(KeyState.enqueue(16385));
		assertFalse(KeyState.enqueue(2));
		KeyState.maskKeys(15);
		KeyState.advance();
		assertTrue(KeyState.isPressed(1));
		assertFalse(KeyState.isHeld(16384));
	}
}
