package game;

/**
 * Free-standing animations drawn over the world by CGame.drawWorld. Each slot holds one entry
 * {chunk, animation, x, y, flags} and its two frame counters.
 */
public final class AniPlayer {
	public short[][] frameTable;
	public byte[][] frameTimeCounters;

	/** Puts the animation in the first free slot; returns the slot, or -1 when all are taken. */
	public byte playAnim(short chunk, short anim, short x, short y, short flags) {
		for (byte slot = 0; slot < frameTable.length; slot++)
			if (frameTable[slot] == null) {
				frameTable[slot] = new short[] { chunk, anim, x, y, flags };
				frameTimeCounters[slot] = new byte[2];
				return slot;
			}
		return -1;
	}

	public void remove(byte slot) {
		frameTable[slot] = null;
		frameTimeCounters[slot] = null;
	}

	public void clearAll() {
		for (byte slot = 0; slot < frameTable.length; slot++)
			remove(slot);
	}
}
