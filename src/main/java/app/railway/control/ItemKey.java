/*
 * Immutable key made of an order, a parameter type, a label and an optional index. Sorting uses
 * order alone, while equality and hashing use all four fields, so two keys can compare as 0 and
 * still be unequal.
 */
package app.railway.control;

public final class ItemKey implements Comparable<ItemKey> {

	private final ParameterType	type;
	private final String 		label;
	
	private final int index;	// -1 if there is no index.
	private final int order;
	

	public ItemKey(int order, ParameterType type, String label, int index) {

		this.order	= order;
		this.type	= type;
		this.label	= label;
		this.index	= index;
	}

	public int getIndex() {
		return index;
	}
	
	public boolean hasIndex () {
		return index >= 0;
	}

	public int getOrder() {
		return order;
	}

	@Override
	public int compareTo(ItemKey other) {
		// Example: orders 3 and 5 give -2, so the first key sorts ahead.
		return order - other.order;
	}

	@Override
	public boolean equals(Object other) {
		
		return	this == other
				||	other != null
					&&	ItemKey.class == other.getClass()
					&&	order == ((ItemKey)other).order
					&&	index == ((ItemKey)other).index
					&&	type.equals(((ItemKey)other).type)
					&&	label.equals(((ItemKey)other).label);
	}

	public ParameterType getType() {

		return	 type;
	}

	@Override
	public int hashCode() {
	
		int	 result = order+31;
	
		result	= 31 * result + type.hashCode();
		result	= 31 * result + label.hashCode();
		result	= 31 * result + index;
		return	result;
	}

	@Override
	public String toString() {

		// Prints order, index and label, so a key with order 2 and no index begins with "2 = -1,
		// ".
		return order + " = " +index + ", " + label;
	}

	public String getLabel() {

		return label;
	}
}
