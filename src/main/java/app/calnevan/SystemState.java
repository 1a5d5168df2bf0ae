package app.calnevan;

import app.util.EnumValueMap;
import app.util.IntValued;

public enum SystemState implements IntValued<SystemState> {

  /**
   * Status value is unknown
   */
  UNKNOWN(-1),
  /**
   * Switch to the OFF state
   */
  OFF(0),
  /**
   * Switch to the STOP state
   */
  STOP(1),
  /**
   * Switch to the SOFTSTOP state
   */
  SOFTSTOP(2),
  /**
   * Switch to the GO state
   */
  GO(3),
  /**
   * state without watchdog
   */
  GO_IGN_WD(4),
  /**
   * programming mode
   */
  STATE_PROG(8),
  /**
   * programming mode: busy
   */
  STATE_PROGBUSY(9),
  /**
   * not programming mode: busy
   */
  BUSY(13),
  QUERY(255);
  
  private SystemState(int value) {
    this.value = value;
  }
  
  private static final EnumValueMap<SystemState> lookup = EnumValueMap.of(values());

  /**
   * Unmapped codes give UNKNOWN, while forValue instead keeps the current constant.
   */
  public static SystemState fromValue(int value) {
    return lookup.getOrDefault(value, UNKNOWN);
  }

  @Override
  public SystemState forValue(int newValue) {
    return lookup.getOrDefault(newValue, this);
  }

  @Override
  public int getValue() {
    return value;
  }

  private final int value;

  /**
   * STOP and SOFTSTOP also count as off. UNKNOWN, BUSY and QUERY are none of off, moving or
   * programming.
   */
  public boolean isOff() {
    return this == OFF || this == STOP || this == SOFTSTOP;
  }
  
  public boolean isMoving() {
    return this == GO || this == GO_IGN_WD;
  }

  public boolean isProgramming() {
    return this == STATE_PROG || this == STATE_PROGBUSY;
  }

}
