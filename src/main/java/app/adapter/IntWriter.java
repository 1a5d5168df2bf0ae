/*
 * Accepts any value, converts it with Values.toInt, passing 0 as its second argument, then writes
 * the int.
 */
package app.adapter;

import app.util.Values;

class IntWriter implements ItemWriter.ValueWriter {
  final ItemWriter writer;

  IntWriter(ItemWriter writer) {
    this.writer = writer;
  }

  @Override
  public void write(Object val) {
    writer.writeInt(Values.toInt(val, 0));
  }
}
