package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

/**
 * Category of items, with a translated label.
 *
 */
public enum Category implements IntValued<Category> {

	/**
	 * Unspecified category.
	 */
	NONE(0,null),

	/**
	 * Logical operators.
	 */
	OPERATOR(1,"logical.operator"),

	/**
	 * Time.
	 */
	TIME(5,"time"),

	/**
	 * Interfaces.
	 */
	INTERFACE(10,"interface"),

	/**
	 * Booster module.
	 */
	BOOSTER(20,"booster"),

	/**
	 * Feedback module.
	 */
	FEEDBACK(30,"feedback"),
	
	/**
	 * Turnouts.
	 */
	TURNOUT(41,"turnout"),
	
	/**
	 * Signals.
	 */
	SIGNAL(42,"signal"),
	
	/**
	 * Relays, also the fallback for item types without own category.
	 */
	RELAY(44,"relay"),
	
	/**
	 * Blocks.
	 */
	BLOCK(60,"block"),
	
	/**
	 * Lanes.
	 */
	LANE(80,"lane"),
	
	/**
	 * Vehicle fuel.
	 */
	FUEL(90,"vehicle.fuel");

	private static final EnumValueMap<Category> lookup = EnumValueMap.of(values());

	/**
	 * Get category for type.
	 * 
	 * @param type the item type
	 * @return category
	 */
	public static Category fromType(ItemType type) {
		// Item type value v maps to category 40 + v, so value 2 gives 42, SIGNAL. Sums without a
		// constant fall back to RELAY.
		return lookup.getOrDefault(40+type.getValue(), RELAY);
	}
	
	private final int value;

	private final String label;

	private Category(int value, String label) {
		this.value = value;
		// A null label becomes "-" untranslated. Every other label is translated once when the
		// enum loads.
		this.label = label != null ? Messages.translate(label) : "-";
	}

	@Override
	public Category forValue(int value) {
		// An unknown value returns the receiver.
		return lookup.getOrDefault(value, this);
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * @return translated label
	 */
	@Override
	public String toString() {
		return label;
	}
}
