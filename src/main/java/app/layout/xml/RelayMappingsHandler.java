/*
 * Reads turnout elements, each listing relay elements, into Mappings. A turnout's state is parsed
 * when its tag opens. Each relay is resolved by name through the injected accessories registry and
 * paired with a parsed accessory state. When the turnout closes, its state and relays become one
 * RelayState2. A state field tracks nesting depth, and start clears all collected data before
 * parsing.
 */
package app.layout.xml;

import app.railway.control.AccessoryState;
import app.railway.control.Controller;
import app.layout.xml.ItemRegistry;
import app.railway.control.Mappings;
import app.railway.control.RelayState2;
import app.railway.control.StateValue;
import app.railway.control.TaskHolder;
import app.railway.control.TaskLink;
import app.util.DequeList;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

public final class RelayMappingsHandler extends BaseXmlParser<Mappings> {

	private static Logger log = Logger.getLogger(RelayMappingsHandler.class.getName());
	enum MappingState {NONE, MAPPING, RELAY}

	/**
	 * Registry, supplied by the caller, that resolves relay names to controllers.
	 */
	private final ItemRegistry<Controller> accessories;
	private MappingState state = MappingState.NONE;
	private final DequeList<RelayState2> mappings;
	/**
	 * Turnout state of the mapping being read, paired with its relays when the turnout tag closes.
	 */
	private StateValue turnout;
	private final DequeList<TaskLink> relays;

	public RelayMappingsHandler(LayoutSource source, ItemRegistry<Controller> accessories) {
		super(source);
		this.accessories = accessories;
		mappings = DequeList.withCapacity(4);
		relays = DequeList.withCapacity(2);
	}

	@Override
	public Mappings getValue() {
		return buildRelayMappings();
	}

	@Override
	public String getTagName() {
		return "relay-mappings";
	}

	@Override
	public void clear() {
		mappings.clear();
		turnout = null;
		relays.clear();
	}

	public Mappings buildRelayMappings() {
		return Mappings.of(mappings);
	}

	@Override
	public void start(Attributes atts) {
		clear();
		state = MappingState.NONE;
	}

	/**
	 * Dispatches an opening tag according to the current parse state.
	 */
	@Override
	@SneakyThrows
	public void startChild(String tag, Attributes atts){
		switch (state) {
			case NONE:
				if ("turnout".equals(tag)) {
					state = MappingState.MAPPING;
					turnout = parseTurnoutState(tag, atts);
				} else {
					failNoSubtag(tag);
				}
				break;
			case MAPPING:
				if ("relay".equals(tag)) {
					state = MappingState.RELAY;
					String relayId = AttributeParser.getString(tag, atts, "name");
					Controller relay = accessories.getByName(relayId);
					// The name must resolve to a TaskHolder. A missing entry or any other kind of
					// controller is logged and raised as an attribute error.
					if (relay instanceof TaskHolder element) {
						AccessoryState kind = parseAccessoryState(tag, atts);
						relays.add(new TaskLink(element, kind));
					} else {
						log.severe("Relay '%s' does not exist.".formatted(relayId));
						throw XmlErrors.wrongAttributeValue(tag, "name", relayId);
					}
				} else {
					failNoSubtag(tag);
				}
				break;
			default:
				failNoSubtag(tag);
		}
	}

	@Override
	public void endElement(String tag, CharSequence text) {
		switch (state) {
			case NONE:
				endTag(tag);
				break;
			case MAPPING:
				mappings.add(RelayState2.of(turnout, relays));
				// Relays are cleared right after being handed to RelayState2.of, so the next
				// turnout starts with none.
				relays.clear();
				state = MappingState.NONE;
				break;
			case RELAY:
				state = MappingState.MAPPING;
				break;
			default:
		}
	}
}
