/*
 * Keeps a control interface's configuration in the inherited property store, and its live power
 * state, mode and status in atomic references. Setters write through updateProperty, updateInt or
 * updateBoolean, and getters read back with getPropertyAs or the typed helpers. The add methods
 * swap a runtime value and call a notify method only when the value changed; those methods walk
 * getListenerSet and tell each SectionListener. requestState either applies a state directly or
 * hands the request to the owner when one is set.
 */
package app.control;

import app.device.model.DeviceGroup;
import app.device.model.ModuleGroup;
import app.device.model.NodeList;
import app.railway.control.ControlType;
import app.railway.control.DelayTimes;
import app.railway.control.DeviceList;
import app.railway.control.ElementId;
import app.railway.control.ImageFile;
import app.railway.control.InterfaceOption;
import app.railway.control.LocoEventListener;
import app.railway.control.TrackObjectType;
import accessory.AbstractPropertyHolder;
import train.net.protocol.DecoderProtocol;
import app.station.listeners.SectionListener;
import app.util.EnumBitSet;
import app.util.HttpStatus;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Base control interface that keeps its settings as properties and notifies
 * listeners about changes of state, status, mode and connections.
 */
public abstract class BaseDevice extends AbstractPropertyHolder<ControlInterface, Property, SectionListener, LocoEventListener> implements ControlInterface {

    private static Logger logger = Logger.getLogger(BaseDevice.class.getName());
    /**
     * Runtime values live outside the property store. They start as OFFLINE, NONE and EMPTY and
     * are swapped atomically, so each concurrent setter sees which value it replaced.
     */
    private final AtomicReference<PowerState> state = new AtomicReference<>(PowerState.OFFLINE);
    private final AtomicReference<HttpStatus> mode = new AtomicReference<>(HttpStatus.NONE);
    private final AtomicReference<DeviceGroup> status = new AtomicReference<>(DeviceGroup.EMPTY);

    protected BaseDevice(String name, String description, boolean active) {
        super(name, description, Property.MEASUREMENT_DEVICES);
        
        // Seeds every property with a default, so the typed getters below have a value to read
        // before any setter runs.
        putRawProperty(Property.OPTIONS, defaultStopOptions);
        putRawProperty(Property.ACTIVE, Boolean.valueOf(active));
        // getDefaultControlTypes can be overridden and is called from this constructor, so an
        // override runs before the subclass's own fields are set and must not depend on them.
        putRawProperty(Property.CONTROL_TYPES, getDefaultControlTypes());
        putRawProperty(Property.ACCESSORY_PROTOCOL, getType().getDefaultAccessoryProtocol());
        // 250 and 2_000 are the values getSwitchTime and getTimeout return until a setter changes
        // them.
        putRawProperty(Property.SWITCH_TIME, 250);
        putRawProperty(Property.FEEDBACK_DELAY, DelayTimes.ZERO);
        putRawProperty(Property.TIMEOUT, 2_000);
        putRawProperty(Property.IMAGE, ImageFile.EMPTY);
        putRawProperty(Property.NODES, NodeList.EMPTY);
        putRawProperty(Property.DEVICE_DATA, ModuleGroup.EMPTY);
        putRawProperty(Property.SPECIFICS, Specifics.EMPTY);
        putRawProperty(Property.MEASUREMENT_DEVICES, DeviceList.EMPTY);
    }
    
    @Override
    public final EnumBitSet<ControlType> getControlTypes() {
        return getPropertyAs(Property.CONTROL_TYPES, EnumBitSet.class);
    }

    @Override
    public final EnumBitSet<InterfaceOption> getOptions() {
        return getPropertyAs(Property.OPTIONS, EnumBitSet.class);
    }

    @Override
    public final boolean isOn() {
        return getBooleanProperty(Property.ACTIVE);
    }

    @Override
    public final PowerState getState() {
        return state.get();
    }

    @Override
    public final DecoderProtocol getAccessoryProtocol() {
        return getPropertyAs(Property.ACCESSORY_PROTOCOL, DecoderProtocol.class);
    }

    @Override
    public final Specifics getSpecifics() {
        return getPropertyAs(Property.SPECIFICS, Specifics.class);
    }

    @Override
    public final int getSwitchTime() {
        return getIntProperty(Property.SWITCH_TIME);
    }

    @Override
    public final NodeList getNodes() {
        return getPropertyAs(Property.NODES, NodeList.class);
    }

    protected final void setSpecifics(Specifics s) {
        updateProperty(Property.SPECIFICS, s);
    }

    @Override
    public final void setNodes(NodeList entries) {
        updateProperty(Property.NODES, entries);
    }

    @Override
    public final void setFeedbackDelay(DelayTimes entry) {
        updateProperty(Property.FEEDBACK_DELAY, entry);
    }

    /**
     * Set image.
     *
     * @param image the image
     */
    @Override
    public final void setImage(ImageFile image) {
        updateProperty(Property.IMAGE, image);
    }

    @Override
    public final void setId(ElementId id) {
        updateProperty(Property.ID, id);
    }

    /**
     * Apply options settings.
     *
     * @param options the set of options
     */
    @Override
    public final void setOptions(EnumBitSet<InterfaceOption> options) {
        updateProperty(Property.OPTIONS, options);
    }

    /**
     * Set the description.
     *
     * @param description the text description
     */
    @Override
    public final void setName(String description) {
        // stored under NAME, which getName reads
        updateProperty(Property.NAME, description);
    }

    /**
     * Set the state and notify listeners if it changed.
     *
     * @param state the new state
     * @return true if the state changed
     */
    @Override
    public final boolean addState(PowerState state) {
        // getAndSet returns the replaced state. That value decides whether anything changed and is
        // also passed to listeners as the previous state.
        PowerState previous = this.state.getAndSet(state);
        // Change is judged by reference identity, so setting the current state again returns false
        // and notifies no one.
        boolean success = previous != state;
        if (success) {
            notifyStateChanged(previous);
        }
        return success;
    }

    /**
     * Set the status and notify listeners if it changed.
     *
     * @param status the new status
     * @return true if the status changed
     */
    @Override
    public final boolean addNodeEntry(DeviceGroup status) {
        // Same identity test as addState. A changed status is reported through self, which calls
        // onChanged on each listener and passes no previous value.
        boolean success = this.status.getAndSet(status) != status;
        if (success) {
            self();
        }
        return success;
    }

    /**
     * Test if the given control type is among the configured ones.
     *
     * @param type control type
     * @return true if the type is configured
     */
    @Override
    public final boolean addControlType(ControlType type) {
        // Only tests whether the type is in the configured set; nothing is changed.
        return getControlTypes().hasElement(type);
    }

    /**
     * Set the mode and notify listeners if it changed.
     *
     * @param mode a mode value
     * @return true if the mode changed
     */
    @Override
    public final boolean addSetting(HttpStatus mode) {
        // Mode changes notify through onModeChanged, and the old mode is not passed on.
        boolean success = this.mode.getAndSet(mode) != mode;
        if (success) {
            notifyModeChanged();
        }
        return success;
    }

    @Override
    public final void requestState(PowerState state) {
        // Read once into a local, so the null test and the call use the same owner.
        LocoEventListener owner = this.owner;
        // Without an owner the state is applied here and listeners are notified. With an owner,
        // the owner decides, and nothing is requested when the state is already current.
        if (owner == null) {
            addState(state);
        } else if (getState() != state) {
            owner.assignState(this, state);
        }
    }

    @Override
    public void removeAddress(ElementId address, boolean remove) {
        notifyConnectionChanged(address, remove);
    }

    @Override
    public final void setAccessoryProtocol(DecoderProtocol protocol) {
        updateProperty(Property.ACCESSORY_PROTOCOL, protocol);
    }

    @Override
    public final void setControlTypes(Collection<ControlType> controlTypes) {
        // Keeps only the types the device type supports: if the type supports A and B and the
        // caller passes B and C, only B is stored.
        EnumBitSet<ControlType> types = getType().getControlTypes().intersect(controlTypes);
        updateProperty(Property.CONTROL_TYPES, types);
    }

    @Override
    public final void setDescription(String text) {
        updateProperty(Property.DESCRIPTION, text);
    }

    /**
     * Passes the previous state, so listeners can compare it with getState.
     */
    protected final void notifyStateChanged(PowerState previous) {
        for (SectionListener l : getListenerSet()) {
            l.onPowerChanged(this, previous);
        }
    }

    protected final void notifyConnectionChanged(ElementId address, boolean remove) {
        for (SectionListener l : getListenerSet()) {
            l.onIdChanged(this, address, remove);
        }
    }
    
    // Logs the message as an error.
    protected void notifyOwnerChanged(String message) {
        // Logs at SEVERE level and notifies no listener, unlike the other notify methods.
        logger.severe(message);
    }

    @Override
    public final void setMaxFunctionCount(int switchTime) {
        // Writes the SWITCH_TIME property, so getSwitchTime returns the given value afterwards.
        updateInt(Property.SWITCH_TIME, switchTime);
    }

    @Override
    public final void setOn(boolean flag) {
        updateBoolean(Property.ACTIVE, flag);
    }

    @Override
    public final void setTimeout(int timeout) {
        updateInt(Property.TIMEOUT, timeout);
    }

    @Override
    public final DeviceGroup getNodeEntry() {
        return status.get();
    }

    protected final void self() {
        for (SectionListener l : getListenerSet()) {
            l.onChanged(this);
        }
    }

    protected final void notifyModeChanged() {
        for (SectionListener l : getListenerSet()) {
            l.onModeChanged(this);
        }
    }

    @Override
    public final DelayTimes getFeedbackDelay() {
        return getPropertyAs(Property.FEEDBACK_DELAY, DelayTimes.class);
    }

    protected EnumBitSet<ControlType> getDefaultControlTypes() {
        return getType().getControlTypes();
    }

    @Override
    public final DeviceList getMeasurementDevices() {
        return getPropertyAs(Property.MEASUREMENT_DEVICES, DeviceList.class);
    }

    @Override
    public final void setComment(String text) {
        updateProperty(Property.COMMENT, text);
    }

    /**
     * Test if the current state of this interface is active.
     *
     * @return true if the state is active
     */
    @Override
    public final boolean isActive() {
        // Active depends only on the runtime power state, not on the ACTIVE property that isOn
        // reads.
        PowerState stateValue = getState();
        return stateValue.isActive();
    }

    @Override
    public final HttpStatus getSettings() {
        return mode.get();
    }

    @Override
    public final ImageFile getImage() {
        return getPropertyAs(Property.IMAGE, ImageFile.class);
    }

    @Override
    public final int getTimeout() {
        return getIntProperty(Property.TIMEOUT);
    }

    @Override
    public final TrackObjectType getOwner() {
        // Reports INTERFACE whatever the subclass is.
        return TrackObjectType.INTERFACE;
    }

    @Override
    public final ModuleGroup getDeviceData() {
        return getPropertyAs(Property.DEVICE_DATA, ModuleGroup.class);
    }
}
