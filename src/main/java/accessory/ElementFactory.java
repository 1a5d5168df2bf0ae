/*
 * Concrete AccessoryManager2 whose creation methods each build one concrete accessory type and
 * return it. Each method passes its arguments straight to a constructor, with no checks or
 * caching. The returned class does not always match the method name; for example, createSwitch
 * builds a LightLocomotive and createLevelCrossing builds a Turntable.
 */
package accessory;

import app.control.InterfaceSlot;
import app.railway.control.AccessoryController;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState;
import app.railway.control.AccessoryState2;
import app.railway.control.Address2;
import app.railway.control.Aspect2;
import app.railway.control.Controller;
import app.railway.control.CrossingState;
import app.railway.control.CrossingType;
import app.railway.control.DecoderProtocol;
import app.railway.control.DecouplerType;
import app.railway.control.LayoutItem;
import app.railway.control.LightLocomotive;
import app.railway.control.LightType;
import app.railway.control.Measurable;
import app.railway.control.RelayType;
import app.railway.control.Signal;
import app.railway.control.Signal2;
import app.railway.control.Signal3;
import app.railway.control.SoundFunction;
import app.railway.control.SoundType;
import app.railway.control.TaskHolder;
import app.railway.control.TrackElement;
import app.railway.control.Trajectory;
import app.railway.control.TransferEntry;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.railway.control.TurntablePosition;

public final class ElementFactory extends AccessoryManager2 {

	public ElementFactory(TaskHost dispatcher) {
		super(dispatcher);
	}

	@Override
	public Measurable createBlock(String id, String name, CrossingState address, CrossingType region) {
		// Builds a CrossingBlock from the id, name, crossing state and crossing type.
		return new CrossingBlock(id, name, address, region);
	}

	@Override
	public Trajectory createIndicator(String id, String name, SoundType model) {
		return new SoundFunction(id, name, model);
	}

	@Override
	public TaskHolder createRoute(String id, String name, AccessoryState address, RelayType model) {
		return new RelayItem(id, name, address, model);
	}

	@Override
	public Signal2 createSwitch(String id, String name, AccessoryState2 address, LightType iconType) {
		// Builds a LightLocomotive, returned as a Signal2.
		return new LightLocomotive(id, name, address, iconType);
	}

	@Override
	public LayoutItem createPoint(String id, String name, DecouplerType item) {
		return new DecouplerItemWithConfig(id, name, item);
	}

	@Override
	public Controller createIntersection(Address2 address, AccessoryDeviceType type, InterfaceSlot model) {
		// The only method that passes this factory to the created object; it takes no id or name,
		// only address, device type and interface slot.
		return new KeyAccessory(this, address, type, model);
	}

	@Override
	public Signal3 createSignal(String id, String name, Aspect2 address, Signal model) {
		return new FeedbackSignal(id, name, address, model);
	}

	@Override
	public AccessoryController createTrack(String id, String name, TransferEntry controlType) {
		// Builds a ConnectionManager with no address argument.
		return new ConnectionManager(id, name, controlType);
	}

	@Override
	public TrackElement createPlatform(String id, String name, TurnoutState address, TurnoutType style) {
		return new RouteStateMachine(id, name, address, style);
	}

	@Override
	public app.railway.control.Turntable createLevelCrossing(String id, String name, TurntablePosition address, DecoderProtocol protocol) {
		// The Turntable constructor takes the protocol before the position, the reverse of this
		// method's parameter order.
		return new Turntable(id, name, protocol, address);
	}

}
