/*
 * Casts each value to Configuration2 and hands it to writeConfiguration; any other type throws
 * ClassCastException before writing.
 */
package app.adapter;

import app.railway.control.Configuration2;

class ConfigurationWriter implements ItemWriter.ValueWriter {
  final ItemWriter writer;

  ConfigurationWriter(ItemWriter writer) {
    this.writer = writer;
  }

  @Override
  public void write(Object val) {
    writer.writeConfiguration((Configuration2) val);
  }
}
