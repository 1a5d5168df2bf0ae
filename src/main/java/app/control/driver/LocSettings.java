/*
 * Settings for a loc-database connection built on PrefixSettings with the flag false: each stream
 * pair becomes a LocDatabaseSync session, and the store-back switch lives under STORE_BACK,
 * reading false when unset.
 */
package app.control.driver;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import train.net.protocol.ProtocolAddress;

public final class LocSettings extends PrefixSettings {
    public LocSettings(BaseConnection cx) {
        super(cx, false);
    }

    @Override
    public int getIndexFor(ProtocolAddress address) {
        return super.getIndexFor(address);
    }

    @Override
    public ProtocolSession createInterface(StreamPair sp) {
        return new LocDatabaseSync(sp, this);
    }

    public void setStoreBack(boolean storeBack) {
        setBoolValue(ConfigKey.STORE_BACK, storeBack, false);
    }

    public boolean isStoreBack() {
        return getBoolValue(ConfigKey.STORE_BACK, false);
    }
}
