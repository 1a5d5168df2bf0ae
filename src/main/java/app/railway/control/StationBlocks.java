package app.railway.control;

import app.util.ImmutableList2;
import app.util.KeyIndex;
import java.util.Collection;
import java.util.Iterator;

/**
 * Immutable view of a station's blocks. The list is kept in insertion order, with a reverse index
 * from Block to StationBlock. `without` returns a new object instead of changing this one.
 */
public final class StationBlocks implements Iterable<StationBlock>, PortSource<Block> {
	/**
	 * The empty station's blocks.
	 */
	public static StationBlocks EMPTY = createEmpty();
	/** The blocks. */
	private final ImmutableList2<StationBlock> blocks;
	/** The reverse lookup for the blocks. */
	private final KeyIndex<Block, StationBlock> blockLookup;
	/** Is any block occupied. */
	private final boolean anyOccupied;
	/**
	 * Construct from the given collection of blocks.
	 * @param items the collection, not null
	 */
	private StationBlocks(ImmutableList2<StationBlock> items) {
		blocks = items;
		blockLookup = KeyIndex.build(items);
		// The occupancy flag is a snapshot taken once at construction and never recomputed. It
		// stops at the first block with passengers.
		boolean any = false;
		for (StationBlock b : items) {
			if (b.hasPassengers()) {
				any = true;
				break;
			}
		}
		anyOccupied = any;
	}
	/**
	 * Initialize from the given array.
	 * @param items the source array
	 * @param size the number of items
	 * @return the station blocks object
	 */
	public static StationBlocks of(StationBlock[] items, int size) {
		// With size 0 the array is never read. Otherwise only the first `size` entries are used,
		// e.g. items of length 8 with size 3 keeps entries 0 to 2.
		if (size == 0) {
			return EMPTY;
		}
		return new StationBlocks(ImmutableList2.copyOfRange(items, 0, size));
	}
	/**
	 * @return create an empty station blocks
	 */
	private static StationBlocks createEmpty() {
		return new StationBlocks(ImmutableList2.empty());
	}
	/**
	 * Create from the given blocks.
	 * @param items the collection, null or empty returns {@link #EMPTY}
	 * @return the station blocks object
	 */
	public static StationBlocks fromCollection(Collection<StationBlock> items) {
		if (items == null || items.isEmpty()) {
			return EMPTY;
		}
		return new StationBlocks(ImmutableList2.copyOf(items)); 
	}
	/**
	 * @return the number of items
	 */
	@Override
	public int size2() {
		return blocks.size();
	}
	/**
	 * Get the block with index.
	 * @param index the index
	 * @return the station block
	 */
	public StationBlock getBlock(int index) {
		return blocks.get(index);
	}
	/**
	 * Test if the given block is present.
	 * @param block the block
	 * @return true if present
	 */
	public boolean contains(Block block) {
		return blockLookup.containsKey(block);
	}
	/**
	 * Retrieve the index of the block.
	 * @param block the block
	 * @return the index of the block
	 */
	public int indexOf(Block block) {
		return blockLookup.indexOf(block);
	}
	/**
	 * Adds one Block per station block without checking what output already holds.
	 */
	@Override
	public void collectPorts(Collection<? super Block> output) {
		for (StationBlock b : blocks) {
			output.add(b.getBlock());
		}
	}
	/**
	 * @return is any block occupied
	 */
	public boolean isAnyOccupied() {
		return anyOccupied;
	}
	/**
	 * Gets the station block by the given key.
	 * @param key the key
	 * @return the station block
	 */
	public StationBlock getByKey(Block key) {
		return blockLookup.get(key);
	}
	/**
	 * @return the underlying list of station blocks
	 */
	public ImmutableList2<StationBlock> getBlocks() {
		return blocks;
	}
	/**
	 * Returns a station blocks object without the given block.
	 * @param block the block to remove
	 * @return the new blocks object
	 */
	public StationBlocks without(Block block) {
		// The first pass counts identity matches. If nothing matches, this object is returned as
		// is. Otherwise the array is sized exactly: 5 blocks with 2 matches gives an array of 3.
		int count = 0;
		for (StationBlock sb : blocks) {
			if (sb.getBlock() == block) {
				count++;
			}
		}
		if (count == 0) {
			return this;
		}
		int sz = blocks.size() - count;
		// Removing every block yields the shared EMPTY rather than a new empty object.
		if (sz == 0) {
			return EMPTY;
		}
		
		StationBlock[] array = new StationBlock[sz];
		int index = 0;
		for (StationBlock sb : blocks) {
			if (sb.getBlock() != block) {
				array[index] = sb;
				index++;
			}
		}
		return new StationBlocks(ImmutableList2.of(array));
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		StationBlocks sg = (StationBlocks)obj;
		// Only the list is compared; the lookup index and occupancy flag are derived from it.
		return blocks.contentEquals(sg.blocks);
	}
	@Override
	public int hashCode() {
		// Hashes the same list that equals compares.
		return 31 + blocks.hashCode();
	}
	/**
	 * @return true if empty
	 */
	public boolean isEmpty() {
		return blocks.isEmpty();
	}
	@Override
	public Iterator<StationBlock> iterator() {
		return blocks.iterator();
	}
	/**
	 * @return number of blocks
	 */
	public int size() {
		return blocks.size();
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Station blocks:");
		for (StationBlock s : blocks) {
			b.append("\nBlock name=")
				.append(s.getBlock().getName())
				;
		}
		return b.toString();
	}

}
