/*
 * Adds empty bodies to BaseBlockListener for three groups of callbacks. One covers a model being
 * added. One covers blocks added, removed or changed in an ElementRegistry. One covers the
 * dispatch, update, removal, state, control type, property and reservation changes of a Segment.
 * Nothing here forwards one callback to another, so overriding one never makes another fire.
 */
package app.station.listeners;

import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.railway.control.BlockReservation;
import app.railway.control.Direction;
import app.railway.control.ElementAttribute;
import app.railway.control.ElementRegistry;
import app.railway.control.InfoCategory;
import app.railway.control.PropertyKey2;
import app.railway.control.RailwayModel;
import app.railway.control.Segment;

/**
 * Block registry events; callbacks do nothing until overridden.
 */
public abstract class BlockListenerBase extends BaseBlockListener {

	/**
	 * Creates a new {@code BlockListenerBase} instance.
	 */
	public BlockListenerBase() {
		// nothing
	}

	public void onAdded(RailwayModel _model) {
		// empty implementation
	}

	public void onBlockAdded(ElementRegistry _registry, Block _block) {
		// empty implementation
	}

	public void onBlockRemoved(ElementRegistry _registry, Block _block) {
		// empty implementation
	}

	/**
	 * The value is untyped, and its runtime type follows the ElementAttribute passed, so an
	 * override should check it with instanceof before casting.
	 */
	public void onBlockAttributeChanged(ElementRegistry _registry, Block _block, ElementAttribute _attribute, Object _value) {
		// empty implementation
	}

	public void onDispatch(Segment _segment) {
		// empty implementation
	}

	public void onUpdate(Segment _segment) {
		// empty implementation
	}

	public void onRemove(Segment _segment) {
		// empty implementation
	}

	public void onStateChange(Segment _segment, Direction _direction) {
		// empty implementation
	}

	public void onControlTypeChanged(Segment _segment, InfoCategory _category) {
		// empty implementation
	}

	public void onPropertyChanged(Segment _segment, PropertyKey2 _key, Object _value) {
		// empty implementation
	}

	public void onChange(Segment _segment, BlockReservation _reservation) {
		// empty implementation
	}

	/**
	 * Has the same signature as BlockEventListener.onEvent, but the two classes are unrelated;
	 * overriding one affects neither the other class nor any other callback here.
	 */
	public void onEvent(Attribute2 _item) {
		// empty implementation
	}

}
