package app.railway.control;

import app.util.ImmutableList2;
import java.util.Collection;

/**
 * Set of blocks controlling train usage.
 * 
 * 
 */
public final class ItemFilter extends GroupSet<Block, ColorChoice> {

	/**
	 * Assigned in the static block at the end of the class, and returned by the factories below.
	 */
	public static ItemFilter empty;

	public static ItemFilter of(Collection<ColorChoice> bits, boolean forbidden) {
		// Only an empty forbidding filter returns the shared instance. An empty allowing filter
		// gets its own.
		if ((bits == null || bits.isEmpty()) && forbidden) {
			return empty;
		}
		ImmutableList2<ColorChoice> copy = ImmutableList2.copyOf(bits);
		return new ItemFilter(copy, forbidden);
	}

	/**
	 * @param forbidden
	 *            whether the groups are forbidden
	 * @param bits
	 *            the groups
	 * @return filter
	 */
	public static ItemFilter of(boolean forbidden, ColorChoice... bits) {
		return new ItemFilter(ImmutableList2.of(bits), forbidden);
	}

	private static ItemFilter createEmpty() {
		ImmutableList2<ColorChoice> groups = ImmutableList2.empty();
		return new ItemFilter(groups, true);
	}

	private ItemFilter(ImmutableList2<ColorChoice> bits, boolean forbidden) {
		super(bits, forbidden);
	}

	/**
	 * @param block
	 * @return copy with additional block
	 */
	public ItemFilter with(Block block) {
		// Returns the same instance when the block is already present.
		if (containsGroup(block)) {
			return this;
		}
		ImmutableList2<ColorChoice> list = groups.plus(ColorChoice.of(block));
		return new ItemFilter(list, forbidden);
	}

	public boolean matches(DirectedElement q) {
		
		return allows(q.getElement(), q.getDirection());
	}

	/**
	 * @param block
	 * @return copy without the block
	 */
	public ItemFilter without(Block block) {
		// The first pass counts matches so the result array can be sized exactly. When the block
		// is absent this filter is returned unchanged.
		int count = 0;
		for (ColorChoice g : groups) {
			if (g.getColor() == block) {
				++count;
			}
		}
		if (count == 0) {
			return this;
		}
		count = groups.size() - count;
		// If every group of a forbidding filter matched, the shared empty filter is returned.
		if (count == 0 && forbidden) {
			return ItemFilter.empty;
		}
		int index = 0;
		ColorChoice[] results = new ColorChoice[count];
		for (ColorChoice g : groups) {
			if (g.getColor() != block) {
				results[index] = g;
				++index;
			}
		}
		ImmutableList2<ColorChoice> copy = ImmutableList2.of(results);
		return new ItemFilter(copy, forbidden);
	}
	static
	{
		ItemFilter.empty = ItemFilter.createEmpty();
	}
}
