/*
 * Adapts an ItemWriter to ValueWriter: each value is cast to DeviceGroup and passed to
 * writeDeviceGroup.
 */
package app.adapter;

import app.device.model.DeviceGroup;

class DeviceGroupSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    DeviceGroupSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeDeviceGroup((DeviceGroup)value);
    }
}
