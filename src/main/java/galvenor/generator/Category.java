package galvenor.generator;

import app.control.SlotType;

/**
 * Category of a Motorola frame.
 */
public enum Category implements SlotType {

  UNKNOWN(0), IDLE(1), ACCESSORY(2), SPEED(3), F1(4), F2(5), F3(6), F4(7), F1234(8);

  private static final Category[] VALUES = values();

  private final int code;

  private Category(int code) {
    this.code = code;
  }

  /**
   * Gets the category for the index. Index 0 is SPEED, 1 to 4 are F1 to F4; any other index
   * gives UNKNOWN.
   *
   * @param index the index
   * @return the category for the index
   */
  public static Category fromIndex(int index) {
    // This relies on VALUES[code] being the constant with that code, so the declaration order must
    // follow the codes. Index 0 gives SPEED (3) and index 4 gives F4 (7).
    return index < 0 || index > 4 ? UNKNOWN : VALUES[SPEED.code + index];
  }

  @Override
  public boolean isSwitchable() {
    return this == SPEED;
  }

  @Override
  public boolean isFeedbackEnabled() {
    return this == ACCESSORY;
  }

  @Override
  public int getSlotNumber() {
    // F1 to F4 map to 0 to 3; every other category gives -1.
    return code < F1.code || code > F4.code ? -1 : code - F1.code;
  }

}
