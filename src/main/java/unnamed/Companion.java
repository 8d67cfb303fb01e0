/*
 * A sprite that follows a target sprite, closing about a quarter of the gap each frame. It spawns
 * shots through Actor.spawn on animation frames that carry an action. setSprite and setLevel reset
 * the cached shot type.
 */
package unnamed;

public final class Companion extends Sprite
{
	private Sprite target;
	public short shotType;
	public Companion(final Sprite target)
	{
		shotType = -1;
		energy = new short[12];
		animState = new byte[2];
		this.target = target;
		level = 0;
		setId = 8;
	}
	public final void setSprite(final short anim)
	{
		this.animId = anim;
		shotType = -1;
	}
	public final void moveTowardTarget()
	{
		final int dx = this.target.x - this.x;
		final int dy = this.target.y - this.y;
		// Each step is a quarter of the gap, rounded away from zero, so any nonzero gap moves at
		// least one unit. For example, dx = 1 gives (1+3)>>2 = 1, and dx = -10 gives (-13)>>2 =
		// -4.
		this.x += (dx > 0) ? (dx + 3 >> 2) : (dx - 3 >> 2);
		this.y += (dy > 0) ? (dy + 3 >> 2) : (dy - 3 >> 2);
		GameData.chunks[this.setId].advanceAnim(this.animId, this.animState);
		// Shots fire only while animState[1] is 0 and the current frame animState[0] has an
		// action.
		if (this.animState[1] != 0 || !GameData.chunks[this.setId].hasFrameAction(this.animId, this.animState[0]))
		{
			return;
		}
		// Cached until setSprite or setLevel resets it to -1; it is the low byte of the
		// frame param plus level.
		if (this.shotType < 0)
		{
			this.shotType = (short)(GameData.chunks[this.setId].frameParam(this.animId, this.animState[0]) & 0xFF);
			this.shotType += this.level;
		}
		Actor.spawn(this, this.shotType, true);
	}
	public final void setLevel(final short level)
	{
		this.level = level;
		this.shotType = -1;
	}
}
