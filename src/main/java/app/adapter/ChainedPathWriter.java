/*
 * Casts each value to ChainedPath and hands it to writeChainedPath; any other type throws
 * ClassCastException.
 */
package app.adapter;

import app.io.ChainedPath;

class ChainedPathWriter implements ItemWriter.ValueWriter {
  final ItemWriter writer;

  ChainedPathWriter(ItemWriter writer) {
    this.writer = writer;
  }

  @Override
  public void write(Object val) {
    writer.writeChainedPath((ChainedPath) val);
  }
}
