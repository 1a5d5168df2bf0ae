/*
 * Adapts an ItemWriter to ValueWriter: values are cast to String and passed to writeText.
 */
package app.adapter;

class StringSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    StringSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeText((String)value);
    }
}
