package app.calnevan;

import app.util.EnumValueMap;
import app.util.IntValued;

public enum ErrorCode implements IntValued<ErrorCode> {
  /** no error */
  NONE(0),
  /** text error */
  TXT(1),
  /** crc error */
  CRC(2,"Checksum incorrect"),
  /** errors on size fields */
  SIZE(3),
  /** ungültige Sequenznummer */
  SEQUENCE(4,"Sequence error"), 
  /** Parameter passen nicht */
  PARAMETER(5,"Parameters incorrect"),
  BUS(0x10),
  ADDRSTACK(0x11), 
  /**code bei  programmierter adresse doppelt*/
  IDDOUBLE(0x12),
  SUBCRC(0x13), 
  SUBTIME(0x14), 
  /** error with sub packet detected  */
  SUBPACKET(0x15),
  OVERRUN(0x16), 
  /** hardware error */
  HW(0x20,"Hardware failure"), 
  UNKNOWN(0xFF);
  
  private static final EnumValueMap<ErrorCode> lookup = EnumValueMap.of(values());

  /**
   * Unknown codes map to UNKNOWN (0xFF), while forValue keeps the current constant.
   */
  public static ErrorCode fromCode(int code) {
    return lookup.getOrDefault(code, UNKNOWN);
  }

  @Override
  public ErrorCode forValue(int newValue) {
    return lookup.getOrDefault(newValue, this);
  }

  @Override
  public int getValue() {
    return code;
  }

  ErrorCode(int code) {
    this(code, "");
  }

  ErrorCode(int code, String description) {
    this.code = code;
    this.description = description;
  }

  private final String description;
  private final int code;

  @Override
  public String toString() {
    // Prints the name alone when there is no description, otherwise for example "CRC : Checksum
    // incorrect".
    if (description.length() == 0) {
      return name();
    }
    return name() + " : " + description;
  }

}
