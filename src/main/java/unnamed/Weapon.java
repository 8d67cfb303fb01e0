/*
 * A spawner attached to an owner sprite that fires a row of LevelData.layouts when that row's
 * timer runs out. After a spawn it switches to stage 1, whose frame comes from frameTable, and
 * returns to stage 0 once both animation cells are back to zero. render draws the current frame
 * from the chunk given in column 3 of the layout's first row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Weapon {
   private static short[][] frameTable = new short[][]{{0, 0, 0, 1, 2, 1, 2, 1, 2}, {3, 3, 3, 4, 5, 4, 5, 4, 5}};
   public byte variant;
   private Sprite owner;
   public short typeId;
   private byte[] cells;
   private short[] timers;
   private byte counter;
   public short spriteChunk;
   private byte stage;
   public short frame;

   public static final Weapon create(short typeId, Sprite owner) {
      Weapon weapon = new Weapon();
      weapon.owner = owner;
      // Timers start at zero, so every row fires on the first update.
      weapon.timers = new short[LevelData.layouts[typeId].length];
      weapon.spriteChunk = LevelData.layouts[typeId][0][3];
      weapon.typeId = typeId;
      weapon.cells = new byte[2];
      return weapon;
   }

   private final void setStage(byte stage) {
      this.stage = stage;
      // variant indexes a frameTable column and must stay between 0 and 8.
      this.frame = frameTable[this.stage][this.variant];
      this.cells[0] = 0;
      this.cells[1] = 0;
   }

   /**
    * In stage 0, each row's timer counts down. On expiry the weapon spawns the type in column 0
    * and reloads the timer from column 1. Stage 1 returns to 0 once at least one update has passed
    * and both cells are zero.
    */
   public final void update() {
      switch(this.stage) {
      case 0:
         // Several rows can fire in one update, and each one resets the stage and counter again.
         for(int i = this.timers.length - 1; i >= 0; i--) {
            if (this.timers[i] <= 0) {
               short spawnType = LevelData.layouts[this.typeId][i][0];
               Actor.spawn(this.owner, spawnType, true);
               this.timers[i] = LevelData.layouts[this.typeId][i][1];
               this.setStage((byte)1);
               this.counter = 0;
            } else {
               this.timers[i]--;
            }
         }

         return;
      case 1:
         if (this.counter++ > 0 && this.cells[1] == 0 && this.cells[0] == 0) {
            this.setStage((byte)0);
         }
      default:
      }
   }

   public final void render(Graphics graphics, int x, int y) {
      GameData.chunks[this.spriteChunk].drawAnim(graphics, this.frame, this.cells, x, y, false);
   }

   /**
    * After release, update and render would dereference null arrays, so the object must not be
    * used again.
    */
   public final void release() {
      this.owner = null;
      this.timers = null;
      this.cells = null;
   }
}
