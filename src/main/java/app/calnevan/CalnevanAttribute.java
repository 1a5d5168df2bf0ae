package app.calnevan;

import app.util.EnumValueMap;
import app.util.IntValued;

/**
 * Codes must stay unique because lookup maps each code to one constant. Declaration order is not
 * numeric order, for example BST_VOLT_ADJUSTABLE (0xF) comes after BM_POSITION_SECACK (0x20), so
 * sorting uses the codes rather than ordinal().
 */
public enum CalnevanAttribute implements IntValued<CalnevanAttribute> {

  BM_SIZE(0), // number of bm ports
  BM_ON(1), // bm_on
  BM_SECACK_AVAILABLE(2), // secondary acknowledge supported
  BM_SECACK_ON(3), // secondary acknowledge active
  BM_CURMEAS_AVAILABLE(4), // current measurement supported
  BM_CURMEAS_INTERVAL(5), // measurement interval
  BM_DC_MEAS_AVAILABLE(6), // DC measurement supported
  BM_DC_MEAS_ON(7), // Enabled DC measurement
  BM_ADDR_DETECT_AVAILABLE(8), // Address detection supported
  BM_ADDR_DETECT_ON(9), // Enabled address detection
  BM_ADDR_AND_DIR(10),
  BM_ISTSPEED_AVAILABLE(11), // Speed measurement supported
  BM_ISTSPEED_INTERVAL(12), // Speed measurement interval
  BM_CV_AVAILABLE(13), // CV supported
  BM_CV_ON(14), // Enabled CV
  BM_DYN_STATE_INTERVAL(0x1C),
  BM_POSITION_ON(0x1F),
  BM_POSITION_SECACK(0x20),
  BST_VOLT_ADJUSTABLE(0xF), // voltage can be changed
  BST_VOLT(0x10), // voltage
  BST_CUTOUT_AVAIALABLE(0x11), // cutout supported
  BST_CUTOUT_ON(0x12), // Enabled cutout
  BST_TURNOFF_TIME(0x13),
  BST_INRUSH_TURNOFF_TIME(0x14),
  BST_AMPERE_ADJUSTABLE(0x15), // max booster ampere can be changed
  BST_AMPERE(0x16), // max booster ampere
  BST_CURMEAS_INTERVAL(0x17),
  BST_CV_AVAILABLE(0x18), // CV supported
  BST_CV_ON(0x19),
  BST_INHIBIT_AUTOSTART(0x1a),
  BST_INHIBIT_LOCAL_ONOFF(0x1b),
  ACCESSORY_COUNT(0x28), // Number of accessories
  ACCESSORY_SURVEILLED(0x29), // Surveilled accessories
  ACCESSORY_MACROMAPPED(0x2A), // Macro-mapped accessories
  CTRL_INPUT_COUNT(0x32), // number of inputs
  CTRL_INPUT_NOTIFY(0x33), // input notification
  CTRL_SPORT_COUNT(0x34),
  CTRL_LPORT_COUNT(0x35), // light ports
  CTRL_SERVO_COUNT(0x36), // servo ports
  CTRL_SOUND_COUNT(0x37), // sound ports
  CTRL_MOTOR_COUNT(0x38), // motor ports
  CTRL_ANALOG_COUNT(0x39), // analog ports
  CTRL_STRETCH_DIMM(0x3A),
  CTRL_BACKLIGHT_COUNT(0x3B),
  CTRL_MAC_LEVEL(0x3C),
  CTRL_MAC_SAVE(0x3D),
  CTRL_MAC_COUNT(0x3E), // Count of Macros
  CTRL_MAC_SIZE(0x3F), // Size of a Macro
  CTRL_MAC_START_MAN(0x40), // Start Macro manually
  CTRL_MAC_START_DCC(0x41), // Start Macro via DCC
  CTRL_PORT_QUERY_AVAILABLE(0x42),
  CTRL_PORT_FLAT_MODEL(0x46),
  CTRL_PORT_FLAT_MODEL_EXTENDED(0x47),
  SWITCH_CONFIG_AVAILABLE(0x43),
  GEN_SPYMODE(0x64), // Enable Spy mode       
  GEN_WATCHDOG(0x65), // Enable watchdog          
  GEN_DRIVE_ACK(0x66),
  GEN_SWITCH_ACK(0x67),
  GEN_LOC_DB_SIZE(0x68), // Size of loc. database 
  GEN_LOC_DB_STRING(0x69),
  GEN_POM_REPEAT(0x6A),
  GEN_DRIVE_BUS(0x6B), // Bus for driving commands   
  GEN_LOK_LOST_DETECT(0x6C),
  GEN_NOTIFY_DRIVE_MANUAL(0x6D),
  GEN_START_STATE(0x6E), // startup state
  STRING_SIZE(0xFC), // Max Size of strings
  RELEVANT_PID_BITS(0xFD), // number of relevant PID bits
  FW_UPDATE_MODE(0xFE), // firmware update mode
  NONE(0xFF);
  
  private static final EnumValueMap<CalnevanAttribute> lookup = EnumValueMap.of(values());

  public static CalnevanAttribute fromCode(int code) {
    // Unknown codes map to NONE (0xFF).
    return lookup.getOrDefault(code, NONE);
  }

  @Override
  public CalnevanAttribute forValue(int newValue) {
    // Unlike SystemState and ErrorCode, an unmapped value gives NONE here and not the current
    // constant.
    return lookup.getOrDefault(newValue, NONE);
  }

  @Override
  public int getValue() {
    return code;
  }

  CalnevanAttribute(int code) {
    this.code = code;
  }

  /**
   * NONE also stands for any code that is not listed.
   */
  public boolean isNone() {
    return this == NONE;
  }

  private final int code;

  @Override
  public String toString() {
    // Gives for example "BM_ON(1)", and AttributeValue.toString then appends "=value".
    return name() + "(" + code + ")";
  }

}
