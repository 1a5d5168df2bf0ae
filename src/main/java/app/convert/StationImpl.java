/*
 * Concrete network station on port 15471 that reports device type SYSTEMS and hands responses to
 * one AccessoryStation bound to itself.
 */
package app.convert;

import app.control.DeviceType;

public final class StationImpl extends ProtocolStation {

    private final AccessoryStation accessories;

    public StationImpl() {
        this.accessories = new AccessoryStation(this);
    }

    @Override
    public AccessoryStation getResponseHandler() {
        return accessories;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.SYSTEMS;
    }

}
