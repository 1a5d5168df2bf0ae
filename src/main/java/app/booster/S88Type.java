package app.booster;

import app.control.NodeRegistry;

/**
 * Describes a μCon device of a known {@link DeviceKind}.
 *
 */
public interface S88Type extends NodeRegistry {

    /**
     * Compared with the device type byte of the version reply during startup.
     */
    DeviceKind getKind();

}
