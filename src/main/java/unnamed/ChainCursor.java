package unnamed;

/**
 * Follows the link in column 2 of itemRecords. A negative link ends the chain and leaves index
 * unchanged.
 */
public final class ChainCursor {
    public short index = 0;
    public final boolean advance() {
        boolean moved;
        if (GameDataLoader.itemRecords[this.index][2] >= 0) {
            this.index = GameDataLoader.itemRecords[this.index][2];
            moved = true;
        } else {
            moved = false;
        }

        return moved;
    }

    public final boolean atEnd() {
        return GameDataLoader.itemRecords[this.index][2] < 0;
    }
}
