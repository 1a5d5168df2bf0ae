/*
 * Reads a control-items element by pushing each recognised section tag to its own child parser and
 * recording the open section in state. When the processor resets a child, reset takes the items
 * that parser collected and passes them, through loadLimited, to a controller of the
 * LayoutController fetched from processor.getModel() in start. Time and tractions sections are
 * parsed but load nothing here. After every reset the state goes back to NONE, so sections are
 * read one at a time and never nested. Unrecognised tags are skipped without opening a section.
 */
package app.layout.xml;

import app.railway.control.Attribute2;
import app.railway.control.Controller2;
import app.railway.control.LayoutController;
import app.xml.ElementHandler;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class ControlItemsParser extends BaseXmlParser<LayoutController> {
	/**
	 * Tells reset which child parser's items to load. NONE means no section is open.
	 */
	enum ParseState {
		NONE, TIME, INTERFACES, FEEDBACKS, ACCESSORIES, MEMORY, BOOSTERS, BLOCKS, TRAINS, TRAIN_ROUTES, TRAIN_TYPES,
		STATIONS, LOCS, TRACTIONS, WAGONS, LANES, CARS, CAR_ROUTES, INTERSECTIONS, ACTIONS
	}

	private static final Logger log = Logger.getLogger(ControlItemsParser.class.getName());

	/**
	 * Model fetched in start. Every loading branch of reset dereferences it.
	 */
	private LayoutController current;

	private ParseState state = ParseState.NONE;

	private final TimeHandler timeParser;

	private final InterfacesParser interfacesParser;
	private final FeedbackParser2 feedbacksParser;
	private final AccessoriesHandler accessoriesParser;
	private final MemoryParser memoryParser;
	private final BoostersHandler boostersParser;
	private final LanesParser lanesParser;
	private final IntersectionListParser intersectionsParser;
	private final BlockParser3 blocksParser;
	private final StationListHandler stationsParser;
	private final TrainTypesHandler trainTypesParser;
	private final TrainsHandler trainsParser;
	private final TrainRoutesParser trainRoutesParser;
	private final CarRouteListParser carRoutesParser;
	private final LocomotiveList locosParser;
	private final TractionListParser tractionsParser;
	private final WagonsParser wagonsParser;
	private final CarsParser carsParser;
	/**
	 * This is a separate instance from trainRoutesParser, so reset can tell which of the two tags
	 * closed. Both still map to TRAIN_ROUTES.
	 */
	private final TrainRoutesParser routesParser;
	private final ActionListParser actionsParser;

	public ControlItemsParser(LayoutSource source) {
		super(source);

		this.timeParser = new TimeHandler(source);

		this.interfacesParser = new InterfacesParser(source);
		this.feedbacksParser = new FeedbackParser2(source);
		this.accessoriesParser = new AccessoriesHandler(source);
		this.memoryParser = new MemoryParser(source);
		this.boostersParser = new BoostersHandler(source);
		this.lanesParser = new LanesParser(source);
		this.intersectionsParser = new IntersectionListParser(source);
		this.blocksParser = new BlockParser3(source);
		this.stationsParser = new StationListHandler(source);
		this.trainTypesParser = new TrainTypesHandler(source);
		this.trainsParser = new TrainsHandler(source);
		this.trainRoutesParser = new TrainRoutesParser(source);
		this.carRoutesParser = new CarRouteListParser(source);
		this.locosParser = new LocomotiveList(source);
		this.tractionsParser = new TractionListParser(source);
		this.wagonsParser = new WagonsParser(source);
		this.carsParser = new CarsParser(source);
		// <routes> is read like <train-routes>
		this.routesParser = trainRoutesParser.withName("routes");
		this.actionsParser = new ActionListParser(source);
	}

	/**
	 * Hands the items to the controller; if any are rejected, fails with the duplicates when there is no limit,
	 * otherwise logs the dropped count and aborts loading.
	 */
	@SneakyThrows
	private <C extends Attribute2<?, ?>, V extends Controller2<C, ?>> void loadLimited(V controller,
			Collection<C> items) {
		// getSubset returns the items the controller did not take. An empty result means
		// everything was accepted.
		Collection<C> rejected = controller.getSubset(items);

		if (rejected.isEmpty())
			return;

		// The controller is cleared before either failure path. getCount is then read as the
		// limit, and zero is taken to mean there is no limit.
		controller.clear();
		int maxCount = controller.getCount();
		if (maxCount == 0) {
			StringBuilder message = new StringBuilder();
			message.append("Duplicate elements:");

			for (C rejectedItem : rejected) {
				String name = rejectedItem.getName();
				String description = rejectedItem.getDescription();

				message.append('\n');
				message.append(name);
				// The description is shown only when it differs from the name. For example, name
				// "B1" with description "Block 1" adds the line "B1 / Block 1", while name "B1"
				// with description "B1" adds just "B1".
				if (!name.equals(description)) {
					message.append(" / ");
					message.append(description);
				}
			}

			// SneakyThrows lets this checked exception leave a method that declares none.
			throw new SAXException(message.toString());
		}
		if (log.isLoggable(Level.WARNING)) {
			int count = rejected.size();
			log.warning("Needed to drop " + count + " elements, because of a limit of " + maxCount);
		}
		// This is thrown whether or not the warning was logged.
		throw new LoadFileException();
	}

	@Override
	public void reset(ElementHandler<?> child) {
		// Raw types are used because each branch pairs a different item type with a different
		// controller type.
		List items;
		Controller2 controller;

		// Each case loads only when the finished child is the parser its section opened. TIME,
		// TRACTIONS and NONE load nothing.
		switch (state) {
		case TIME:
			break;

		case INTERFACES:
			if (child == interfacesParser) {
				controller = current.getPlan();
				items = interfacesParser.getItems();
				loadLimited(controller, items);
			}
			break;
		case FEEDBACKS:
			if (child == feedbacksParser) {
				controller = current.getTurntable();
				items = feedbacksParser.getFeedbacks();
				loadLimited(controller, items);
			}
			break;
		case ACCESSORIES:
			if (child == accessoriesParser) {
				controller = current.getRouteController();
				items = accessoriesParser.getAccessories();
				loadLimited(controller, items);
			}
			break;
		case MEMORY:
			if (child == memoryParser) {
				controller = current.getRouteState();
				items = memoryParser.getItems();
				loadLimited(controller, items);
			}
			break;
		case BOOSTERS:
			if (child == boostersParser) {
				controller = current.getLayoutModel();
				items = boostersParser.getItems();
				loadLimited(controller, items);
			}
			break;
		case BLOCKS:
			if (child == blocksParser) {
				controller = current.getTimetable();
				items = blocksParser.getBlocks();
				loadLimited(controller, items);
			}
			break;
		case TRAINS:
			if (child == trainsParser) {
				controller = current.getLayoutState();
				items = trainsParser.getItems();
				loadLimited(controller, items);
			}
			break;
		case TRAIN_ROUTES:
			if (child == trainRoutesParser) {
				controller = current.getTurnouts();
				items = trainRoutesParser.getItems();
				loadLimited(controller, items);
			} else if (child == routesParser) {
				controller = current.getTurnouts();
				items = routesParser.getItems();
				loadLimited(controller, items);
			}
			break;
		case TRAIN_TYPES:
			if (child == trainTypesParser) {
				controller = current.getLocomotives();
				items = trainTypesParser.getItems();
				loadLimited(controller, items);
			}
			break;
		case STATIONS:
			if (child == stationsParser) {
				controller = current.getLaneList();
				items = stationsParser.getItems();
				loadLimited(controller, items);
			}
			break;
		case LOCS:
			if (child == locosParser) {
				controller = current.getSensors();
				items = locosParser.getItems();
				loadLimited(controller, items);
			}
			break;
		case TRACTIONS:
			break;
		case WAGONS:
			if (child == wagonsParser) {
				controller = current.getSwitches();
				items = wagonsParser.getItems();
				loadLimited(controller, items);
			}
			break;
		case LANES:
			if (child == lanesParser) {
				controller = current.getCrossings();
				items = lanesParser.getLanes();
				loadLimited(controller, items);
			}
			break;
		case CARS:
			if (child == carsParser) {
				controller = current.getSettings();
				items = carsParser.getItems();
				loadLimited(controller, items);
			}
			break;
		case CAR_ROUTES:
			if (child == carRoutesParser) {
				controller = current.getCars();
				items = carRoutesParser.getItems();
				loadLimited(controller, items);
			}
			break;
		case INTERSECTIONS:
			if (child == intersectionsParser) {
				controller = current.getBlocks();
				items = intersectionsParser.getItems();
				loadLimited(controller, items);
			}
			break;
		case ACTIONS:
			if (child == actionsParser) {
				controller = current.getConnections();
				items = actionsParser.getActions();
				loadLimited(controller, items);
			}
			break;
		case NONE:
			break;
		}

		// Clearing the state here is what lets startChild accept the next section and lets
		// endElement end this element again.
		state = ParseState.NONE;
		super.reset(child);
	}

	@Override
	public void endElement(String uri, CharSequence chars) {
		// While a section is open, end tags belong to its child parser.
		if (state == ParseState.NONE)
			endTag(uri);
	}

	@Override
	public void startChild(String uri, Attributes attrs) {
		// Opening a section while another is still open is reported through failNoSubtag.
		if (state != ParseState.NONE)
			failNoSubtag(uri);

		ParseState stateNext;

		if ("feedbacks".equals(uri)) {
			pushChild(feedbacksParser, attrs);

			stateNext = ParseState.FEEDBACKS;
		} else if ("accessories".equals(uri)) {
			pushChild(accessoriesParser, attrs);

			stateNext = ParseState.ACCESSORIES;
		} else if ("memory".equals(uri)) {
			pushChild(memoryParser, attrs);

			stateNext = ParseState.MEMORY;
		} else if ("boosters".equals(uri)) {
			pushChild(boostersParser, attrs);

			stateNext = ParseState.BOOSTERS;
		} else if ("blocks".equals(uri)) {
			pushChild(blocksParser, attrs);

			stateNext = ParseState.BLOCKS;
		} else if ("trains".equals(uri)) {
			pushChild(trainsParser, attrs);

			stateNext = ParseState.TRAINS;
		} else if ("train-routes".equals(uri)) {
			pushChild(trainRoutesParser, attrs);

			stateNext = ParseState.TRAIN_ROUTES;
		} else if ("train-types".equals(uri)) {
			pushChild(trainTypesParser, attrs);

			stateNext = ParseState.TRAIN_TYPES;
		} else if ("stations".equals(uri)) {
			pushChild(stationsParser, attrs);

			stateNext = ParseState.STATIONS;
		} else if ("locomotives".equals(uri)) {
			pushChild(locosParser, attrs);

			stateNext = ParseState.LOCS;
		} else if ("wagons".equals(uri)) {
			pushChild(wagonsParser, attrs);

			stateNext = ParseState.WAGONS;
		} else if ("tractions".equals(uri)) {
			pushChild(tractionsParser, attrs);

			stateNext = ParseState.TRACTIONS;
		} else if ("lanes".equals(uri)) {
			pushChild(lanesParser, attrs);

			stateNext = ParseState.LANES;
		} else if ("cars".equals(uri)) {
			pushChild(carsParser, attrs);

			stateNext = ParseState.CARS;
		} else if ("car-routes".equals(uri)) {
			pushChild(carRoutesParser, attrs);

			stateNext = ParseState.CAR_ROUTES;
		} else if ("intersections".equals(uri)) {
			pushChild(intersectionsParser, attrs);

			stateNext = ParseState.INTERSECTIONS;
		} else if ("routes".equals(uri)) {
			pushChild(routesParser, attrs);

			stateNext = ParseState.TRAIN_ROUTES;
		} else if ("actions".equals(uri)) {
			pushChild(actionsParser, attrs);

			stateNext = ParseState.ACTIONS;
		} else if ("interfaces".equals(uri)) {
			pushChild(interfacesParser, attrs);

			stateNext = ParseState.INTERFACES;
		} else if ("time".equals(uri)) {
			pushChild(timeParser, attrs);

			stateNext = ParseState.TIME;
		} else
			return;

		state = stateNext;
	}

	@Override
	public void start(Attributes attrs) {
		super.start(attrs);

		// The model is fetched on every start, so reset depends on start having run first.
		this.current = processor.getModel();
		this.state = ParseState.NONE;
	}

	@Override
	public LayoutController getValue() {
		return current;
	}

	@Override
	public String getTagName() {
		return "control-items";
	}

	@Override
	public void clear() {
		current = null;
	}
}
