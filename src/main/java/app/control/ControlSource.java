package app.control;

public enum ControlSource {
  ON_INTERFACE,
  ON_PROGRAM,
  ON_BOTH;

  /**
   * True for ON_PROGRAM and ON_BOTH; false for ON_INTERFACE.
   */
  public boolean allowsProgram() {
    return this == ON_PROGRAM || this == ON_BOTH;
  }

}
