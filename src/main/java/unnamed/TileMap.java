/*
 * Loads a table of screen cells and their text labels from a resource stream, then draws the
 * cells' frames or animations and labels through a shared frame set. load must run first: it reads
 * the labels and frame lists, then the cells, then takes frame-set chunk 1 and sizes the animation
 * state table. Each cell is a row of 18 shorts in which fixed slots hold the draw gate, the
 * animation and frame ids, the label index, the bounds, the anchor index and the flags. Animation
 * progress is kept per animation id, so every cell that uses the same id shares one frame and step
 * pair.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
	private static FrameSet frameSet;
	private static String[] labels;
	/**
	 * Indexed by animation id; slot 0 is the current frame and slot 1 the step within it, as read
	 * and advanced in drawStep.
	 */
	private static byte[][] cellStates;
	private static short[][] frames;
	public static short[][][] cells;
	// text anchors by cell column 13: top left, top centre, top right, then middle left, centre
	// and middle right
	private static int[] anchors = { 20, 17, 24, 6, 3, 10 };

	private static int getAnchor(int layer, int cell) {
		return anchors[cells[layer][cell][13]];
	}
	
	public static short getCenterX(int layer, int cell) {
		// Adds half the width (slot 11) to the left edge (slot 9); for example x 10 and width 31
		// give 10 + 15 = 25.
		return (short)(cells[layer][cell][9] + (cells[layer][cell][11] >> 1));
	}
	
	public static final void resetState(int layer, int cell) {
	    // Only cells whose slot 2 is non-negative reset. Because the state belongs to the
	    // animation id, every cell sharing it restarts too.
	    if (cells[layer][cell][2] >= 0) {
	    	short anim = cells[layer][cell][3];
	    	cellStates[anim][0] = 0;
	    	cellStates[anim][1] = 0;
	    }
	}
	
	private static void readLabels(DataInputStream stream) throws IOException {			 
		short cellAmount = stream.readShort();
		labels = new String[cellAmount];
		frames = new short[cellAmount][];
		for (int i = 0; i < cellAmount; i++) {
			short frameAmount = stream.readShort();
			frames[i] = new short[frameAmount];
			for (int i1 = 0; i1 < frameAmount; i1++) {
				frames[i][i1] = stream.readShort();
			}
			String cellname = stream.readUTF();
			labels[i] = cellname;
		}
	}
	
	public static final void load(String path) {
		try {
			DataInputStream stream = new DataInputStream(DrawUtil.openResource(path));
			readLabels(stream);
			readCells(stream);
			{
				GameData.loadChunk((short) 1);
				frameSet = GameData.chunks[1];

				// The table is built only on the first load, so a later load keeps the existing
				// progress.
				if (cellStates == null) {								
					// one animation state (frame, step) per frame set entry
					cellStates = new byte[frameSet.count][2];
				}
				stream.close();
			}
		} catch (Exception exception) {
		    exception.printStackTrace();
		}
	}
	
	   public static void drawOverlay(Graphics graphics, int layer, int cell, short[] bounds) {
		// The centre comes from the bounds passed in, not from the cell's own slots.
		int x = (short)(bounds[0] + (bounds[2] >> 1));
		int y = (short)(bounds[1] + (bounds[3] >> 1));
		short anim = cells[7][cell][3];
		short frame = cells[7][cell][4];
    	if (frame == -1) {
			frameSet.drawAnim(graphics, anim, cellStates[anim], x, y, false);
	    } else {
    		frameSet.drawFrame(graphics, anim, frame, x, y, false);
	    }
	}
	   
	public static void drawCell(Graphics graphics, short layer, int cell) {
		short anim = cells[layer][cell][16];
		short frame = cells[layer][cell][4];
		// Slot 15 gates the image here, while slot 16, not slot 3, picks the animation.
		if (cells[layer][cell][15] >= 0) {
			short[] bounds = getBounds(layer, cell);
			int x = bounds[0];
			int y = bounds[1];
			x = x + (bounds[2] >> 1);
			y = y + (bounds[3] >> 1);

			if (frame == -1) {
				frameSet.drawAnim(graphics, anim, cellStates[anim], x, y, false);
			} else {
				frameSet.drawFrame(graphics, anim, frame, x, y, false);
			}
		}
		if (cells[layer][cell][8] >= 0) {
	    	GameMenu.drawScrollingText(graphics, labels[cells[layer][cell][8]], layer, cell, getAnchor(layer, cell), 0x00FFFF00);
	    }
	}
	
	public static void drawSelectedCell(Graphics graphics, short layer, short cell) {
		if (cell == -1) {
			System.out.println("");
		} else {
			if (cells[layer][cell][2] >= 0) {
				short anim = cells[layer][cell][3];
				short frame = cells[layer][cell][4];
				// This repeats the check on the enclosing line, so it always holds here.
				if (cells[layer][cell][2] >= 0) {
		   			short[] bounds = getBounds(layer, cell);
		   			int x = bounds[0];
		   			int y = bounds[1];
		   			x = x + (bounds[2] >> 1);
		   			y = y + (bounds[3] >> 1);
					   if (frame == -1) {
						   frameSet.drawAnim(graphics, anim, cellStates[anim], x, y, false);
					   } else {
						   frameSet.drawFrame(graphics, anim, frame, x, y, false);
					   }
				   }
		   }
		    if (cells[layer][cell][8] >= 0) {
				   GameMenu.drawScrollingText(graphics, labels[cells[layer][cell][8]], layer, cell, getAnchor(layer, cell), 0x0000BBFF);
			   }
		}
	}

	// Draws one step of the cell; returns false while its animation is still running.
	public static boolean drawStep(Graphics graphics, int layer, int cell) {
		boolean done;
		int y;
		short anim = cells[layer][cell][3];
		short frame = cells[layer][cell][4];
		if (cells[layer][cell][2] < 0) {
			done = false;
		} else {
           	short[] bounds = getBounds(layer, cell);
        	int x = bounds[0];
        	y = bounds[1];
        	x = x + (bounds[2] / 2);
        	y = y + (bounds[3] / 2);
			// A negative frame id means the cell animates. The stored frame is drawn, then the
			// state is advanced.
			if (frame < 0) {
				frameSet.drawFrame(graphics, anim, cellStates[anim][0], x, y, false);

				// Continues while either the frame is not the last one or the step is not the last
				// of its frame. For example, with 3 frames and frame 2 holding 4 steps, state (2,
				// 3) returns true.
				if (cellStates[anim][0] < frameSet.frameTotal(anim) - 1
						|| cellStates[anim][1] < frameSet.frameSize(anim, cellStates[anim][0]) - 1) {
					frameSet.advanceAnim(anim, cellStates[anim]);
					done = false;
				} else {
					return true;
				}

			} else {
				frameSet.drawFrame(graphics, anim, frame, x, y, false);
				return true;
			}							
		}
		return done;
	}
	
    public static boolean drawCellIfVisible(Graphics graphics, short layer, short cell, boolean withText) {
        if (cell == -1) {
            System.out.println("");
            return true;
        } else if (cells[layer][cell][2] >= 0 && !drawStep(graphics, layer, cell)) {
            return false;
        } else {
            if (withText && cells[layer][cell][8] >= 0) {
            	GameMenu.drawScrollingText(graphics, labels[cells[layer][cell][8]], layer, cell, getAnchor(layer, cell), 0x0000BBFF);
            }
            return true;
        }
    }

    public static short[] getBounds(int layer, int cell) {
        short[] bounds = new short[4];
        // Only an index past the end gives null; a negative index throws.
        if (cell >= cells[layer].length) bounds = null;
        else System.arraycopy(cells[layer][cell], 9, bounds, 0, 4);
        return bounds;
    }

    public static short getDefaultWidth(int layer, int cell) {
    	return cells[8][7][11];
    }

   private static void readCells(DataInputStream stream) throws IOException {
        short layertotal = stream.readShort();
        cells = new short[layertotal][][];
        for (int i = 0; i < layertotal; i++) {
         short celltotal = stream.readShort();
           cells[i] = new short[celltotal][];
          for (int i1 = 0; i1 < celltotal; i1++) {
        	 cells[i][i1] = new short[18];
        	 for (int i2 = 0; i2 < 18; i2++) {
        	  cells[i][i1][i2] = stream.readShort();
             }
        	  // Every cell's top edge (slot 10) is moved down by 40 as it is read.
        	  cells[i][i1][10] += 40;
          }
          // This runs after each layer is filled, so it is called once per layer with the whole
          // table.
          GameMenu.createScreens(cells);
     }
   }
   
   public static short getCenterY(int layer, int cell) {
	   // Mirrors getCenterX: the top edge (slot 10) plus half the height (slot 12).
	   return (short)(cells[layer][cell][10] + (cells[layer][cell][12] >> 1));
   }
   
   public static short getFlags(int layer, int cell) {
	   return cells[layer][cell][14];
   }
}
