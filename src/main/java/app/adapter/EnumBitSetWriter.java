/*
 * Casts each value to an EnumBitSet of any element type and hands it to writeEnumSet for output.
 */
package app.adapter;

import app.util.EnumBitSet;

class EnumBitSetWriter implements ItemWriter.ValueWriter {
  final ItemWriter writer;

  EnumBitSetWriter(ItemWriter writer) {
    this.writer = writer;
  }

  @Override
  public void write(Object val) {
    writer.writeEnumSet((EnumBitSet<?>) val);
  }
}
