/*
 * Maps states of a controlled item to groups of output pins and back. Each PinGroup pairs a
 * StateValue profile with its pins, and the list is fixed at creation. The constructor derives the
 * output count from the highest pin of the positive groups and also counts those groups. Lookups
 * by profile use identity, while resolve turns an incoming pin into a state and uses the current
 * state to break ties. swapFirstTwo returns a new mapping, and equality looks only at the groups,
 * not at the context.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.ListFactory;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class StateMapping {
	private final ItemType context;
	private final ImmutableList2<PinGroup> states;
	private final int outputCount;
	private final int activeCount;
	
	private StateMapping(ItemType context, ImmutableList2<PinGroup> states) {
		this.context = context;
		this.states = states;
		// Highest pin value of any positive group plus one, e.g. pins 0 and 3 give 4; with no
		// positive pins the -1 start gives 0.
		this.outputCount = maxOutput(states) + 1;
		// Number of positive groups; hasUnresolved is true when this is below the list size.
		this.activeCount = countActive(states);
	}

	private int countActive(ImmutableList2<PinGroup> list) {
		int result = 0;
		for (PinGroup gr : list) {
			if (gr.isPositive()) {
				result++;
			}
		}
		return result;
	}
	
	private static int maxOutput(List<PinGroup> mapping) {
		int result = -1;
		for (PinGroup map : mapping) {
			// Pins of groups that are not positive never count toward the output count.
			if (map.isPositive()) {
				for (OutputValue node : map.getPins()) {
					int value = node.getValue();
					if (value > result) {
						result = value;
					}
				}
			}
		}
		return result;
	}
	
	public static StateMapping of(ItemType context, Collection<? extends PinGroup> mapping) {
		ImmutableList2<PinGroup> list = ImmutableList2.copyOf(mapping);
		return new StateMapping(context, list);
	}
	
	public static StateMapping of(ItemType context, PinGroup... mapping) {
		ImmutableList2<PinGroup> list = ImmutableList2.of(mapping);
		return new StateMapping(context, list);
	}
	
	private List<PinGroup> filterByNode(List<PinGroup> input, OutputValue node) {
		// Keeps input order, so resolve sees the matching groups in list order.
		List<PinGroup> result = ListFactory.newList(input.size());
		
		for (PinGroup step : input) {
			if (step.contains(node)) {
				result.add(step);
			}
		}
		
		return result;
	}

	/**
	 * The group holding that profile (matched as by indexOf), or null when there is none.
	 */
	public PinGroup getPinGroup(StateValue profile) {
		int index = indexOf(profile);
		return index >= 0 ? states.get(index) : null;
	}

	public int indexOf(StateValue profile) {
		int i = 0;
		for (PinGroup map : states) {
			// Identity comparison, so an equal but distinct StateValue is not found; the first
			// match wins.
			if (map.getProfile() == profile) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	public StateValue getStateFor(int input) {
		// Scans groups in order and returns the first group with a pin of that value, whether
		// positive or not; NONE when no pin matches.
		for (PinGroup gr : states) {
			for (OutputValue out : gr.getPins()) {
				int value = out.getValue();
				if (value == input) {
					return gr.getProfile();
				}
			}
		}
		return NoState.NONE;
	}
	
	public StateValue resolve(StateValue currentState, OutputValue input) {
		// Only groups holding the input pin are candidates.
		List<PinGroup> mapping = filterByNode(states, input);
		int count = mapping.size();
		
		if (count > 0) {
			PinGroup first = mapping.get(0);
			// A single candidate decides the state directly.
			if (count == 1) {
				return first.getProfile();
			}
			
			PinGroup second = mapping.get(1);
			// Two candidates with identical pins are told apart only by the current state: stay on
			// the second if it is already current, else take the first.
			if (count == 2 && first.getPins().contentEquals(second.getPins())) {
				return second.getProfile().equals(currentState) ? second.getProfile() : first.getProfile();
			}
			
			// Otherwise the current state's own pins are tried in turn, and the first pin that
			// leaves exactly one candidate picks it. E.g. with candidates A{1,2} and B{1,3}, input
			// 1 and current C{3}, pin 3 leaves only B.
			int index = indexOf(currentState);
			if (index >= 0) {
				PinGroup map = getState(index);
				for (OutputValue node : map.getPins()) {
					List<PinGroup> list = filterByNode(mapping, node);
					if (list.size() == 1) {
						return list.get(0).getProfile();
					}
				}
			}
		}
		
		// NO covers no candidates, a current state not in the list, and no pin that singles out
		// one group; getStateFor uses NONE instead.
		return NoState.NO;
	}

	public ItemType getContext() {
		return context;
	}
	
	public int getOutputCount() {
		return outputCount;
	}
	
	public PinGroup findByOutput(int state) {
		for (PinGroup step : states) {
			if (step.pinMask() == state) {
				return step;
			}
		}
		return null;
	}
	
	public PinGroup findByState(StateValue profile) {
		for (PinGroup step : states) {
			if (step.getProfile() == profile) {
				return step;
			}
		}
		return null;
	}
	
	public PinGroup getState(int index) {
		return states.get(index);
	}

	public Class<? extends StateValue> getStateClass() {
		// Only the first group's profile is consulted; an empty mapping gives NoState.class.
		return states.isEmpty() ? NoState.class : states.get(0).getProfile().getClass();
	}

	public boolean isActive(StateValue profile) {
		for (PinGroup step : states) {
			if (step.getProfile() == profile) {
				// Groups are found by profile identity; an unknown profile counts as inactive.
				return step.isPositive();
			}
		}
		return false;
	}

	public int size() {
		return states.size();
	}

	public PinGroup findByIndex(int index) {
		for (PinGroup step : states) {
			if (step.outputMask() == index) {
				return step;
			}
		}
		return null;
	}

	public ImmutableList2<PinGroup> getStates() {
		return states;
	}
	
	/**
	 * True if exactly one active state has pins, or if two active states start with different pins.
	 */
	public boolean isUnambiguous() {
		boolean result = false;
		OutputValue node = null;
		int count = 0;
		
		for (PinGroup map : states) {
			if (map.isPositive()) {
				// Positive groups without pins are skipped and not counted.
				if (map.size() > 0) {
					OutputValue first = map.getPin(0);
					if (node == null) {
						node = first;
					} else if (!node.equals(first)) {
						result = true;
						break;
					}
					count++;
				}
			}
		}
		
		// e.g. positive groups starting with pins 1 and 2 return true at the second; two starting
		// with pin 1 end with count 2 and give false.
		return count == 1 || result;
	}

	public boolean hasUnresolved() {
		// True when at least one group is not positive.
		return activeCount < states.size();
	}

	public StateMapping swapFirstTwo() {
		int count = size();
		// With fewer than two groups there is nothing to swap, so this same instance is returned.
		if (count < 2) {
			return this;
		}
		List<PinGroup> groups = ListFactory.newList(count);
		PinGroup first = states.get(0);
		PinGroup second = states.get(1);
		// The first two groups are rebuilt through withPinsFrom with each other. The rest keep
		// their order, and the result is a new mapping with the same context.
		groups.add(first.withPinsFrom(second));
		groups.add(second.withPinsFrom(first));
		for (int i = 2; i < count; i++) {
			groups.add(states.get(i));
		}
		return of(context, groups);
	}
	
	@Override
	public int hashCode() {
		// Hashes only the groups, as equals compares only them and ignores context and output
		// count.
		return states.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (this == obj) {
			result = true;
		} else if (null == obj || obj.getClass() != StateMapping.class) {
			result = false;
		} else {
			StateMapping other = (StateMapping) obj;
			result = states.contentEquals(other.states);
		}
		return result;
	}

	@Override
	public String toString() {
		return "State mapping: type=" + context + ", outputCount" + outputCount + " : " + states;
	}
}
