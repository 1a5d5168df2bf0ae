/*
 * Reads a calibrate element holding speed-info for locomotives and cars and passes both results to
 * the context's block state when the calibrate tag closes. A speed-info can sit inside a
 * locomotive or car element, or directly under calibrate. start and clear reset both values to
 * FeedbackDuo.DEFAULT, so an absent part still sends that default. getValue yields null, and the
 * only result is the two setState calls.
 */
package app.layout.xml;

import app.railway.control.AccessoryListener;
import app.railway.control.BlockResolver;
import app.railway.control.FeedbackDuo;
import app.railway.control.VehicleType;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;

public final class CalibrateHandler extends BaseXmlParser<Object> {

    /**
     * LOC_INFO and CAR_INFO mean a speed-info nested in a locomotive or car element. OLD_INFO
     * means a speed-info placed directly under calibrate.
     */
    enum CalibrateState {
        NONE,
        LOC,
        LOC_INFO,
        CAR,
        CAR_INFO,
        OLD_INFO,
    }

    private CalibrateState state = CalibrateState.NONE;
    private final AccessoryListener speedSink;

    // Children handlers
    private final SpeedInfoParser speedInfoHandler;

    private BlockResolver locomotive;
    private BlockResolver car;


    public CalibrateHandler(LayoutSource context) {
        super(context);
        this.speedInfoHandler = new SpeedInfoParser(context);
        speedSink  = getContext().getBlockState();
    }


    @Override
    public void reset(ElementHandler<?> child) {

        // Only the speed-info handler's result is taken, and it is stored according to which
        // element enclosed it.
        if (speedInfoHandler == child) {
            switch (state) {
                case LOC_INFO -> {
                    locomotive = speedInfoHandler.buildSpeedInfo();
                    state = CalibrateState.LOC;
                }
                case CAR_INFO -> {
                    car = speedInfoHandler.buildSpeedInfo();
                    state = CalibrateState.CAR;
                }
                case OLD_INFO -> {
                    // A speed-info directly under calibrate fills the car value and returns
                    // straight to NONE.
                    car = speedInfoHandler.buildSpeedInfo();
                    state = CalibrateState.NONE;
                }
            }
        }
    }

    @Override
    public void endElement(String tag, CharSequence content) {

        switch (state) {
            case NONE -> {
                // In NONE, only the closing calibrate tag publishes the values. Other closing tags
                // are ignored.
                if (getTagName().equals(tag)) {
                    speedSink.setState(VehicleType.LOCOMOTIVE, locomotive);
                    speedSink.setState(VehicleType.CAR, car);
                    finish();
                }
            }
            case LOC_INFO, CAR_INFO -> state = CalibrateState.LOC;
            // Closing a locomotive or car element returns to the top level.
            case OLD_INFO, LOC, CAR -> state = CalibrateState.NONE;
        }
    }

    @Override
    public void startChild(String tag, Attributes attr) {

        switch (state) {
            case NONE -> {
                if ("locomotive".equals(tag))  state = CalibrateState.LOC;
                else if ("car".equals(tag))    state = CalibrateState.CAR;
                else if ("speed-info".equals(tag)) {
                    state = CalibrateState.OLD_INFO;
                    pushChild(speedInfoHandler, attr);
                }
                else failNoSubtag(tag);
            }
            case LOC -> {
                if ("speed-info".equals(tag)) {
                    state = CalibrateState.LOC_INFO;
                    pushChild(speedInfoHandler, attr);
                }
                else failNoSubtag(tag);
            }
            case CAR -> {
                if ("speed-info".equals(tag)) {
                    state = CalibrateState.CAR_INFO;
                    pushChild(speedInfoHandler, attr);
                }
                else failNoSubtag(tag);
            }
            default -> failNoSubtag(tag);
        }
    }

    @Override
    public void start(Attributes attr) {
        clear();
        state = CalibrateState.NONE;
    }

    @Override
    public Object getValue() {
        // Callers get nothing back, because the calibration goes to speedSink.
        return null;
    }

    @Override
    public String getTagName() { return "calibrate"; }

    @Override
    public void clear() {
        locomotive = FeedbackDuo.DEFAULT;
        car        = FeedbackDuo.DEFAULT;
    }
}
