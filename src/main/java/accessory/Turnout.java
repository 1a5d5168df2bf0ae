/*
 * Models a turnout whose state mapping comes from its TurnoutType, while its type, speed type,
 * length, state feedbacks, occupancy feedbacks and relay mappings are kept in the inherited
 * property map. The constructor seeds each property with a default, and the getters and setters
 * read and replace them one to one through getPropertyAs and updateProperty. The stored type and
 * the state mapping are kept in step: both the constructor and setTurnoutType take the mapping
 * from the same type. stateOf turns a numeric code into a TurnoutState by a linear search.
 */
package accessory;

import app.railway.control.BlockStateSet;
import app.railway.control.FeedbackSet2;
import app.railway.control.ItemType;
import app.railway.control.LayoutProperty;
import app.railway.control.LengthLimits;
import app.railway.control.Mappings;
import app.railway.control.SpeedType2;
import app.railway.control.StateValue;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;

/**
 * Turnout: state mapping from its type, with length, speed type, state and occupancy feedbacks
 * and relay mappings held in the property map. A client uses it as it is; the server's
 * RouteStateMachine adds the feedback and relay handling.
 */
public class Turnout extends MappedAccessory implements TrackElement {

	public Turnout(String id, String name, TurnoutState state, TurnoutType type) {
		// The state mapping comes from the turnout type given at construction.
		super(id, name, state, type.getStateMapping());
		// The type is stored as a property next to the mapping already handed to super, so
		// getTurnoutType and the mapping start from the same type.
		putRawProperty(LayoutProperty.TURNOUT_TYPE, type);
		putRawProperty(LayoutProperty.TURNOUT_SPEED_TYPE, SpeedType2.STANDARD);
		putRawProperty(LayoutProperty.LENGTH, LengthLimits.NONE);
		putRawProperty(LayoutProperty.STATE_FEEDBACKS, BlockStateSet.EMPTY);
		putRawProperty(LayoutProperty.OCCUPANCY_FEEDBACKS, FeedbackSet2.EMPTY);
		putRawProperty(LayoutProperty.RELAY_MAPPINGS, Mappings.EMPTY);
	}

	public final TurnoutState stateOf(int stateCode) {
		// Scans every TurnoutState for one whose getValue equals the code; if codes repeat, the
		// first in declaration order wins.
		for (TurnoutState s : TurnoutState.values()) {
			if (s.getValue() == stateCode)
				return s;
		}
		// An unmatched code gives NONE rather than null or an exception, so callers always get a
		// usable state.
		return TurnoutState.NONE;
	}

	@Override
	public final ItemType getItemType() {
		return ItemType.TURNOUT;
	}

	@Override
	public final Class<? extends StateValue> getStateClass() {
		return TurnoutState.class;
	}

	@Override
	public final TurnoutType getTurnoutType() {
		return getPropertyAs(LayoutProperty.TURNOUT_TYPE, TurnoutType.class);
	}

	/**
	 * A new type also brings its state mapping.
	 */
	@Override
	public final void setTurnoutType(TurnoutType type) {
		updateProperty(LayoutProperty.TURNOUT_TYPE, type);
		// The mapping is replaced right after the property, so once the call returns, the stored
		// type and the mapping agree again.
		setStateMapping(type.getStateMapping());
	}

	@Override
	public final SpeedType2 getSpeedType() {
		return getPropertyAs(LayoutProperty.TURNOUT_SPEED_TYPE, SpeedType2.class);
	}

	@Override
	public final void setSpeedType(SpeedType2 speedType) {
		updateProperty(LayoutProperty.TURNOUT_SPEED_TYPE, speedType);
	}

	@Override
	public final LengthLimits getLength() {
		return getPropertyAs(LayoutProperty.LENGTH, LengthLimits.class);
	}

	@Override
	public final void setLength(LengthLimits length) {
		updateProperty(LayoutProperty.LENGTH, length);
	}

	@Override
	public final BlockStateSet getBlockStates() {
		return getPropertyAs(LayoutProperty.STATE_FEEDBACKS, BlockStateSet.class);
	}

	@Override
	public final void setBlockStates(BlockStateSet blockStates) {
		updateProperty(LayoutProperty.STATE_FEEDBACKS, blockStates);
	}

	@Override
	public final FeedbackSet2 getFeedbacks() {
		return getPropertyAs(LayoutProperty.OCCUPANCY_FEEDBACKS, FeedbackSet2.class);
	}

	@Override
	public final void setFeedbacks(FeedbackSet2 feedbacks) {
		updateProperty(LayoutProperty.OCCUPANCY_FEEDBACKS, feedbacks);
	}

	@Override
	public final Mappings getMappings() {
		return getPropertyAs(LayoutProperty.RELAY_MAPPINGS, Mappings.class);
	}

	@Override
	public final void setMappings(Mappings mappings) {
		updateProperty(LayoutProperty.RELAY_MAPPINGS, mappings);
	}
}
