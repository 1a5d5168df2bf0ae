/*
 * Casts each value to Maintenance and hands it to writeMaintenance; any other type throws
 * ClassCastException before writing.
 */
package app.adapter;

import app.railway.control.Maintenance;

class MaintenanceWriter implements ItemWriter.ValueWriter {
  final ItemWriter writer;

  MaintenanceWriter(ItemWriter writer) {
    this.writer = writer;
  }

  @Override
  public void write(Object val) {
    writer.writeMaintenance((Maintenance) val);
  }
}
