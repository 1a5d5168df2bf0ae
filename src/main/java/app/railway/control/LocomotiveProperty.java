/*
 * Lists the properties of a locomotive, each paired with the Java type of its value and of its
 * elements; the one-argument constructor uses the same type for both, and only OPTIONS holds
 * Detection elements in an EnumBitSet. Every constant reports the LOCOMOTIVE vehicle type.
 */
package app.railway.control;

import app.control.InterfaceSlot;
import app.util.EnumBitSet;

public enum LocomotiveProperty implements TypedItem {
  NAME(String.class), DESCRIPTION(String.class), COMMENT(String.class),

  ID(ElementId.class),

  OPTIONS(EnumBitSet.class, Detection.class),

  INTERFACE(InterfaceSlot.class),

  /**
   * ADDRESS uses the Address type of this package, while DECODER names the protocol Address by its
   * full name.
   */
  ADDRESS(Address.class), EMPTY(Integer.class), DECODER(
      train.net.protocol.Address.class), CONFIGURATION(Configuration2.class),

  POLARITY(Polarity.class), ACTIVE(Boolean.class), TYPE(LocomotiveType.class), LENGTH(
      Float.class),
  GAUGE(Gauge.class),

  DELAY(SignalDelay.class),
  FEEDBACK_OFFSETS(FeedbackOffsets.class),
  FUNCTIONS_INFO(IndexedTable.class),

  INITIAL_DIRECTION(Direction.class),
  KICKSTART(Integer.class),
  ACCELERATION(StepPlan.class), DECELERATION(StepPlan.class),
  SPEED_INFO(SpeedProfile.class), SPEED_INFO_BACKWARDS(SpeedProfile.class),
  MAX_SPEED(Float.class), MAX_SPEED_BACKWARDS(Float.class),
  PERMISSIONS(ItemFilter.class),

  MAINTENANCE(Maintenance.class),
  FUEL(Fuel.class),
  IMAGE(ImageFile.class), TRAIN(Segment.class),
  CABIN(Side.class),
  ;

  private final Class<?> valueType;
  private final Class<?> elementType;

  private LocomotiveProperty(final Class<?> valueType) {
    this(valueType, valueType);
  }

  private LocomotiveProperty(final Class<?> valueType, final Class<?> elementType) {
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

  public boolean isActive() {
    return this == ACTIVE;
  }

  @Override
  public Class<?> getElementType() {
    return elementType;
  }

  @Override
  public Class<?> getValueType() {
    return valueType;
  }

  /**
   * Returns LOCOMOTIVE for every constant.
   */
  @Override
  public VehicleType getType() {
    return VehicleType.LOCOMOTIVE;
  }
}
