/*
 * Reads count-prefixed records from a stream into the static table by id, keeping up to six range
 * values per record and skipping the other fields; the reads must follow the stream layout exactly
 * or every later record is misread.
 */
package unnamed;

import java.io.DataInputStream;

public final class ActorTable {
    public short rangeA,rangeB,rangeC,rangeD,rangeE,rangeF;
    public short state;
    public static ActorTable[] table=new ActorTable[127];
    public ActorTable(){
        // Short.MIN_VALUE marks a range as not loaded; rangeB and rangeD stay 0 instead.
        rangeC=rangeE= Short.MIN_VALUE;
        rangeF= Short.MIN_VALUE;
        rangeA= Short.MIN_VALUE ;
    }
    public static void loadTable(DataInputStream dis) {
        try {
            int size = dis.readShort();
            for (int i = 0; i < size; i++) {
                byte id=dis.readByte();
                dis.readByte();
                // Ids must lie in 0..126; a repeated id replaces the earlier entry.
                ActorTable.table[id]=new ActorTable();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                // Each optional block is read only when its flag byte is 1.
                if(dis.readByte()==1){
                    ActorTable.table[id].rangeA=dis.readShort();
                    dis.readByte();
                    ActorTable.table[id].rangeB=dis.readShort();
                }
                if(dis.readByte()==1){
                    ActorTable.table[id].rangeC=dis.readShort();
                    dis.readByte();
                    ActorTable.table[id].rangeD=dis.readShort();
                }
                if(dis.readByte()==1){
                    ActorTable.table[id].rangeE=dis.readShort();
                    dis.readShort();
                }
                if(dis.readByte()==1){
                    ActorTable.table[id].rangeF=dis.readShort();
                    dis.readShort();
                }
            }
        } catch (Throwable e) {
            // IOException and other checked exceptions propagate unchecked.
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
