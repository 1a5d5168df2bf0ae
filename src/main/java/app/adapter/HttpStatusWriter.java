/*
 * Casts each value to HttpStatus and hands it to writeHttpStatus; any other type throws
 * ClassCastException.
 */
package app.adapter;

import app.util.HttpStatus;

class HttpStatusWriter implements ItemWriter.ValueWriter {
  final ItemWriter writer;

  HttpStatusWriter(ItemWriter writer) {
    this.writer = writer;
  }

  @Override
  public void write(Object val) {
    writer.writeHttpStatus((HttpStatus) val);
  }
}
