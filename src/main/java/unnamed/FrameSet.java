/*
 * Parses a packed animation set from a stream, then draws and steps its animations. Each animation
 * has an info record index, a frame count and an offset into frameData, where every frame takes
 * two shorts. The first packs the piece index in bits 0-9 and the duration in ticks in bits 10-14;
 * the second is the frame action, with a flag value in bits 12-15. A piece is a run of parts in
 * partData, each naming a model module through packedKeys with a signed offset and a draw mode.
 * Callers keep a two-byte cursor of frame and tick that advanceAnim moves.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import lt.resource.GRAS;

public final class FrameSet {
    /**
     * Two bytes per piece; getBox reads the first, unsigned, as a box group index into boxes.
     */
    private byte[] pieceRefs;
    /**
     * High 16 bits give the model group id and low 16 bits the module id.
     */
    private int[] packedKeys;
    public short count;
    private byte[] infoIndex;
    private byte[] animFrames;
    private short[] frameBase;
    private short[] frameData;
    private short[] boxes;
    private short[] hitBoxes;
    /**
     * Start of each piece's parts in partData; subCounts gives how many parts follow.
     */
    private short[] partOffsets;
    private int[] partData;
    private byte[] subCounts;
    private short[][] refLists;
    private short[][] extraRefLists;
    public short[] mlgIds;
    private short[] spare;
    private short[] modelIndices;
    private short pieceCount;
    private short packedCount;
    private short partDataCount;
    private short boxGroupCount;
    private short hitCount;
    private short mlgCount;
    private short animCount;
    private byte[] infoBytes;
    private short infoCount;
    /**
     * When mirroring, modes 0-4 become the entry at their index; modes 5-7 stay unchanged.
     */
    private static final byte[] remap = new byte[]{4, 6, 5, 7, 0, 2};

    /**
     * Fields are read in a fixed stream order: group ids, ref lists, extra lists, packed keys,
     * pieces, parts, animations, frame data, boxes, hit boxes and info records. Any failure is
     * rethrown unchecked.
     */
    public static final FrameSet read(DataInputStream in) {
        try {
            FrameSet fs = new FrameSet();
            fs.mlgCount = in.readShort();
            fs.mlgIds = new short[fs.mlgCount];
            fs.modelIndices = new short[fs.mlgCount];
            fs.refLists = new short[fs.mlgCount][];
            fs.extraRefLists = new short[fs.mlgCount][];

            int i;
            for(i = 0; i < fs.mlgCount; ++i) {
                fs.mlgIds[i] = in.readShort();
                // modelIndices starts as a copy of the ids, and drawFrame uses it to index
                // GameData.models.
                fs.modelIndices[i] = fs.mlgIds[i];
            }

            for(i = 0; i < fs.mlgCount; ++i) {
                short refCount = in.readShort();
                fs.refLists[i] = new short[refCount];

                for(int j = 0; j < refCount; ++j) {
                    fs.refLists[i][j] = in.readShort();
                }
            }

            for(i = 0; i < fs.mlgCount; ++i) {
                // Extra list lengths are single signed bytes, while the other counts are shorts.
                byte extraCount = in.readByte();
                fs.extraRefLists[i] = new short[extraCount];

                for(int j = 0; j < extraCount; ++j) {
                    fs.extraRefLists[i][j] = in.readShort();
                }
            }

            fs.packedCount = in.readShort();
            fs.packedKeys = new int[fs.packedCount];

            for(i = 0; i < fs.packedCount; ++i) {
                fs.packedKeys[i] = in.readInt();
            }

            fs.pieceCount = in.readShort();
            fs.pieceRefs = new byte[fs.pieceCount << 1];
            GRAS.read(in, fs.pieceRefs);
            fs.subCounts = new byte[fs.pieceCount];
            GRAS.read(in, fs.subCounts);
            // One more entry than pieces, matching frameBase's layout below.
            fs.partOffsets = new short[fs.pieceCount + 1];

            for(i = 0; i < fs.partOffsets.length; ++i) {
                fs.partOffsets[i] = in.readShort();
            }

            fs.partDataCount = in.readShort();
            fs.partData = new int[fs.partDataCount];

            for(i = 0; i < fs.partDataCount; ++i) {
                fs.partData[i] = in.readInt();
            }

            fs.count = in.readShort();
            fs.infoIndex = new byte[fs.count];
            GRAS.read(in, fs.infoIndex);
            fs.animFrames = new byte[fs.count];
            GRAS.read(in, fs.animFrames);
            fs.frameBase = new short[fs.count + 1];

            for(i = 0; i < fs.frameBase.length; ++i) {
                fs.frameBase[i] = in.readShort();
            }

            fs.animCount = in.readShort();
            // Two shorts per frame: the piece and duration word, then the action word.
            fs.frameData = new short[fs.animCount << 1];

            for(i = 0; i < fs.frameData.length; ++i) {
                fs.frameData[i] = in.readShort();
            }

            fs.boxGroupCount = in.readShort();
            fs.hitCount = in.readShort();
            // Four shorts per box.
            fs.boxes = new short[fs.boxGroupCount << 2];
            fs.hitBoxes = new short[fs.hitCount << 2];

            for(i = 0; i < fs.boxes.length; ++i) {
                fs.boxes[i] = in.readShort();
            }

            for(i = 0; i < fs.hitBoxes.length; ++i) {
                fs.hitBoxes[i] = in.readShort();
            }

            fs.infoCount = in.readShort();
            // Five bytes per info record: byte 0 is read by getSpeed and byte 1 by
            // getMaxSpeed, both signed.
            fs.infoBytes = new byte[fs.infoCount * 5];
            GRAS.read(in, fs.infoBytes);
            if (fs.spare == null) {
                fs.spare = new short[fs.mlgCount];
            }

            short[] copy = new short[fs.mlgCount];
            System.arraycopy(fs.spare, 0, copy, 0, fs.mlgCount);
            return fs;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final int frameCount(int frame) {
        int total = 0;

        for(byte i = 0; i < this.animFrames[frame]; ++i) {
            // Bits 10-14 hold the duration, e.g. 0x0C05 gives 3 ticks on piece 5.
            total += this.frameData[this.frameBase[frame] + (i << 1)] >> 10 & 0x1F;
        }

        return total;
    }

    public final int frameParam(int frame, int index) {
        return this.frameData[this.frameBase[frame] + ((index << 1) + 1)];
    }

    public final short getSpeed(int animId) {
        return (short)this.infoBytes[this.infoIndex[animId] * 5];
    }

    public final void release() {
        this.packedKeys = null;
        this.pieceRefs = null;
        this.subCounts = null;
        this.partData = null;
        this.infoIndex = null;
        this.animFrames = null;
        this.frameData = null;
        this.boxes = null;
        this.hitBoxes = null;
        this.infoBytes = null;
    }

    public final void getBox(byte type, int animId, int frameId, short[] out) {
        // The piece index here is taken from the same frame word that drawFrame reads.
        int boxIdx = this.frameData[this.frameBase[animId] + (frameId << 1)] & 1023;
        int ref = (this.pieceRefs[boxIdx << 1] & 255) << 2;
        System.arraycopy(this.boxes, ref, out, 0, 4);
    }

    public final void drawFrame(Graphics g, int animId, int frameId, int x, int y, boolean mirrored) {
        int piece = this.frameData[this.frameBase[animId] + (frameId << 1)] & 1023;

        for(int i = 0; i < this.subCounts[piece]; ++i) {
            int part = this.partOffsets[piece] + i;
            // Part bits: 18-27 key index, 9-17 x offset, 0-8 y offset, 28-30 draw mode.
            int keyIndex = this.partData[part] >> 18 & 1023;
            int offsetX = this.partData[part] >> 9 & 511;
            int offsetY = this.partData[part] & 511;
            int mode = this.partData[part] >> 28 & 7;
            // Sign-extend the 9-bit offsets, so 0x1FE becomes -2.
            if ((offsetX & 256) != 0) {
                offsetX |= -512;
            }

            if ((offsetY & 256) != 0) {
                offsetY |= -512;
            }

            int mlgIndex = this.packedKeys[keyIndex];
            int mlgId = mlgIndex >> 16 & 0xFFFF;
            int moduleId = 0xFFFF & mlgIndex;

            int j;
            // Linear search for the slot of this group id.
            for(j = 0; j < this.mlgCount; ++j) {
                if (this.mlgIds[j] == mlgId) {
                    break;
                }
            }

            Model mlg = GameData.models[this.modelIndices[j]];
            // A missing model is logged and only that part is skipped.
            if (mlg == null) {
                ErrorLog.log("drawFrame(), mlg = null, MLGID = " + mlgId + ", moudleID = " + keyIndex);
            } else {
                if (mirrored) {
                    // Mirroring flips the part about the origin using the module's width, or its
                    // height for modes 6 and 7, e.g. offset 4 with width 10 becomes -14.
                    if (mode < 5) {
                        mode = remap[mode];
                    }

                    if (mode != 6 && mode != 7) {
                        offsetX = -offsetX - mlg.moduleWidth(moduleId);
                    } else {
                        offsetX = -offsetX - mlg.moduleHeight(moduleId);
                    }
                }

                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                mlg.drawModule(g, moduleId, x + offsetX, y + offsetY, 20, mode);
            }
        }

    }

    public final void drawAnim(Graphics g, short animId, byte[] state, int x, int y, boolean mirrored) {
        // The frame is drawn before the cursor advances, so tick 0 of each frame is shown.
        this.drawFrame(g, animId, state[0], x, y, mirrored);
        this.advanceAnim(animId, state);
    }

    public final void advanceAnim(short animId, byte[] state) {
        // With a duration of 3 the tick goes 1, 2, then resets and moves to the next frame; past
        // the last frame it wraps to frame 0.
        state[1] = (byte)(state[1] + 1);
        if (state[1] >= (this.frameData[this.frameBase[animId] + (state[0] << 1)] >> 10 & 31)) {
            state[1] = 0;
            state[0] = (byte)(state[0] + 1);
            if (state[0] >= this.animFrames[animId]) {
                state[0] = 0;
            }
        }

    }

    /**
     * Sets one bit per group id and extra id, e.g. id 70 sets bit 6 of word 1; out needs at least
     * id / 64 + 1 words.
     */
    public final void markUsed(long[] out) {
        for(int i = 0; i < this.mlgIds.length; ++i) {
            int pos = this.mlgIds[i] / 64;
            int bit = this.mlgIds[i] % 64;
            out[pos] |= 1L << bit;

            for(int j = 0; j < this.extraRefLists[i].length; ++j) {
                pos = this.extraRefLists[i][j] / 64;
                bit = this.extraRefLists[i][j] % 64;
                out[pos] |= 1L << bit;
            }
        }

    }

    public final boolean hasFrameAction(int animId, int frameId) {
        return this.frameData[this.frameBase[animId] + ((frameId << 1) + 1)] != 0;
    }

    public final boolean isLastFrame(int animId, byte[] state) {
        // Elapsed ticks are summed over animation 0's frame durations and compared with one less
        // than its total.
        int total = this.frameCount(0);
        int count = 0;

        for(int i = 0; i < state[0]; ++i) {
            count += this.frameData[this.frameBase[0] + (i << 1)] >> 10 & 31;
        }

        count += state[1];
        return count == total - 1;
    }

    public final int frameTotal(int frame) {
        return this.animFrames[frame];
    }

    public final int frameFlags(int animId, int frameId) {
        // The action word's flag value sits in bits 12-15.
        return (this.frameData[this.frameBase[animId] + ((frameId << 1) + 1)] & 0xF000) >> 12;
    }

    public final short getMaxSpeed(int animId) {
        return (short)this.infoBytes[this.infoIndex[animId] * 5 + 1];
    }

    public final int frameSize(int animId, int frameId) {
        return this.frameData[this.frameBase[animId] + (frameId << 1)] >> 10 & 31;
    }

    // Rethrows any throwable unchecked so read() needs no throws clause.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
