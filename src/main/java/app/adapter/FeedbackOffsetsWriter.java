/*
 * Casts each value to FeedbackOffsets and hands it to writeFeedbackOffsets; any other type throws
 * ClassCastException before writing.
 */
package app.adapter;

import app.railway.control.FeedbackOffsets;

class FeedbackOffsetsWriter implements ItemWriter.ValueWriter {
  final ItemWriter writer;

  FeedbackOffsetsWriter(ItemWriter writer) {
    this.writer = writer;
  }

  @Override
  public void write(Object val) {
    writer.writeFeedbackOffsets((FeedbackOffsets) val);
  }
}
