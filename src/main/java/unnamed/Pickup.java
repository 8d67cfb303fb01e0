/*
 * A collectible sprite whose only behaviour belongs to category 109. While the current role is
 * controllable it drifts toward the role; otherwise it follows its path. On contact it grants
 * pathData[0] as both bonus and experience, then plays animation 2. Flag 64 marks a collected
 * pickup that is waiting for that animation to finish.
 */
package unnamed;

import game.CGame;

import javax.microedition.lcdui.Graphics;

public final class Pickup extends Sprite
{
	
	public final void draw(final Graphics g, final int x, final int y)
	{
		GameData.chunks[this.setId].drawFrame(g, this.animId, this.animState[0], x, y, this.hasFlag(1));
	}
	public final void load(final short[] data)
	{
		super.load(data);
		// Category 109 is the only kind with behaviour; its value in pathData[0] starts at 0.
		switch (this.category)
		{
		case 109:
			this.pathData = new short[1];
			this.pathIndex = data[15];
			this.pathData[0] = 0;
			break;
		}
	}
	public final boolean tick()
	{
		switch (category)
		{
		case 109:
			if (hasFlag(64))
			{
				if (isReady())
				{
					clearFlag(64);
					updateFlags();
				}
				break;
			}
			if (overlaps(CGame.currentRole))
			{
				CGame.extraBonus += pathData[0];
				CGame.currentRole.addExperience(pathData[0]);
				setAnimId((short)2);
				timer = -1;
				setFlag(64);
				break;
			}
			if (CGame.currentRole.controllable)
			{
				final int dx = CGame.currentRole.x - x;
				final int dy = CGame.currentRole.y - y;
				if (dx <= 2 && dx >= -2)
				{
					x = CGame.currentRole.x;
				}
				else
				{
					// The horizontal step is one unit plus a sixteenth of the gap, and it snaps
					// once within 2. dx = 40 gives 1 + 2 = 3, and dx = -40 gives -1 + (-3) = -4.
					x += (short)((dx > 0) ? (1 + (dx >> 4)) : (-1 + (dx >> 4)));
				}
				if (dy <= 4 && dy >= -4)
				{
					y = CGame.currentRole.y;
				}
				else
				{
					// The vertical step also offsets scrollSpeed, which Role.applyVelocity adds to
					// the role every tick. With dy = 40 and scrollSpeed 1, the step is (55>>4) - 1
					// + 1 = 3.
					y += (short)((dy > 0) ? ((dy + 15 >> 4) - CGame.scrollSpeed + 1) : ((dy >> 4) + CGame.scrollSpeed - 1));
				}
			}
			else if (stepPath(false))
			{
				updateFlags();
				break;
			}
			updateBounds();
			break;
		}
		return true;
	}
}
