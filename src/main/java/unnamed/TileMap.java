package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
	private static FrameSet frameSet;
	private static String[] labels;
	private static byte[][] cellStates;
	private static short[][] frames;
	public static short[][][] cells;
	// text anchors by cell column 13: top left, top centre, top right, then middle left, centre
	// and middle right
	private static int[] colors = { 20, 17, 24, 6, 3, 10 };

	private static int getColorIndex(int layer, int i) {
		return colors[cells[layer][i][13]];
	}
	
	public static short getCenterX(int layer, int i) {
		return (short)(cells[layer][i][9] + (cells[layer][i][11] >> 1));
	}
	
	public static final void resetState(int layer, int i) {
	    if (cells[layer][i][2] >= 0) {
	    	short frameretriever = cells[layer][i][3];
	    	cellStates[frameretriever][0] = 0;
	    	cellStates[frameretriever][1] = 0;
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
	
	public static final void load(String s) {
		try {
			DataInputStream stream = new DataInputStream(DrawUtil.openResource(s));
			readLabels(stream);
			readCells(stream);
			{
				GameData.loadChunk((short) 1);
				frameSet = GameData.chunks[1];

				if (cellStates == null) {								
					// one animation state (frame, step) per frame set entry
					int[] is = { frameSet.count, 2 };
					cellStates = (byte[][]) Array.newInstance(Byte.TYPE, is);
				}
				stream.close();
			}
		} catch (Exception exception) {
		    exception.printStackTrace();
		}
	}
	
	   public static void drawOverlay(Graphics graphics, int i, int i3, short[] bounds) {
		int i2 = (short)(bounds[0] + (bounds[2] >> 1));
		int i4 = (short)(bounds[1] + (bounds[3] >> 1));
		short frameretriever = cells[7][i3][3];
		short flagset = cells[7][i3][4];
    	if (flagset == -1) {
			frameSet.drawAnim(graphics, frameretriever, cellStates[frameretriever], i2, i4, false);
	    } else {
    		frameSet.drawFrame(graphics, frameretriever, flagset, i2, i4, false);
	    }
	}
	   
	public static void drawCell(Graphics graphics, short i, int i3) {
		short frameretriever = cells[i][i3][16];
		short flagset = cells[i][i3][4];
		if (cells[i][i3][15] >= 0) {
			short[] bounds = getBounds(i, i3);
			int i2 = bounds[0];
			int i4 = bounds[1];
			i2 = i2 + (bounds[2] >> 1);
			i4 = i4 + (bounds[3] >> 1);

			if (flagset == -1) {
				frameSet.drawAnim(graphics, frameretriever, cellStates[frameretriever], i2, i4, false);
			} else {
				frameSet.drawFrame(graphics, frameretriever, flagset, i2, i4, false);
			}
		}
		if (cells[i][i3][8] >= 0) {
	    	GameMenu.drawScrollingText(graphics, labels[cells[i][i3][8]], i, i3, getColorIndex(i, i3), 0x00FFFF00);
	    }
	}
	
	public static void drawSelectedCell(Graphics graphics, short i, short i3) {
		if (i3 == -1) {
			System.out.println("");
		} else {
			if (cells[i][i3][2] >= 0) {
				short frameretriever = cells[i][i3][3];
				short flagset = cells[i][i3][4];
				if (cells[i][i3][2] >= 0) {
		   			short[] bounds = getBounds(i, i3);
		   			int i2 = bounds[0];
		   			int i4 = bounds[1];
		   			i2 = i2 + (bounds[2] >> 1);
		   			i4 = i4 + (bounds[3] >> 1);
					   if (flagset == -1) {
						   frameSet.drawAnim(graphics, frameretriever, cellStates[frameretriever], i2, i4, false);
					   } else {
						   frameSet.drawFrame(graphics, frameretriever, flagset, i2, i4, false);
					   }
				   }
		   }
		    if (cells[i][i3][8] >= 0) {
				   GameMenu.drawScrollingText(graphics, labels[cells[i][i3][8]], i, i3, getColorIndex(i, i3), 0x0000BBFF);
			   }
		}
	}

	// Draws one step of the cell; returns false while its animation is still running.
	public static boolean drawStep(Graphics graphics, int i, int i3) {
		boolean flag;
		int i4;
		short frameretriever = cells[i][i3][3];
		short flagset = cells[i][i3][4];
		if (cells[i][i3][2] < 0) {
			flag = false;
		} else {
           	short[] bounds = getBounds(i, i3);
        	int i2 = bounds[0];
        	i4 = bounds[1];
        	i2 = i2 + (bounds[2] / 2);
        	i4 = i4 + (bounds[3] / 2);
			if (flagset < 0) {
				frameSet.drawFrame(graphics, frameretriever, cellStates[frameretriever][0], i2, i4, false);

				if (cellStates[frameretriever][0] < frameSet.frameTotal(frameretriever) - 1
						|| cellStates[frameretriever][1] < frameSet.frameSize(frameretriever, cellStates[frameretriever][0]) - 1) {
					frameSet.advanceAnim(frameretriever, cellStates[frameretriever]);
					flag = false;
				} else {
					return true;
				}

			} else {
				frameSet.drawFrame(graphics, frameretriever, flagset, i2, i4, false);
				return true;
			}							
		}
		return flag;
	}
	
    public static boolean drawCellIfVisible(Graphics graphics, short i, short i3, boolean flag) {
        if (i3 == -1) {
            System.out.println("");
            return true;
        } else if (cells[i][i3][2] >= 0 && !drawStep(graphics, i, i3)) {
            return false;
        } else {
            if (flag && cells[i][i3][8] >= 0) {
            	GameMenu.drawScrollingText(graphics, labels[cells[i][i3][8]], i, i3, getColorIndex(i, i3), 0x0000BBFF);
            }
            return true;
        }
    }

    public static short[] getBounds(int i, int i2) {
        short[] bounds = new short[4];
        if (i2 >= cells[i].length) bounds = null;
        else System.arraycopy(cells[i][i2], 9, bounds, 0, 4);
        return bounds;
    }

    public static short getDefaultWidth(int i, int i2) {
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
        	  cells[i][i1][9] = cells[i][i1][9];
        	  cells[i][i1][10] = cells[i][i1][10]+=40;
          }
          GameMenu.createScreens(cells);
     }
   }
   
   public static short getCenterY(int layer, int i) {
	   return (short)(cells[layer][i][10] + (cells[layer][i][12] >> 1));
   }
   
   public static short getFlags(int layer, int i) {
	   return cells[layer][i][14];
   }
}
