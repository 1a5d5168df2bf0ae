/*
 * Lists the decoder-programming operations with fixed codes 0 to 3 and maps codes back to
 * constants.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;

public enum ProgrammingOperation implements IntValued<ProgrammingOperation> {
  WRITE_BYTE(0), WRITE_BIT(1), READ_BYTE(2), READ_BLOCK(3);
  private final int code;
  private final static EnumValueMap<ProgrammingOperation> LOOKUP = EnumValueMap.of(values());

  private ProgrammingOperation(final int code) {
    this.code = code;
  }

  @Override
  public int getValue() {
    return code;
  }

  @Override
  public ProgrammingOperation forValue(final int value) {
    // An unknown code returns the constant this method is called on.
    return LOOKUP.getOrDefault(value, this);
  }
}
