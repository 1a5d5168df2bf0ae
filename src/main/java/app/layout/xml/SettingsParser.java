/*
 * Reads a "settings" element (scale, gauge, train speeds and three option groups) and pushes the
 * results into the layout controller. Scale, gauge and speeds are collected in fields and applied
 * together by applySettings when the settings element closes, each only if it differs from the
 * block list's current value. Each option group goes to its own child handler through pushChild
 * and is applied in reset once that handler finishes. state tracks the open child element.
 * trainState records whether gauge, speeds or options were opened inside a "train" element (TRAIN)
 * or directly (NONE), so that closing them returns to the right state.
 */
package app.layout.xml;

import app.railway.control.Hub;
import app.railway.control.CarOption;
import app.railway.control.ControlOption;
import app.railway.control.ControlOption2;
import app.railway.control.LayoutController;
import app.railway.control.Gauge;
import app.railway.control.Scale;
import app.railway.control.TrainSpeeds;
import app.util.SpeedUnit;
import app.xml.AttributeParser;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for the settings element: scale, gauge, speeds and options.
 */
public final class SettingsParser extends BaseXmlParser<Object> {

	private final LayoutController layoutController;
	private final OptionsHandler<ControlOption2> optionsParser;
	private final OptionsHandler<ControlOption> trainOptionsParser;
	private final OptionsHandler<CarOption> carOptionsParser;

	private SettingsState state;
	private SettingsState trainState;
	private Scale scale;
	private Gauge gauge;
	private TrainSpeeds speeds;

	public SettingsParser(LayoutSource marker) {
		super(marker);
		layoutController = marker.getModel();
		state = SettingsState.NONE;
		trainState = state;
		scale = Scale.DEFAULT;
		gauge = Gauge.DEFAULT;
		speeds = TrainSpeeds.DEFAULT;
		optionsParser = new SignalTypeParser(this, marker, ControlOption2.class);
		trainOptionsParser = new MarkerParser(this, marker, ControlOption.class);
		carOptionsParser = new MaterialParser(this, marker, CarOption.class);
	}

	/**
	 * Apply changed scale, gauge and speeds to the layout controller.
	 */
	private void applySettings() {
		// Comparing against the block list skips apply calls for values that already match.
		final Hub blockList = layoutController.getBlockList();
		Scale result = blockList.getScale();
		if (!scale.equals(result)) {
			layoutController.apply(scale);
		}
		Gauge value = blockList.getGauge();
		if (!gauge.equals(value)) {
			layoutController.apply(gauge);
		}
		TrainSpeeds speedSettings = blockList.getTrainSpeeds();
		if (!speeds.equals(speedSettings)) {
			layoutController.apply(speeds);
		}
	}

	private TrainSpeeds parseSpeeds(String tag, Attributes attributes) {
		SpeedUnit units = parseSpeedUnit(tag, attributes);
		final TrainSpeeds defaults = TrainSpeeds.DEFAULT;
		// Each missing attribute falls back to its default. Only given values pass through
		// units.apply, since defaults are already in internal units.
		float max = AttributeParser.getFloatOrDefault(tag, attributes, "max", Float.NaN),
				stop = AttributeParser.getFloatOrDefault(tag, attributes, "expected-stop", Float.NaN),
				restricted = AttributeParser.getFloatOrDefault(tag, attributes, "restricted", Float.NaN),
				brake = AttributeParser.getFloatOrDefault(tag, attributes, "brake", Float.NaN),
				station = AttributeParser.getFloatOrDefault(tag, attributes, "station", Float.NaN),
				shunt = AttributeParser.getFloatOrDefault(tag, attributes, "shunt", Float.NaN);
		// Example: with only max="100", max becomes units.apply(100) and the other five speeds
		// come unchanged from TrainSpeeds.DEFAULT.
		return TrainSpeeds.of(convertOrDefault(units, max, defaults.max()),
				convertOrDefault(units, stop, defaults.expectedStop()),
				convertOrDefault(units, restricted, defaults.restricted()),
				convertOrDefault(units, brake, defaults.brake()),
				convertOrDefault(units, station, defaults.station()),
				convertOrDefault(units, shunt, defaults.shunt()));
	}

	private static float convertOrDefault(SpeedUnit units, float value, float fallback) {
		// NaN marks a missing attribute, because parseSpeeds requests it as the default for every
		// speed.
		return Float.isNaN(value) ? fallback : units.apply(value);
	}

	@Override
	public void reset(ElementHandler<?> handler) {
		// Each option state is left only when the finished handler is the expected one: OPTIONS
		// returns to NONE, TRAIN_OPTIONS to trainState, and CAR_OPTIONS to CAR.
		switch (state) {
			case OPTIONS: {
				if (handler == optionsParser) {
					layoutController.apply(optionsParser.build());
					state = SettingsState.NONE;
				}
				break;
			}
			case TRAIN_OPTIONS: {
				if (handler == trainOptionsParser) {
					layoutController.applyUpdates(trainOptionsParser.build());
					state = trainState;
				}
				break;
			}
			case CAR_OPTIONS: {
				if (handler == carOptionsParser) {
					layoutController.setListeners(carOptionsParser.build());
					state = SettingsState.CAR;
				}
				break;
			}
			default: // do nothing
		}
		super.reset(handler);
	}

	@Override
	public void endElement(String tag, CharSequence text) throws SAXException {
		switch (state) {
			// NONE means the settings element itself is closing, so collected values are applied
			// first; the return skips the final state reset.
			case NONE: {
				applySettings();
				endTag(tag);
				return;
			}
			case SCALE: {
				// The element text is parsed as a float, e.g. <scale>87</scale> gives
				// Scale.of(87f).
				scale = Scale.of(AttributeParser.toFloat(tag, text));
				break;
			}
			case TRAIN_GAUGE: {
				gauge = AttributeParser.toEnum(Gauge.class, tag, text);
				// fall through: return to the enclosing state
			}
			// Gauge and speeds return to trainState, which is TRAIN inside a train element and
			// NONE at the top level.
			case TRAIN_SPEEDS: {
				state = trainState;
				return;
			}
			case TRAIN: {
				// After a train element closes, later top-level gauge or speeds elements return to
				// NONE.
				trainState = SettingsState.NONE;
				break;
			}
			// Closing scale, car or a top-level options element ends here and resets to NONE
			// below.
			default: // DO NOTHING
		}
		state = SettingsState.NONE;
	}

	@Override
	public void startChild(String tag, Attributes attributes) {
		BaseXmlParser<?> next;
		switch (state) {
			// The speeds tag leaves the switch through the break and is parsed after it.
			case NONE: {
				if ("scale".equals(tag)) {
					state = SettingsState.SCALE;
					return;
				} else if ("options".equals(tag)) {
					state = SettingsState.OPTIONS;
					next = optionsParser;
					pushChild(next, attributes);
					return;
				} else if ("train".equals(tag)) {
					state = SettingsState.TRAIN;
					// Records that later gauge, speeds and options elements belong to the train
					// element.
					trainState = state;
					return;
				} else if ("car".equals(tag)) {
					state = SettingsState.CAR;
					return;
				} else if ("gauge".equals(tag)) {
					state = SettingsState.TRAIN_GAUGE;
					return;
				} else if (!"speeds".equals(tag)) {
					failNoSubtag(tag);
				}
				break;
			}
			case TRAIN: {
				if ("gauge".equals(tag)) {
					state = SettingsState.TRAIN_GAUGE;
					return;
				} else if ("speeds".equals(tag)) {
					// Leaves the switch to reach the speeds parsing below.
					break;
				} else if ("options".equals(tag)) {
					state = SettingsState.TRAIN_OPTIONS;
					next = trainOptionsParser;
					pushChild(next, attributes);
					return;
				} else {
					failNoSubtag(tag);
				}
				break;
			}
			case CAR: {
				if ("options".equals(tag)) {
					state = SettingsState.CAR_OPTIONS;
					next = carOptionsParser;
					pushChild(next, attributes);
					return;
				} else {
					failNoSubtag(tag);
				}
			}
			default:
				failNoSubtag(tag);
		}
		// speeds element: parse train speeds
		state = SettingsState.TRAIN_SPEEDS;
		speeds = parseSpeeds(tag, attributes);
	}

	@Override
	public void start(Attributes attributes) {
		super.start(attributes);
		// Only the state is reset here; clear is the method that restores scale, gauge and speeds.
		state = SettingsState.NONE;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public String getTagName() {
		return "settings";
	}

	@Override
	public void clear() {
		// Restoring defaults means a later applySettings sends a value only if the new element
		// sets one that differs from the block list.
		scale = Scale.DEFAULT;
		gauge = Gauge.DEFAULT;
		speeds = TrainSpeeds.DEFAULT;
	}

	enum SettingsState {
		NONE, SCALE, OPTIONS, TRAIN, TRAIN_GAUGE, TRAIN_SPEEDS, TRAIN_OPTIONS, CAR, CAR_OPTIONS
	}
}
