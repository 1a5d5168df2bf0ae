/*
 * A datagram connection whose responses go to the one AccessoryFactory created with it; it reports
 * its type as LODI_SC.
 */
package app.accessory;

import app.control.DeviceType;

public final class ScDevice extends BaseDevice {

    private final AccessoryFactory controller = new AccessoryFactory(this);

    @Override
    public AccessoryFactory getResponseHandler() {
        return controller;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.LODI_SC;
    }
}
