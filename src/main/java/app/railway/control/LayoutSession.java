package app.railway.control;

import app.railway.events.ErrorListener;
import app.railway.events.LayoutEventListener;
import app.util.EnumBitSet;

/**
 * Only add methods are declared here. close is the one teardown call in this interface.
 */
public interface LayoutSession extends Hub {

    void addOptionListener(EnumBitSet<ControlOption2> listener);

    void addSettingListener(EnumBitSet<ControlOption> listener);

    void addCarOptionListener(EnumBitSet<CarOption> listener);

    void addErrorListener(ErrorListener listener);

    void addEventListener(LayoutEventListener listener);

    void addStatusListener(Gauge listener);

    void close();

}
