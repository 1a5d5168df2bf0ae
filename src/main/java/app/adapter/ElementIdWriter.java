/*
 * Casts each value to ElementId for writeElementId; a null passes the cast, other types throw
 * ClassCastException.
 */
package app.adapter;

import app.railway.control.ElementId;

class ElementIdWriter implements ItemWriter.ValueWriter {
  final ItemWriter writer;

  ElementIdWriter(ItemWriter writer) {
    this.writer = writer;
  }

  @Override
  public void write(Object val) {
    writer.writeElementId((ElementId) val);
  }
}
