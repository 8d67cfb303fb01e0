/*
 * Keeps key state as bitmasks, one bit per logical key. Input arrives through queueKeys, which
 * adds bits to pendingKeys and pushes a snapshot into a six-slot ring queue. advance, called once
 * per frame, takes the oldest snapshot, or pendingKeys when the queue is empty, and derives the
 * held, newly pressed, released and repeated bits. The query methods read the result of the latest
 * advance.
 */
package unnamed;

public final class KeyState {
   public static int pendingKeys;
   private static int heldKeys;
   private static int pressedKeys;
   private static int releasedKeys;
   private static int repeatKeys;
   private static int lastPressed;
   private static int frameCounter;
   private static int queueHead;
   private static int queueTail;
   private static int[] keyQueue = new int[6];

   /**
    * Maps a key code to its bit, or 0 when unmapped. Some codes share a bit: 1 and 50 give 1, 2
    * and 56 give 2, 3 and 52 give 4, and 4 and 54 give 8. Every other code from 48 to 57 gets its
    * own bit.
    */
   public static int keyToMask(int keyCode) {
      int mask;
      switch(keyCode) {
      case -1:
         mask = 32768;
         break;
      case 0:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      default:
         mask = 0;
         break;
      case 1:
      case 50:
         mask = 1;
         break;
      case 2:
      case 56:
         mask = 2;
         break;
      case 3:
      case 52:
         mask = 4;
         break;
      case 4:
      case 54:
         mask = 8;
         break;
      case 5:
         mask = 16384;
         break;
      case 6:
         mask = 4096;
         break;
      case 7:
         mask = 8192;
         break;
      case 35:
         mask = 2048;
         break;
      case 42:
         mask = 1024;
         break;
      case 48:
         mask = 16;
         break;
      case 49:
         mask = 32;
         break;
      case 51:
         mask = 64;
         break;
      case 53:
         mask = 128;
         break;
      case 55:
         mask = 256;
         break;
      case 57:
         mask = 512;
      }

      return mask;
   }

   public static void reset() {
      heldKeys = 0;
      pressedKeys = 0;
      releasedKeys = 0;
      repeatKeys = 0;
      lastPressed = 0;
      frameCounter = 0;
      pendingKeys = 0;

      for(int i = 0; i < 6; i++) {
         keyQueue[i] = 0;
      }

      queueHead = queueTail = 0;
   }

   /**
    * Keeps only the four low bits, the ones shared by codes 1 to 4, in every state field and
    * queued snapshot, and clears the rest; value is not read.
    */
   public static void maskKeys(int value) {
      pressedKeys &= 15;
      heldKeys &= 15;
      releasedKeys &= 15;
      repeatKeys &= 15;
      lastPressed &= 15;
      frameCounter &= 15;
      pendingKeys &= 15;

      for(int i = 0; i < 6; i++) {
         keyQueue[i] &= 15;
      }

   }

   public static boolean hasPressed() {
      return pressedKeys != 0;
   }

   /**
    * One slot always stays empty so that a full queue can be told apart from an empty one, which
    * means at most five snapshots wait; when the queue is full the keys are dropped and false is
    * returned.
    */
   public static boolean enqueue(int keys) {
      boolean queued;
      if ((queueHead + 1) % 6 == queueTail) {
         queued = false;
      } else {
         keyQueue[queueHead] = keys;
         queueHead = (queueHead + 1) % 6;
         queued = true;
      }

      return queued;
   }

   public static void advance() {
      int keys;
      if (queueHead == queueTail) {
         keys = pendingKeys;
      } else {
         keys = keyQueue[queueTail];
         queueTail = (queueTail + 1) % 6;
      }

      // Example: held 1 and new keys 3 give pressed 2 and released 0.
      pressedKeys = ~heldKeys & keys;
      releasedKeys = heldKeys & ~keys;
      heldKeys = keys;
      ++frameCounter;
      // a second press of the same keys within 6 frames counts as a repeat
      if (pressedKeys != 0) {
         // Clearing lastPressed makes a third identical press start a new count instead of
         // repeating again.
         if (lastPressed != 0 && frameCounter < 6 && lastPressed == pressedKeys) {
            repeatKeys = pressedKeys;
            lastPressed = 0;
         } else {
            frameCounter = 0;
            repeatKeys = 0;
            lastPressed = pressedKeys;
         }
      } else if (repeatKeys != 0) {
         // A repeat lasts only for the frame in which it was detected.
         repeatKeys = 0;
      }

   }

   /**
    * pendingKeys keeps growing with each call, and this class only clears it in reset or trims it
    * in maskKeys, so queued snapshots carry every bit seen since then.
    */
   public static final void queueKeys(int keys) {
      pendingKeys |= keys;
      enqueue(pendingKeys);
   }

   public static boolean isHeld(int mask) {
      return (heldKeys & mask) != 0;
   }

   /**
    * A mask of 0 asks whether nothing was newly pressed this frame; any other mask asks whether
    * one of its bits was.
    */
   public static boolean isPressed(int mask) {
      return mask == 0 && pressedKeys == 0 ? true : (pressedKeys & mask) != 0;
   }
}
