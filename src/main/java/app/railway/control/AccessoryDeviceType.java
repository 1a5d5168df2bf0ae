/*
 * Enumerates accessory output device types, each with a numeric code, a display label, a driver
 * kind that may be null, a channel count and a pulsed flag. Codes map back to constants through a
 * shared lookup in forValue, which falls back to DEFAULT. The predicates classify a type by
 * identity, by channel count, or by the pairing of driver and code.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

/**
 * List of accessory output device types.
 */
public enum AccessoryDeviceType implements IntValued<AccessoryDeviceType>, ConnectionMarker {
    /**
     * Only this label is translated through Messages; the other labels are fixed strings.
     */
    DEFAULT(0, Messages.translate("accessory.output.device.default"), DriverKind.NORMAL, 2, true),
    ASPECT(1, "DCC aspect", DriverKind.NORMAL, 32, false),
    PM32(10, "PM32", DriverKind.NORMAL, 2, true),
    DECODER63(11, "Decoder63", DriverKind.INVERTED, 2, true),
    OM32_PULSE(12, "OM32 Pulse", DriverKind.PULSED, 0, true),
    OM32(13, "OM32", DriverKind.PULSED, 0, false),
    OC32(14, "OC32 aspect", DriverKind.PULSED, 32, false),
    OC32X(15, "OC32X aspect", null, 32, false),
    RMH(17, "RM-H Parallel", DriverKind.BINARY, 0, false),
    DTC(18, "DTC", DriverKind.BINARY, 0, false),
    CALNEVAN_ACCESSORY(20, "Accessory (Bus)", null, 32, false),
    CALNEVAN_LC_MACRO(21, "Macro", null, 0, false),
    CALNEVAN_LC_OUTPUT(22, "Output", null, 0, false),
    DMX512(30, "Channel value", DriverKind.NORMAL, 256, false),
    SC_ACCESSORY(40, "SC accessory", null, 32, false),
    MX8(50, "MX8", DriverKind.SHARED, 2, false);

    /**
     * Built once from all constants and keyed by code, so forValue is a map lookup rather than a
     * scan.
     */
    private final static EnumValueMap<AccessoryDeviceType> lookup = EnumValueMap.of(values());

    private final int code;
    private final String label;
    private final DriverKind driver;
    private final int channels;
    private final boolean pulsed;

    AccessoryDeviceType(
        final int code,
        final String label,
        final DriverKind driver,
        final int channels,
        final boolean pulsed) {
        this.code = code;
        this.label = label;
        this.driver = driver;
        this.channels = channels;
        this.pulsed = pulsed;
    }

    public boolean isDefault() {
        return this == DEFAULT;
    }

    /**
     * Returns true if the type has a driver and a code below DTC.
     */
    public boolean isSupported() {
        // PM32 (code 10, NORMAL driver) passes and RMH (17, BINARY) passes. OC32X (15) fails
        // because its driver is null, and DTC (18) fails on the code even though it has a driver.
        return (driver != null) && (this.code < DTC.code);
    }

    /**
     * Same test as isDefault.
     */
    public boolean isDefaultType() {
        return this == DEFAULT;
    }

    /**
     * Test if accessory has two channels.
     */
    public boolean isTwoChannel() {
        // True for DEFAULT, PM32, DECODER63 and MX8; ASPECT with 32 and RMH with 0 are false.
        return channels == 2;
    }

    /**
     * Test if is MX8.
     */
    public boolean isMx8() {
        return this == MX8;
    }

    /**
     * Test if type is one of the OC32 or OM32 types.
     */
    public boolean isOutputOnly() {
        return this == OC32 || this == OC32X || this == OM32 || this == OM32_PULSE;
    }

    /**
     * Reads the constructor flag, not the driver kind: OM32 has a PULSED driver yet returns false
     * here, while PM32 with a NORMAL driver returns true.
     */
    public boolean isPulsed() {
        return pulsed;
    }

    @Override
    public AccessoryDeviceType forValue(final int value) {
        // The receiver only gives access to the lookup; the result depends on the value alone, and
        // an unknown code such as 99 yields DEFAULT.
        return lookup.getOrDefault(value, DEFAULT);
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }

    public int getChannels() {
        return channels;
    }
}
