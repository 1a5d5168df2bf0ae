/*
 * Adapts an ItemWriter to ValueWriter: each value is cast to SerialSettings and passed to
 * writeSerialSettings.
 */
package app.adapter;

import nl.gallafen.communication.serial.SerialSettings;

class SerialSettingsSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    SerialSettingsSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeSerialSettings((SerialSettings)value);
    }
}
