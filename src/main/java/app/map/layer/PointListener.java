/*
 * Turns segment events into starting or stopping an ItemGroup. Direction changes and a ROUTE_STATE
 * info change start it; any value change and a NAME, ACTIVE, COMPOSITION or MAX_SPEED property
 * change stop it.
 */
package app.map.layer;

import app.railway.control.InfoCategory;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;
import app.railway.control.Direction;
import app.station.listeners.EmptySegmentListener;

class PointListener extends EmptySegmentListener {
	final ItemGroup group;

	PointListener(ItemGroup group) {
		super();

		this.group = group;
	}

	/** @see EmptySegmentListener#onPropertyChanged(Segment, PropertyKey2, Object) */
	@Override
	public void onPropertyChanged(Segment ts, PropertyKey2 key, Object value) {
		// Properties not listed fall to default and leave the group untouched.
		switch (key) {
		case NAME:
		case ACTIVE:
		case COMPOSITION:
		case MAX_SPEED: {
			this.group.stop();
			break;
		}
		default:
			break;
		}
	}

	/** @see EmptySegmentListener#onDirectionChanged(Segment, Direction) */
	@Override
	public void onDirectionChanged(Segment ts, Direction direction) {
		this.group.start();
	}

	/** @see EmptySegmentListener#onInfoChanged(Segment, InfoCategory) */
	@Override
	public void onInfoChanged(Segment ts, InfoCategory state) {
		// Only ROUTE_STATE starts the group; other info categories are ignored.
		switch (state) {
		case ROUTE_STATE: {
			this.group.start();
			break;
		}
		default:
			break;
		}
	}

	/** @see EmptySegmentListener#onValueChanged(Segment, float) */
	@Override
	public void onValueChanged(Segment ts, float value) {
		this.group.stop();
	}

}
