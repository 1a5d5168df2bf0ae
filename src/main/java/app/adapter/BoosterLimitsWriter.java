/*
 * Passes values to writeBoosterLimits after a cast, so any non-BoosterLimits object throws
 * ClassCastException before anything is written.
 */
package app.adapter;

import app.railway.control.BoosterLimits;

class BoosterLimitsWriter implements ItemWriter.ValueWriter {
  final ItemWriter writer;

  BoosterLimitsWriter(ItemWriter writer) {
    this.writer = writer;
  }

  @Override
  public void write(Object val) {
    writer.writeBoosterLimits((BoosterLimits) val);
  }
}
