package app.railway.control;

import app.drawing.Color2;
import app.util.Messages;

/**
 * Light kinds, each with a channel count and a bit depth per channel. A state value packs one
 * bitDepth-wide field per channel, with the most significant channel first.
 */
public enum LightType implements Marker
{
	NONE( Messages.translate( "accessory.state.none" ), 1, 1 ),

	ON_OFF( Messages.translate( "light.type.onoff" ), 1, 1 ),

	LEVEL( Messages.translate( "light.type.level" ), 1, 10 ),

	RGB( Messages.translate( "light.type.rgb" ), 3, 10 );

	private static final LedColor[] encodings = LedColor.values();

	private final String label;
	private final int channels;
	private final int bitDepth;

	private LightType( String label, int channels, int bitDepth )
	{
		this.label = label;
		this.channels = channels;
		this.bitDepth = bitDepth;
	}

	/**
	 * Mask for one channel: 1023 for LEVEL and RGB, 1 for NONE and ON_OFF.
	 */
	public int getMask() {return (1 << bitDepth) - 1;}


	public boolean isLevel()
	{
		return this == LEVEL;
	}


	public boolean isOnOff()
	{
		return this == ON_OFF;
	}


	public int getChannels()
	{
		return channels;
	}


	public boolean isRgb()
	{
		return this == RGB;
	}


	public boolean isPresent()
	{
		return this != NONE;
	}


	public boolean isSingleChannel()
	{
		return channels == 1;
	}


	/**
	 * Returns component value for multi-channel markers.
	 *
	 * @param	index	numerical sequential index, from the most significant component to the least significant
	 * @param	us		accessory state value to extract from
	 * @param	bits	component value precision in bits
	 *
	 * @return	extracted component value, 0...(1<<bits)-1
	 */
	public int extractComponent( int index, AccessoryState2 us, int bits )
	{
		// n counts fields from the least significant end. For RGB, index 0 gives n=2 and a shift
		// of 20 + (10 - bits), so bits=8 reads the top 8 bits of the first field.
		int n = channels - 1 - index;
		int value = us.getValue();
		int depth = bitDepth;

		return (value >>> (n*depth + (depth - bits))) & ((1<<bits)-1);
	}


	/**
	 * Returns marker bits for level markers.
	 *
	 * @param	us		accessory state value to extract from
	 * @param	bits	required precision in bits
	 *
	 * @return	extracted component value, 0...(1<<bits)-1
	 */
	public int extractBits( AccessoryState2 us, int bits )
	{
		// Reads the top bits of the lowest field. With depth 10 and bits 4, the shift is 6.
		return (us.getValue() >>> (bitDepth - bits)) & ((1<<bits)-1);
	}


	/**
	 * Converts state (position) into LED color.
	 */
	public Color2 toColor( AccessoryState2 state )
	{
		int v = state.getValue();

		// A zero value is always black.
		if (v == 0)
			return Color2.BLACK;

		int n = bitDepth;

		if (n == 8)
		{
			if (v == 0xFFFFFF)
				return Color2.BLACK;
			else
				return Color2.fromArgb( 0xFF000000 | v );
		}
		else
		{
			// Keeps the top 8 bits of each field. For depth 10 the shift is 2.
			int shift = n - 8;

			return Color2.fromRgb(
					v >>> (2*n + shift),
					v >>> (n + shift),
					v >>>      shift );
		}
	}

	/**
	 * Extracted significant level bits from LED color.
	 * @return	extracted bit value, 0...getMask()
	 */
	public int maskValue( AccessoryState2 state )
	{
		return state.getValue() & getMask();
	}


	/**
	 *	Translates position into accessory state compatible with the marker configuration.
	 *
	 *	@param	position	0 means OFF, (1<<precision)-1 and above means full-ON
	 *	@param	precision	bit resolution of the position
	 */
	public AccessoryState2 encodeRamp( int position, int precision )
	{
		// Zero or negative positions give OFF. Full scale or above, and any position on ON_OFF,
		// give ON.
		if (position <= 0)
			return AccessoryState2.OFF;

		if (position >= (1<<precision)-1 || this == ON_OFF)

		return AccessoryState2.ON;

		int den = this.bitDepth;

		// Rescales from precision bits to bitDepth bits. With precision 8 and depth 10, 128
		// becomes 512.
		position <<= (den-precision);

		// The same level is copied into three adjacent fields.
		return AccessoryState2.fromValue( position | (position << den) | (position << (2*den)) );
	}


	/**
	 *	Translates level into accessory state compatible with the marker configuration.
	 *
	 *	@param	level	level, 0...getMask(), 0 means OFF
	 */
	public AccessoryState2 encodeLevel( int level )
	{
		if (level <= 0)
			return AccessoryState2.OFF;

		// ON_OFF has no levels in between, so any positive level is ON.
		if (this == ON_OFF || level >= getMask())

		return AccessoryState2.ON;

		int den = this.bitDepth;

		return AccessoryState2.fromValue( level | (level << den) | (level << (2*den)) );
	}


	@Override
	public String toString()
	{
		return label;
	}
}
