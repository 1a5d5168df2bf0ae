/*
 * Extends Locomotive with a vehicle's speed and motion, including a target speed, a speed range
 * and timed moves, plus its delay, load, cargo, decoder and configuration data. Any type used as V
 * in VehicleListener must implement it.
 */
package app.railway.control;

import train.net.protocol.Address;

/**
 * A generic vehicle control interface
 */
public interface VehicleControl extends Locomotive {
    SignalDelay getDelay();

    void setDelay(SignalDelay direction);

    float getSpeed();

    void setSpeed(float speed);

    void stop();

    float getMaxSpeed();

    Fuel getLoad();

    void setLoad(Fuel load);

    void setModel(Address model);

    Maintenance getDecoder();

    void setSoundInfo(Maintenance soundInfo);

    StepPlan getDecoderConfig();

    void setDecoderConfig(StepPlan decoderConfig);

    Position getCargo();

    boolean tryLoad(Position cargo);

    SpeedProfile getFunctionState();

    void reset4();

    StepPlan getConfig();
    void setConfig(StepPlan config);

    void moveSmooth(double ds, long interval, boolean accelerate);
    void setTargetSpeed(float speed, float factor);

    void setPosition(double position, long interval);
    boolean moveTo(double position, long interval, boolean stop);
    boolean setSpeedRange(float min, float max);
}
