package app.device.model;

import app.railway.control.ElementId;
import app.util.KeyExtractor;

/**
 * Projection from device to type
 *
 */
class DeviceProjection implements KeyExtractor<ElementId, ModuleDescriptor> {

    /**
     * The enclosing group
     */
    final ModuleGroup group;

    /**
     * Creates a new projection
     *
     * @param group the group
     */
    DeviceProjection(ModuleGroup group) {
        this.group = group;
    }

    @Override
    public ElementId extract(ModuleDescriptor e) {
        // Each module is keyed by its type, which ModuleGroup uses for lookups.
        return e.getType();
    }
}
