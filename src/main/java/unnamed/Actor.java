/*
 * Runs short-lived attack effects that a Sprite launches from a table of definition rows. spawn
 * builds one Actor per row of LevelData.sprites[actorType], registers it with CGame.addEntity,
 * places it by launch mode and fills its box. Each tick, update first counts down delay while the
 * actor only rides the scroll. After that it ages the actor, steps its animation through
 * FrameSet.advanceAnim, drops it once it leaves the camera, and moves it and tests hits in phase 1
 * or waits out the hit animation in phase 2. paint draws the current frame and can trigger sound
 * 2.
 */
package unnamed;

import game.CGame;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Two-byte animation cursor shared with FrameSet: [0] is the frame within the current
     * animation and [1] the ticks spent on it; advanceAnim moves it and reset zeroes it.
     */
    private byte[] state;
    /**
     * World-space box as left, top, right, bottom, refilled by applyMove after every move and
     * nulled by remove.
     */
    public short[] bounds;
    /**
     * Ticks since the last reset once delay has run out; isIdle needs it above zero so a freshly
     * reset cursor at 0,0 does not count as a finished loop.
     */
    public short age;
    private short damage;
    /**
     * Key returned by CGame.addEntity and handed back to CGame.removeEntity.
     */
    private short handle;

    /**
     * 1 while the actor travels and can hit; 2 after a hit restarts it at startFrame, until that
     * animation loops.
     */
    private short phase;
    /**
     * Bits tested here: 1 plays the animation before baseFrame first, 2 keeps hitting, 4 pins the
     * actor to its owner, 16 keeps it flying after its animation loops.
     */
    private short flags;
    /**
     * Ticks before the actor becomes active; update and paint each decrement it.
     */
    private short delay;
    private short x;
    private short y;
    private short velX;
    private short velY;
    private short accX;
    private short accY;
    private short offX;
    private short offY;
    /**
     * Passed to FrameSet as the animation index, with state[0] as the frame within it.
     */
    private short curFrame;
    private short startFrame;
    private short baseFrame;
    private Sprite owner;
    private boolean fromPlayer;
    private FrameSet frames;

    /**
     * Role targets take a third of damage with integer division, so damage 10 deals
     * 3. Targets in state 1 take nothing. Unless flag 2 is set, the first hit restarts the
     * animation at startFrame and enters phase 2, so only flag 2 actors keep hitting.
     */
    private void hitTarget(Sprite sprite) {
        if (sprite.state != 1) {
            if (sprite instanceof Role) {
                sprite.adjustEnergy(-(damage / 3));
            } else {
                sprite.adjustEnergy(-damage);
            }

            if (phase != 2 && !hasFlag(2)) {
                reset(startFrame);
                phase = 2;
            }
        }
    }

    /**
     * Definition row columns: 0 launch mode, 1 frame set index in GameData.chunks, 2 base
     * animation, 3 base damage, 4 angle, 5 speed, 6 hit animation, 7 and 8 acceleration, 9 and 10
     * offset, 11 flags, 12 delay.
     */
    public static void spawn(Sprite sprite, short actorType, boolean fromPlayer) {
        short[][] actorDefs = LevelData.sprites[actorType];
        // -1 means not yet aimed; the first mode-1 row computes it once, so every mode-1 row in
        // this call fans out from the same direction.
        int refDirection = -1;

        for (byte i = 0; i < actorDefs.length; i++) {
            short[] actorDef = actorDefs[i];
            Actor actor = new Actor();
            actor.owner = sprite;
            actor.fromPlayer = fromPlayer;
            actor.frames = GameData.chunks[actorDef[1]];
            // The owner's energy[4] adds to the row's damage, e.g. 5 + 3 = 8.
            actor.damage = (short) (actorDef[3] + sprite.energy[4]);
            actor.baseFrame = actorDef[2];
            actor.startFrame = actorDef[6];
            actor.delay = actorDef[12];
            actor.offX = actorDef[9];
            actor.offY = actorDef[10];
            actor.accX = actorDef[7];
            actor.accY = actorDef[8];
            actor.flags = actorDef[11];
            // With flag 1 the actor starts on the animation just before baseFrame, and the phase-1
            // update switches to baseFrame when that one first loops.
            actor.curFrame = (actor.flags & 1) == 0 ? actor.baseFrame : (short) (actor.baseFrame - 1);
            actor.phase = 1;
            actor.state = new byte[2];
            // The second argument is 139 for player-sourced actors and 89 for others.
            actor.handle = (short) CGame.addEntity(actor, fromPlayer ? 139 : 89);

            // Mode 0 launches from the owner at the row's angle, mode 1 aims at the current role
            // plus the row's angle, and mode 6 starts at the camera origin plus 120, 200. Modes 0
            // and 6 add scrollSpeed to velY so the shot keeps pace with the scroll; any other mode
            // leaves position and velocity at zero.
            switch (actorDef[0]) {
                case 0:
                    actor.x = (short) (actor.offX + sprite.x);
                    actor.y = (short) (actor.offY + sprite.y);
                    actor.velX = (short) DrawUtil.scaledCos(actorDef[5], actorDef[4]);
                    actor.velY = (short) DrawUtil.scaledSin(actorDef[5], actorDef[4]);
                    actor.velY += CGame.scrollSpeed;
                    break;
                case 1:
                    actor.x = (short) (actor.offX + sprite.x);
                    actor.y = (short) (actor.offY + sprite.y);
                    if (refDirection < 0) {
                        // The aim point is 60 units below the role's y value.
                        refDirection = DrawUtil.angleOf(
                            CGame.currentRole.x - actor.x,
                            CGame.currentRole.y - actor.y - 60
                        );
                    }

                    int angle = refDirection + actorDef[4];
                    // A single subtraction wraps sums up to 719, e.g. 350 + 30 = 380 becomes 20.
                    if (angle >= 360) {
                        angle -= 360;
                    }

                    actor.velX = (short) DrawUtil.scaledCos(actorDef[5], angle);
                    actor.velY = (short) DrawUtil.scaledSin(actorDef[5], angle);
                    break;
                case 6:
                    actor.x = (short) (actor.offX + CGame.cameraX + 120);
                    actor.y = (short) (actor.offY + CGame.cameraY + 200);
                    actor.velX = (short) DrawUtil.scaledCos(actorDef[5], actorDef[4]);
                    actor.velY = (short) DrawUtil.scaledSin(actorDef[5], actorDef[4]);
                    actor.velY += CGame.scrollSpeed;
            }

            // The box array must exist before applyMove writes into it.
            actor.bounds = new short[4];
            actor.applyMove();
        }
    }

    private final void reset(short startFrame) {
        this.curFrame = startFrame;
        this.state[1] = 0;
        this.state[0] = 0;
        this.age = 0;
    }

    /**
     * Edges compare inclusively, so boxes that only touch count as overlapping.
     */
    private boolean overlaps(Sprite sprite) {
        return this.bounds[0] <= sprite.bounds[2]
            && sprite.bounds[0] <= this.bounds[2]
            && this.bounds[1] <= sprite.bounds[3]
            && sprite.bounds[1] <= this.bounds[3];
    }

    private final void applyMove() {
        // getBox copies the frame's box relative to the actor's origin; the four additions move it
        // into world coordinates.
        this.frames.getBox((byte) 1, this.curFrame, this.state[0], this.bounds);
        this.bounds[0] += this.x;
        this.bounds[1] += this.y;
        this.bounds[2] += this.x;
        this.bounds[3] += this.y;
    }

    public final void update() {
        // While delayed, the actor does not age, hit or get culled; it only drifts with the scroll
        // and keeps its box current.
        if (this.delay > 0) {
            this.delay--;
            this.y += CGame.scrollSpeed;
            this.applyMove();
        } else {
            this.age++;
            this.updateFrame();
            // Leaving the camera removes the actor whatever its phase.
            if (!DrawUtil.intersects(this.bounds, CGame.cameraBounds)) {
                this.remove();
            } else {
                switch (this.phase) {
                    case 1:
                        // The actor keeps flying while its animation has not looped, or for good
                        // with flag 16; otherwise it is removed once the animation wraps.
                        if (this.hasFlag(16) || !this.isIdle()) {
                            if (this.hasFlag(1) && this.isIdle()) {
                                this.reset(this.baseFrame);
                            }

                            this.move();
                            if (this.fromPlayer) {
                                // Player shots scan the whole draw list back to front and can hit
                                // several targets in one tick; the scan continues after a hit that
                                // switches to phase 2.
                                for (int i = CGame.drawableCount - 1; i >= 0; i--) {
                                    Sprite sprite = CGame.gameObjects[CGame.drawOrder[i]];
                                    if (sprite.hasMoveFlag(1) && this.overlaps(sprite)) {
                                        this.hitTarget(sprite);
                                    }
                                }
                            } else if (this.overlaps(CGame.currentRole)) {
                                this.hitTarget(CGame.currentRole);
                            }
                        } else {
                            this.remove();
                        }
                        break;
                    case 2:
                        // In phase 2 the actor lives until the hit animation loops once.
                        if (this.isIdle()) {
                            this.remove();
                        }
                }
            }
        }
    }

    public final void paint(Graphics g) {
        if (this.delay > 0) {
            this.delay--;
        } else {
            this.frames.drawFrame(
                g, this.curFrame, this.state[0], this.x - CGame.cameraX, this.y - CGame.cameraY, false
            );
            // Sound 2 plays only on frames whose action short is non-zero with flag value 3.
            if (this.frames.hasFrameAction(this.curFrame, this.state[0])
                && this.frames.frameFlags(this.curFrame, this.state[0]) == 3
                && SoundManager.enabled) {
                SoundManager.playLoop((byte) 2);
            }
        }
    }

    public final boolean isIdle() {
        return this.age > 0 && this.state[0] == 0 && this.state[1] == 0;
    }

    public final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    /**
     * The arrays are nulled here, so the actor must not be updated or painted after this call.
     */
    public final void remove() {
        this.bounds = null;
        this.frames = null;
        this.state = null;
        CGame.removeEntity(this.handle);
    }

    public final void move() {
        // Flag 4 pins the actor to its owner's position plus offset and ignores velocity.
        if (this.hasFlag(4)) {
            this.x = (short) (this.owner.x + this.offX);
            this.y = (short) (this.owner.y + this.offY);
        } else {
            this.x += this.velX;
            this.y += this.velY;
            // Velocity changes after the position step, e.g. velX 2 and accX 1 move it 2 this tick
            // and 3 the next.
            this.velX += this.accX;
            this.velY += this.accY;
        }

        this.applyMove();
    }

    public final void updateFrame() {
        this.frames.advanceAnim(this.curFrame, this.state);
    }
}
