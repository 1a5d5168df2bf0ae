/*
 * Declares a controller contract over Controller and DeviceListener. It offers factories that
 * build typed layout objects, mostly from an id, a name and a state or type value. It also takes
 * raw state updates per control interface, registers and unregisters device listeners, and adds,
 * inserts, moves or removes trains for a controller and a StateValue.
 */
package app.railway.control;

import app.control.ControlInterface;
import app.control.InterfaceSlot;
import accessory.AccessoryManager;
import app.station.listeners.DeviceListener;

public interface InterlockingService extends Controller2<Controller, DeviceListener> {

    Measurable createBlock(String id, String name, CrossingState state, CrossingType type);

    Trajectory createIndicator(String id, String name, SoundType soundType);

    TaskHolder createRoute(String id, String name, AccessoryState state, RelayType type);

    Signal2 createSwitch(String id, String name, AccessoryState2 state, LightType type);

    LayoutItem createPoint(String id, String name, DecouplerType type);

    /**
     * Unlike the other factories, this one takes an address, a device type and an interface slot
     * instead of an id and a name.
     */
    Controller createIntersection(Address2 address, AccessoryDeviceType type, InterfaceSlot slot);

    Signal3 createSignal(String id, String name, Aspect2 aspect, Signal signal);

    AccessoryController createTrack(String id, String name, TransferEntry entry);

    TrackElement createPlatform(String id, String name, TurnoutState state, TurnoutType type);

    Turntable createLevelCrossing(String id, String name, TurntablePosition position, DecoderProtocol protocol);

    void setState(ControlInterface controlInterface, int first, int second, int third);

    void register(DeviceListener listener);

    AccessoryManager getBlock(ControlInterface controlInterface);

    void addTrain(Controller controller, StateValue state);

    /**
     * Same as addTrain, but with an explicit position index.
     */
    void addTrainAt(Controller controller, StateValue state, int index);

    void unregister(DeviceListener listener);

    /**
     * Answers only yes or no for linking one reservation to another under the given controller.
     */
    boolean canConnect(Controller controller, Reservation from, Reservation to);

    void removeTrain(Controller controller, StateValue state);

    void moveTrain(Controller controller, StateValue state);
}
