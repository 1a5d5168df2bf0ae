/*
 * Bundles the six speeds that automatic trains use into an immutable record, with a DEFAULT set
 * and a factory equivalent to the constructor.
 */
package app.railway.control;

/**
 * The speeds (in km/h) that automatic trains run at: maximum, when a stop is expected,
 * restricted, when braking, in stations and when shunting. The defaults are those of
 * SpeedLimits.DEFAULT, with the station speed at the restricted speed.
 */
public record TrainSpeeds(float max, float expectedStop, float restricted, float brake, float station, float shunt) {
	/**
	 * Positional order: 100 max, 70 expected stop, 50 restricted, 30 brake, 50 station, 40 shunt.
	 * Every argument is a float, so swapping two still compiles.
	 */
	public static final TrainSpeeds DEFAULT = new TrainSpeeds(100.0F, 70.0F, 50.0F, 30.0F, 50.0F, 40.0F);

	public static TrainSpeeds of(float max, float expectedStop, float restricted, float brake, float station, float shunt) {
		return new TrainSpeeds(max, expectedStop, restricted, brake, station, shunt);
	}
}
