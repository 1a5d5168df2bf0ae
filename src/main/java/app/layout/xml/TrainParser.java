/*
 * Builds one Segment representing a train from a train element. start creates the train from the
 * name, description, active and gauge attributes and stores the type attribute. startChild sets a
 * TrainState for each child: text children are read in endElement, while options, permissions,
 * functions, composition and routes go to dedicated child parsers, whose results reset copies onto
 * the train. The train's own end tag applies the stored type, unless a train-type child already
 * set one, then hands control back through endTag.
 */
package app.layout.xml;

import app.railway.control.ElementBuilder;
import app.railway.control.DetectionType;
import app.railway.control.Segment;
import app.railway.control.SignalChain;
import app.railway.control.TrainFactory;
import app.railway.control.Vehicle;
import app.railway.control.Vehicle2;
import app.railway.control.Gauge;
import app.util.LengthUnit;
import app.util.Messages;
import app.util.SpeedUnit;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlErrors;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class TrainParser extends BaseXmlParser<Segment> {

	/**
	 * Records which child element is open; only NONE accepts further children, so any tag nested
	 * inside a child fails.
	 */
	enum TrainState {
		NONE,
		DESCRIPTION,
		ID,
		OPTIONS,
		TYPE,
		LENGTH,
		SPEED,
		PERMISSIONS,
		FUNCTIONS,
		COMPOSITION,
		ROUTES,
		ROUTE,
		COMMENT;
	}

	/**
	 * Child parsers reused for every train; reset matches each one by identity to decide which
	 * result to copy.
	 */
	private final OptionsHandler<DetectionType> optionsList;
	private final BlockPermissionsParser permissions;
	private final FunctionBlockParser functions;
	private final CompositionParser composition;
	private final ItemSetHandler routes;
	/**
	 * Creates the Segment in start; taken from the context's layout state once, at construction.
	 */
	private final ElementBuilder trainFactory;

	private Segment train;
	/**
	 * type attribute from the start tag, empty when absent; applied only at the train's end tag.
	 */
	private String typeName;
	/**
	 * Unit from the length start tag, needed when the text content is parsed at the end tag.
	 */
	private LengthUnit lengthUnit;
	private TrainState state = TrainState.NONE;

	/**
	 * Initializes a new train parser.
	 *
	 * @param context The parser service.
	 */
	public TrainParser(LayoutSource context) {
		super(context);
		this.optionsList = new ItemLookup(this, context, DetectionType.class);
		this.permissions = new BlockPermissionsParser(context);
		this.functions = new FunctionBlockParser(context);
		this.composition = new CompositionParser(context);
		this.routes = new ItemSetHandler(context);
		this.trainFactory = getContext().getLayoutState();
	}

	/**
	 * Runs only for a non-empty type attribute and a train without a type, so a train-type child
	 * takes precedence over the attribute. cargo and passengers map to translated type names and
	 * any other value maps to the empty name. If no type of that name exists yet, one is created
	 * and registered before being assigned.
	 */
	private void applyTrainType() {
		String t = TrainParser.this.typeName;
		if (t.length() != 0) {
			Segment currentTrain = train;
			if (currentTrain.getType() == null) {
				TrainFactory TrainType = getContext().getLocomotives();
				String name;
				if ("cargo".equals(t))
					name = Messages.translate("train.type.cargo");
				else if ("passengers".equals(t))
					name = Messages.translate("train.type.passengers");
				else
					name = "";
				Vehicle2 type = TrainType.getByName(name);
				if (type == null) {
					type = TrainType.create(name, "", true);
					TrainType.add(type);
				}
				currentTrain.setVehicle(type);
			}
		}
	}

	// --- ElementHandler ---

	@Override
	public void reset(ElementHandler<?> parser) {
		// Called when a delegated child parser finishes: if the open state belongs to that parser,
		// its built value is stored on the train. The state returns to NONE in either case, so
		// further children are accepted.
		switch (state) {
		case PERMISSIONS:
			if (parser == permissions)
				train.setFilter(permissions.buildPermissions());
			state = TrainState.NONE;
			break;
		case OPTIONS:
			if (parser == optionsList)
				train.setOptions(optionsList.build());
			state = TrainState.NONE;
			break;
		case FUNCTIONS:
			if (parser == functions)
				train.setFunctions(functions.buildFunctions());
			state = TrainState.NONE;
			break;
		case COMPOSITION:
			if (parser == composition)
				train.setConsist(composition.buildComposition());
			state = TrainState.NONE;
			break;
		case ROUTES:
			if (parser == routes)
				train.setChain(routes.getValue());
			state = TrainState.NONE;
			break;
		default:
			break;
		}
		super.reset(parser);
	}

	@Override
	public void endElement(String name, CharSequence content) throws SAXException {
		switch (state) {
		// NONE at an end tag means the train's own end tag, because every child end tag finds its
		// own state set.
		case NONE:
			this.applyTrainType();
			endTag(name);
			return;
		case LENGTH:
			float length = BaseXmlParser.parseFloat(name, content, lengthUnit);
			train.setLength(length);
			break;
		case DESCRIPTION:
			train.setDescription(AttributeParser.toText(name, content));
			break;
		case COMMENT:
			train.setComment(AttributeParser.asText(name, content));
			break;
		case ID:
			train.setId(AttributeParser.toId(name, content));
			break;
		default:
			break;
		}
		// Every child end tag returns to NONE, including states whose data was read entirely from
		// the start tag.
		state = TrainState.NONE;
	}

	@Override
	@SneakyThrows
	public void startChild(String name, Attributes attr) {
		switch (state) {
		case NONE:
			// Text children only record their state here; endElement reads the content.
			if ("description".equals(name)) {
				state = TrainState.DESCRIPTION;
			} else if ("comment".equals(name)) {
				state = TrainState.COMMENT;
			} else if ("id".equals(name)) {
				state = TrainState.ID;
			} else if ("options".equals(name)) {
				state = TrainState.OPTIONS;
				// options is pushed onto the parser stack instead of going through
				// parseChildElement; its result also arrives through reset.
				pushChild(optionsList, attr);
				return;
			} else if ("train-type".equals(name)) {
				state = TrainState.TYPE;
				// A train-type name that does not resolve leaves the train's type unchanged, so
				// the type attribute can still apply at the end tag.
				Vehicle2 trainType = lookupNamedEntry(name, attr, getContext().getLocomotives());
				if (trainType != null)
					train.setVehicle(trainType);
			} else if ("length".equals(name)) {
				state = TrainState.LENGTH;
				lengthUnit = BaseXmlParser.parseDefaultUnit(name, attr);
			} else if ("speed".equals(name)) {
				state = TrainState.SPEED;
				SpeedUnit unit = BaseXmlParser.parseSpeedUnit(name, attr);
				// max defaults to 0 and is converted through the unit before being stored.
				float maxSpeed = AttributeParser.getFloatOrDefault(name, attr, "max", 0.0F);
				train.setMaxSpeed(unit.apply(maxSpeed));
			} else if ("permissions".equals(name)) {
				state = TrainState.PERMISSIONS;
				parseChildElement(permissions, name, attr);
				return;
			} else if ("functions".equals(name)) {
				state = TrainState.FUNCTIONS;
				parseChildElement(functions, name, attr);
				return;
			} else if ("composition".equals(name)) {
				state = TrainState.COMPOSITION;
				parseChildElement(composition, name, attr);
				return;
			} else if ("route".equals(name)) {
				state = TrainState.ROUTE;
				// A single route is resolved only when processor.getItems() returns null; an
				// unknown route name is then rejected. Otherwise the tag is accepted without
				// effect.
				if (this.processor.getItems() == null) {
					String routeName = AttributeParser.getString(name, attr, "name");
					Vehicle prototype = lookupVehicle(routeName);
					if (prototype != null) {
						train.setChain(SignalChain.of(prototype));
					} else
						throw XmlErrors.wrongAttributeValue(name, "name", routeName);
				}
			} else if ("routes".equals(name)) {
				state = TrainState.ROUTES;
				parseChildElement(routes, name, attr);
				return;
			} else {
				failNoSubtag(name);
			}
			return;
		default:
			// Children of a child element are rejected.
			failNoSubtag(name);
			break;
		}
	}

	@Override
	public void start(Attributes attr) {
		String tagName = getTagName();

		// Drops the previous train before a new one is built.
		clear();

		String trainName = AttributeParser.getString(tagName, attr, "name");
		String description = AttributeParser.getStringOrDefault(tagName, attr, "description", "");
		// active defaults to true and gauge to Gauge.DEFAULT.
		boolean enabled = AttributeParser.getBoolOrDefault(tagName, attr, "active", true);
		Gauge gauge = AttributeParser.getEnumOrDefault(tagName, attr, "gauge", Gauge.DEFAULT);

		train = trainFactory.create(trainName, description, enabled);
		train.setGauge(gauge);
		typeName = AttributeParser.getStringOrDefault(tagName, attr, "type", "");

		// Set explicitly because clear does not reset the state.
		state = TrainState.NONE;
	}

	@Override
	public Segment getValue() {
		// Null after clear until start has run.
		return train;
	}

	@Override
	public String getTagName() {
		return "train";
	}

	@Override
	public void clear() {
		train = null;
		typeName = "";
		lengthUnit = LengthUnit.DEFAULT;
	}

}
