/*
 * Reads the size header of one map from /bin/map.bin. It steps past a table of header ints and a
 * table of per-map offsets, skips to the chosen map, and reads its pixel size and grid size. On a
 * read failure it prints the trace and returns null or a partly filled map.
 */
package unnamed;

import java.io.DataInputStream;

public final class MapData {
   public byte columns;
   public short cellCount;
   public byte rows;
   private short pixelWidth;
   private short pixelHeight;

   public static MapData load(byte mapIndex) {
      MapData map = null;

      short headerCount;
      try {
         DataInputStream stream = GameData.openStream("/bin/map.bin");
         map = new MapData();
         headerCount = (short)(stream.readByte() + 1);
         int[] headerValues = new int[headerCount];

         for(int i = 0; i < headerValues.length; i++) {
            headerValues[i] = stream.readInt();
         }

         int offsetCount = stream.readByte();
         offsetCount += 1;
         int[] offsets = new int[offsetCount];

         for(int i = 0; i < offsets.length; i++) {
            offsets[i] = stream.readInt();
         }

         // The skip is counted from the position just after the offset table.
         stream.skip(offsets[mapIndex]);
         map.pixelWidth = stream.readShort();
         map.pixelHeight = stream.readShort();
         map.columns = stream.readByte();
         map.rows = stream.readByte();
         // cellCount is pixelWidth times columns, truncated to a short.
         map.cellCount = (short)(map.pixelWidth * map.columns);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return map;
   }
}
