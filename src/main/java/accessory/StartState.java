package accessory;

/**
 * Represents whether service is started.
 */
public enum StartState {

  /**
   * Started state.
   */
  STARTED,
  /**
   * Stopped state.
   */
  STOPPED

}
