/*
 * Pairs a station address with the profile slot of a control interface. The interface is read from
 * the slot on every access, so getDevice, equality and the string form reflect what the slot holds
 * at call time.
 */
package app.railway.control;

import app.control.ControlInterface;
import app.util.Slot;

/** An immutable info describing a device controlled by a station. */
public final class DeviceInfo extends BlockResolver {

    private final int address;
    private final Slot<ControlInterface> device;

    public DeviceInfo (int address, ControlInterface device) {
        this.address = address;
        // A null device leaves the slot null, and getDevice then returns null.
        this.device  = device != null ? device.getProfile() : null;
    }

    @Override public SpeedMeasurementType getPath() {
        return SpeedMeasurementType.DEVICE;
    }

    /** @return the device's address at the station */
    public int getAddress() {
        return address;
    }

    /** @return the currently taken device. */
    public ControlInterface getDevice() {
        final Slot<ControlInterface> slot = device;
        return slot != null ? slot.get() : null;
    }

    @Override public boolean equals (Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || object.getClass() != DeviceInfo.class) {
            return false;
        }

        final DeviceInfo other = (DeviceInfo) object;
        return address == other.address
                && getDevice() == other.getDevice();
    }

    @Override public int hashCode() {
        // Hashes on address alone because the device side of equality can change with the slot's
        // contents.
        return address;
    }

    @Override public String toString() {
        return "Info: address= " + address + ", interface=" + getDevice();
    }

}
