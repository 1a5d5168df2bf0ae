/*
 * Casts each value to ImageFile and writes it through writeImage; any other type throws
 * ClassCastException.
 */
package app.adapter;

import app.railway.control.ImageFile;

class ImageFileWriter implements ItemWriter.ValueWriter {
  final ItemWriter writer;

  ImageFileWriter(ItemWriter writer) {
    this.writer = writer;
  }

  @Override
  public void write(Object val) {
    writer.writeImage((ImageFile) val);
  }
}
