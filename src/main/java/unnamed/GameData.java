/*
 * Holds the game's static resource tables. loadConfig reads config.bin into world, chunk-count,
 * model-count and entity tables, then starts LevelData.load. After that, loadChunk fills a
 * FrameSet slot on demand, plus every model it lists, from per-index split files. loadChunk
 * indexes the chunks and models arrays that loadConfig sizes, so loadConfig has to run first. The
 * four resident chunk ids start at -1, and loadChunk rejects any negative id.
 */
package unnamed;

import java.io.DataInputStream;

public final class GameData
{
	/**
	 * The caller must close the returned stream once it has finished reading.
	 */
	public static final DataInputStream openStream(final String path)
	{
		return new DataInputStream(DrawUtil.openResource(path));
	}
	/**
	 * One flag byte per entity record, indexed by tx in hasTileFlag, so tx must be below the
	 * entity count.
	 */
	public static byte[] tileFlags;
	public static short dialogIconChunk;
	public static short residentChunk;
	public static short publicIconChunk;
	public static short globalChunk;
	public static short[][] subLists;
	public static Model[] models;
	public static FrameSet[] chunks;
	public static int[] config;
	private static short entityCount;
	private static short[] entityXs;
	public static short[] entityTypes;
	private static byte[] entityRoles;
	private static byte[] entityGroups;
	private static byte worldCount;
	public static short chunkCount;
	public static short modelCount;
	private static short headerValue;
	static
	{
		GameData.dialogIconChunk = -1;
		GameData.residentChunk = -1;
		GameData.publicIconChunk = -1;
		GameData.globalChunk = -1;
	}
	/**
	 * The reads must follow the file's order: world count, world+1 ints, four resident chunk ids,
	 * chunk/header/model counts, per-world lists, then entity records.
	 */
	public static void loadConfig()
	{
		try
		{
			final DataInputStream ds = openStream("/bin/config.bin");
			// worldCount is read as a signed byte, and config holds worldCount + 1 ints. For
			// example, 3 worlds read 4 ints.
			config = new int[(worldCount = ds.readByte()) + 1];
			for (int i = 0; i < config.length; ++i)
			{
				config[i] = ds.readInt();
			}
			dialogIconChunk = ds.readShort();
			residentChunk = ds.readShort();
			publicIconChunk = ds.readShort();
			globalChunk = ds.readShort();
			chunks = new FrameSet[chunkCount = ds.readShort()];
			headerValue = ds.readShort();
			models = new Model[modelCount = ds.readShort()];
			subLists = new short[worldCount][];
			for (int j = 0; j < worldCount; ++j)
			{
				GameData.subLists[j] = new short[ds.readShort()];
				for (int k = 0; k < GameData.subLists[j].length; ++k)
				{
					GameData.subLists[j][k] = ds.readShort();
				}
			}
			entityCount = ds.readByte();
			entityXs = new short[entityCount];
			entityTypes = new short[entityCount];
			entityRoles = new byte[entityCount];
			tileFlags = new byte[entityCount];
			entityGroups = new byte[entityCount];
			// The loop counter is a byte, which matches the byte-sized entityCount read above.
			for (byte i = 0; i < entityCount; ++i)
			{
				entityXs[i] = ds.readShort();
				entityTypes[i] = ds.readShort();
				entityRoles[i] = ds.readByte();
				tileFlags[i] = ds.readByte();
				entityGroups[i] = ds.readByte();
			}
			ds.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		LevelData.load();
	}
	public static void loadChunk(final short index)
	{
		// Negative ids, such as an unset resident id of -1, return at once. A slot that is already
		// loaded is never read again.
		if (index < 0 || GameData.chunks[index] != null)
		{
			return;
		}
		if (chunks[index] == null)
		{
			try
			{
				final DataInputStream ds = openStream("/bin/split/" + index + ".a");
				chunks[index] = FrameSet.read(ds);
				ds.close();
				// Each model id the chunk lists is read from its own .m file unless that model
				// slot is already filled, so chunks that share a model load it once.
				final short[] modelIds = chunks[index].mlgIds;
				for (int i = 0; i < modelIds.length; ++i)
				{
					if (GameData.models[modelIds[i]] == null)
					{
						final short id = modelIds[i];
						if (GameData.models[id] == null)
						{
							try
							{
								final DataInputStream is = openStream("/bin/split/" + id + ".m");
								GameData.models[id] = Model.read(is);
								is.close();
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
			}
			catch (Exception ex2)
			{
				ex2.printStackTrace();
			}
			// A garbage collection is requested after each load attempt, whether it succeeded or
			// failed.
			System.gc();
		}
	}
	/**
	 * Returns true only if every bit of mask is set. Flags 6 with mask 2 give true; flags 6 with
	 * mask 3 give false.
	 */
	public static final boolean hasTileFlag(final int tx, final int mask)
	{
		return (tileFlags[tx] & mask) == mask;
	}
}
