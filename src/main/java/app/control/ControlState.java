package app.control;

/**
 * IN_VIEW is neither none nor in control.
 */
public enum ControlState {
  NONE,
  IN_VIEW,
  IN_CONTROL;

  public boolean isNone() {
    return this == NONE;
  }

  public boolean isInControl() {
    return this == IN_CONTROL;
  }

}
