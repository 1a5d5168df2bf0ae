/*
 * Models a transfer table accessory whose state is a TransferEntry step, with its connection
 * table, connected side and step delay kept in the inherited property map. The constructor seeds
 * those three properties, the getters read them back with getPropertyAs, and the setters replace
 * them through updateProperty. State changes go through the base class: setPosition sets the
 * target step, setState the reached one, applyPosition both, and requestPosition hands the step to
 * applyState. Decoder events never resolve to a state, while every TransferEntry is sent on the
 * table's own address chain.
 */
package accessory;

import app.railway.control.AddressChain;
import app.railway.control.Connection;
import app.railway.control.NoState;
import app.control.ControlInterface;
import app.railway.control.AccessoryController;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState3;
import app.railway.control.ItemType;
import app.railway.control.LayoutProperty;
import app.railway.control.PortTable;
import app.railway.control.StateValue;
import app.railway.control.TransferEntry;
import java.util.Collections;

/**
 * Transfer table: its state is the step it stands at (TransferEntry); the connections (PortTable),
 * the connected side and the step delay are held in the property map. A client uses it as it
 * is; the server's ConnectionManager adds the feedback handling.
 */
public class TransferTable extends AbstractAccessory implements AccessoryController {

	protected TransferTable(String id, String name, TransferEntry position) {
		super(id, name, position, AccessoryDeviceType.DEFAULT);
		// Seeds defaults so each property is present before any setter runs: a port table built
		// from 0 and an empty connection list, side NONE, and a step delay of 1500.
		putRawProperty(LayoutProperty.TRANSFER_TABLE_CONNECTIONS, PortTable.of(0, Collections.<Connection>emptyList()));
		putRawProperty(LayoutProperty.CONNECTED_STATE, AccessoryState3.NONE);
		putRawProperty(LayoutProperty.STEP_DELAY, Integer.valueOf(1500));
	}

	@Override
	public final ItemType getItemType() {
		return ItemType.TRANSFER_TABLE;
	}

	@Override
	public final Class<? extends StateValue> getStateClass() {
		return TransferEntry.class;
	}

	@Override
	public final TransferEntry stateOf(int value) {
		// Maps a raw state number to its TransferEntry through TransferEntry.fromValue; what an
		// unmatched number yields is decided there.
		return TransferEntry.fromValue(value);
	}

	/**
	 * The table is driven by the step number through its interface, not by accessory addresses,
	 * so a decoder event at its address gives no state.
	 */
	@Override
	public final StateValue resolveState(int address, AccessoryState3 state, boolean primary) {
		return NoState.NO;
	}

	/**
	 * Every step goes to the table's own address chain (the driver sends the step number).
	 */
	@Override
	public final AddressChain addressChainFor(StateValue state) {
		// Any other StateValue, and null (instanceof is false for null), yields null, so callers
		// must handle a missing chain.
		return state instanceof TransferEntry ? getAddressChain() : null;
	}

	/** The step reached. */
	@Override
	public final TransferEntry getState() {
		// The cast holds only while TransferEntry states are stored; any other StateValue would
		// throw ClassCastException here.
		return (TransferEntry) super.getState();
	}

	/** The step the table is moving to. */
	public final TransferEntry getPosition2() {
		// The same cast applies to the target state, which getPosition2 reports separately from
		// the reached state returned by getState.
		return (TransferEntry) getTargetState();
	}

	public final void setPosition(TransferEntry position) {
		setTargetState(position);
	}

	public final void setState(TransferEntry position) {
		updateState(position);
	}

	/** Asks for a move to the given step, through the owner if there is one. */
	public final void requestPosition(TransferEntry position) {
		applyState(position);
	}

	/** Sets the step reached and the step moved to. */
	public final void applyPosition(TransferEntry position) {
		updateStates(position);
	}

	/** The interface that drives the table, or null. */
	public final ControlInterface getDriver() {
		return getDecoder();
	}

	@Override
	public final PortTable getTarget3() {
		return getPropertyAs(LayoutProperty.TRANSFER_TABLE_CONNECTIONS, PortTable.class);
	}

	@Override
	public final void setTarget(PortTable connections) {
		// setTarget and setConnections write the same TRANSFER_TABLE_CONNECTIONS key, so either
		// one changes what getTarget3 returns.
		setConnections(connections);
	}

	public final void setConnections(PortTable connections) {
		updateProperty(LayoutProperty.TRANSFER_TABLE_CONNECTIONS, connections);
	}

	@Override
	public final AccessoryState3 getSource() {
		return getPropertyAs(LayoutProperty.CONNECTED_STATE, AccessoryState3.class);
	}

	@Override
	public final void setSource(AccessoryState3 side) {
		updateProperty(LayoutProperty.CONNECTED_STATE, side);
	}

	@Override
	public final void setTimeout(int delay) {
		// Boxed as Integer to match the type of the constructor's default, so the property always
		// holds one value type.
		updateProperty(LayoutProperty.STEP_DELAY, Integer.valueOf(delay));
	}
}
