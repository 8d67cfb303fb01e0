/*
 * Reads the level tables from flyer.bin in one pass: five count-prefixed sections in a fixed
 * order. Each section holds a group count, then for each group a record count and that many
 * fixed-width short records. All readers share one stream, so their call order in load must match
 * the file layout. The third section is parsed only to move the stream past it, and the fifth
 * section's three-short records are stored in hitboxes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData
{
	/**
	 * Raw byte blobs; each stored length counts shorts, not bytes.
	 */
	public static byte[][] blobs;
	/**
	 * For each layout, a list of 4-short records.
	 */
	public static short[][][] layouts;
	/**
	 * For each group, a list of 14-short records; entry 4 is converted while it is read.
	 */
	public static short[][][] sprites;
	/**
	 * For each group, a list of 3-short records from the last section.
	 */
	public static short[][][] hitboxes;
	public static void load()
	{
		try
		{
			DataInputStream ds = new DataInputStream(DrawUtil.openResource("/bin/flyer.bin"));
			layouts = readLayouts(ds);
			sprites = readSprites(ds);
			// this section is read but not kept
			readHitboxes(ds);
			blobs = readBlobs(ds);
			hitboxes = readFrames(ds);
			ds.close();
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}
	private static byte[][] readBlobs(final DataInputStream ds) throws IOException
	{
		final short num = ds.readShort();
		final byte[][] blobs = new byte[num][];
		for (int i = 0; i < num; ++i)
		{
			// The stored length counts shorts, so the byte length is double: a stored 5 reads 10
			// bytes.
			final int length = ds.readShort() << 1;
			final byte[] data = new byte[length];
			for (int k = 0; k < length; ++k)
			{
				data[k] = ds.readByte();
			}
			blobs[i] = data;
		}
		return blobs;
	}
	private static short[][][] readLayouts(final DataInputStream ds) throws IOException
	{
		final short num = ds.readShort();
		final short[][][] layouts = new short[num][][];
		for (short i = 0; i < num; ++i)
		{
			final short layoutSize = ds.readShort();
			final short[][] layout = new short[layoutSize][];
			for (short j = 0; j < layoutSize; ++j)
			{
				// Java evaluates array initializer elements left to right, so the four shorts land
				// in file order.
				layout[j] = new short[] { ds.readShort(), ds.readShort(), ds.readShort(), ds.readShort() };
			}
			layouts[i] = layout;
		}
		return layouts;
	}
	private static short[][][] readSprites(final DataInputStream ds) throws IOException
	{
		final short count = ds.readShort();
		final short[][][] sprites = new short[count][][];
		for (short i = 0; i < count; ++i)
		{
			final short groupSize = ds.readShort();
			final short[][] spriteGroup = new short[groupSize][];
			for (short j = 0; j < groupSize; ++j)
			{
				final short[] data = new short[14];
				data[0] = ds.readShort();
				data[1] = ds.readShort();
				data[2] = ds.readShort();
				data[3] = ds.readShort();
				data[4] = ds.readShort();
				// A non-positive value is negated, and a positive one is subtracted from 360. So
				// -30 becomes 30, 90 becomes 270, and 0 stays 0.
				data[4] = (short)((data[4] <= 0) ? (-data[4]) : (360 - data[4]));
				data[5] = ds.readShort();
				data[6] = ds.readShort();
				data[7] = ds.readShort();
				data[8] = ds.readShort();
				data[9] = ds.readShort();
				data[10] = ds.readShort();
				data[11] = ds.readShort();
				data[12] = ds.readShort();
				data[13] = ds.readShort();
				spriteGroup[j] = data;
			}
			sprites[i] = spriteGroup;
		}
		return sprites;
	}
	/**
	 * Consumes the whole section, count prefixes included, so the next read starts at the blob
	 * section.
	 */
	private static short[][][] readHitboxes(final DataInputStream ds) throws IOException
	{
		final short count = ds.readShort();
		final short[][][] hitboxes = new short[count][][];
		for (short i = 0; i < count; ++i)
		{
			final short num = ds.readShort();
			final short[][] hitboxGroup = new short[num][];
			for (short j = 0; j < num; ++j)
			{
				hitboxGroup[j] = new short[] { ds.readShort(), ds.readShort(), ds.readShort(), ds.readShort(), ds.readShort() };
			}
			hitboxes[i] = hitboxGroup;
		}
		return hitboxes;
	}
	private static short[][][] readFrames(final DataInputStream ds) throws IOException
	{
		final short count = ds.readShort();
		final short[][][] frames = new short[count][][];
		for (int i = 0; i < count; ++i)
		{
			final short frameCount = ds.readShort();
			final short[][] frameList = new short[frameCount][];
			for (short k = 0; k < frameCount; ++k)
			{
				frameList[k] = new short[] { ds.readShort(), ds.readShort(), ds.readShort() };
			}
			frames[i] = frameList;
		}
		return frames;
	}
}
