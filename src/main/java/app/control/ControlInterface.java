/*
 * Defines the operations of a train control interface. It covers attribute access keyed by
 * Property, registration of InterfaceOption objects and switching. It also covers the link
 * lifecycle (connect, disconnect, close, stop, reset), power state, control types, nodes and
 * feedback delays. The default stop options combine stopping on disconnect with initializing
 * vehicles and accessories.
 */
package app.control;

import app.device.model.DeviceGroup;
import app.device.model.ModuleGroup;
import app.device.model.NodeList;
import app.railway.control.Attribute2;
import app.railway.control.ControlType;
import app.railway.control.DelayTimes;
import app.railway.control.DeviceList;
import app.railway.control.ElementId;
import app.railway.control.ImageFile;
import app.railway.control.InterfaceOption;
import app.railway.control.LocoEventListener;
import app.railway.control.Switchable;
import accessory.ObjectRegistry;
import train.net.protocol.DecoderProtocol;
import app.station.listeners.SectionListener;
import app.util.EnumBitSet;
import app.util.HttpStatus;
import app.util.Slot;

import java.io.IOException;
import java.util.Collection;

/**
 * Model for the train control interfaces.
 */
public interface ControlInterface extends
		Attribute2<Property, SectionListener>, ObjectRegistry<InterfaceOption>,
		Switchable {
	/** Default stop options */
	public static final EnumBitSet<InterfaceOption> defaultStopOptions = EnumBitSet
			.of(InterfaceOption.STOP_ON_DISCONNECT,
					InterfaceOption.INIT_VEHICLES,
					InterfaceOption.INIT_ACCESSORIES);
	/**
	 * Performs a reset of the interface.
	 */
	public abstract void reset();
	/**
	 * Returns the control types of this interface.
	 * 
	 * @return the control types
	 */
	public EnumBitSet<ControlType> getControlTypes();
	/**
	 * The file, network and serial connections implement this by calling shutdown with true when
	 * they hold no open file or socket, or, for serial, no port that can still send.
	 */
	public abstract void disconnectPort() throws IOException;
	public abstract PowerState getState();
	public abstract DecoderProtocol getAccessoryProtocol();
	public abstract NodeRegistry getResponseHandler();
	public abstract Specifics getSpecifics();
	public abstract int getSwitchTime();
	public abstract NodeList getNodes();
	public abstract void addTask(final SessionTask task);
	public abstract void setNodes(final NodeList value);
	public abstract void setFeedbackDelay(final DelayTimes value);
	public abstract void setAddress(final ElementId address, final boolean target);
	public abstract void setImage(final ImageFile value);
	public abstract void setOwner(final LocoEventListener listener);
	public abstract boolean addState(final PowerState state);
	public abstract boolean addNodeEntry(final DeviceGroup group);
	public abstract boolean addControlType(final ControlType type);
	public abstract boolean addSetting(final HttpStatus setting);
	public abstract void clearState();
	public abstract void setControlTypes(final Collection<ControlType> types);
	public abstract void removeAddress(final ElementId address, final boolean target);
	public abstract void requestState(final PowerState state);
	public abstract void setAccessoryProtocol(final DecoderProtocol protocol);
	/**
	 * InterfaceSlot stores the Slot returned here as its holder and reads the interface back
	 * through it.
	 */
	@Override
	public abstract Slot<ControlInterface> getProfile();
	public abstract void close() throws IOException;
	/**
	 * The file, network and serial connections override this to disconnect an active link first,
	 * open their file, socket or port, and only then call the inherited connect.
	 */
	public abstract void connect() throws IOException;
	public abstract void setMaxFunctionCount(int maxFunctionCount);
	/**
	 * InterfaceSlot calls isEngaged() on this result in hasId and name() on it in toString, so an
	 * interface placed in a slot must return a non-null type.
	 */
	public abstract DeviceType getType();
	public abstract void setTimeout(int timeout);
	public abstract DeviceGroup getNodeEntry();
	public abstract DelayTimes getFeedbackDelay();
	public abstract DeviceList getMeasurementDevices();
	public abstract void stop();
	public abstract boolean isActive();
	public abstract HttpStatus getSettings();
	public abstract ImageFile getImage();
	/**
	 * NetworkConnection and SerialConnection call getTimeout() while opening, as the socket
	 * connect limit or the port-open timeout.
	 */
	public abstract int getTimeout();
	public abstract ModuleGroup getDeviceData();
}
