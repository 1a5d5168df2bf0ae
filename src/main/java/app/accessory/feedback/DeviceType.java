package app.accessory.feedback;

/**
 * The types of different feedback modules.
 */
public enum DeviceType
{
	/// Unknown type of decoder
	UNKWOWN(0x0,  "???",  0),
	TMH    (0x10, "TM-H", 16),
	TM44   (0x11, "TM44", 32),
	UCCI   (0x12, "UCCI", 16),
	PM32   (0x20, "PM32",  8),
	OC32   (0x30, "OC32", 16);

	private final int code;          ///< Type code
	private final String label;            ///< Text name
	private final int channelCount; ///< The amount of channels (bits) that are possible.

	private DeviceType(int code, String label, int channelCount)
	{
		this.code = code;
		this.label = label;
		this.channelCount = channelCount;
	}

	/**
	 * Determine the type from the two type codes of a module.
	 * @param n1 the first type code
	 * @param n2 the second type code
	 * @return DeviceType
	 */
	public static DeviceType fromCodes(int n1, int n2)
	{
		// The first code takes precedence; the second code is looked at only when the first is
		// neither 3 nor 2.
		if (n1 == 3)
			return OC32;
		if (n1 == 2)
			return PM32;
		switch (n2)
		{
			case 0:
				return TMH;
			case 1:
				return TM44;
			case 2:
				return UCCI;
			default:
				return UNKWOWN;
		}
	}

	/**
	 * Format device number depending on type. TM44 devices alternate numbers.
	 * @param num Device number.
	 * @return Formatted string
	 */
	public String format(int num)
	{
		// TM44 numbers pair up. For example, 4 gives "3p" and 5 gives "3s"; other types give the
		// number plus one.
		if (this != TM44)
			return Integer.toString(num + 1);
		// The int addition happens before the string is appended, so 5 gives 3 followed by "s".
		return (num >> 1) + 1 + (((num & 1) == 0) ? "p" : "s");
	}

	/**
	 * Type in text
	 */
	@Override
	public String toString()
	{
		return label;
	}

	public boolean isTm44()
	{
		return this == TM44;
	}
}
