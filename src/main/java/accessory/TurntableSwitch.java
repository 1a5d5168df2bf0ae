/*
 * Models a turntable accessory whose decoder protocol, track connections and step delay are stored
 * as layout properties. addressChainFor turns a target position into decoder address commands,
 * with a different encoding per protocol. resolveState maps an incoming address and colour back
 * into a position. setPosition chooses the turn direction from the shorter way round and keeps the
 * current direction for an exact half turn. Most encodings depend on the slot count from the
 * connection spec and on half of it.
 */
package accessory;

import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState3;
import app.railway.control.AccessoryState4;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.DecoderProtocol;
import app.railway.control.ItemType;
import app.railway.control.LayoutProperty;
import app.railway.control.NoState;
import app.railway.control.RollingStock;
import app.railway.control.StateValue;
import app.railway.control.Turntable;
import app.railway.control.TurntablePosition;
import app.railway.control.TurntableTrack;

public class TurntableSwitch extends AbstractAccessory implements Turntable {
	/**
	 * Raw puts set the defaults: the given decoder, default connections and a step delay of 1500.
	 */
	public TurntableSwitch(String id, String name, DecoderProtocol decoder, TurntablePosition position) {
		super(id, name, position, AccessoryDeviceType.DEFAULT);
		putRawProperty(LayoutProperty.TURNTABLE_DECODER, decoder);
		putRawProperty(LayoutProperty.TURNTABLE_CONNECTIONS, TurntableTrack.DEFAULT);
		putRawProperty(LayoutProperty.STEP_DELAY, Integer.valueOf(1500));
	}
	
	/**
	 * Returns the step-delay property, the same one that setIndex updates.
	 */
	@Override
	public final int getLength() {
		return getIntProperty(LayoutProperty.STEP_DELAY);
	}
	
	@Override
	public final DecoderProtocol getTrackData() {
		return getPropertyAs(LayoutProperty.TURNTABLE_DECODER, DecoderProtocol.class);
	}
	
	/**
	 * Only positions 0 to 14 produce a chain; any other position returns null. The chain is built
	 * back to front: count entries at address+3 in the direction colour, then position+1 through
	 * appendSignalColors at address+1, then green at address at the head.
	 */
	private AddressChain buildPositionSignal(int address, int position, boolean clockwise, int count) {
		AddressChain cs = null;
		if(position >= 0 && position < 15) {
			AccessoryState3 state = clockwise ? AccessoryState3.GREEN : AccessoryState3.RED;
			while(--count >= 0) {
				cs = AddressChain.of(address + 3, state, cs);
			}
			cs = RouteUtil.appendSignalColors(address + 1, position + 1, 4, cs);
			return AddressChain.of(address, AccessoryState3.GREEN, cs);
		}
		return null;
	}
	
	/**
	 * Uses the opposite colours to the repeated direction entries in buildPositionSignal: red for
	 * clockwise, green otherwise.
	 */
	private AddressChain addDirectionSignal(int address, boolean clockwise, AddressChain signal) {
		return AddressChain.of(address + 3, clockwise ? AccessoryState3.RED : AccessoryState3.GREEN, signal);
	}
	
	private boolean isProgrammedMode() {
		return getOptions().contains(AccessoryState4.PROGRAMMED);
	}
	
	/**
	 * Returns NoState.NO for decoders outside group B, for offsets outside the 16 addresses from
	 * the first one, and for any offset that cannot be mapped.
	 */
	@Override
	public final StateValue resolveState(int position, AccessoryState3 state, boolean active) {
		DecoderProtocol decoder = getTrackData();
		if(!decoder.isGroupB()) {
			return NoState.NO;
		}
		// offset relative to the first decoder address
		position -= getAddress().getNumber();
		if(position >= 0 && position < 16) {
			TurntablePosition st = getState();
			int step = st.getStep();
			boolean clockwise = st.isClockwise();
			boolean programmed = isProgrammedMode();
			TurntableTrack data = getSpec();
			int steps = data.getSlotCount();
			// Half the slot count, so 48 slots give 24.
			int stsh = steps >> 1;
			// For F6915, offset 0 is a half turn whose direction is given by red. Other offsets
			// are mapped through the spec's findFreeIndex and keep the current direction.
			if(decoder == DecoderProtocol.F6915) {
				if(position == 0) {
					return TurntablePosition.of((step + stsh) % steps, state.isRed());
				}
				position = data.findFreeIndex(position - 1, state);
				if(position < 0) {
					return NoState.NO;
				}
				return TurntablePosition.of(position, clockwise);
			}
			boolean groupA = decoder.isGroupA();
			// Group A offsets work as follows. Offset 0 is ignored. Offset 1 on green is a half
			// turn, and one step for DSD. Offset 2 is one step in the direction red gives, or the
			// next or previous connected track when programmed. Offset 3 only changes direction.
			// Offsets from 4 cover track pairs, so offset 6 with green gives 5.
			if(groupA) {
				switch(position) {
				case 0:
					position = -1;
					break;
				case 1:
					if(decoder == DecoderProtocol.DSD) {
						return TurntablePosition.of((step + (clockwise ? 1 : steps - 1)) % steps, clockwise);
					}
					if(state.isGreen()) {
						return TurntablePosition.of((step + stsh) % steps, st.isClockwise());
					}
					position = -1;
					break;
				case 2:
					clockwise = state.isRed();
					if(decoder == DecoderProtocol.DSD) {
						return TurntablePosition.of((step + stsh) % steps, clockwise);
					}
					if(programmed) {
						position = data.indexOfTrack(step);
						if(position >= 0) {
							if(clockwise) {
								position = (position + 1) % stsh;
								if(position >= data.getConnectionCount()) {
									position = 0;
								}
							} else {
								position--;
								if(position < 0) {
									position = data.getConnectionCount() - 1;
								}
							}
						}
						break;
					}
					if(clockwise) {
						step = (step + 1) % steps;
					} else {
						step = (step + steps - 1) % steps;
					}
					return TurntablePosition.of(step, clockwise);
				case 3:
					boolean red = state.isRed();
					if(red == clockwise) {
						return NoState.NO;
					}
					return TurntablePosition.of(step, red);
				default:
					position = (position - 4) << 1;
					if(state.isGreen()) {
						position++;
					}
					break;
				}
			} else {
				// Other decoders use two positions per address, green being the odd one. The
				// direction comes from the distance: with 48 slots, step 10 and position 20 the
				// distance is 10 < 24, so clockwise.
				position <<= 1;
				if(state.isGreen()) {
					position++;
				}
				step = (position - step + steps) % steps;
				if(step != stsh) {
					clockwise = step < stsh;
				}
			}
			// When programmed, positions beyond the connection count are rejected, and valid ones
			// are converted from track index to slot.
			if(position < 0 || (programmed && position >= data.getConnectionCount())) {
				return NoState.NO;
			}
			if(programmed) {
				position = data.trackIndexOf(position);
			}
			// Group A addresses cover only half the circle, so the position may move to the other
			// half. For example, with 48 slots, step 30 and clockwise, the offset is 6 and
			// position 10 becomes 34.
			if(groupA) {
				int offset = step % stsh;
				if((clockwise ^ (step >= stsh)) ? position < offset : position > offset) {
					position += stsh;
				}
			}
			return TurntablePosition.of(position, clockwise);
		}
		return NoState.NO;
	}
	
	@Override
	public final void setSpec(TurntableTrack connections) {
		updateProperty(LayoutProperty.TURNTABLE_CONNECTIONS, connections);
	}

	@Override
	public final void setTrackDataValue(DecoderProtocol decoder) {
		updateProperty(LayoutProperty.TURNTABLE_DECODER, decoder);
	}
	
	@Override
	public final StateValue stateOf(int index) {
		return TurntablePosition.fromValue(index);
	}

	@Override
	public final void addFeedback(RollingStock car) {
		updateProperty(LayoutProperty.END_STATE_FEEDBACK, car);
	}

	@Override
	public final TurntableTrack getSpec() {
		return getPropertyAs(LayoutProperty.TURNTABLE_CONNECTIONS, TurntableTrack.class);
	}

	/**
	 * Returns null for an unknown decoder, a missing address chain, or a state that is not a
	 * turntable position.
	 */
	@Override
	public final AddressChain addressChainFor(StateValue state) {
		DecoderProtocol deco = getTrackData();
		if(!deco.isKnown()) {
			return null;
		}
		AddressChain address = getAddressChain();
		if(address == null || !(state instanceof TurntablePosition)) {
			return null;
		}
		int addr = address.getNumber();
		// DTC sends only the address, with no direction.
		if(deco == DecoderProtocol.DTC) {
			return AddressChain.ofNoDirection(addr);
		}
		TurntablePosition tp = (TurntablePosition) state;
		int target = tp.getStep();
		if(deco == DecoderProtocol.RSLX || deco == DecoderProtocol.DSM) {
			// Sends the low six bits of the target with the top two bits set, so target 5 gives
			// 197.
			return RouteUtil.appendColors(addr, target & 0b111111 | 0b11000000, deco.getCode(), null);
		}
		TurntableTrack data = getSpec();
		int steps = data.getSlotCount();
		int stsh = steps / 2;
		if(deco == DecoderProtocol.MUET) {
			// positions of the second half are passed relative to the center, or'd with 0x20
			return RouteUtil.appendColors(addr, target >= stsh ? (target - stsh) | 0b100000 : target, 8, null);
		}
		// the position change to be made
		int calls = (target - getState().getStep() + steps) % steps;
		if(deco == DecoderProtocol.F6915) {
			AddressChain rd = calls == stsh ? AddressChain.of(addr, AccessoryState3.RED) : null;
			// A half turn prefixes red at the first address before the spec's plan at addr+1.
			return AddressChain.of(data.planSignal(addr + 1, target), rd);
		}
		
		// No move gives count 0, a half turn 8 and any other move 1. Direction is clockwise when
		// calls is below half, otherwise it is taken from the target.
		if(deco == DecoderProtocol.DRAAI15) {
			int track = data.indexOfTrack(target);
			boolean clockwise;
			int count;
			if(calls == 0) {
				clockwise = tp.isClockwise();
				count = 0;
			} else if(calls == stsh) {
				clockwise = tp.isClockwise();
				count = 8;
			} else {
				clockwise = calls < stsh;
				count = 1;
			}
			return buildPositionSignal(addr, track, clockwise, count);
		}
		if(deco.isGroupA()) {
			// A half turn on DSD is a single colour at addr+2. Other decoders send the direction
			// signal followed by green at addr+1.
			if(calls == stsh) {
				// half turn
				if(deco == DecoderProtocol.DSD) {
					AccessoryState3 state3;
					if(tp.isClockwise()) {
						state3 = AccessoryState3.RED;
					} else {
						state3 = AccessoryState3.GREEN;
					}
					return AddressChain.of(addr + 2, state3);
				}
				AddressChain cs = AddressChain.of(addr + 1, AccessoryState3.GREEN);
				return addDirectionSignal(addr, tp.isClockwise(), cs);
			}
			// Clockwise unless the distance is half or more; no move keeps the target's direction.
			// Position 5 gives addr+6 green, and a negative position sends only the direction.
			boolean clockwise = true;
			if(calls == 0) {
				clockwise = tp.isClockwise();
			} else if(calls >= stsh) {
				clockwise = false;
			}
			int position = isProgrammedMode() ? data.indexOfTrack(target) : target % stsh;
			if(position < 0) {
				return addDirectionSignal(addr, clockwise, null);
			}
			int len = position >> 1;
			AccessoryState3 position2 = (position % 2) == 0 ? AccessoryState3.RED : AccessoryState3.GREEN;
			return addDirectionSignal(addr, clockwise, AddressChain.of(Address2.of(addr + 4 + len, position2)));
		}
		if(isProgrammedMode()) {
			target = data.indexOfTrack(target);
			if(target < 0) {
				return null;
			}
		}
		// One address per pair of positions from addr, red for even and green for odd, so target 7
		// gives addr+3 green. A programmed target with no connected track returns null.
		int len = target >> 1;
		AccessoryState3 position2 = (target % 2) == 0 ? AccessoryState3.RED : AccessoryState3.GREEN;
		return AddressChain.of(addr + len, position2);
	}
	
	@Override
	public final void setPosition(int calls) {
		TurntablePosition tp = getState();
		int step = tp.getStep();
		// The current step and out-of-range values are ignored. For example, 48 slots, step 10 and
		// calls 40 give delta 30 ≥ 24, so counter-clockwise.
		if(calls == step) {
			return;
		}
		int steps = getSpec().getSlotCount();
		if(calls < 0 || calls >= steps) {
			return;
		}
		int stsh = steps / 2;
		int delta = (calls - step + steps) % steps;
		boolean clockwise;
		if(delta == stsh) {
			clockwise = tp.isClockwise();
		} else {
			clockwise = delta < stsh;
		}
		applyState(TurntablePosition.of(calls, clockwise));
	}
	
	@Override
	public final TurntablePosition getState() {
		return (TurntablePosition) super.getState();
	}
	
	@Override
	public final void setIndex(int length) {
		updateInt(LayoutProperty.STEP_DELAY, length);
	}
	
	/**
	 * Always reports busy, whatever the state.
	 */
	@Override
	public final boolean isBusy() {
		return true;
	}
	
	@Override
	public final ItemType getItemType() {
		return ItemType.TURNTABLE;
	}
	
	@Override
	public final Class<? extends StateValue> getStateClass() {
		return TurntablePosition.class;
	}
	
	@Override
	public final RollingStock getFeedback() {
		return getPropertyAs(LayoutProperty.END_STATE_FEEDBACK, RollingStock.class);
	}
	
	@Override
	public final TurntablePosition getPosition2() {
		return (TurntablePosition) getTargetState();
	}
}
