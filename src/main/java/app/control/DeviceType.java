/*
 * Enumerates the control interface types, each with a numeric code, a display label, a link kind,
 * the control types it serves, its default accessory protocol and the class name of its driver.
 * fromCode looks a code up in a map built from all constants and falls back to DEMO.
 * createInterface loads the named driver class by reflection and calls its no-argument
 * constructor. The link kind drives isSerial, isNetwork and the accepts...Tag checks, while
 * several accessors return the same label or enum name under different names.
 */
package app.control;

import app.railway.control.ControlType;
import app.util.EnumBitSet;
import app.util.EnumValueMap;
import app.util.NamedValue;
import train.net.protocol.DecoderProtocol;

/**
 * The types of control interfaces (command stations, feedback buses and accessory devices).
 * Each type creates its driver; project files and the wire format name the type by its enum name
 * and its code. Not app.accessory.DeviceType nor app.accessory.feedback.DeviceType.
 */
public enum DeviceType implements NamedValue<DeviceType> {

	/**
	 * Codes are unique and run from 0 up in declaration order; fromCode relies on the code alone
	 * to find the constant, so a new constant needs a code no other uses.
	 */
	DEMO(0, "Demo", Link.NONE, ControlType.ALL_TYPES, DecoderProtocol.DEFAULT, "app.control.DemoConnection"),
	MARKLIN(1, "Märklin 6050/6051", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.MOTOROLA, "app.control.modules.SerialCanDevice"),
	CS2(2, "Märklin Central Station 2", Link.NETWORK, ControlType.BASIC_TYPES, DecoderProtocol.DEFAULT, "app.control.modules.Cs2Device"),
	ECOS(3, "ESU ECoS", Link.NETWORK, ControlType.BASIC_TYPES, DecoderProtocol.DEFAULT, "app.convert.EcosConnection"),
	SYSTEMS(4, "Central Station (ECoS protocol)", Link.NETWORK, ControlType.BASIC_TYPES, DecoderProtocol.DEFAULT, "app.convert.StationImpl"),
	LENZ(5, "Lenz LI100/LI101", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.control.driver.LenzDevice"),
	LENZ_USB(6, "Lenz LI-USB", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.control.driver.LenzUsbController"),
	LENZ_IP(7, "Lenz LAN interface", Link.NETWORK, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.control.driver.LenzIpDevice"),
	HORNBY(8, "Hornby Elite", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.control.driver.HornbyDevice"),
	MOBASBS(9, "MoBaSbS", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.control.driver.MobasBsController"),
	ROCO(10, "Roco interface", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.control.driver.RocoInterface"),
	ZF5(11, "ZF5", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.control.driver.ZF5Device"),
	/**
	 * Types serving only some control types carry their own EnumBitSet instead of the shared
	 * ControlType.BASIC_TYPES.
	 */
	S88_XPRESSNET_LI(12, "S88-XpressNet-LI", Link.SERIAL, EnumBitSet.of(ControlType.FEEDBACKS), DecoderProtocol.DCC, "app.control.driver.S88Interface"),
	Z21(13, "Roco Z21", Link.NETWORK, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.control.driver.Z21Device"),
	INTELLIBOX(14, "Intellibox", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DEFAULT, "app.control.session.IntelliboxSerialDevice"),
	TWINCENTER(15, "TwinCenter", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DEFAULT, "app.control.session.TwinCenterDevice"),
	RAPTOR(16, "Raptor", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DEFAULT, "app.control.session.RaptorDevice"),
	MRDIRECT(17, "MrDirect", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DEFAULT, "c.a.m.d.serial.SerialConnection"),
	OPEN_DCC(18, "OpenDCC", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.calnevan.DccNode"),
	TAMS(19, "Tams MasterControl", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DEFAULT, "app.valtalor.TamsConnection"),
	BRIVOMEX(20, "BrivoMex (serial)", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.brivomex.BrivoMexSerialPort"),
	INTELLIBOX_USB(21, "Intellibox (BrivoMex, USB)", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.brivomex.IntelliboxUsbPort"),
	BRIVOMEX_TCP(22, "BrivoMex (TCP)", Link.NETWORK, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.brivomex.BrivoMexTcpClient"),
	BRIVOMEX_SERVER(23, "BrivoMex (server)", Link.NETWORK, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.brivomex.BrivoMexTcpServer"),
	BRIVOMEX_MC(24, "BrivoMex (multicast)", Link.NETWORK, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.brivomex.BrivoMexSystem"),
	CDB_PC(25, "CAN digital Bahn (PC)", Link.SERIAL, EnumBitSet.of(ControlType.FEEDBACKS), DecoderProtocol.DEFAULT, "app.can.feedback.CdbPcDevice"),
	CDB_CC(26, "CAN digital Bahn (CC)", Link.SERIAL, EnumBitSet.of(ControlType.ACCESSORIES, ControlType.FEEDBACKS), DecoderProtocol.DEFAULT, "app.can.feedback.CdbCcDevice"),
	SELECTRIX(27, "Selectrix", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.SELECTRIX, "app.control.accessory.SelectrixSystem"),
	ZS1(28, "ZS1", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.SELECTRIX, "c.a.m.d.selectrix.Sx1Type"),
	RSLX(29, "RSLX", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.SELECTRIX, "app.command.session.RslxMode"),
	ZS2(30, "ZS2", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.SELECTRIX, "c.a.m.d.selectrix.Sx2Device"),
	MUET(31, "MÜT", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.SELECTRIX, "muet.MuetDriver"),
	FCC(32, "FCC", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.SELECTRIX, "fcc.FccDevice"),
	RMX(33, "RMX", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.SELECTRIX, "app.command.session.RmxSerialConnection"),
	RMX_NET(34, "RMX (network)", Link.NETWORK, ControlType.BASIC_TYPES, DecoderProtocol.SELECTRIX, "app.command.session.RmxNetConnection"),
	MX10S(35, "Zimo MX10 (serial)", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.feedback.Mx10SerialDevice"),
	MX10N(36, "Zimo MX10 (network)", Link.NETWORK, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.feedback.Mx10NetworkDevice"),
	MX1(37, "Zimo MX1", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.feedback.Mx1Device"),
	GALVENOR(38, "Galvenor", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DEFAULT, "galvenor.command.GalvenorSerialDevice"),
	CALNEVAN(39, "CalneVan", Link.SERIAL, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.calnevan.CalneVanSerialPort"),
	SPROG(40, "SPROG", Link.SERIAL, EnumBitSet.of(ControlType.VEHICLES, ControlType.ACCESSORIES), DecoderProtocol.DCC, "c.a.m.railcontrol.sprog.SprogConnection"),
	DSI2(41, "DSI2", Link.NETWORK, ControlType.BASIC_TYPES, DecoderProtocol.DCC, "app.control.station.Dsi2Connection"),
	HSI88(42, "HSI-88", Link.SERIAL, EnumBitSet.of(ControlType.FEEDBACKS), DecoderProtocol.DEFAULT, "app.control.station.Hsi88Device"),
	/**
	 * HSI88_USB has Link.NONE like DEMO, so isSerial, isNetwork and every accepts...Tag check
	 * return false for it.
	 */
	HSI88_USB(43, "HSI-88 USB", Link.NONE, EnumBitSet.of(ControlType.FEEDBACKS), DecoderProtocol.DEFAULT, "app.control.station.Hsi88UsbDevice"),
	OC32(44, "OC32", Link.SERIAL, EnumBitSet.of(ControlType.ACCESSORIES, ControlType.FEEDBACKS), DecoderProtocol.DEFAULT, "app.accessory.feedback.Oc32Device"),
	OM32(45, "OM32", Link.SERIAL, EnumBitSet.of(ControlType.ACCESSORIES), DecoderProtocol.DEFAULT, "app.accessory.feedback.OM32Device"),
	PM32(46, "PM32", Link.SERIAL, EnumBitSet.of(ControlType.ACCESSORIES), DecoderProtocol.DEFAULT, "app.accessory.feedback.PM32Device"),
	UCCI(47, "UCCI", Link.SERIAL, EnumBitSet.of(ControlType.FEEDBACKS), DecoderProtocol.DEFAULT, "app.accessory.feedback.UcciDriver"),
	DINAMO(48, "Dinamo", Link.SERIAL, EnumBitSet.of(ControlType.ACCESSORIES, ControlType.FEEDBACKS), DecoderProtocol.DEFAULT, "app.accessory.feedback.DinamoDevice"),
	LODI_RE(49, "LoDi-Rektor", Link.NETWORK, EnumBitSet.of(ControlType.BOOSTERS), DecoderProtocol.DEFAULT, "app.accessory.ReDevice"),
	LODI_S88(50, "LoDi-S88-Commander", Link.NETWORK, EnumBitSet.of(ControlType.FEEDBACKS), DecoderProtocol.DEFAULT, "app.accessory.S88Station"),
	LODI_SC(51, "LoDi-Shift-Commander", Link.NETWORK, EnumBitSet.of(ControlType.ACCESSORIES), DecoderProtocol.DEFAULT, "app.accessory.ScDevice"),
	UCON_S88(52, "uCon-S88", Link.NETWORK, EnumBitSet.of(ControlType.FEEDBACKS), DecoderProtocol.DEFAULT, "app.booster.S88Service"),
	UCON_MANAGER(53, "uCon-Manager", Link.NETWORK, EnumBitSet.of(ControlType.BOOSTERS), DecoderProtocol.DEFAULT, "app.booster.ManagerDevice"),
	RC_LINK(54, "RC-Link", Link.SERIAL, EnumBitSet.of(ControlType.FEEDBACKS), DecoderProtocol.DEFAULT, "app.valtalor.ValtaLorConnection"),
	BL_GBM16XN(55, "GBM16XN", Link.SERIAL, EnumBitSet.of(ControlType.FEEDBACKS), DecoderProtocol.DEFAULT, "device.gbm16.Gbm16Driver"),
	GOT(56, "GOT", Link.NETWORK, EnumBitSet.of(ControlType.FEEDBACKS), DecoderProtocol.DEFAULT, "c.a.m.d.got.GotModule"),
	DTC(57, "DTC turntable", Link.SERIAL, EnumBitSet.of(ControlType.ACCESSORIES), DecoderProtocol.DEFAULT, "app.dtc.turntable.TurntableDescriptor"),
	/**
	 * With a null driver, isEngaged returns false and createInterface throws IllegalStateException
	 * for ARTNET.
	 */
	ARTNET(58, "Art-Net", Link.NETWORK, EnumBitSet.of(ControlType.ACCESSORIES), DecoderProtocol.DEFAULT, null);

	/** How a type reaches its device; decides which connection tags and settings it takes. */
	private enum Link {
		/**
		 * SERIAL answers isSerial and acceptsSerialTag; NETWORK answers isNetwork and the socket,
		 * datagram and multicast tags; NONE answers none of them.
		 */
		NONE, SERIAL, NETWORK
	}

	/**
	 * A static field initializer runs after all enum constants exist, so the map covers every
	 * constant and is built only once.
	 */
	private static final EnumValueMap<DeviceType> BY_CODE = EnumValueMap.of(values());

	/** Code in the binary stream. */
	private final int code;
	private final String label;
	private final Link link;
	/**
	 * Many constants hold the same ControlType.BASIC_TYPES reference, which getControlTypes hands
	 * out as it is.
	 */
	private final EnumBitSet<ControlType> controlTypes;
	private final DecoderProtocol accessoryProtocol;
	/**
	 * Class of the driver, named rather than referenced so that the enum does not depend on every
	 * driver when it is compiled; null for a type without a driver.
	 */
	private final String driver;

	private DeviceType(int code, String label, Link link, EnumBitSet<ControlType> controlTypes,
			DecoderProtocol accessoryProtocol, String driver) {
		this.code = code;
		this.label = label;
		this.link = link;
		this.controlTypes = controlTypes;
		this.accessoryProtocol = accessoryProtocol;
		this.driver = driver;
	}

	/** The type of the given code, or DEMO for an unknown code. */
	public static DeviceType fromCode(int code) {
		// Example: fromCode(13) gives Z21, while -1 or 99 give DEMO, so an unknown code cannot be
		// told apart from code 0.
		return BY_CODE.getOrDefault(code, DEMO);
	}

	/**
	 * Creates a new driver of this type.
	 *
	 * @return the new, unconnected interface
	 * @throws IllegalStateException when this type has no driver
	 */
	public ControlInterface createInterface() {
		// Checked first so that a type without a driver fails with its own message instead of a
		// NullPointerException from Class.forName.
		if (driver == null)
			throw new IllegalStateException("No driver for interface type " + name());
		try {
			// Each call creates a new instance. A missing class, a missing no-argument constructor
			// or an exception thrown inside it arrive as a ReflectiveOperationException and are
			// wrapped below; a class that is not a ControlInterface fails the cast with
			// ClassCastException instead.
			return (ControlInterface) Class.forName(driver).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create driver " + driver + " for interface type " + name(), e);
		}
	}

	/**
	 * True when connect() opens interfaces of this type, which takes a driver.
	 */
	public boolean isEngaged() {
		// Uses the same null test as createInterface, so engaged types are exactly those it can
		// build; only ARTNET is false here.
		return driver != null;
	}

	@Override
	public DeviceType forValue(int value) {
		// Ignores this constant and looks the value up like fromCode, so any constant can serve as
		// the NamedValue factory.
		return fromCode(value);
	}

	@Override
	public int getValue() {
		return code;
	}

	public int getCode() {
		return code;
	}

	/** Base of generated interface names ("LENZ", "LENZ~2", ...). */
	public String getName() {
		return name();
	}

	/** Generated names begin with this. */
	public String getPrefix() {
		// Same value as getName, the constant name, so renaming a constant changes the prefix of
		// generated names as well as the name stored in project files.
		return name();
	}

	/**
	 * getLabel, getDisplayName, getDescription and toString all return the label, so changing a
	 * label shows up in all four.
	 */
	public String getLabel() {
		return label;
	}

	public String getDisplayName() {
		return label;
	}

	/** Description given to a new interface of this type. */
	public String getDescription() {
		return label;
	}

	/** The control types this type can serve. */
	public EnumBitSet<ControlType> getControlTypes() {
		return controlTypes;
	}

	/** Accessory protocol a new interface of this type starts with. */
	public DecoderProtocol getDefaultAccessoryProtocol() {
		return accessoryProtocol;
	}

	public boolean isSerial() {
		return link == Link.SERIAL;
	}

	public boolean isNetwork() {
		return link == Link.NETWORK;
	}

	/**
	 * Each accepts...Tag check follows the link kind: serial types take the serial tag, and
	 * network types the socket, datagram and multicast tags.
	 */
	public boolean acceptsSerialTag() {
		return isSerial();
	}

	public boolean acceptsSocketTag() {
		return isNetwork();
	}

	public boolean acceptsDatagramTag() {
		return isNetwork();
	}

	public boolean acceptsMulticastTag() {
		return isNetwork();
	}

	@Override
	public String toString() {
		// toString gives the label, not the enum name, so code that needs the stored name must use
		// name() or getName.
		return label;
	}
}
