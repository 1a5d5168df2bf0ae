/*
 * Lists the typed properties a car can carry. Each constant ties a name to the Java class of its
 * value and to the class of its elements. Through TypedItem, callers can check a value's type and
 * recognise the name and id properties. Every constant reports VehicleType.CAR.
 */
package app.railway.control;

import app.control.InterfaceSlot;
import app.util.EnumBitSet;

public enum CarProperty implements TypedItem {
	NAME(String.class), 
	DESCRIPTION(String.class),
	COMMENT(String.class),
	ID(ElementId.class), 
	/**
	 * OPTIONS holds an EnumBitSet whose elements are CarCategory values; every other constant uses
	 * its value type as element type too.
	 */
	OPTIONS(EnumBitSet.class, CarCategory.class),
	INTERFACE(InterfaceSlot.class),
	ADDRESS(Address.class),
	/**
	 * Fully qualified because the simple name Address in this package names a different class, the
	 * one used by ADDRESS.
	 */
	DECODER(train.net.protocol.Address.class), 
	CONFIGURATION(Configuration2.class),
	ACTIVE(Boolean.class),
	TYPE(CarType2.class),
	LENGTH(Float.class),
	PROFILE(Integer.class),
	DELAY(SignalDelay.class),
	FEEDBACK_OFFSETS(FeedbackOffsets.class),
	FUNCTIONS_INFO(IndexedTable.class),
	ACCELERATION(StepPlan.class),
	DECELERATION(StepPlan.class),
	SPEED_INFO(SpeedProfile.class),
	MAX_SPEED(Float.class),
	PERMISSIONS(PermissionSet.class),
	MAINTENANCE(Maintenance.class),
	FUEL(Fuel.class),
	IMAGE(ImageFile.class),
	ROUTES(RouteChain.class);

	private final Class<?> valueType;
	private final Class<?> elementType;
	
	private CarProperty(Class<?> valueType) {
		// In the single-class form the element type equals the value type.
		this(valueType, valueType);
	}

	private CarProperty(Class<?> valueType, Class<?> elementType) {
		this.valueType = valueType;
		this.elementType = elementType;
	}

	@Override
	public boolean isName() {
		return this == NAME;
	}

	@Override
	public boolean isId() {
		return this == ID;
	}

	@Override
	public Class<?> getElementType() {
		return elementType;
	}
	
	@Override
	public VehicleType getType() {
		return VehicleType.CAR;
	}

	@Override
	public Class<?> getValueType() {
		return valueType;
	}

}
