/*
 * Casts each value to SignalDelay and hands it to writeSignalDelay; any other type throws
 * ClassCastException before writing.
 */
package app.adapter;

import app.railway.control.SignalDelay;

class SignalDelayWriter implements ItemWriter.ValueWriter {
  final ItemWriter writer;

  SignalDelayWriter(ItemWriter writer) {
    this.writer = writer;
  }

  @Override
  public void write(Object val) {
    writer.writeSignalDelay((SignalDelay) val);
  }
}
