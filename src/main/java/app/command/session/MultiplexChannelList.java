/*
 * Fixed-size channel cache backed by an array of the given length; lookup, put and removal come
 * from IndexedCache.
 */
package app.command.session;

import app.control.IndexedCache;

public class MultiplexChannelList extends IndexedCache<MultiplexChannel> {

    public MultiplexChannelList(int count) {
        super(new MultiplexChannel[count]);
    }

    @Override
    public String toString() {
        return dump("Channel");
    }
}
