/*
 * Adapts an ItemWriter to ValueWriter: values are cast to NodeList and passed to writeNodeList.
 */
package app.adapter;

import app.device.model.NodeList;

class NodeListSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    NodeListSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeNodeList((NodeList)value);
    }
}
