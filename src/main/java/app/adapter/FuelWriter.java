/*
 * Casts each value to Fuel for writeFuel; any other type throws ClassCastException before writing.
 */
package app.adapter;

import app.railway.control.Fuel;

class FuelWriter implements ItemWriter.ValueWriter {
  final ItemWriter writer;

  FuelWriter(ItemWriter writer) {
    this.writer = writer;
  }

  @Override
  public void write(Object val) {
    writer.writeFuel((Fuel) val);
  }
}
