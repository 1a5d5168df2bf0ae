/*
 * Adapts an ItemWriter to ValueWriter: values are cast to DeviceList and passed to
 * writeDeviceList.
 */
package app.adapter;

import app.railway.control.DeviceList;

class DeviceListSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    DeviceListSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeDeviceList((DeviceList)value);
    }
}
