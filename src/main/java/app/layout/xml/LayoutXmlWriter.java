package app.layout.xml;

import app.map.item.Board;
import app.map.item.Direction;
import app.map.item.ElementHolder;
import app.map.item.ItemKind;
import app.map.item.MapElement;
import app.map.item.MapItem;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.railway.control.AccessoryController;
import app.railway.control.AccessoryState3;
import app.railway.control.AddressChain;
import app.railway.control.Binding;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.Block3;
import app.railway.control.ControlState;
import app.railway.control.Controller;
import app.railway.control.FeedbackPolarity;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive2;
import app.railway.control.RollingStock;
import app.railway.control.StateValue;
import app.railway.control.Target;
import app.railway.control.TrackElement;
import app.railway.control.Train;
import app.railway.control.NamedItem;
import app.railway.control.RouteSource;
import app.railway.control.Turntable;
import app.util.ImmutableList2;
import app.util.KeyBinding;
import app.util.Modifiers;
import app.util.LengthUnit;
import app.xml.AttributeParser;
import app.xml.XmlOutput;
import train.net.protocol.Address;

import java.util.Locale;

/**
 * Writes a project (the train-control document) and switchboards in the form the readers
 * (LayoutDocumentHandler and its parsers, SwitchboardHandler) read, so that a written file loads
 * back into the same layout.
 */
public final class LayoutXmlWriter {

	/** Root element of a project file. */
	public static final String ROOT_TAG = "train-control";

	private final XmlOutput out;

	public LayoutXmlWriter(XmlOutput out) {
		this.out = out;
	}

	/**
	 * Writes {@code <tag name="..."/>} for a named item.
	 *
	 * @return true if the item was not null and so was written
	 */
	public static boolean writeRef(XmlOutput out, String tag, NamedItem item) {
		if (item == null) {
			return false;
		}
		out.openTag(tag);
		out.attribute("name", item.getName());
		out.endCurrentTag();
		return true;
	}

	/** Writes the reference to a turntable, as the turntable item reads it. */
	public static boolean writeRef(XmlOutput out, Turntable turntable) {
		return writeRef(out, "turntable", turntable);
	}

	/** Writes the reference to a transfer table, as the transfer table item reads it. */
	public static boolean writeRef(XmlOutput out, AccessoryController transfer) {
		return writeRef(out, "transfer-table", transfer);
	}

	/**
	 * Writes the whole project: the root element with the version of the application, then the
	 * switchboards of the layout.
	 */
	public void trainControl(RouteSource source) {
		out.openTag(ROOT_TAG);
		if (source.getMode() != null && source.getMode().getVersion() != null) {
			out.attribute("version", source.getMode().getVersion().toTagString());
		}
		out.endStartTag();
		LayoutController model = source.getTrack();
		if (model != null) {
			controlItems(model);
		}
		if (source.getLayout() != null) {
			switchboards(source.getLayout().getBoards());
		}
		out.closeTag(ROOT_TAG);
	}

	/**
	 * Writes the control-items element: the sections ControlItemsParser reads, in the order in
	 * which later sections refer to earlier ones (interfaces before the items on them, feedbacks
	 * before what reports through them).
	 */
	private void controlItems(LayoutController model) {
		out.openTag("control-items");
		out.endStartTag();
		interfaces(model.getPlan().getAll());
		feedbacks(model.getTurntable().getAll());
		accessories(model.getRouteController().getAll());
		blocks(model.getTimetable().getAll());
		locomotives(model.getSensors().getAll());
		out.closeTag("control-items");
	}

	/** As InterfaceXmlParser.start reads an interface. */
	private void interfaces(ImmutableList2<ControlInterface> items) {
		out.openTag("interfaces");
		out.endStartTag();
		for (ControlInterface item : items) {
			out.openTag("interface");
			out.attribute("type", item.getType().name());
			out.attribute("name", item.getName());
			attributeIfSet("description", item.getDescription());
			if (!item.isActive()) {
				out.attribute("active", "false");
			}
			out.closeTag("interface");
		}
		out.closeTag("interfaces");
	}

	/** As FeedbackParser2 reads a feedback. */
	private void feedbacks(ImmutableList2<RollingStock> items) {
		out.openTag("feedbacks");
		out.endStartTag();
		for (RollingStock item : items) {
			out.openTag("feedback");
			out.attribute("name", item.getName());
			attributeIfSet("description", item.getDescription());
			out.attribute("type", AttributeParser.enumToXmlName(item.getType()));
			if (item.getLength() != 0) {
				// the attribute is read in millimetres
				out.attribute("length", LengthUnit.DEFAULT.convert(LengthUnit.MM, item.getLength()));
			}
			if (item.getOptions().hasElement(FeedbackPolarity.INVERTED)) {
				out.attribute("invert", "true");
			}
			interfaceRef(item.getInterfaceSlot(), item.getAssignment());
			out.closeTag("feedback");
		}
		out.closeTag("feedbacks");
	}

	/** As AccessoriesHandler reads a turnout; other accessory kinds are not written yet. */
	private void accessories(ImmutableList2<Controller> items) {
		out.openTag("accessories");
		out.endStartTag();
		for (Controller item : items) {
			if (!(item instanceof TrackElement)) {
				continue;
			}
			TrackElement turnout = (TrackElement) item;
			out.openTag("turnout");
			out.attribute("type", turnout.getTurnoutType().getCode());
			out.attribute("name", turnout.getName());
			StateValue state = turnout.getDefaultState();
			if (state instanceof Enum) {
				out.attribute("state", AttributeParser.enumToXmlName((Enum<?>) state));
			}
			StateValue current = turnout.getState();
			if (current != state && current instanceof Enum) {
				out.attribute("initial-state", AttributeParser.enumToXmlName((Enum<?>) current));
			}
			out.endStartTag();
			textElement("description", turnout.getDescription());
			InterfaceSlot slot = turnout.getInterfaceSlot();
			if (slot != null) {
				out.openTag("interface");
				out.attribute("slot", slot.getSlot());
				for (AddressChain chain = turnout.getAddressChain(); chain != null && !chain.isZero(); chain = chain.getNext()) {
					out.openTag("address");
					out.attribute("nr", chain.getNumber());
					AccessoryState3 direction = chain.getDirection();
					if (direction != AccessoryState3.NONE && direction != AccessoryState3.BOTH) {
						out.attribute("connected", AttributeParser.enumToXmlName(direction));
					}
					out.endCurrentTag();
				}
				out.closeTag("interface");
			}
			out.closeTag("turnout");
		}
		out.closeTag("accessories");
	}

	/** As BlockParser3 reads a block. */
	private void blocks(ImmutableList2<Block> items) {
		out.openTag("blocks");
		out.endStartTag();
		for (Block item : items) {
			out.openTag("block");
			out.attribute("name", item.getName());
			out.attribute("type", AttributeParser.enumToXmlName(item.getType()));
			if (!item.isEnabled()) {
				out.attribute("active", "false");
			}
			out.attribute("direction", AttributeParser.enumToXmlName(item.getDirection()));
			out.endStartTag();
			textElement("description", item.getDescription());
			if (item.getLength() != 0) {
				out.element("length", item.getLength());
			}
			out.closeTag("block");
		}
		out.closeTag("blocks");
	}

	/** As LocomotiveHandler.start reads a locomotive. */
	private void locomotives(ImmutableList2<Locomotive2> items) {
		out.openTag("locomotives");
		out.endStartTag();
		for (Locomotive2 item : items) {
			out.openTag("locomotive");
			out.attribute("name", item.getName());
			attributeIfSet("description", item.getDescription());
			if (!item.isActive()) {
				out.attribute("active", "false");
			}
			out.attribute("type", AttributeParser.enumToXmlName(item.getType()));
			out.attribute("direction", AttributeParser.enumToXmlName(item.getInitialDirection()));
			out.closeTag("locomotive");
		}
		out.closeTag("locomotives");
	}

	/** The interface child of an item: its interface by slot index, and its address if any. */
	private void interfaceRef(InterfaceSlot slot, Address address) {
		if (slot == null) {
			return;
		}
		out.openTag("interface");
		out.attribute("slot", slot.getSlot());
		if (address != null && address.getNumber() > 0) {
			out.attribute("address", address.getNumber());
		}
		out.endCurrentTag();
	}

	private void attributeIfSet(String name, String value) {
		if (value != null && !value.isEmpty()) {
			out.attribute(name, value);
		}
	}

	private void textElement(String name, String value) {
		if (value != null && !value.isEmpty()) {
			out.element(name, value);
		}
	}

	/**
	 * Writes the switchboards element with one switchboard per board.
	 */
	public void switchboards(ImmutableList2<Board> boards) {
		out.openTag("switchboards");
		out.endStartTag();
		if (boards != null) {
			for (Board board : boards) {
				switchboard(board);
			}
		}
		out.closeTag("switchboards");
	}

	/**
	 * Every item is written at its own grid position with size one; items of one section (track,
	 * road, other) and one group (block, lane, turnout) are wrapped in their section and group
	 * elements, which the reader hands on to the items inside them.
	 */
	private void switchboard(Board board) {
		out.openTag("switchboard");
		out.attribute("title", board.getTitle());
		out.attribute("gridWidth", board.getWidth());
		out.attribute("gridHeight", board.getHeight());
		out.endStartTag();
		ItemKind section = null;
		MapElement group = null;
		for (MapItem item : board.getItems()) {
			ItemKind kind = item.getKind();
			MapElement element = item instanceof ElementHolder ? ((ElementHolder) item).getElement() : null;
			if (kind != section || !sameGroup(element, group)) {
				if (group != null) {
					out.closeTag(group.getGroupName());
					group = null;
				}
				if (kind != section) {
					if (section != null) {
						out.closeTag(sectionTag(section));
					}
					section = kind;
					out.openTagClosed(sectionTag(section));
					out.endStartTag();
				}
				if (element != null) {
					group = element;
					element.writeTo(out);
				}
			}
			out.openTag("grid");
			out.attribute("gridX", item.getColumn());
			out.attribute("gridY", item.getRow());
			out.endCurrentTag();
			Direction dir = item instanceof app.map.item.DirectedItem
					? ((app.map.item.DirectedItem) item).getDirection() : Direction.NONE;
			item.write(out, dir, dir, 1);
		}
		if (group != null) {
			out.closeTag(group.getGroupName());
		}
		if (section != null) {
			out.closeTag(sectionTag(section));
		}
		keyMappings(board.getElements());
		out.closeTag("switchboard");
	}

	/** As KeyMappingsParser reads the key mappings of a board. */
	private void keyMappings(ImmutableList2<Binding> bindings) {
		if (bindings == null || bindings.isEmpty()) {
			return;
		}
		out.openTag("key-mappings");
		out.endStartTag();
		for (Binding binding : bindings) {
			String tag = bindingTag(binding.getType());
			if (tag == null) {
				continue;
			}
			KeyBinding key = binding.getKey();
			out.openTag("key");
			out.attribute("name", key.getCode().describe());
			if (!Modifiers.NONE.equals(key.getModifiers())) {
				out.attribute("modifier", key.getModifiers().describe().toLowerCase(Locale.ROOT));
			}
			out.endStartTag();
			writeRef(out, tag, (NamedItem) binding.getType());
			out.closeTag("key");
		}
		out.closeTag("key-mappings");
	}

	/** The element KeyMappingsParser looks the bound item up by. */
	private static String bindingTag(Object item) {
		if (item instanceof Block3) {
			return "track";
		} else if (item instanceof Controller) {
			return "turnout";
		} else if (item instanceof Block2) {
			return "booster";
		} else if (item instanceof RollingStock) {
			return "feedback";
		} else if (item instanceof Block) {
			return "block";
		} else if (item instanceof Target) {
			return "lane";
		} else if (item instanceof Train) {
			return "station";
		} else if (item instanceof ControlState) {
			return "intersection";
		}
		return null;
	}

	private static boolean sameGroup(MapElement a, MapElement b) {
		return a == null ? b == null : a.equals(b);
	}

	private static String sectionTag(ItemKind kind) {
		switch (kind) {
		case TRACK:
			return "track";
		case ROAD:
			return "road";
		default:
			return "other";
		}
	}
}
