/*
 * Runs an enemy sprite that either chases the current role or follows up to three path segments,
 * with optional repeats. load copies 12 path values from args starting at index 15 and picks the
 * mode. Each tick moves the enemy, then contact with the role sets state 1 and drains the role's
 * energy. onFinish awards score and coins and can clone a drop object.
 */
package unnamed;

import game.CGame;

public final class Enemy extends Sprite {
    private byte turnStep;

    @Override
    public final void onSpawn() {
        // pathData[2] indexes a linked object in CGame.gameObjects that spawns along with this
        // one; a negative value means none.
        if (this.pathData[2] >= 0) {
            CGame.gameObjects[this.pathData[2]].onSpawn();
        }

        this.setFlag(4096);
    }

    @Override
    public final void load(short[] args) {
        super.load(args);
        this.pathData = new short[12];
        System.arraycopy(args, 15, this.pathData, 0, 12);
        // Path mode: pathData[6..8] hold segment indices, pathData[9] a repeat count, and flag
        // 1024 marks path following as active.
        if (this.pathData[3] == 0) {
            this.turnStep = 0;
            this.pathIndex = this.pathData[6];
            this.setFlag(1024);
        }

        this.level = this.pathData[10];
        this.param = this.pathData[11];
        // Taken from animation 0's info record; in chase mode speed is the x step and maxSpeed the
        // y step.
        this.speed = GameData.chunks[this.setId].getSpeed(0);
        this.maxSpeed = GameData.chunks[this.setId].getMaxSpeed(0);
    }

    @Override
    public final boolean tick() {
        this.applyAction();
        // When the base tick reports true, only the box is refreshed: no movement and no contact
        // damage.
        if (super.tick()) {
            this.updateBounds();
        } else {
            int dx;
            int dy;
            if (this.pathData[3] != 0) {
                dx = CGame.currentRole.x - this.x;
                dy = CGame.currentRole.y - this.y;
                // Steps are fixed in size, so with dx 1 and speed 3 the enemy lands 2 past the
                // role and turns back next tick.
                if (dx != 0) {
                    this.x = (short)(this.x + (dx > 0 ? this.speed : -this.speed));
                }

                if (dy != 0) {
                    this.y = (short)(this.y + (dy > 0 ? this.maxSpeed : -this.maxSpeed));
                }
            } else {
                // pathData[4] at zero makes the enemy drift with the scroll as well.
                if (this.pathData[4] == 0) {
                    this.y += CGame.scrollSpeed;
                }

                if (this.hasFlag(1024) && this.stepPath(true)) {
                    // When a segment ends, skip to the next non-negative slot; with slots 5, -1, 9
                    // the step goes from 0 through 1 to 2 and picks path 9. A turnStep of 3 means
                    // the slots are used up.
                    do {
                        if (this.turnStep >= 3) {
                            break;
                        }

                        ++this.turnStep;
                    } while(this.pathData[this.turnStep + 6] < 0);

                    if (this.turnStep < 3) {
                        this.pathIndex = this.pathData[this.turnStep + 6];
                    } else if (this.pathData[9] != 0) {
                        --this.pathData[9];
                        this.turnStep = 0;
                        this.pathIndex = this.pathData[6];
                        this.stepPath(true);
                    } else {
                        this.clearFlag(1024);
                        this.updateFlags();
                    }
                }
            }

            this.updateBounds();
            // Contact drains half of energy[4], e.g. 7 >> 1 = 3.
            if (this.hasMoveFlag(1) && this.overlaps(CGame.currentRole)) {
                this.setState((byte)1);
                CGame.currentRole.adjustEnergy(-(this.energy[4] >> 1));
            }
        }

        return true;
    }

    @Override
    public final void onStateChange() {
        this.setAnimId(AnimTable.stateAnims[this.state][0]);
        if (this.canAct() && this.frameAction() == 3 && SoundManager.enabled) {
            SoundManager.playLoop((byte)2);
        }

    }

    @Override
    public final void onFinish() {
        this.idleTime = 0;
        // The reward needs a positive timer and isReady; energy[11] is added to both the extra
        // score and the role's coins.
        if (this.timer > 0 && this.isReady()) {
            CGame.extraScore += this.energy[11];
            CGame.currentRole.coins += this.energy[11];
            // pathData[5] is passed on to the clone's pathData[0]; values of 50 and up select
            // animation 0 and lower ones animation 1.
            if (this.pathData[5] > 0) {
                Sprite newObj = CGame.cloneObject(CGame.stageManager.dropTemplate, this.x, this.y, (byte)0);
                if (newObj != null) {
                    newObj.setFlag(16);
                    newObj.setFlag(8);
                    newObj.pathData[0] = this.pathData[5];
                    newObj.setAnimId(this.pathData[5] >= 50 ? (short)0 : (short)1);
                }
            }

            this.updateFlags();
        }

    }
}
