/*
 * Declares a holder that links a signal, a state pair and rolling stock, and exposes aspect, state
 * and availability.
 */
package app.railway.control;

public interface Signal3 extends StateHolder {
    Signal getSignal();

    StatePair getStatePair();

    RollingStock getRollingStock();

    void setRollingStock(RollingStock stock);

    void setSignal(Signal signal);

    void setStatePair(StatePair value);

    Aspect2 getAspect();

    Aspect2 getState();

    boolean isAvailable();

}
