package app.device.model;

import app.util.ImmutableList2;

/**
 * Information on a named group of devices.
 *
 */
public final class DeviceGroup {

    /**
     * Empty devices
     */
    private static final ImmutableList2<DeviceInfo> emptyDevices = ImmutableList2.empty();

    /**
     * The empty device group
     */
    public static final DeviceGroup EMPTY = new DeviceGroup("", emptyDevices);

    /**
     * The device group name
     */
    private final String name;

    /**
     * The device information objects
     */
    private final ImmutableList2<DeviceInfo> devices;

    /**
     * Creates a new device group
     *
     * @param name    the name
     * @param devices the devices to store
     */
    private DeviceGroup(String name, ImmutableList2<DeviceInfo> devices) {
        this.name = name;
        this.devices = devices;
    }

    /**
     * Creates a new device group without devices
     *
     * @param name the name
     * @return the information
     */
    public final static DeviceGroup create(String name) {
        // A null name throws NullPointerException from length(), unlike ModuleGroup.create. EMPTY
        // relies on emptyDevices being declared above it, because static fields initialize in
        // order.
        return name.length() == 0 ? EMPTY : new DeviceGroup(name, emptyDevices);
    }

    /**
     * Creates a new device group
     *
     * @param name    the name
     * @param devices the devices to store
     * @return the information
     */
    public final static DeviceGroup createWith(String name, DeviceInfo... devices) {
        // EMPTY is returned only when both the name and the devices are empty. An empty name with
        // devices gives a new unnamed group.
        return name.length() == 0 && devices.length == 0 ? EMPTY : new DeviceGroup(name, ImmutableList2.of(devices));
    }

    /**
     * Creates a new unnamed device group
     *
     * @param devices the devices to store
     * @return the information
     */
    public final static DeviceGroup createUnnamed(DeviceInfo... devices) {
        // With no devices the shared EMPTY is returned.
        return devices.length == 0 ? EMPTY : new DeviceGroup("", ImmutableList2.of(devices));
    }

    /**
     * Returns information about all devices that are part of this group.
     *
     * @return the device information objects
     */
    public ImmutableList2<DeviceInfo> getDevices() {
        return devices;
    }

    /**
     * Returns the device group name.
     *
     * @return the device group name
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Info : " + name + ", measurements=" + devices;
    }

}
