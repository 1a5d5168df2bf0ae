package app.control.modules;

import app.control.AbstractDecoderConfig;
import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.Capabilities;
import app.railway.control.ControlType;
import app.railway.control.ProgrammingOperation;
import train.net.protocol.ProtocolAddress;

/**
 * Configuration of a central station connection. It opens CentralStationChannel sessions with
 * itself as their configuration and supports the vehicle and feedback control types. Every setter
 * stores its key with the same default its getter reads back: the CAN feedback ID defaults to 0,
 * the channel interval to 1000, loco import to true, and the S88 module count to 0.
 */
public class SettingsDevice extends AbstractDecoderConfig {
    // ========== fields ==========
    
    private static final Capabilities
        OPTIONS = Capabilities.createMainOps(1024, true,
        ProgrammingOperation.WRITE_BYTE, ProgrammingOperation.WRITE_BIT);
    
    
    // ========== constructor ==========
    
    public SettingsDevice(BaseConnection parent) {
        super(parent);
    }
    
    
    // ========== methods ==========
    
    @Override
    public ProtocolSession createInterface(StreamPair streams) {
        // Every session gets a new channel, built on the given streams and reading its settings
        // from this configuration.
        return new CentralStationChannel(streams, this);
    }
    
    @Override
    public boolean hasControlType(ControlType type) {
        return (type == ControlType.VEHICLES) || (type == ControlType.FEEDBACKS);
    }
    
    public final void setCanFeedbackId(int value) {
        setIntValue(ConfigKey.CAN_FEEDBACK_ID, value, 0);
    }
    
    @Override
    public final int getSpeedCap(ProtocolAddress address) {
        // The speed cap is 32 for every address, regardless of protocol.
        return 32;
    }
    
    public final void setChannelInterval(int value) {
        setIntValue(ConfigKey.CHANNEL_INTERVAL, value, 1000);
    }
    
    public final void setImportLocs(boolean value) {
        setBoolValue(ConfigKey.IMPORT_LOCS, value, true);
    }
    
    public final void setS88ModuleCount(int value) {
        setIntValue(ConfigKey.S88_MODULE_COUNT, value, 0);
    }
    
    public final int getListener() {
        // Reads the CAN feedback ID setting, which setCanFeedbackId stores.
        return getIntValue(ConfigKey.CAN_FEEDBACK_ID, 0);
    }
    
    public final int getCurrentState() {
        // Reads the channel interval setting, which setChannelInterval stores, with 1000 as
        // default.
        return getIntValue(ConfigKey.CHANNEL_INTERVAL, 1000);
    }
    
    public final int getS88ModuleCount() {
        return getIntValue(ConfigKey.S88_MODULE_COUNT, 0);
    }
    
    public final boolean isImportLocs() {
        return getBoolValue(ConfigKey.IMPORT_LOCS, true);
    }
}
