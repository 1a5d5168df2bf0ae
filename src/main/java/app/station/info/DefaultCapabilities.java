/*
 * A single shared capability set that answers with constants: a fixed list of supported device
 * types, small counts (3 locs, 34 accessories, 32 feedbacks, 16 blocks, 8 lanes), one screen and
 * one interface, and no networking, routes or cars. Its status lookup reports no data whatever it
 * is asked.
 */
package app.station.info;

import static app.control.DeviceType.*;

import license.LicenseStatus;
import app.control.DeviceType;

import java.util.EnumSet;

public final class DefaultCapabilities implements Capabilities {

	/**
	 * Created eagerly with the class, so getInstance never returns null, and the private
	 * constructor keeps this the only instance.
	 */
	private static final DefaultCapabilities INSTANCE = new DefaultCapabilities();

	public static final DefaultCapabilities getInstance() {
		return INSTANCE;
	}

	private final EnumSet<DeviceType> supportedTypes;

	private DefaultCapabilities() {
		// Backed by an EnumSet, so supportsType is a bit test, and any type not listed here
		// answers false.
		this.supportedTypes = EnumSet.of(DEMO, MARKLIN, TAMS, OPEN_DCC, RAPTOR, MRDIRECT, TWINCENTER, INTELLIBOX, ECOS, SYSTEMS, CS2, LENZ, LENZ_USB, LENZ_IP, S88_XPRESSNET_LI, MOBASBS, ZF5, ROCO, Z21, SELECTRIX, RSLX, RMX, RMX_NET, MUET, FCC, ZS1, ZS2, MX1, MX10S, MX10N, GALVENOR, CALNEVAN, DINAMO, OM32, OC32, DTC, DSI2, HSI88, HSI88_USB, CDB_PC, CDB_CC, LODI_RE, LODI_S88, LODI_SC, UCON_S88, UCON_MANAGER, SPROG, RC_LINK, BL_GBM16XN, GOT);
	}

	@Override
	public boolean supportsType(DeviceType _type) {
		return supportedTypes.contains(_type);
	}

	@Override
	public int getLocCount() {
		return 3;
	}

	@Override
	public int getLocCountMax() {
		return 3;
	}

	@Override
	public int getAccessoryCount() {
		return 34;
	}

	@Override
	public int getFeedbackCount() {
		return 32;
	}

	@Override
	public int getBlockCount() {
		return 16;
	}

	@Override
	public int getLaneCount() {
		return 8;
	}

	@Override
	public int getMaxCount() {
		return 3;
	}

	@Override
	public boolean isNetworked() {
		return false;
	}

	@Override
	public boolean hasRoutes() {
		return false;
	}

	@Override
	public boolean hasCars() {
		return false;
	}

	@Override
	public int getScreenCount() {
		return 1;
	}

	@Override
	public int getInterfaceCount() {
		return 1;
	}

	@Override
	public LicenseStatus getStatus(int _days, int _value, String _name) {
		// All three arguments are ignored.
		return LicenseStatus.NO_DATA;
	}

}
