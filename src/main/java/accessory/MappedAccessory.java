/*
 * Accessory whose states map to decoder output pins through a StateMapping stored as a property.
 * resolveState walks the address chain to turn an incoming address and direction into a state,
 * counting two pins per chain node. addressChainFor goes the other way: it turns the pins mapped
 * to a state into a chain of addresses, using the device's channel count.
 */
package accessory;

import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState3;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.LayoutProperty;
import app.railway.control.NoState;
import app.railway.control.OutputValue;
import app.railway.control.PinGroup;
import app.railway.control.StateHolder;
import app.railway.control.StateMapping;
import app.railway.control.StateValue;

public abstract class MappedAccessory extends AbstractAccessory implements StateHolder {

	protected MappedAccessory(String name, String address, StateValue initialState, StateMapping mapping) {
		super(name, address, initialState, AccessoryDeviceType.DEFAULT);
		putRawProperty(LayoutProperty.STATE_MAPPING, mapping);
	}

    /**
     * The pin value divided by channelCount picks the chain node, so with 2 channels pin 5 maps to
     * node 2. A missing or zero node gives null. A both-ways node on a 2-channel device becomes a
     * one-direction address: RED when the pin's color is on, otherwise GREEN.
     */
    private Address2 resolveMapping(OutputValue a, AddressChain address, int channelCount) {
		Address2 node = address.getAddressAt(a.getValue() / channelCount);
		Address2 parsed = node == null || node.isZero() ? null : 
            node.isBothWays() && channelCount == 2 ? Address2.of(node.getNumber(), a.getColor().isOn() ? AccessoryState3.RED : AccessoryState3.GREEN) : node;
		return parsed;
	}

	@Override
	public StateMapping getStateMapping() {
		return getPropertyAs(LayoutProperty.STATE_MAPPING, StateMapping.class);
	}

	@Override
	public final StateValue resolveState(int addr, AccessoryState3 state, boolean multi) {
		AddressChain address = getAddressChain();
		StateValue value;
		// No state is resolved without a non-zero address, on a device that isn't two-channel, or
		// when the mapping is ambiguous.
		if (address == null || address.getAddress().isZero() || !getDeviceType().isTwoChannel()) {
			value = NoState.NO;
		} else {
			StateMapping mapping = getStateMapping();
			if (!mapping.isUnambiguous()) {
				value = NoState.NO;
			} else {
				// index counts chain nodes, and node i owns pins 2i and 2i+1. Example: addr
				// matches the second node (index 1), which is both-ways, and state is RED, so pin
				// 3 is resolved; a one-direction match uses pin 2. The first match returns at
				// once.
				int index = 0;
				value = null;
                while (address != null) {
                    Address2 node = address.getAddress();
					if (node.getNumber() == addr) {
                        AccessoryState3 s = node.getDirection();
						if (s.isBoth() || s == state) {
							int pinNumber = index * 2;
                            OutputValue decoderOutput = (s.isBoth() && state.isRed()) ?
							        OutputValue.of(pinNumber + 1) : OutputValue.of(pinNumber);
							return mapping.resolve(getState(), decoderOutput);
						}
					}
                    address = address.getNext();
					index++;
				}
				// Reached only when no node matched, so the result is NO.
				if (value == null)
					value = NoState.NO;
			}
		}
		return value;
	}

	@Override
	public void setStateMapping(StateMapping sm) {
		updateProperty(LayoutProperty.STATE_MAPPING, sm);
	}

	@Override
	public final AddressChain addressChainFor(StateValue state) {
		AddressChain adresses = getAddressChain();
		if (adresses == null || adresses.getAddress().isZero())
			return null;
        AccessoryDeviceType d = getDeviceType();
		StateMapping mapping = getStateMapping();
		int index;
		// The number of pins mapped to the state sets the chain length; no pins, or a device with
		// fewer than two channels, gives null.
		PinGroup pins = mapping.findByState(state);
		if (pins != null)
			index = pins.size();
		else
			index = 0;
		if (index == 0)
			return null;
		int channelCount = d.getChannels();
		if (channelCount < 2)
			return null;
		AddressChain result = null;
        // Walking the pins from last to first and prepending each address keeps the chain in pin
        // order.
        for (index--; index >= 0; index--) {
            OutputValue a = pins.getPin(index);
			Address2 resolved = resolveMapping(a, adresses, channelCount);
			result = AddressChain.of(resolved, result);
		}
		return result;
	}

}
