/*
 * Extends Hub with calls that register option sets of ControlOption2, ControlOption and CarOption,
 * and error, event and status listeners, plus a close call.
 */
package app.railway.control;

import app.util.EnumBitSet;

public interface LayoutSession extends Hub {

    void addOptionListener(EnumBitSet<ControlOption2> listener);

    void addSettingListener(EnumBitSet<ControlOption> listener);

    void addCarOptionListener(EnumBitSet<CarOption> listener);

    void addErrorListener(TrainSpeeds listener);

    void addEventListener(Scale listener);

    void addStatusListener(Gauge listener);

    void close();

}
