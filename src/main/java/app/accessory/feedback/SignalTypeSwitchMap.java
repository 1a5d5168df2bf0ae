/*
 * Holds two tables, indexed by enum ordinal, that give switch case indexes: ChannelMode NONE,
 * SINGLE, DOUBLE and ALL map to 1 to 4, and ItemType SIGNAL, DECOUPLER and LIGHT map to 1 to 3.
 */
package app.accessory.feedback;

import app.railway.control.ChannelMode;
import app.railway.control.ItemType;

class SignalTypeSwitchMap {
    /**
     * The map.
     */
    static final int channelModeMap[] =
          new int[ChannelMode.values().length];
    /** The map. */
    static final int itemTypeMap[];
    static {
        try {
            channelModeMap[ChannelMode.NONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            channelModeMap[ChannelMode.SINGLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            channelModeMap[ChannelMode.DOUBLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            channelModeMap[ChannelMode.ALL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        // The table is sized to the full enum. Unlisted constants stay 0, as does any constant
        // whose lookup throws NoSuchFieldError.
        itemTypeMap = new int[ItemType.values().length];
        try {
            itemTypeMap[ItemType.SIGNAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            itemTypeMap[ItemType.DECOUPLER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            itemTypeMap[ItemType.LIGHT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
