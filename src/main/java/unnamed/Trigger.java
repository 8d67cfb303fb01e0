/*
 * Drives an invisible sprite by category. Category 100 calls tryTrigger every tick; category 104
 * moves CGame.scrollSpeed one step per tick toward pathData[0] and calls updateFlags once they
 * match.
 */
package unnamed;

import game.CGame;

public final class Trigger extends Sprite {
    @Override
    public final void load(short[] args) {
        super.load(args);
        // category selects the behaviour. 104 needs pathData[0] as a target scroll speed. Other
        // values keep no path data.
        switch(this.category) {
            case 100:
            default:
                break;
            case 104:
                this.pathData = new short[2];
                System.arraycopy(args, 15, this.pathData, 0, 2);
        }

    }

    @Override
    public final boolean tick() {
        switch(this.category) {
            case 100:
                // Falls through to default and ends the case.
                this.tryTrigger();
            default:
                break;
            case 104:
                // E.g. speed 2 with target 5 goes 3, 4, 5, then calls updateFlags on the fourth
                // tick.
                if (CGame.scrollSpeed == this.pathData[0]) {
                    this.updateFlags();
                } else if (CGame.scrollSpeed < this.pathData[0]) {
                    ++CGame.scrollSpeed;
                } else {
                    --CGame.scrollSpeed;
                }
        }

        return true;
    }
}
