/*
 * Decodes a capability record from license bytes into counts, feature flags and a set of supported
 * device types, all computed once in the constructor. The superclass reads the record, and its
 * format number and data length choose one of two layouts, or defaults when neither applies. Both
 * layouts yield a device-type bit mask, an options value and four raw counts. Bits 2–3 of the
 * options then decide how those counts are split between locs, blocks and lanes. The getters only
 * return the stored fields.
 */
package app.station.info;

import static app.control.DeviceType.*;

import license.LicenseRecord;
import app.control.DeviceType;
import app.util.Sets;

import java.io.IOException;
import java.util.Set;

public final class ParsedCapabilities extends LicenseRecord implements Capabilities {

	private final Set<DeviceType> interfaceTypes;
	private final boolean hasTurnouts;
	private final int locCount;
	private final int locCountMax;
	private final int accessoryCount;
	private final int feedbackCount;
	private final int blockCount;
	private final int laneCount;
	private final int maxCount;
	private final boolean isNetworked;
	private final boolean hasMultiScreen;
	private final boolean multiScreen;
	private final boolean hasRoutes;
	private final boolean hasCars;
	private final boolean hasMultiInterface;
	private final boolean multiInterface;
	private final int multiInterfaceCount;
	private final int screenCount;

	public ParsedCapabilities(byte[] _data) throws IOException {
		super(_data);

		// DEMO is added before any decoding, so even a record with no data supports it, and type
		// bits can only add to it.
		this.interfaceTypes = Sets.newHashSet();

		this.interfaceTypes.add(DEMO);

		final int format = getFormat();
		final int len = getDataLength();
		final int types;
		// Defaults for a record that matches neither layout: with options 0 they give 3 locs, 16
		// blocks, 32 accessories, 32 feedbacks, a max count of 3 and one screen.
		int count = 3;
		int accessories = 32;
		int feedbacks = 32;
		int blocks = 16;
		int options = 0;

		// Format 1 needs more than six data bytes because options are read at offset 6, and a
		// shorter format-1 record falls through to the default branch.
		if (format == 1 && len > 6) {
			types = getInt(0);
			options = getByte(6);
			// four 4-bit exponents: count, accessories, feedbacks, blocks
			int value = getShort(4);
			// For a short of 0x3543: count = 1<<3 = 8, accessories = 1<<5 = 32, feedbacks = 1<<4 =
			// 16, blocks = 1<<3 = 8, and a nibble of 0xF gives 0.
			count = powerOfTwo(value >>> 12);
			accessories = powerOfTwo(value >>> 8);
			feedbacks = powerOfTwo(value >>> 4);
			blocks = powerOfTwo(value >>> 0);
		} else if (format == 0 && len > 0) {
			// Type bits come from offset 0, plus offset 2 shifted left by 8 when present. Offset 1
			// is read only when present, so a one-byte record decodes with value 0: 8 locs, 64
			// accessories, 64 feedbacks and 32 blocks.
			types = getByte(0) | (len > 2 ? getByte(2) << 8 : 0);
			int value = len > 1 ? getByte(1) : 0;
			// The low two bits choose the count: 0 → 8, 1 → 32, 2 → 256, 3 → 0.
			switch (value & 0x3) {
			case 0:
				count = 8;
				break;
			case 1:
				count = 32;
				break;
			case 2:
				count = 256;
				break;
			default:
				count = 0;
			}
			// Set before the switch so size code 1 keeps 256 feedbacks, while codes 0 and 2
			// overwrite it and code 3 clears it.
			feedbacks = 256;
			switch ((value >>> 2) & 0x3) {
			case 0:
				accessories = 64;
				feedbacks = 64;
				blocks = 32;
				break;
			case 1:
				accessories = 256;
				blocks = 128;
				break;
			case 2:
				accessories = 1024;
				feedbacks = 1024;
				blocks = 512;
				break;
			default:
				accessories = 0;
				feedbacks = 0;
				blocks = 0;
			}
			// Only the high nibble is kept, so bits 2–3 are 0 and a format-0 record always takes
			// case 0 below.
			options = value & 0xF0;
		} else {
			types = 0;
		}

		// bits 2-3 of the options select which counts apply to locs and lanes
		switch ((options >>> 2) & 3) {
		// Case 0, turnouts only: the count goes to locs with a loc maximum of 1, blocks go to
		// blocks, and there is one lane.
		case 0:
			this.hasTurnouts = true;
			this.hasCars = false;
			this.locCount = count;
			this.locCountMax = 1;
			this.blockCount = blocks;
			this.laneCount = 1;
			break;
		// Case 3, cars only: the count becomes the loc maximum and blocks become lanes, while locs
		// and blocks drop to 1, so the screen count below is 1.
		case 3:
			this.hasTurnouts = false;
			this.hasCars = true;
			this.locCount = 1;
			this.locCountMax = count;
			this.blockCount = 1;
			this.laneCount = blocks;
			break;
		// Case 2, both turnouts and cars: both pairs of counts take the decoded values.
		case 2:
			this.hasTurnouts = true;
			this.hasCars = true;
			this.locCount = count;
			this.locCountMax = count;
			this.blockCount = blocks;
			this.laneCount = blocks;
			break;
		// Only case 1 reaches here: neither turnouts nor cars, and all four counts are 1.
		default:
			this.hasTurnouts = false;
			this.hasCars = false;
			this.locCount = 1;
			this.locCountMax = 1;
			this.blockCount = 1;
			this.laneCount = 1;
		}
		this.accessoryCount = accessories;
		this.feedbackCount = feedbacks;
		// Uses the raw decoded values, not the per-case fields: count 256 with blocks 128 gives
		// 128 whatever the options select.
		this.maxCount = Math.min(blocks, count);
		// Option bits 0, 1, 4, 5, 6 and 7 each set one flag, while bits 2–3 were already used by
		// the switch.
		this.hasMultiScreen = (options & 0x1) != 0;
		this.hasMultiInterface = (options & 0x2) != 0;
		this.multiInterface = (options & 0x10) != 0;
		this.hasRoutes = (options & 0x20) != 0;
		this.isNetworked = (options & 0x40) != 0;
		this.multiScreen = (options & 0x80) != 0;

		this.multiInterfaceCount = !multiInterface ? 1 : 0;

		// Screens follow the loc count: 8 locs give 1 screen, 256 give 4 and 1024 give 16.
		this.screenCount = bucketCount(this.locCount);

		addInterfaceTypes(types);
	}

	private boolean hasBit(int _value, int _bit) {
		return (_value & (1 << _bit)) != 0;
	}

	/**
	 * Steps a count to a screen count: 0 → 0, 1–8 → 1, 9–32 → 2, 33–256 → 4, and above that one
	 * per 64, e.g. 512 → 8.
	 */
	private int bucketCount(int _value) {
		if (_value == 0)
			return 0;
		else if (_value <= 8)
			return 1;
		else if (_value <= 32)
			return 2;
		else if (_value <= 256)
			return 4;
		else
			return _value / 64;
	}

	/**
	 * Only the low nibble counts, which lets callers pass the shifted short unmasked; 0xF yields
	 * 0, otherwise results run from 1 to 16384.
	 */
	private int powerOfTwo(int _value) {
		_value &= 0xF;
		return _value == 0xF ? 0 : 1 << _value;
	}

	/**
	 * Each checked bit adds a fixed group of device types. Bits 0–6 and 8–22 are tested, so bit 7
	 * and bits above 22 add nothing.
	 */
	private void addInterfaceTypes(int _value) {
		if (hasBit(_value, 0))
			this.interfaceTypes.add(MARKLIN);
		if (hasBit(_value, 1)) {
			this.interfaceTypes.add(INTELLIBOX);
			this.interfaceTypes.add(TWINCENTER);
			this.interfaceTypes.add(TAMS);
			this.interfaceTypes.add(OPEN_DCC);
			this.interfaceTypes.add(RAPTOR);
			this.interfaceTypes.add(MRDIRECT);
		}
		if (hasBit(_value, 8)) {
			this.interfaceTypes.add(BRIVOMEX);
			this.interfaceTypes.add(BRIVOMEX_MC);
			this.interfaceTypes.add(BRIVOMEX_TCP);
			this.interfaceTypes.add(BRIVOMEX_SERVER);
			this.interfaceTypes.add(INTELLIBOX_USB);
		}
		if (hasBit(_value, 6)) {
			this.interfaceTypes.add(ECOS);
			this.interfaceTypes.add(SYSTEMS);
		}
		if (hasBit(_value, 5)) {
			this.interfaceTypes.add(CS2);
		}
		if (hasBit(_value, 2)) {
			this.interfaceTypes.add(LENZ);
			this.interfaceTypes.add(LENZ_USB);
			this.interfaceTypes.add(LENZ_IP);
			this.interfaceTypes.add(S88_XPRESSNET_LI);
			this.interfaceTypes.add(MOBASBS);
			this.interfaceTypes.add(ZF5);
		}
		if (hasBit(_value, 9)) {
			this.interfaceTypes.add(ROCO);
			this.interfaceTypes.add(Z21);
		}
		if (hasBit(_value, 17)) {
			this.interfaceTypes.add(HORNBY);
		}
		if (hasBit(_value, 4)) {
			this.interfaceTypes.add(SELECTRIX);
			this.interfaceTypes.add(RSLX);
			this.interfaceTypes.add(FCC);
			this.interfaceTypes.add(MUET);
			this.interfaceTypes.add(ZS1);
			this.interfaceTypes.add(ZS2);
		}
		if (hasBit(_value, 13)) {
			this.interfaceTypes.add(RMX);
			this.interfaceTypes.add(RMX_NET);
		}
		if (hasBit(_value, 12)) {
			this.interfaceTypes.add(GALVENOR);
		}
		if (hasBit(_value, 10)) {
			this.interfaceTypes.add(MX1);
			this.interfaceTypes.add(MX10S);
			this.interfaceTypes.add(MX10N);
		}
		if (hasBit(_value, 21)) {
			this.interfaceTypes.add(CALNEVAN);
		}
		if (hasBit(_value, 22)) {
			this.interfaceTypes.add(SPROG);
		}
		if (hasBit(_value, 11)) {
			this.interfaceTypes.add(DINAMO);
			this.interfaceTypes.add(UCCI);
		}
		if (hasBit(_value, 14)) {
			this.interfaceTypes.add(PM32);
			this.interfaceTypes.add(OM32);
			this.interfaceTypes.add(OC32);
			this.interfaceTypes.add(DTC);
		}
		if (hasBit(_value, 3)) {
			this.interfaceTypes.add(HSI88);
			this.interfaceTypes.add(HSI88_USB);
			this.interfaceTypes.add(DSI2);
		}
		if (hasBit(_value, 18)) {
			this.interfaceTypes.add(LODI_SC);
			this.interfaceTypes.add(LODI_S88);
			this.interfaceTypes.add(LODI_RE);
		}
		if (hasBit(_value, 19)) {
			this.interfaceTypes.add(UCON_S88);
			this.interfaceTypes.add(UCON_MANAGER);
			this.interfaceTypes.add(ARTNET);
		}
		if (hasBit(_value, 15)) {
			this.interfaceTypes.add(CDB_PC);
			this.interfaceTypes.add(CDB_CC);
		}
		if (hasBit(_value, 16)) {
			this.interfaceTypes.add(RC_LINK);
			this.interfaceTypes.add(BL_GBM16XN);
		}
		if (hasBit(_value, 20)) {
			this.interfaceTypes.add(GOT);
		}
	}

	@Override
	public boolean supportsType(DeviceType _type) {
		// Answers from the decoded set, so DEMO is always supported and other types depend on the
		// record's type bits.
		return this.interfaceTypes.contains(_type);
	}

	@Override
	public int getLocCount() {
		return this.locCount;
	}

	@Override
	public int getLocCountMax() {
		return this.locCountMax;
	}

	@Override
	public int getAccessoryCount() {
		return this.accessoryCount;
	}

	@Override
	public int getFeedbackCount() {
		return this.feedbackCount;
	}

	@Override
	public int getBlockCount() {
		return this.blockCount;
	}

	@Override
	public int getLaneCount() {
		return this.laneCount;
	}

	@Override
	public int getMaxCount() {
		return this.maxCount;
	}

	@Override
	public boolean isNetworked() {
		return this.isNetworked;
	}

	@Override
	public boolean hasRoutes() {
		return this.hasRoutes;
	}

	@Override
	public boolean hasCars() {
		return this.hasCars;
	}

	@Override
	public int getScreenCount() {
		return this.screenCount;
	}

	@Override
	public int getInterfaceCount() {
		return this.multiInterfaceCount;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("\nInterface types:");
		for (DeviceType entry : this.interfaceTypes) {
			buff.append(' ');
			buff.append(entry.name());
		}
		buff.append("\nLoc count = ");
		buff.append(this.locCount);
		buff.append("\nAccessory count = ");
		buff.append(this.accessoryCount);
		buff.append("\nFeedback count = ");
		buff.append(this.feedbackCount);
		buff.append("\nBlock count = ");
		buff.append(this.blockCount);
		buff.append("\nCars = ");
		buff.append(this.hasCars);
		buff.append("\nLane count = ");
		buff.append(this.laneCount);
		buff.append("\nRoutes = ");
		buff.append(this.hasRoutes);
		buff.append("\nNetworked = ");
		buff.append(this.isNetworked);
		buff.append("\nMulti screen = ");
		buff.append(this.multiScreen);
		buff.append("\nMulti interface = ");
		buff.append(this.multiInterface);
		return buff.toString();
	}
}
