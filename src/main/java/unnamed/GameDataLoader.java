/*
 * Reads the packed table resource /bin/gameData.bin into static arrays that other code indexes by
 * record number. load opens the stream and steps past a header of section offsets. It then calls
 * one loader per section in the exact order the sections sit in the file, because each loader
 * reads on from where the previous one stopped. Each loader reads a record count, then for each
 * record some UTF strings, a fixed block of shorts and length-prefixed short arrays. loadItems
 * also groups items into chains through a link column and copies each head's strings onto the
 * items that follow it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameDataLoader {
   private static int nameCount;
   private static String[] names;
   public static String[][] objectInfo;
   /**
    * One row of 12 shorts per item; column 2 holds the index of the next item in its chain, or -1
    * for none.
    */
   public static short[][] itemRecords;
   /**
    * Indexed [scene][part][4]; rows past the part total read for a scene stay zero.
    */
   public static short[][][] statCoefficients;
   /**
    * Number of entries in names, and the most coefficient rows a scene may supply.
    */
   private static int partCount;
   private static String[] labels;
   public static String[][] actorInfo;
   public static short[][] itemBonuses;
   private static int spriteCount;
   private static String[] tags;
   private static String[][] itemInfo;
   public static short[][] sceneParams;
   private static int objectCount;
   private static String[] objectTags;
   private static String[][] regionNames;
   /**
    * Four shorts per sprite, read right after its tag in loadNames.
    */
   private static short[][] rects;
   private static int entityCount;
   private static String[][] stageNames;
   private static short[][] stageShapes;
   private static String[][] tileInfo;
   private static short[][] tileData;
   private static String[][] mapInfo;
   /**
    * One array per chain of items, head first, filled by loadItems.
    */
   private static short[][] linkGroups;
   private static short[][] objectData;
   private static short[][] objectFrames;
   private static short[][] objectBoxes;
   private static short[][] actorData;
   private static short[][] actorFrames;
   private static short[][] actorBoxes;
   private static short[][] regionShapes;
   private static short[][] regionBoxes;
   private static short[][] sceneData;
   private static short[][] sceneBoxes;
   private static short[][] sceneFrames;
   private static short[][] effectData;
   private static short[][] effectFrames;
   private static short[][] effectBoxes;
   private static short[][] effectExtra;
   private static short[][] triggerData;
   private static short[][] triggerFrames;
   private static short[][] triggerBoxes;

   public static void load() {
      // Taken before the stream opens, so the later difference covers only the loading.
      long freeMemory = Runtime.getRuntime().freeMemory();

      try {
         DataInputStream stream = new DataInputStream(DrawUtil.openResource("/bin/gameData.bin"));
         // The header holds a signed count byte, then count + 1 offsets; a count of 8 gives 9
         // ints, 36 bytes, after the count byte.
         int sectionCount = stream.readByte();
         int[] sectionOffsets = new int[sectionCount + 1];

         // The offsets are only read to move past the header; the loaders that follow read the
         // sections back to back.
         for(int i = 0; i < sectionOffsets.length; i++) {
            sectionOffsets[i] = stream.readInt();
         }

         // loadNames must run before loadScenes, because partCount sizes the second dimension of
         // statCoefficients.
         loadNames(stream);
         loadItems(stream);
         loadObjects(stream);
         loadActors(stream);
         loadRegions(stream);
         loadScenes(stream);
         loadEffects(stream);
         loadTriggers(stream);
         stream.close();
      } catch (Exception e) {
         // Any read failure, including a truncated resource, ends loading early, and sections not
         // yet reached keep their earlier values, which are null on a first call.
         e.printStackTrace();
      }

      // memory taken by the loaded data, in kilobytes
      freeMemory -= Runtime.getRuntime().freeMemory();
      String label = "GameData Mem :";
      String used = String.valueOf(freeMemory / 1024L);
      (new StringBuffer()).append(label).append(used).append("k").toString();
   }

   /**
    * Reads four string lists in order: names, labels, tags, and sprite tags with their rectangles.
    * Each list is preceded by a signed count byte, so it holds at most 127 entries.
    */
   private static void loadNames(DataInputStream stream) throws IOException {
      // unused leading byte
      stream.readByte();
      names = new String[partCount = stream.readByte()];

      for(int i = 0; i < partCount; i++) {
         names[i] = stream.readUTF();
      }

      labels = new String[stream.readByte()];

      for(int i = 0; i < labels.length; i++) {
         labels[i] = stream.readUTF();
      }

      tags = new String[nameCount = stream.readByte()];

      for(int i = 0; i < nameCount; i++) {
         tags[i] = stream.readUTF();
      }

      objectTags = new String[spriteCount = stream.readByte()];
      rects = new short[spriteCount][4];

      // Each sprite record is a UTF tag followed by four shorts.
      for(int i = 0; i < spriteCount; i++) {
         objectTags[i] = stream.readUTF();
         rects[i][0] = stream.readShort();
         rects[i][1] = stream.readShort();
         rects[i][2] = stream.readShort();
         rects[i][3] = stream.readShort();
      }
   }

   /**
    * Reads a signed length byte and then that many shorts, so a length byte of 3 consumes 1 + 6
    * bytes. A negative length throws NegativeArraySizeException, which load catches.
    */
   private static short[] readShortArray(DataInputStream stream) throws IOException {
      byte length = stream.readByte();
      short[] values = new short[length];

      for(int i = 0; i < length; i++) {
         values[i] = stream.readShort();
      }

      return values;
   }

   /**
    * Reads the item records and then links them into chains. Each record is three UTF strings, 12
    * shorts and three variable arrays: a byte-counted one into stageShapes, a byte-counted one
    * into itemBonuses and a doubled-length one into tileData.
    */
   private static void loadItems(DataInputStream stream) throws IOException {
      byte rawCount = stream.readByte();
      // Unlike the other sections, the item count is read as unsigned: a raw byte of -56 becomes
      // 200, so up to 255 items fit.
      int count = rawCount < 0 ? rawCount & 255 : rawCount;
      itemInfo = new String[count][3];
      itemRecords = new short[count][12];
      stageShapes = new short[count][];
      tileData = new short[count][];
      itemBonuses = new short[count][];
      Vector indices = new Vector();

      for(int item = 0; item < count; item++) {
         indices.addElement(String.valueOf(item));
         itemInfo[item][0] = stream.readUTF();
         itemInfo[item][1] = stream.readUTF();
         itemInfo[item][2] = stream.readUTF();
         itemRecords[item][0] = stream.readShort();
         itemRecords[item][1] = stream.readShort();
         itemRecords[item][2] = stream.readShort();
         itemRecords[item][3] = stream.readShort();
         itemRecords[item][4] = stream.readShort();
         itemRecords[item][5] = stream.readShort();
         itemRecords[item][6] = stream.readShort();
         itemRecords[item][7] = stream.readShort();
         itemRecords[item][8] = stream.readShort();
         itemRecords[item][9] = stream.readShort();
         itemRecords[item][10] = stream.readShort();
         itemRecords[item][11] = stream.readShort();
         stageShapes[item] = readShortArrayBytes(stream);
         itemBonuses[item] = readShortArray(stream);
         tileData[item] = readDoubledShortArray(stream);
      }

      // an item is a chain head unless another item links to it through column 2
      boolean[] isHead = new boolean[count];

      for(int i = 0; i < count; i++) {
         isHead[i] = true;
      }

      // Subtracting one per linked item gives the number of heads, however many links reach it.
      // Example: three items with 0->2, 1->-1 and 2->-1 give two groups, {0, 2} and {1}.
      int groupCount = count;

      short link;
      for(int i = 0; i < count; i++) {
         link = itemRecords[i][2];
         // A link is used directly as an index, so any value other than -1 outside 0..count-1
         // throws ArrayIndexOutOfBoundsException.
         if (link != -1) {
            if (isHead[link])
               groupCount--;
            isHead[link] = false;
         }
      }

      linkGroups = new short[groupCount][];
      int group = 0;

      // Walks from each head along column 2 until -1, collecting indices as strings in a Vector.
      for(int head = 0; head < count; head++) {
         if (isHead[head]) {
            Vector chain = new Vector();
            chain.addElement(String.valueOf(head));

            for(link = itemRecords[head][2]; link != -1; link = itemRecords[link][2]) {
               // Stops when a chain revisits an index: with 0->1, 1->2 and 2->1, the chain from 0
               // is {0, 1, 2} and the walk ends on the second visit to 1. Items that lie only on a
               // loop reached from no head belong to no group.
               if (chain.contains(String.valueOf(link))) {
                  System.out.println(">>Error! \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0771\u0f2d\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u077c\ufffd\u01f5\ufffd\u04bb\ufffd\ufffdj!\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                  break;
               }

               chain.addElement(String.valueOf(link));
            }

            // Converts the collected strings back to shorts in walk order, so element 0 is always
            // the head.
            linkGroups[group] = new short[chain.size()];

            for(int i = 0; i < chain.size(); i++) {
               linkGroups[group][i] = Short.parseShort((String)chain.elementAt(i));
            }

            group++;
         }
      }

      // linked items share the first two strings of their chain head
      for(int g = 0; g < linkGroups.length; g++) {
         // Starts at 1 so the head keeps its own strings; the third string stays per item.
         for(int i = 1; i < linkGroups[g].length; i++) {
            itemInfo[linkGroups[g][i]][0] = itemInfo[linkGroups[g][0]][0];
            itemInfo[linkGroups[g][i]][1] = itemInfo[linkGroups[g][0]][1];
         }
      }
   }

   /**
    * Reads a length byte and doubles it before reading, so the array holds pairs: a byte of 3
    * gives 6 shorts. The shift is done in int, so a byte of 100 yields 200 shorts.
    */
   private static short[] readDoubledShortArray(DataInputStream stream) throws IOException {
      int length = stream.readByte() << 1;
      short[] values = new short[length];

      for(int i = 0; i < length; i++) {
         values[i] = stream.readShort();
      }

      return values;
   }

   /**
    * Each object has three UTF strings, nine shorts, a byte-counted frame array and a byte-counted
    * box array.
    */
   private static void loadObjects(DataInputStream stream) throws IOException {
      objectInfo = new String[objectCount = stream.readByte()][3];
      objectData = new short[objectCount][9];
      objectFrames = new short[objectCount][];
      objectBoxes = new short[objectCount][];

      for(int i = 0; i < objectCount; i++) {
         objectInfo[i][0] = stream.readUTF();
         objectInfo[i][1] = stream.readUTF();
         objectInfo[i][2] = stream.readUTF();
         objectData[i][0] = stream.readShort();
         objectData[i][1] = stream.readShort();
         objectData[i][2] = stream.readShort();
         objectData[i][3] = stream.readShort();
         objectData[i][4] = stream.readShort();
         objectData[i][5] = stream.readShort();
         objectData[i][6] = stream.readShort();
         objectData[i][7] = stream.readShort();
         objectData[i][8] = stream.readShort();
         objectFrames[i] = readShortArrayBytes(stream);
         objectBoxes[i] = readShortArray(stream);
      }
   }

   /**
    * Same layout as readShortArray: a signed length byte, then that many shorts.
    */
   private static short[] readShortArrayBytes(DataInputStream stream) throws IOException {
      byte length = stream.readByte();
      short[] values = new short[length];

      for(int i = 0; i < length; i++) {
         values[i] = stream.readShort();
      }

      return values;
   }

   /**
    * Each actor has three UTF strings, eight shorts, a byte-counted frame array and a
    * doubled-length box array read as pairs.
    */
   private static void loadActors(DataInputStream stream) throws IOException {
      actorInfo = new String[entityCount = stream.readByte()][3];
      actorData = new short[entityCount][8];
      actorFrames = new short[entityCount][];
      actorBoxes = new short[entityCount][];

      for(int i = 0; i < entityCount; i++) {
         actorInfo[i][0] = stream.readUTF();
         actorInfo[i][1] = stream.readUTF();
         actorInfo[i][2] = stream.readUTF();
         actorData[i][0] = stream.readShort();
         actorData[i][1] = stream.readShort();
         actorData[i][2] = stream.readShort();
         actorData[i][3] = stream.readShort();
         actorData[i][4] = stream.readShort();
         actorData[i][5] = stream.readShort();
         actorData[i][6] = stream.readShort();
         actorData[i][7] = stream.readShort();
         actorFrames[i] = readShortArray(stream);
         actorBoxes[i] = readDoubledShortArray(stream);
      }
   }

   /**
    * Each region has one UTF name and two arrays whose lengths are shorts rather than bytes; the
    * second slot of each regionNames row is not filled from the stream.
    */
   private static void loadRegions(DataInputStream stream) throws IOException {
      byte count = stream.readByte();
      regionNames = new String[count][2];
      regionShapes = new short[count][8];
      regionBoxes = new short[count][];

      for(int i = 0; i < count; i++) {
         regionNames[i][0] = stream.readUTF();
         short shapeLength = stream.readShort();
         // The row allocated with eight slots above is replaced by one of the length read here.
         regionShapes[i] = new short[shapeLength];

         for(int j = 0; j < shapeLength; j++) {
            regionShapes[i][j] = stream.readShort();
         }

         // The box length is doubled as in readDoubledShortArray, so a stored 4 gives 8 shorts.
         int boxLength = stream.readShort() << 1;
         regionBoxes[i] = new short[boxLength];

         for(int j = 0; j < boxLength; j++) {
            regionBoxes[i][j] = stream.readShort();
         }
      }
   }

   /**
    * Each scene has two UTF strings, 15 parameter shorts, a part list, five data shorts, a doubled
    * box array and a byte-counted frame array.
    */
   private static void loadScenes(DataInputStream stream) throws IOException {
      byte count = stream.readByte();
      stageNames = new String[count][2];
      statCoefficients = new short[count][partCount][4];
      sceneParams = new short[count][15];
      sceneData = new short[count][5];
      sceneBoxes = new short[count][];
      sceneFrames = new short[count][];

      for(int i = 0; i < count; i++) {
         stageNames[i][0] = stream.readUTF();
         stageNames[i][1] = stream.readUTF();
         sceneParams[i][0] = stream.readShort();
         sceneParams[i][1] = stream.readShort();
         sceneParams[i][2] = stream.readShort();
         sceneParams[i][3] = stream.readShort();
         sceneParams[i][4] = stream.readShort();
         sceneParams[i][5] = stream.readShort();
         sceneParams[i][6] = stream.readShort();
         sceneParams[i][7] = stream.readShort();
         sceneParams[i][8] = stream.readShort();
         sceneParams[i][9] = stream.readShort();
         sceneParams[i][10] = stream.readShort();
         sceneParams[i][11] = stream.readShort();
         sceneParams[i][12] = stream.readShort();
         sceneParams[i][13] = stream.readShort();
         sceneParams[i][14] = stream.readShort();
         // partTotal may be less than partCount, which leaves the remaining coefficient rows zero;
         // a value above partCount throws ArrayIndexOutOfBoundsException and stops the whole load.
         short partTotal = stream.readShort();

         for(int j = 0; j < partTotal; j++) {
            statCoefficients[i][j][0] = stream.readShort();
            statCoefficients[i][j][1] = stream.readShort();
            statCoefficients[i][j][2] = stream.readShort();
            statCoefficients[i][j][3] = stream.readShort();
         }

         sceneData[i][0] = stream.readShort();
         sceneData[i][1] = stream.readShort();
         sceneData[i][2] = stream.readShort();
         sceneData[i][3] = stream.readShort();
         sceneData[i][4] = stream.readShort();
         int boxLength = stream.readShort() << 1;
         sceneBoxes[i] = new short[boxLength];

         for(int j = 0; j < boxLength; j++) {
            sceneBoxes[i][j] = stream.readShort();
         }

         sceneFrames[i] = readShortArrayBytes(stream);
      }
   }

   /**
    * Each effect has two UTF strings, two shorts and three arrays, each preceded by a short length
    * rather than a byte.
    */
   private static void loadEffects(DataInputStream stream) throws IOException {
      byte count = stream.readByte();
      tileInfo = new String[count][2];
      effectData = new short[count][2];
      effectFrames = new short[count][];
      effectBoxes = new short[count][];
      effectExtra = new short[count][];

      for(int i = 0; i < count; i++) {
         tileInfo[i][0] = stream.readUTF();
         tileInfo[i][1] = stream.readUTF();
         effectData[i][0] = stream.readShort();
         effectData[i][1] = stream.readShort();
         short length = stream.readShort();
         effectFrames[i] = new short[length];

         int j;
         for(j = 0; j < length; j++) {
            effectFrames[i][j] = stream.readShort();
         }

         length = stream.readShort();
         effectBoxes[i] = new short[length];

         for(j = 0; j < length; j++) {
            effectBoxes[i][j] = stream.readShort();
         }

         length = stream.readShort();
         effectExtra[i] = new short[length];

         for(j = 0; j < length; j++) {
            effectExtra[i][j] = stream.readShort();
         }
      }
   }

   /**
    * Each trigger has two UTF strings, 16 shorts, a byte-counted frame array and a byte-counted
    * box array.
    */
   private static void loadTriggers(DataInputStream stream) throws IOException {
      byte count = stream.readByte();
      mapInfo = new String[count][2];
      triggerData = new short[count][16];
      triggerFrames = new short[count][];
      triggerBoxes = new short[count][];

      for(int i = 0; i < count; i++) {
         mapInfo[i][0] = stream.readUTF();
         mapInfo[i][1] = stream.readUTF();
         triggerData[i][0] = stream.readShort();
         triggerData[i][1] = stream.readShort();
         triggerData[i][2] = stream.readShort();
         triggerData[i][3] = stream.readShort();
         triggerData[i][4] = stream.readShort();
         triggerData[i][5] = stream.readShort();
         triggerData[i][6] = stream.readShort();
         triggerData[i][7] = stream.readShort();
         triggerData[i][8] = stream.readShort();
         triggerData[i][9] = stream.readShort();
         triggerData[i][10] = stream.readShort();
         triggerData[i][11] = stream.readShort();
         triggerData[i][12] = stream.readShort();
         triggerData[i][13] = stream.readShort();
         triggerData[i][14] = stream.readShort();
         triggerData[i][15] = stream.readShort();
         triggerFrames[i] = readShortArrayBytes(stream);
         triggerBoxes[i] = readShortArray(stream);
      }
   }
}
