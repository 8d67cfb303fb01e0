/*
 * Drives one menu screen whose entries are the TileMap cells of row index, with state as the entry
 * drawn through drawCell. Key presses become actions through GameMenu.layoutTable. open resets
 * every cell and clears finished. drawUntilDone draws each cell through drawCellIfVisible until
 * all of them return true, then marks the screen finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
   private static final int[] flagMasks = new int[]{1, 2, 4, 8, 20608, 8192};
   public byte depth;
   public boolean finished;
   public byte state;
   public byte parent;
   private byte phase = 0;
   public byte index;
   private byte[] childScreens;

   public MenuScreen(short index) {
      this.index = (byte)index;
      this.childScreens = Lookup.table[index];
   }

   /**
    * Columns 0 to 5 of the layout row hold the action for each entry of flagMasks, checked in
    * order so the first matching mask wins, and -101 means no mapped key. With no new press, -101
    * is returned while any bit of 16512 is held, else -1.
    */
   public final byte currentAction() {
      if (!KeyState.isPressed(0)) {
         for(byte i = 0; i < flagMasks.length; i++) {
            if (KeyState.isPressed(flagMasks[i])) {
               return GameMenu.layoutTable[this.index][this.state][i];
            }
         }

         return -101;
      } else {
         return (byte)(KeyState.isHeld(16512) ? -101 : -1);
      }
   }

   /**
    * Column 6 of the current layout row indexes childScreens.
    */
   public final byte childScreen(byte value) {
      return this.childScreens[GameMenu.layoutTable[this.index][this.state][6]];
   }

   public final void open() {
      this.finished = false;

      for(short i = 0; i < TileMap.cells[this.index].length; i++) {
         TileMap.resetState(this.index, i);
      }

   }

   public final void setState(byte state) {
      this.state = state;
   }

   public final void draw(Graphics graphics) {
      for(short i = 0; i < TileMap.cells[this.index].length; i++) {
         if (i == this.state) {
            TileMap.drawCell(graphics, this.index, this.state);
         } else {
            TileMap.drawSelectedCell(graphics, this.index, i);
         }
      }

   }

   public final void drawUntilDone(Graphics graphics) {
      boolean allDone = true;

      for(short i = 0; i < TileMap.cells[this.index].length; i++) {
         if (this.finished) {
            if (i == this.state) {
               TileMap.drawCell(graphics, this.index, this.state);
            } else {
               TileMap.drawCellIfVisible(graphics, this.index, i, true);
            }
         } else {
            // &= does not short-circuit, so every cell is still drawn after one returns false.
            allDone &= TileMap.drawCellIfVisible(graphics, this.index, i, false);
         }
      }

      this.finished = allDone;
   }
}
