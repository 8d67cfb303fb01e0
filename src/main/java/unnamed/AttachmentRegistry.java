package unnamed;

/** Hands out a cursor on the item chain (GameDataLoader.itemRecords column 2) that starts at an item. */
public final class AttachmentRegistry {
	public static ChainCursor find(short itemId) {
		ChainCursor cursor = new ChainCursor();
		cursor.index = itemId;
		return cursor;
	}
}
