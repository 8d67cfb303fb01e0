package unnamed;

public final class Companion extends Sprite
{
	private Sprite target;
	public short frameIndex;
	public Companion(final Sprite target)
	{
		frameIndex = -1;
		energy = new short[12];
		animState = new byte[2];
		this.target = target;
		level = 0;
		setId = 8;
	}
	public final void setSprite(final short anim)
	{
		this.animId = anim;
		frameIndex = -1;
	}
	/**
	 * Closes a quarter of the gap each call, rounded away from zero for nonzero gaps: dx=5 moves
	 * +2, dx=-5 moves -2.
	 */
	public final void moveTowardTarget()
	{
		final int dx = this.target.x - this.x;
		final int dy = this.target.y - this.y;
		this.x += (dx > 0) ? (dx + 3 >> 2) : (dx - 3 >> 2);
		this.y += (dy > 0) ? (dy + 3 >> 2) : (dy - 3 >> 2);
		GameData.chunks[this.setId].advanceAnim(this.animId, this.animState);
		if (this.animState[1] != 0 || !GameData.chunks[this.setId].hasFrame(this.animId, this.animState[0]))
		{
			return;
		}
		// Cached until setSprite or setFrameOffset resets it to -1; it is the low byte of the
		// frame delay plus level.
		if (this.frameIndex < 0)
		{
			this.frameIndex = (short)(GameData.chunks[this.setId].frameDelay(this.animId, this.animState[0]) & 0xFF);
			this.frameIndex += this.level;
		}
		Actor.spawn(this, this.frameIndex, true);
	}
	public final void setFrameOffset(final short index)
	{
		this.level = index;
		this.frameIndex = -1;
	}
}
