/*
 * Converts between BrivoMex field values and the program's address types and slot states, all as
 * static methods. buildFlags and decodeState use the same slot status layout, bit 6 for
 * up-consisted and bits 4 and 5 for the status code. decodeType and decodeMessageKind map small
 * numeric codes to shared address constants, falling back to generic or broadcast addresses when a
 * code has no mapping.
 */
package app.brivomex;

import train.net.protocol.Address;
import train.net.protocol.AnalogAddress;
import train.net.protocol.DccAddress;
import train.net.protocol.FmzAddress;
import train.net.protocol.GenericAddress;
import train.net.protocol.MfxAddress;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.ProtocolAddress;
import train.net.protocol.SelectrixAddress;

/**
 * BrivoMex specific conversions
 */
public final class BrivoMexUtils {

	private BrivoMexUtils() {
	}

	public static int buildFlags(SlotStatus status, ProtocolAddress address) {
		int flags;

		if (address != null) {
			switch (address.getNumber()) {
				// Low bits come from the address number: 14 gives 2, 28 gives 0, any other number
				// or a null address gives 3.
				case 14: flags = 2; break;
				case 28: flags = 0; break;
				default: flags = 3; break;
			}
		} else {
			flags = 3;
		}
		if (status.isKnown()) {
			// Up-consisted sets bit 6 alone; other known states put the low two bits of their code
			// into bits 4 and 5, e.g. code 2 with address 14 gives 0x22.
			if (status == SlotStatus.UP_CONSISTED) {
				flags |= 0x40;
			} else {
				flags |= (status.getCode() & 3) << 4;
			}
		}
		return flags;
	}

	/** Derives the address type from two configuration values
	 * @param cv9 First CV value, its lowest three bits are used
	 * @param cv29 Second CV value, its bits 4 and 5 are used
	 * @return the matching address type
	 */
	public static ProtocolAddress decodeType(final int cv9, final int cv29) {
		// bit 4 of cv29 becomes bit 0, bit 6 of cv29 becomes bit 1
		int LocoTypeMap = ( (cv29 >> 4) & 1 ) | ((cv29 >> 5) & 2 );

		// Example: cv29 0x50 gives map 3, so cv9 2 yields FmzAddress; cv9 values 5 and 6, and
		// combinations not returned below, end in the generic address.
		switch ( cv9 & 7 ) {
			case 0:
				if ( LocoTypeMap == 0 ) return DccAddress.BROADCAST_ADDRESS;
				return SelectrixAddress.PLAIN;
			case 1:
				if ((LocoTypeMap == 0) || (LocoTypeMap == 1)) return MotorolaAddress.C90_ADDRESS;
				return MotorolaAddress.C90X_ADDRESS;
			case 2:
				if ( LocoTypeMap == 0 ) return DccAddress.SHORT_ADDRESS;
				if ( LocoTypeMap == 1 ) return SelectrixAddress.PLAIN;
				return FmzAddress.INSTANCE;
			case 3:
				if ( LocoTypeMap == 0 ) return DccAddress.MAX_ADDRESS;
				break;
			case 4:
				if ( LocoTypeMap == 0 ) return DccAddress.BROADCAST_ADDRESS;
				break;
			case 7:
				if ( LocoTypeMap == 0 ) return DccAddress.MAX_ADDRESS;
				break;
		}
		return GenericAddress.DEFAULT_ADDRESS;
	}

	public static Address decodeMessageKind(final int subtype, final int addressFlag) {
		switch (subtype) {
			case 1: return AnalogAddress.DEFAULT_ADDRESS;
			case 2: return FmzAddress.INSTANCE;
			case 3: return SelectrixAddress.PLAIN;
			case 4: return MotorolaAddress.OLD_ADDRESS;
			case 5: return MotorolaAddress.C90_ADDRESS;
			case 6: return MotorolaAddress.C90X_ADDRESS;
			case 7: return MotorolaAddress.M27_ADDRESS;
			// Only subtype 8 consults addressFlag, mapping 3, 9 and 5 to short, max and long DCC
			// addresses and any other flag to broadcast.
			case 8: return decodeSwitchSubtype(addressFlag);
			case 9: return MfxAddress.DEFAULT_ADDRESS;
			default: return GenericAddress.DEFAULT_ADDRESS;
		}
	}

	private static DccAddress decodeSwitchSubtype(final int subtype) {
		switch (subtype) {
			case 3: return DccAddress.SHORT_ADDRESS;
			case 9: return DccAddress.MAX_ADDRESS;
			case 5: return DccAddress.LONG_ADDRESS;
			default: return DccAddress.BROADCAST_ADDRESS;
		}
	}

	public static int decodeAddress(final int number) {
		// The bits above the low seven select the case: below 0x74 the number is kept, 0x7D keeps
		// only the low 7 bits (0x3E85 gives 5), and any other value gives 0.
		final int PART = number >> 7;
		if ( PART < 0x74 ) return number;
		if ( PART == 0x7D )	return number & 0x007F;
		return 0;
	}

	public static SlotStatus decodeState(final int stat, final int booster) {
		// Bit 6 takes precedence over bits 4 and 5, matching buildFlags, which sets it alone.
		if (0 != (stat & 0x40)) {
			return SlotStatus.UP_CONSISTED;
		}
		// Masking to two bits limits the switch to 0 to 3, the same field buildFlags writes.
		switch (stat >> 4 & 0x3) {
			case 0: return SlotStatus.FREE;
			case 1: return SlotStatus.COMMON;
			case 2: return SlotStatus.IDLE;
			case 3: return SlotStatus.IN_USE;
			default: return SlotStatus.UNKNOWN;
		}
	}
}
