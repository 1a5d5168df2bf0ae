/*
 * Holds a layout session's settings: scale, gauge, length and speed units, three option bit sets
 * and train speeds, each in its own AtomicReference so that threads read and replace whole values
 * without locking. It also owns a scheduler thread pool, which close() shuts down. Each reference
 * starts at a library default. The add...Listener methods register no listeners; each replaces one
 * stored value, which the matching getter then returns, e.g. addStatusListener stores the Gauge
 * returned by getGauge.
 */
package accessory;

import app.railway.control.CarOption;
import app.railway.control.ControlOption;
import app.railway.control.ControlOption2;
import app.railway.control.Hub;
import app.railway.control.LayoutSession;
import app.railway.control.Scheduler;
import app.railway.control.Scale;
import app.railway.control.TrainSpeeds;
import app.railway.control.Gauge;
import app.util.EnumBitSet;
import app.util.LengthUnit;
import app.util.SpeedUnit;

import java.util.concurrent.atomic.AtomicReference;

public final class ControlContext implements LayoutSession {
    private final Scheduler scheduler;
    private final AtomicReference<Scale> settings;
    private final AtomicReference<Gauge> status;
    private final AtomicReference<LengthUnit> layout;
    private final AtomicReference<SpeedUnit> config;
    private final AtomicReference<EnumBitSet<ControlOption2>> routeSource;
    private final AtomicReference<EnumBitSet<ControlOption>> itemSource;
    private final AtomicReference<EnumBitSet<CarOption>> fileSource;
    private final AtomicReference<TrainSpeeds> options;

    public ControlContext(int threads) {
        // The pool is created once here and lives until close(); its thread count comes from the
        // constructor argument.
        this.scheduler = ScheduledExecutor.createPool("Control scheduler", threads, 7);
        this.settings = new AtomicReference<Scale>(Scale.DEFAULT);
        this.status = new AtomicReference<Gauge>(Gauge.DEFAULT);
        this.layout = new AtomicReference<LengthUnit>(LengthUnit.DEFAULT);
        this.config = new AtomicReference<SpeedUnit>(SpeedUnit.DEFAULT_UNIT);
        this.routeSource = new AtomicReference<EnumBitSet<ControlOption2>>(Hub.ROUTE_CLASS);
        this.itemSource = new AtomicReference<EnumBitSet<ControlOption>>(Hub.MODE);
        this.fileSource = new AtomicReference<EnumBitSet<CarOption>>(Hub.STATE_CLASS);
        this.options = new AtomicReference<TrainSpeeds>(TrainSpeeds.DEFAULT);
    }

    @Override
    public EnumBitSet<ControlOption2> getRouteClass() {
        return this.routeSource.get();
    }

    @Override
    public Gauge getGauge() {
        return this.status.get();
    }

    @Override
    public SpeedUnit getSpeedUnit() {
        return this.config.get();
    }

    @Override
    public TrainSpeeds getTrainSpeeds() {
        return this.options.get();
    }

    @Override
    public EnumBitSet<ControlOption> getMode() {
        return this.itemSource.get();
    }

    @Override
    public EnumBitSet<CarOption> getStateClass() {
        return this.fileSource.get();
    }

    @Override
    public void addEventListener(Scale trackListener) {
        // Despite its name, this replaces the stored scale, and getScale returns the new value
        // afterwards.
        this.settings.set(trackListener);
    }

    @Override
    public void addStatusListener(Gauge mode) {
        this.status.set(mode);
    }

    @Override
    public void addErrorListener(TrainSpeeds errorProcess) {
        // Replaces the stored TrainSpeeds that getTrainSpeeds returns.
        this.options.set(errorProcess);
    }

    @Override
    public void addOptionListener(EnumBitSet<ControlOption2> routeOptions) {
        // Replaces the route option set returned by getRouteClass.
        this.routeSource.set(routeOptions);
    }

    @Override
    public void addSettingListener(EnumBitSet<ControlOption> itemOptions) {
        // Replaces the option set returned by getMode.
        this.itemSource.set(itemOptions);
    }

    @Override
    public void addCarOptionListener(EnumBitSet<CarOption> options) {
        // Replaces the car option set returned by getStateClass.
        this.fileSource.set(options);
    }

    @Override
    public void close() {
        // Only the scheduler is shut down; getScheduler keeps returning the same instance
        // afterwards.
        this.scheduler.shutdown();
    }

    @Override
    public Scheduler getScheduler() {
        return this.scheduler;
    }

    @Override
    public Scale getScale() {
        return this.settings.get();
    }
}
