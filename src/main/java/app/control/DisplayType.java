/*
 * Each display type names the class of its value and, for set-valued types, the class of the set's
 * elements, both exposed through Typed. The one-argument constructor uses the same class for both.
 * So SCALE reports Scale.class as both types, while OPTIONS reports EnumBitSet.class as value type
 * and ControlOption2.class as element type.
 */
package app.control;

import app.railway.control.Gauge;
import app.railway.control.Scale;
import app.railway.control.TrainSpeeds;
import app.railway.control.CarOption;
import app.railway.control.ControlOption;
import app.railway.control.ControlOption2;
import app.railway.control.Typed;
import app.util.EnumBitSet;

/**
 * Supported display types.
 */
public enum DisplayType implements Typed {
	SCALE(Scale.class),
	GAUGE(Gauge.class),
	OPTIONS(EnumBitSet.class, ControlOption2.class),
	TRAIN_OPTIONS(EnumBitSet.class, ControlOption.class),
	CAR_OPTIONS(EnumBitSet.class, CarOption.class),
	TRAIN_SPEEDS(TrainSpeeds.class);
	private final Class<?> primaryClass;
	private final Class<?> secondaryClass;
	private DisplayType(final Class<?> primaryClass) {
		this(primaryClass, primaryClass);
	}
	private DisplayType(final Class<?> primaryClass,
			final Class<?> secondaryClass) {
		this.primaryClass = primaryClass;
		this.secondaryClass = secondaryClass;
	}
	@Override
	public Class<?> getElementType() {
		return secondaryClass;
	}
	@Override
	public Class<?> getValueType() {
		return primaryClass;
	}
}
