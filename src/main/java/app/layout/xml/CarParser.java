/*
 * Builds one TrackBlock from a car element and its children, as an event-driven handler. start
 * reads the car's attributes and creates the item through the settings' item manager. startChild
 * then dispatches on each child tag. Simple children are read from their attributes, or from their
 * text in endElement. Larger children are handed to sub-handlers, and reset copies each
 * sub-handler's result onto the car once it finishes. The state field links these callbacks and
 * returns to NONE after every child. Address children of interface are collected through the
 * inherited address list and built into an assignment when interface ends.
 */
package app.layout.xml;

import app.io.FileType;
import app.io.Location;
import app.railway.control.CarCategory;
import app.railway.control.CarType2;
import app.railway.control.ControlType;
import app.railway.control.FeedbackOffsets;
import app.railway.control.FeedbackType;
import app.railway.control.Fuel;
import app.railway.control.ImageFile;
import app.railway.control.Maintenance;
import app.railway.control.Platform;
import app.railway.control.PositionOffset;
import app.railway.control.RouteChain;
import app.railway.control.SignalDelay;
import app.railway.control.SpeedProfile;
import app.railway.control.StepPlan;
import app.railway.control.TrackBlock;
import app.railway.control.TrackItemManager;
import app.railway.control.VehicleType;
import train.net.protocol.Address;
import app.util.DurationUnit;
import app.util.LengthUnit;
import app.util.SpeedUnit;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlErrors;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class CarParser
		extends AddressListHandler<TrackBlock>
{
	/**
	 * Records which child element is open. NONE means the handler is directly inside car, and
	 * ADDRESS is reachable only from INTERFACE.
	 */
	enum CarState
	{
		NONE,
		DESCRIPTION,
		ID,
		OPTIONS,
		INTERFACE,
		ADDRESS,
		DECODER,
		CONFIGURATION,
		SPEED_CONTROL,
		SPEED,
		ACCELERATION,
		DECELERATION,
		DELAY,
		LENGTH,
		FEEDBACK,
		IMAGE,
		FUNCTIONS,
		PERMISSIONS,
		MAINTENANCE,
		FUEL,
		ROUTES,
		ROUTE,
		LANE,
		TOTAL,
		COMMENT
	}

	private CarState state = CarState.NONE;
	private TrackBlock car;

	/**
	 * The sub-handlers are created once and reused for every car. reset tells which one finished
	 * by comparing the child with each of them by identity.
	 */
	private final OptionsHandler<CarCategory> optionsParser;
	private final ConfigurationHandler configurationParser;
	private final TotalHandler totalParser;
	private final SpeedControlParser speedControlParser;
	private final FunctionHandler functionsParser;
	private final FeedbackParser feedbackParser;
	private final LayoutBuilder routesParser;
	private final PermissionsParser permissionsParser;

	private final TrackItemManager carFactory;
	/**
	 * Set by the length start tag and applied when that element's text arrives in endElement.
	 * clear resets it to DEFAULT, so a length without a unit attribute does not inherit the
	 * previous car's unit.
	 */
	private LengthUnit lengthUnit;

	public CarParser(LayoutSource context)
	{
		super(context, 2);

		optionsParser = new NodeRefParser(this, context, CarCategory.class);
		configurationParser = new ConfigurationHandler(context);
		totalParser = new TotalHandler(context);
		speedControlParser = new SpeedControlParser(context);
		functionsParser = new FunctionHandler(context, VehicleType.CAR);
		feedbackParser = new FeedbackParser(context);
		routesParser = new LayoutBuilder(context);
		permissionsParser = new PermissionsParser(context);

		carFactory = getContext().getSettings();
	}

	@Override
	public String getTagName()
	{
		return "car";
	}

	@Override
	public void clear()
	{
		super.clear();
		car = null;
		lengthUnit = LengthUnit.DEFAULT;
	}

	@Override
	public void start(Attributes attributes)
	{
		final String name = getTagName();
		// Clearing first drops the previous car and unit, so values from an earlier car element
		// cannot leak into this one.
		clear();

		// mandatory attributes
		String carName = AttributeParser.getString(name, attributes, "name");

		// optional attributes
		String description = AttributeParser.getStringOrDefault(name, attributes, "description", "");
		CarType2 carType = AttributeParser.getEnumOrDefault(name, attributes, "type", CarType2.DEFAULT);
		boolean active = AttributeParser.getBoolOrDefault(name, attributes, "active", true);

		car = carFactory.createItem(carName, description, carType, active);

		// NaN marks an absent attribute, because 0 is a legal delay. When delay is missing, the
		// car keeps whatever createItem gave it.
		float delay = AttributeParser.getFloatOrDefault(name, attributes, "delay", Float.NaN);
		if(!Float.isNaN(delay)) {
			car.setDelay(SignalDelay.of(delay));
		}

		state = CarState.NONE;
	}

	@Override
	@SneakyThrows
	public void startChild(String tag,
		Attributes attributes)
	{
		// Each accepted tag sets s, and s is stored at the end. Rejected tags return early after
		// failNoSubtag, so state is left unchanged.
		CarState s;
		switch(state) {
			case NONE -> {
				if("description".equals(tag)) {
					s = CarState.DESCRIPTION;
				}
				else if("id".equals(tag)) {
					s = CarState.ID;
				}
				else if("options".equals(tag)) {
					s = state.OPTIONS;
					pushChild(optionsParser, attributes);
				}
				else if("interface".equals(tag)) {
					s = state.INTERFACE;

					// The interface element itself carries slot and address attributes, and nested
					// address children are accepted later in the INTERFACE state.
					car.setTarget(parseSlotLookup(tag, attributes, ControlType.VEHICLES, true));
					readAddress(tag, attributes);
				}
				else if("decoder".equals(tag)) {
					s = state.DECODER;
					// attachWidget(car) is also called when the car element ends, so it runs both
					// here and at the end.
					attachWidget(car);

					Address address = parseProtocol(tag, attributes);
					car.setModel(address);
				}
				else if("configuration".equals(tag)) {
					s = state.CONFIGURATION;
					pushChild(configurationParser, attributes);
				}
				else if("length".equals(tag)) {
					s = state.LENGTH;
					// Only the unit is read here; the length value is the element text and is
					// converted in endElement.
					lengthUnit = parseDefaultUnit(tag, attributes);
				}
				else if("speed".equals(tag)) {
					s = state.SPEED;

					SpeedUnit unit = parseSpeedUnit(tag, attributes);
					// A missing max gives 0, which is then passed through the unit conversion.
					float speed = AttributeParser.getFloatOrDefault(tag, attributes, "max", 0.0f);
					car.setSpeedLimit(unit.apply(speed));
				}
				else if("acceleration".equals(tag)) {
					s = state.ACCELERATION;
					StepPlan sp = parseDelay(tag, attributes);
					car.setDecoderConfig(sp);
				}
				else if("deceleration".equals(tag)) {
					s = state.DECELERATION;
					StepPlan sp = parseDelay(tag, attributes);
					car.setConfig(sp);
				}
				else if("delay".equals(tag)) {
					s = state.DELAY;

					DurationUnit unit = DurationUnit.BASE;
					float value = unit.apply(AttributeParser.getFloatOrDefault(tag, attributes, "value", 0.0f));

					// forward and backward delays default to the common value
					float forward = unit.apply(AttributeParser.getFloatOrDefault(tag, attributes, "forward", value));
					float backward = unit.apply(AttributeParser.getFloatOrDefault(tag, attributes, "backward", value));
					car.setDelay(SignalDelay.of(forward, backward));
				}
				else if("feedback".equals(tag)) {
					s = state.FEEDBACK;
					pushChild(feedbackParser, attributes);
				}
				else if("feedback-offset".equals(tag)) {
					// Shares the FEEDBACK state but pushes no sub-handler, so its end tag falls
					// into endElement's default branch and goes back to NONE.
					s = state.FEEDBACK;

					LengthUnit unit = parseDefaultUnit(tag, attributes);
					FeedbackType type = AttributeParser.getEnumOrDefault(tag, attributes, "type", FeedbackType.REED);
					// Offsets default to 0 and are scaled by the parsed length unit, so front="12"
					// with a non-default unit stores the converted value.
					float front = unit.apply(AttributeParser.getFloatOrDefault(tag, attributes, "front", 0.0f));
					float rear = unit.apply(AttributeParser.getFloatOrDefault(tag, attributes, "rear", 0.0f));
					car.setPosition(FeedbackOffsets.of(PositionOffset.of(type, front, rear)));
				}
				else if("comment".equals(tag)) {
					s = state.COMMENT;
				}
				else if("functions".equals(tag)) {
					s = state.FUNCTIONS;
					pushChild(functionsParser, attributes);
				}
				else if("speed-control".equals(tag)) {
					s = state.SPEED_CONTROL;
					// The current function count is passed in, so a functions element that appears
					// later in the file is not counted at this point.
					processor.consume(speedControlParser);
					speedControlParser.readWithCount(attributes, car.getFunctionCount());
				}
				else if("permissions".equals(tag)) {
					s = state.PERMISSIONS;
					parseChildElement(permissionsParser, tag, attributes);
				}
				else if("image".equals(tag)) {
					s = state.IMAGE;

					// The file attribute is optional; without it no image target is set.
					String resource = attributes.getValue("file");
					if(resource != null) {
						Location l = resolvePath(FileType.IMAGE, resource);
						car.setTarget(ImageFile.fromSource(l));
					}
				}
				else if("route".equals(tag)) {
					s = state.ROUTE;

					// The route name is resolved only when the processor holds no items. Otherwise
					// the element is accepted but ignored. An unknown platform name raises an
					// error naming the attribute.
					if(processor.getItems() == null) {
						String name = AttributeParser.getString(tag, attributes, "name");
						Platform platform = lookupPlatform(name);
						if(platform == null) {
							throw XmlErrors.wrongAttributeValue(tag, "name", name);
						}
						car.setRoutes(RouteChain.of(platform));
					}
				}
				else if("routes".equals(tag)) {
					s = state.ROUTES;
					parseChildElement(routesParser, tag, attributes);
				}
				else if("maintenance".equals(tag)) {
					s = state.MAINTENANCE;

					// period is mandatory here, unlike most car attributes, which fall back to
					// defaults.
					int period = AttributeParser.getInt(tag, attributes, "period");
					car.setSoundInfo(Maintenance.of(period));
				}
				else if("fuel".equals(tag)) {
					s = state.FUEL;

					int start = AttributeParser.getInt(tag, attributes, "start");
					int period = AttributeParser.getInt(tag, attributes, "period");
					// -1 marks a missing percentage. derived defaults to true only in that case.
					// For example, percentage="40" with no derived attribute gives derived =
					// false.
					int percentage = AttributeParser.getIntOrDefault(tag, attributes, "percentage", -1);

					// derived defaults to true unless a percentage is given
					boolean derived = (percentage < 0);
					derived = AttributeParser.getBoolOrDefault(tag, attributes, "derived", derived);

					car.setLoad(Fuel.of(start, period, percentage, derived));
				}
				else if("total".equals(tag)) {
					s = state.TOTAL;
					pushChild(totalParser, attributes);
				}
				else {
					failNoSubtag(tag);
					return;
				}
			}

			case INTERFACE -> {
				if("address".equals(tag)) {
					s = state.ADDRESS;
				}
				else {
					failNoSubtag(tag);
					return;
				}
			}

			// Only NONE and INTERFACE accept children, so a tag nested inside description, speed
			// and similar elements is rejected.
			default -> {
				failNoSubtag(tag);
				return;
			}
		}
		state = s;
	}

	@Override
	public void reset(ElementHandler<?> child)
	{
		// copy sub-elements
		switch(state) {
			case OPTIONS -> {
				if(child == optionsParser) {
					car.setOptions(optionsParser.build());
				}
				state = CarState.NONE;
			}
			case CONFIGURATION -> {
				if(child == configurationParser) {
					car.setTarget(configurationParser.createConfiguration());
				}
				state = CarState.NONE;
			}
			case PERMISSIONS -> {
				if(child == permissionsParser) {
					car.setPermissions(permissionsParser.buildPermissions());
				}
				state = CarState.NONE;
			}
			case FUNCTIONS -> {
				if(child == functionsParser) {
					car.setFunctions(functionsParser.buildResult());
				}
				state = CarState.NONE;
			}
			case FEEDBACK -> {
				if(child == feedbackParser) {
					car.setPosition(feedbackParser.getFeedback());
				}
				state = CarState.NONE;
			}
			case SPEED_CONTROL -> {
				if(child == speedControlParser) {
					int functionCount = car.getFunctionCount();
					// The function count is read again here, at the time speed-control finishes,
					// rather than reused from the start.
					SpeedProfile p = speedControlParser.speedAt(functionCount);
					car.setSpeedProfile(p);
				}
				state = CarState.NONE;
			}
			case TOTAL -> {
				if(child == totalParser) {
					double distance = totalParser.getDistance();
					long time = totalParser.getTime();
					// When both totals are zero, the car's cargo is left untouched instead of
					// being replaced with zero values.
					if(distance != 0 || time != 0) {
						car.tryLoad(car.getCargo().withDistance(distance, time));
					}
				}
				state = CarState.NONE;
			}
			case ROUTES -> {
				if(child == routesParser) {
					car.setRoutes(routesParser.buildLayout());
				}
				state = CarState.NONE;
			}
		}
		super.reset(child);
	}

	@Override
	public void endElement(String tag,
		CharSequence text)
		throws SAXException
	{
		CarState s;
		switch(state) {
			// Reaching the end in NONE means this is the car's own end tag, so the car is attached
			// and the element is closed.
			case NONE -> {
				attachWidget(car);
				endTag(tag);
				return;
			}

			case DESCRIPTION -> {
				car.setDescription(AttributeParser.toText(tag, text));
				s = state.NONE;
			}
			case ID -> {
				car.setId(AttributeParser.toId(tag, text));
				s = state.NONE;
			}
			case LENGTH -> {
				car.setLength(parseFloat(tag, text, lengthUnit));
				s = state.NONE;
			}
			case COMMENT -> {
				car.setComment(AttributeParser.asText(tag, text));
				s = state.NONE;
			}
			case INTERFACE -> {
				// Builds the assignment from every address value collected while the interface
				// element was open.
				car.setAssignment(build());
				s = state.NONE;
			}
			case ADDRESS -> {
				addValue(tag, text);
				// Returning to INTERFACE rather than NONE lets several address siblings follow one
				// another.
				s = state.INTERFACE;
			}
			// Elements whose data came from attributes or from sub-handlers have no text to store;
			// they only return to NONE.
			default -> {
				s = state.NONE;
			}
		}
		state = s;
	}

	@Override
	public TrackBlock getValue()
	{
		// Returns null before start and after clear, because both leave car unset.
		return getIndex();
	}

	/**
	 * Returns the parsed index object.
	 *
	 * @return the vehicle with its properties
	 */
	public final TrackBlock getIndex()
	{
		return car;
	}
}
