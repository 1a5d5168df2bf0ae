/*
 * Lists the editable properties of layout items, each paired with the Java type of its value and
 * of the elements inside that value. The one-argument constructor uses the same type for both;
 * only OPTIONS differs, as an EnumBitSet of AccessoryState4. Name, id, address and type-reference
 * checks are answered from the constant or its value type.
 */
package app.railway.control;

import app.io.Location;
import train.net.protocol.DecoderProtocol;
import app.control.InterfaceSlot;
import app.util.EnumBitSet;

public enum LayoutProperty implements NamedProperty {
  NAME(String.class), DESCRIPTION(String.class), COMMENT(String.class),

  ID(ElementId.class),

  OPTIONS(EnumBitSet.class, AccessoryState4.class),

  INTERFACE(InterfaceSlot.class),
  ADDRESS(AddressChain.class),
  PROTOCOL(DecoderProtocol.class),

  OUTPUT_DEVICE(AccessoryDeviceType.class), SWITCH_TIME(Integer.class),
  STATE_DELAY(Integer.class),

  CONFIGURATION(Configuration2.class),

  TYPE(ItemType.class),

  LENGTH(LengthLimits.class),

  INITIAL_STATE(StateValue.class), CONNECTED_STATE(AccessoryState3.class),
  STATE_MAPPING(StateMapping.class),
  STATE_FEEDBACKS(BlockStateSet.class),
  OCCUPANCY_FEEDBACKS(FeedbackSet2.class),
  END_STATE_FEEDBACK(RollingStock.class),

  TURNOUT_TYPE(TurnoutType.class),
  TURNOUT_SPEED_TYPE(SpeedType2.class),
  SIGNAL_TYPE(Signal.class),

  RELAY_TYPE(RelayType.class),

  CROSSING_TYPE(CrossingType.class),

  /**
   * This refers to the DecoderProtocol in this package, not the imported protocol type used by
   * PROTOCOL.
   */
  TURNTABLE_DECODER(app.railway.control.DecoderProtocol.class),
  TURNTABLE_CONNECTIONS(TurntableTrack.class),

  TRANSFER_TABLE_CONNECTIONS(PortTable.class),

  STEP_DELAY(Integer.class),

  BLINK_RATE(Integer.class),

  RESERVATION_LIMIT(Integer.class),

  SIGNAL_DISPLAY(StatePair.class),

  RELAY_MAPPINGS(Mappings.class),

  DECOUPLER_TYPE(DecouplerType.class),

  LIGHT_TYPE(LightType.class),

  SOUND_TYPE(SoundType.class), DURATION(Integer.class),

  VOLUME(Float.class), BALANCE(Float.class),

  PATH(Location.class),

  COLOR(LedColor.class),

  ;

  private final Class<?> valueType;
  private final Class<?> elementType;

  private LayoutProperty(final Class<?> valueType) {
    this(valueType, valueType);
  }

  private LayoutProperty(final Class<?> valueType, final Class<?> elementType) {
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

  public boolean isAddress() {
    return this == ADDRESS;
  }

  @Override
  public Class<?> getElementType() {
    return elementType;
  }

  /**
   * True when the value type is Marker or a subtype of it.
   */
  public boolean isLayoutObject() {
    return Marker.class.isAssignableFrom(valueType);
  }

  /**
   * TYPE counts as a type reference even though its value type is checked separately.
   */
  public boolean isTypeReference() {
    return this == TYPE || isLayoutObject();
  }

  @Override
  public Class<?> getValueType() {
    return valueType;
  }
}
