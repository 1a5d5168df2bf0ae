/*
 * Base for protocol-specific decoder handling tied to one BaseConnection. Settings are read from
 * the connection's Specifics, while setIntValue and setBoolValue edit a local copy held in state
 * until clear writes it back and reports the change. Status, function, speed-step, HTTP-status and
 * property events are forwarded to the connection's model listener, with the connection as their
 * source. I/O errors go to the connection's onError, which decides how to shut down.
 */
package app.control;

import app.device.model.DeviceGroup;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.Address;
import app.railway.control.ControlType;
import app.railway.control.ElementId;
import app.railway.control.ItemMatcher;
import app.railway.control.ItemType;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive;
import app.railway.control.LocoEventListener;
import app.util.Comparisons;
import app.util.HttpStatus;
import app.util.ImmutableSet;
import app.util.Setting;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

import java.io.IOException;

public abstract class DecoderController implements NodeRegistry, ErrorListener {

    protected final static ImmutableSet<AccessoryDeviceType> DEFAULT_OPTIONS = ImmutableSet.of(AccessoryDeviceType.DEFAULT);
    protected final static ImmutableSet<AccessoryDeviceType> ASPECT_OPTIONS = ImmutableSet.copyOfArray(new AccessoryDeviceType[]{AccessoryDeviceType.DEFAULT, AccessoryDeviceType.ASPECT});
    private final BaseConnection connection;

    /**
     * Edited copy of the connection's Specifics; null until the first setter call and reset to
     * null by clear after the write-back.
     */
    private Specifics state;

    protected DecoderController(BaseConnection connection) {
        this.connection = connection;
    }

    private synchronized void setState(Specifics specifics) {
        state = specifics;
    }

    /**
     * Compared by identity: if the with-method returns the same instance, state is left alone and
     * false is returned.
     */
    private boolean updateState(Specifics oldState, Specifics newState) {
        boolean changed = oldState != newState;
        if (changed) {
            setState(newState);
        }
        return changed;
    }

    private LocoEventListener getListener() {
        return connection.getModel();
    }

    /**
     * Seeds the edited copy from the connection on first use.
     */
    private synchronized Specifics getCurrentState() {
        if (state == null) {
            state = connection.getSpecifics();
        }
        return state;
    }

    /**
     * Reads through getConfig, that is from the connection and not from the edited copy, so values
     * set via setIntValue show up here only after clear.
     */
    protected final int getIntValue(ConfigKey key, int defValue) {
        Setting setting = getConfig(key);
        return setting != null ? setting.asInt() : defValue;
    }

    @Override
    public final int getIndex(Locomotive loc) {
        ProtocolAddress protocol = loc.getController();
        int speedLimit = getSpeedCap(protocol);
        int index = Math.min(protocol.getFlag(), speedLimit);
        Address head = loc.getAssignment();
        if (head != null && !head.isLast()) {
            int positions = Math.min(protocol.getSteps(), speedLimit);
            index += (head.size() - 1) * positions;
        }
        return index;
    }

    @Override
    public int getIndexFor(ProtocolAddress addr) {
        return addr.getNumber();
    }

    protected abstract ProtocolSession createInterface(StreamPair streamPair);

    @Override
    public ImmutableSet<AccessoryDeviceType> findResponses(ItemType itemType) {
        return DEFAULT_OPTIONS;
    }

    protected final Setting getConfig(ConfigKey key) {
        return connection.getSpecifics().getEntry(key.getCode());
    }

    /**
     * Writes the edited copy back to the connection and calls onStateChanged with the connection's
     * prior Specifics and the edited ones. It returns early when nothing was edited, and also when
     * sameAs finds both equal, in which case the edited copy is kept.
     */
    @Override
    public final void clear() {
        synchronized (this) {
            Specifics oldSpecifics;
            Specifics newSpecifics;
            synchronized (this) {
                oldSpecifics = state;
                if (oldSpecifics == null) {
                    return;
                }
                newSpecifics = connection.getSpecifics();
                if (newSpecifics.sameAs(oldSpecifics)) {
                    return;
                }
                state = null;
            }
            // Still holding the lock here, so setters on other threads wait until onStateChanged
            // has returned.
            connection.setSpecifics(oldSpecifics);
            onStateChanged(newSpecifics, oldSpecifics);
            return;
        }
    }

    /**
     * The event is dropped when the connection has no model.
     */
    public final void notifyEvent(Property property, Object value) {
        ItemMatcher matcher = getListener();
        if (matcher != null) {
            matcher.addItemWith(getOwner(), property, value);
        }
    }

    protected final void setIntValue(ConfigKey key, int value, int defValue) {
        Specifics specifics = getCurrentState();
        updateState(specifics, specifics.withIntValue(key.getCode(), value, defValue));
    }

    protected final void setBoolValue(ConfigKey key, boolean value, boolean defValue) {
        Specifics specifics = getCurrentState();
        updateState(specifics, specifics.withBoolValue(key.getCode(), value, defValue));
    }

    /**
     * Hook, empty by default; clear calls it with the Specifics before and after the write-back.
     */
    protected void onStateChanged(Specifics previous, Specifics current) {
    }

    public final void notifyStatus(PowerState state) {
        LocoEventListener listener = getListener();
        if (listener != null) {
            listener.onDecoderData(getOwner(), state);
        }
    }

    public final void notifyMessage(DeviceGroup deviceGroup) {
        LocoEventListener listener = getListener();
        if (listener != null) {
            listener.onFunction(getOwner(), deviceGroup);
        }
    }

    public final void notifySend(ElementId id, boolean acknowledge) {
        LocoEventListener listener = getListener();
        if (listener != null) {
            listener.onSpeedStep(getOwner(), id, acknowledge);
        }
    }

    public final void notifyData(HttpStatus status) {
        LocoEventListener listener = getListener();
        if (listener != null) {
            listener.onStatus(getOwner(), status);
        }
    }

    @Override
    public final void onError(IOException iOException) {
        connection.onError(iOException);
    }

    /**
     * True when the entry for key differs between the two Specifics, compared with
     * Comparisons.equalObjects.
     */
    protected final boolean valueChanged(ConfigKey key, Specifics first, Specifics second) {
        String code = key.getCode();
        return !Comparisons.equalObjects(first.getEntry(code), second.getEntry(code));
    }

    protected final boolean getBoolValue(ConfigKey key, boolean defValue) {
        Setting setting = getConfig(key);
        return setting != null ? setting.asBoolean() : defValue;
    }

    protected final int getSpeedLimit(ProtocolAddress addr) {
        // Returns 14 for MFX addresses and for the M28 Motorola address, otherwise the address's
        // own number.
        if (addr.getProtocol() != Protocol.MFX && addr != MotorolaAddress.M28_ADDRESS) {
            return addr.getNumber();
        }
        return 14;
    }

    /**
     * Null when no model listener is attached.
     */
    public final InterfaceSlot getWrapper(ControlType controlType) {
        LocoEventListener listener = getListener();
        return listener != null ? listener.getItemOf(controlType, getOwner()) : null;
    }

    /**
     * Default cap of 32767; override to limit the values getIndex takes from flag and steps.
     */
    public int getSpeedCap(ProtocolAddress addr) {
        return 32767;
    }

    public final LayoutController getSettings() {
        return connection.getOwner2();
    }

    public final ErrorListener getHandler() {
        return this;
    }

    public final ControlInterface getOwner() {
        return connection;
    }

    /**
     * Sends MAX_FUNCTION_COUNT with a null value through notifyEvent.
     */
    protected final void resetFunctions() {
        notifyEvent(Property.MAX_FUNCTION_COUNT, null);
    }

}
