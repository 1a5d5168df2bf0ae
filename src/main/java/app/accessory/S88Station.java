/*
 * Device wrapper that creates one S88Provider bound to itself, returns it as the response handler
 * and reports the LODI_S88 type.
 */
package app.accessory;

import app.control.DeviceType;

public final class S88Station extends BaseDevice  {    
    private final S88Provider provider;

    public S88Station() {
        provider = new S88Provider(this);
    }

    @Override
    public S88Provider getResponseHandler() {
        return provider;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.LODI_S88;
    }

}
