/*
 * Declares the locomotive contract by combining property attributes with sensor listeners, a
 * registry of Detection options, a session and vehicle control. Speed and speed profiles are kept
 * separately for each direction, next to polarity, type, step count and kickstart.
 */
package app.railway.control;

import accessory.CarUpdateListener;
import accessory.ObjectRegistry;
import train.net.protocol.Address;
import app.station.listeners.SensorListener;
import app.util.EnumBitSet;

public interface Locomotive2 extends Attribute2<LocomotiveProperty, SensorListener>,
    ObjectRegistry<Detection>, Session, VehicleControl {
  /**
   * Empty Detection set shared as the options constant.
   */
  EnumBitSet<Detection> OPTIONS_TYPE = EnumBitSet.noneOf(Detection.class);

  Address getController();

  float getSpeed(Direction direction);

  LocomotiveType getType();

  boolean isActive();

  @Override
  void reset5();

  void setSpeedInDirection(float speed, Direction direction);

  Direction getInitialDirection();

  Polarity getPolarity();

  void setPolarity(Polarity polarity);

  int getSteps();

  void setSpeedInfo(SpeedProfile speedInfo, Direction direction);

  @Override
  void setModel(Address model);

  SpeedProfile getSpeedInfo(Direction direction);

  void setOwner(CarUpdateListener accessory);

  void setKickstart(int kickstart);

  void setType(LocomotiveType type);

}
