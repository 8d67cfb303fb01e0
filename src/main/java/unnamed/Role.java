/*
 * The player ship. Each tick it maps keys to a pose, moves by its speed values plus the scroll,
 * counts down invulnerability, and runs the handler for its state: 2 and 3 fly, 4 follows a pose-9
 * clear, 5 waits for entry, and 1 is dying. In energy, [0] is the current value, [1] its cap, [2]
 * the weapon id and [3] the companion action id, while [5] is a stock that pose 9 spends.
 * Experience from pickups raises powerLevel, and key 16 spends it in state 3. reset sets the
 * shared shieldTicks used for every invulnerability grant.
 */
package unnamed;

import game.CGame;

import javax.microedition.lcdui.Graphics;

public final class Role extends Sprite
{
	/**
	 * Pose from this tick's keys; lastPose holds the previous tick's pose, so a change is handled
	 * once.
	 */
	private short currentPose;
	private short lastPose;
	/**
	 * Static, so one duration is shared by every Role. reset sets it from frameCount(0) of the
	 * global chunk.
	 */
	private static short shieldTicks;
	/**
	 * Ticks of invulnerability left. While it is above 0, damage is ignored and the shield effect
	 * is drawn.
	 */
	private short invulnTimer;
	public int coins;
	public short experience;
	/**
	 * Pending upgrade from 0 to 6, where 0 means none.
	 */
	public byte powerLevel;
	public boolean controllable;
	public Weapon weapon;
	public Companion companion;
	public ChainCursor[] attachments;
	/**
	 * Animation state for the shield effect; it restarts whenever invulnerability is extended.
	 */
	private byte[] effectParams;
	public Role()
	{
		controllable = false;
		weapon = null;
		companion = null;
		attachments = null;
		effectParams = new byte[2];
	}
	
	private final void clampToBounds()
	{
		// Keeps a 15-unit horizontal and 25-unit vertical margin inside cameraBounds, whose
		// entries 0 and 2 bound x and entries 1 and 3 bound y.
		short minX = (short)(CGame.cameraBounds[0] + 15);
		short maxX = (short)(CGame.cameraBounds[2] - 15);
		short minY = (short)(CGame.cameraBounds[1] + 25);
		short maxY = (short)(CGame.cameraBounds[3] - 25);
		if (super.x < minX)
		{
			super.x = minX;
		}
		else if (super.x > maxX)
		{
			super.x = maxX;
		}
		if (super.y < minY)
		{
			super.y = minY;
		}
		else if (super.y > maxY)
		{
			super.y = maxY;
		}
	}
	public final void adjustEnergy(final int delta)
	{
		if (delta < 0)
		{
			// Damage is ignored while invulnerable. Otherwise the effect plays and the damage's
			// size is added to bonusTarget: delta -3 adds 3.
			if (invulnTimer > 0)
			{
				return;
			}
			CGame.addEffect(new int[] {6, 6, 6});
			this.energy[0] += delta;
			CGame.bonusTarget -= delta;
			if (this.energy[0] <= 0)
			{
				// In game states 8 and 9 the role cannot die, because energy is held at 1. In
				// other states energy drops to 0 and state 1 begins.
				if (CGame.gameState != 8 && CGame.gameState != 9)
				{
					this.energy[0] = 0;
					setState((byte)1);
				}
				else
				{
					this.energy[0] = 1;
				}
			}
			else
			{
				// A hit that leaves energy above 0 starts a shieldTicks-long invulnerability.
				grantInvulnerability(shieldTicks);
			}
		}
		else
		{
			// Healing is capped at energy[1]: 8 + 5 with a cap of 10 gives 10.
			this.energy[0] += delta;
			if (this.energy[0] > this.energy[1])
			{
				this.energy[0] = this.energy[1];
			}
		}
		GameMenu.updateBar(this, (byte)0);
	}
	public final void draw(final Graphics g, final int x, final int y)
	{
		super.draw(g, x, y);
		// The companion, weapon and shield are drawn only when the role is not dying. The
		// companion is drawn at its world position minus the camera.
		if (super.state != 1)
		{
			GameData.chunks[this.companion.setId].drawFrame(g, this.companion.animId, this.companion.animState[0], this.companion.x - CGame.cameraX, this.companion.y - CGame.cameraY, false);
			this.weapon.render(g, x, y);
			if (this.invulnTimer > 0)
			{
				GameData.chunks[GameData.globalChunk].drawAnim(g, (short)0, this.effectParams, x, y, false);
			}
		}
	}
	public final void grantInvulnerability(final short frames)
	{
		// Only extends: a shorter grant never cuts a running one, and a longer one restarts the
		// shield animation.
		if (this.invulnTimer < frames)
		{
			this.invulnTimer = frames;
			this.effectParams[0] = 0;
			this.effectParams[1] = 0;
		}
	}
	public final void setAction(final short id, final byte slot)
	{
		switch (slot)
		{
		case 0:
			// Asking for the current weapon id keeps the existing instance. Otherwise the old
			// weapon is released and the new weapon's sprite chunk is loaded.
			if (this.weapon != null)
			{
				if (this.weapon.typeId == id)
				{
					return;
				}
				this.weapon.release();
				this.weapon = null;
			}
			this.weapon = Weapon.create(id, this);
			GameData.loadChunk(this.weapon.spriteChunk);
			break;
		case 1:
			// Slot 1 only records the id in energy[3].
			this.energy[3] = id;
			break;
		}
	}
	public final boolean tick()
	{
		// Map the directional and action keys to a pose index (0 = none)
		this.currentPose = (short)((!KeyState.isPressed(32) && !KeyState.isHeld(32) && (!KeyState.isPressed(1) || !KeyState.isPressed(4)) && (!KeyState.isHeld(1) || !KeyState.isHeld(4)))
			? ((!KeyState.isPressed(64) && !KeyState.isHeld(64) && (!KeyState.isPressed(1) || !KeyState.isPressed(8)) && (!KeyState.isHeld(1) || !KeyState.isHeld(8)))
			? ((!KeyState.isPressed(256) && !KeyState.isHeld(256) && (!KeyState.isPressed(2) || !KeyState.isPressed(4)) && (!KeyState.isHeld(2) || !KeyState.isHeld(4)))
			? ((!KeyState.isPressed(512) && !KeyState.isHeld(512) && (!KeyState.isPressed(2) || !KeyState.isPressed(8)) && (!KeyState.isHeld(2) || !KeyState.isHeld(8)))
			? ((!KeyState.isPressed(1) && !KeyState.isHeld(1))
			? ((!KeyState.isPressed(2) && !KeyState.isHeld(2))
			? ((!KeyState.isPressed(4) && !KeyState.isHeld(4))
			? ((!KeyState.isPressed(8) && !KeyState.isHeld(8))
			? (KeyState.isPressed(128) ? 9 : (KeyState.isPressed(2048) ? 10 : (KeyState.isPressed(1024) ? 11 : 0)))
			: 4) : 3) : 2) : 1) : 8) : 7) : 6) : 5);
		// Diagonal poses 5 to 8, from a diagonal key or two held directions, win over single
		// directions 1 to 4, and these win over action poses 9 to 11. Pose 9 is cancelled in game
		// state 9.
		if (currentPose == 9 && CGame.gameState == 9)
		{
			currentPose = 0;
		}
		applyVelocity();
		// timer saturates at the short maximum instead of wrapping to negative.
		if (timer < 32767)
		{
			timer++;
		}
		if (invulnTimer > 0)
		{
			invulnTimer--;
		}
		tryTrigger();
		switch (super.state)
		{
		case 2:
			clampToBounds();
			// In state 2, only a pose change re-picks the animation; no weapon or companion update
			// runs.
			if (currentPose != lastPose)
			{
				onStateChange();
			}
			break;
		case 3:
			// Key 16 spends the pending upgrade in powerLevel. Cases 2, 3 and 5 consume it only if the
			// attachment actually advanced, and the companion level caps at 2.
			if (KeyState.isPressed(16))
			{
				switch (this.powerLevel)
				{
				case 1:
					// Adding energy[1] tops energy up to its cap through adjustEnergy.
					adjustEnergy(this.energy[1]);
					this.powerLevel = 0;
					grantInvulnerability(Role.shieldTicks);
					CGame.aniPlayer.playAnim(GameData.globalChunk, (short)12, super.x, super.y, (short)4);
					break;
				case 2:
					// Cases 2, 3 and 5 also rebuild stats so the advanced attachment's bonuses
					// apply.
					if (this.attachments[0] != null && this.attachments[0].advance())
					{
						recalcStats();
						this.powerLevel = 0;
						grantInvulnerability(Role.shieldTicks);
						CGame.aniPlayer.playAnim(GameData.globalChunk, (short)13, super.x, super.y, (short)4);
					}
					break;
				case 3:
					if (this.attachments[1] != null && this.attachments[1].advance())
					{
						recalcStats();
						this.powerLevel = 0;
						grantInvulnerability(Role.shieldTicks);
						CGame.aniPlayer.playAnim(GameData.globalChunk, (short)14, super.x, super.y, (short)4);
					}
					break;
				case 4:
					// At level 2 the upgrade stays pending, so key 16 does nothing further here.
					if (this.companion.level < 2)
					{
						++this.companion.level;
						// Forces the companion to recompute shotType with its new level.
						this.companion.shotType = -1;
						this.powerLevel = 0;
						grantInvulnerability(Role.shieldTicks);
						CGame.aniPlayer.playAnim(GameData.globalChunk, (short)15, super.x, super.y, (short)4);
					}
					break;
				case 5:
					if (this.attachments[2] != null && this.attachments[2].advance())
					{
						recalcStats();
						this.powerLevel = 0;
						grantInvulnerability(Role.shieldTicks);
						CGame.aniPlayer.playAnim(GameData.globalChunk, (short)16, super.x, super.y, (short)4);
					}
					break;
				case 6:
					// Grants one more unit of the energy[5] stock.
					++this.energy[5];
					this.powerLevel = 0;
					grantInvulnerability(Role.shieldTicks);
					CGame.aniPlayer.playAnim(GameData.globalChunk, (short)17, super.x, super.y, (short)4);
					break;
				}
			}
			this.companion.moveTowardTarget();
			clampToBounds();
			updateAttack();
			break;
		case 4:
			clampToBounds();
			updateHurt();
			break;
		case 5:
			// Waits for the current animation to finish, then moves to state 3.
			if (isReady())
			{
				setState((byte)3);
			}
			break;
		case 1:
			clampToBounds();
			onFinish();
			break;
		}
		this.lastPose = this.currentPose;
		return true;
	}
	public final void onStateChange()
	{
		// Poses 0 to 8 pick this state's animation row and copy that animation's speed values.
		// Action poses 9 to 11 use the row's pose-0 animation and keep the current speed.
		if (this.currentPose < 9)
		{
			this.weapon.variant = (byte)this.currentPose;
			this.setAnimId(AnimTable.table[super.state][this.currentPose]);
			super.speed = GameData.chunks[this.setId].getSpeed(this.animId);
			super.maxSpeed = GameData.chunks[this.setId].getMaxSpeed(this.animId);
		}
		else
		{
			this.setAnimId(AnimTable.table[super.state][0]);
		}
	}
	public final void onFinish()
	{
		applyAction();
		// While timer is 0, flag 64 is set. Once timer has advanced and the animation is ready,
		// flags 16, 64 and 8 are cleared and menu screen 3 opens.
		if (super.timer == 0)
		{
			setFlag(64);
		}
		else if (super.timer > 0 && isReady())
		{
			clearFlag(16);
			clearFlag(64);
			clearFlag(8);
			GameMenu.openScreen((byte)3);
		}
	}
	public final void resetStats()
	{
		// param selects the ship's row in sceneParams. The attachments come from entries 3, 5 and
		// 7, and all three are skipped when entry 3 is negative.
		final byte ship = (byte)param;
		final ChainCursor[] attachments = new ChainCursor[3];
		for (int i = 0; i < 3; ++i)
		{
			if (GameDataLoader.sceneParams[ship][3] >= 0)
			{
				attachments[i] = AttachmentRegistry.find(GameDataLoader.sceneParams[ship][(i << 1) + 3]);
			}
		}
		this.attachments = attachments;
		// Stats are rebuilt from level and ship, attachment bonuses are added, and energy is then
		// filled up to its cap.
		this.energy = Sprite.computeStats(this.level, param);
		recalcStats();
		adjustEnergy(this.energy[1]);
	}
	
	/**
	 * Every 200 points raise powerLevel by one, and exactly 200 waits for more. 150 + 120 = 270 gives
	 * powerLevel +1 with 70 carried over. Past 6, one energy[5] is granted and powerLevel wraps, so 7
	 * becomes 1.
	 */
	public final void addExperience(final int points)
	{
		if (SoundManager.enabled)
		{
			SoundManager.stopSound((byte)4);
		}
		this.experience += points;
		if (experience > 200)
		{
			final int levels = this.experience / 200;
			this.powerLevel += levels;
			this.experience -= levels * 200;
			if (this.powerLevel > 6)
			{
				++this.energy[5];
				this.powerLevel -= this.powerLevel / 6 * 6;
			}
			// The message shows the new powerLevel only when at least one level was gained.
			GameMenu.showMessage(this.powerLevel);
		}
		GameMenu.updateBar(this, (byte)1);
	}
	public final boolean isAlive()
	{
		return super.state != 1;
	}
	public final void reset()
	{
		// Enters state 5. Speed values are copied only if the role's chunk is already loaded, and
		// bounds are updated again once the animState and bounds arrays exist.
		CGame.roleUpdateMode = false;
		setState((byte)5);
		updateBounds();
		if (GameData.chunks[this.setId] != null)
		{
			super.speed = GameData.chunks[this.setId].getSpeed(this.animId);
			super.maxSpeed = GameData.chunks[this.setId].getMaxSpeed(this.animId);
		}
		if (super.animState == null)
		{
			super.animState = new byte[2];
		}
		if (super.bounds == null)
		{
			super.bounds = new short[4];
		}
		updateBounds();
		// Because shieldTicks is static, resetting any Role changes the duration for all of them.
		Role.shieldTicks = (short)GameData.chunks[GameData.globalChunk].frameCount(0);
	}
	public final void applyVelocity()
	{
		super.x += super.speed;
		// maxSpeed is the vertical step, and scrollSpeed is added, so a role with zero speeds
		// drifts with the scroll.
		super.y += super.maxSpeed + CGame.scrollSpeed;
		updateBounds();
	}
	public final void updateAttack()
	{
		this.weapon.update();
		switch (this.currentPose)
		{
		// Pose 9 with stock left clears half the entities and enters state 4. updateHurt takes the
		// stock away when that state's animation finishes.
		case 9:
			if (this.energy[5] > 0)
			{
				CGame.clearHalfEntities();
				this.grantInvulnerability(Role.shieldTicks);
				this.setState((byte)4);
			}
			break;
		case 10:
		case 11:
			break;
		default:
			if (this.currentPose != this.lastPose)
			{
				this.onStateChange();
			}
			break;
		}
	}
	public final void updateHurt()
	{
		// The weapon frame is held at 0 throughout state 4.
		this.weapon.frame = 0;
		if (this.isReady())
		{
			--this.energy[5];
			setState((byte)3);
			this.grantInvulnerability(Role.shieldTicks);
		}
		this.applyAction();
		if (CGame.roleUpdateMode)
		{
			return;
		}
		// Cancels tick's decrement, so invulnerability does not run down in state 4 unless
		// roleUpdateMode returned early.
		++this.invulnTimer;
		switch (this.currentPose)
		{
		case 9:
		case 10:
		case 11:
			break;
		default:
			if (this.currentPose != this.lastPose)
			{
				// Restores tick and frame after the animation swap, so the new pose's animation
				// continues from the same point.
				final byte tick = this.animState[1];
				final byte frame = this.animState[0];
				this.onStateChange();
				this.animState[1] = tick;
				this.animState[0] = frame;
			}
			break;
		}
	}
	public final void recalcStats()
	{
		// Copies entries 1 to 4 of the base stats, leaving energy[0] and energy[5] untouched,
		// before each attachment's item bonuses are added.
		System.arraycopy(Sprite.computeStats(this.level, this.param), 1, this.energy, 1, 4);
		for (int i = 0; i < this.attachments.length; ++i)
		{
			// a role whose scene has no attachments holds empty slots
			if (this.attachments[i] == null)
				continue;
			final short[] bonus = GameDataLoader.itemBonuses[this.attachments[i].index];
			this.energy[1] += bonus[1];
			this.energy[2] += bonus[2];
			this.energy[3] += bonus[3];
			this.energy[4] += bonus[4];
		}
		// Reapplies the weapon and companion ids, which the bonuses may have changed; an unchanged
		// weapon id keeps the current weapon.
		this.setAction(this.energy[2], (byte)0);
		this.setAction(this.energy[3], (byte)1);
	}
}
