package unnamed;

/**
 * A constant table of twelve rows; only row 1 holds data, the single value 2.
 */
public interface Lookup
{
	byte[][] table = { null, { 2 }, null, null, null, null, null, null, null, null, null, null };
}
