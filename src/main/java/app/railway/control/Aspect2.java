/*
 * Common signal state that each signal system's aspect enum implements, tying it to a shared
 * Aspect and a vehicle class.
 */
package app.railway.control;

/**
 * The generic signal aspect: the state of a signal of one signal system (SignalAspect,
 * SignalAspect2, SignalAspect3, SignalState).
 */
public interface Aspect2 extends StateValue {
	Aspect getAspect();

	Aspect2 getDefault();

	ChannelMode getChannelMode();

	VehicleClass getVehicleClass();
}
