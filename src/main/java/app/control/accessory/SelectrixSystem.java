package app.control.accessory;

import app.control.DeviceType;

/**
 * The controller for evaluating and controlling the state of a <em>Selectrix</em> accessory bus.
 */
public final class SelectrixSystem extends SerialController {
  private final SelectrixSettings settings;

  public SelectrixSystem() {
    // The settings are created once, with this system as their connection, and
    // getResponseHandler() returns them.
    settings = new SelectrixSettings(this);
  }


  @Override
  public SelectrixSettings getResponseHandler() {
    return settings;
  }


  @Override
  public DeviceType getType() {
    return DeviceType.SELECTRIX;
  }

}
