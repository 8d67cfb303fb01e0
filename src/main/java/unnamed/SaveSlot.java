/*
 * Holds one save slot: a kind, a label, a score and 15 item bytes that each start at -1.
 */
package unnamed;

public final class SaveSlot {
    public byte kind;
    public byte[] items = new byte[15];
    public short score = 0;
    public String label;
    public static short count;
    public static SaveSlot[] slots;

    public SaveSlot() {
        for(int i = 0; i < 15; ++i) {
            this.items[i] = -1;
        }

    }
}
