/*
 * Collects node descriptors from a nodes element. Each node's attributes are buffered in fields
 * when the node starts. Its id, description and comment children then fill the remaining fields
 * from their text. When the node ends, one Descriptor is appended from these fields. getNodes
 * builds a NodeList from everything gathered so far.
 */
package app.layout.xml;

import app.railway.control.Descriptor;
import app.railway.control.DeviceCategory;
import app.railway.control.ElementId;
import app.device.model.NodeList;
import app.util.DequeList;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;

/**
 * Parser for node descriptor lists.
 */
public final class NodesParser extends BaseXmlParser<NodeList>
{
	enum State
	{
		NONE,
		NODE,
		ID,
		DESCRIPTION,
		COMMENT
	}

	/**
	 * These per-node buffers are overwritten at every node start, so a node's data lives only
	 * until the next node begins.
	 */
	private DeviceCategory nodeType;
	private int ports = 0;
	private int address = 0;
	private ElementId nodeId;
	private String description;
	private String comment;
	/**
	 * Accumulates across all nodes. It is emptied only by clear, not by start.
	 */
	private final DequeList<Descriptor> nodes = DequeList.empty();
	private State state = State.NONE;

	/**
	 * Creates a new {@code NodesParser} instance in the specified context.
	 *
	 * @param context the parse context
	 */
	public NodesParser(LayoutSource context)
	{
		super(context);
	}

	@Override
	public String getTagName()
	{
		return "nodes";
	}

	@Override
	public void start(Attributes attributes)
	{
		String name = getTagName();

		// count is only a capacity hint. Zero, negative or missing values reserve nothing.
		int capacity = AttributeParser.getIntOrDefault(name, attributes, "count", 0);
		if(capacity > 0) {
			nodes.reserveHead(capacity);
		}
		state = State.NONE;
	}

	@Override
	public void startChild(String tag,
		Attributes attributes)
	{
		State s;
		switch(state) {
			case NONE -> {
				if(!"node".equals(tag)) {
					failNoSubtag(tag);
				}
				s = State.NODE;

				nodeType = AttributeParser.getEnum(DeviceCategory.class, tag, attributes, "type");
				ports = AttributeParser.getIntOrDefault(tag, attributes, "ports", 0);
				address = AttributeParser.getIntOrDefault(tag, attributes, "address", 0);
				// Resetting these fields means a node without id, description or comment children
				// does not inherit the previous node's values.
				nodeId = ElementId.ZERO;
				description = "";
				comment = "";
			}
			case NODE -> {
				if("id".equals(tag)) {
					s = State.ID;
				}
				else if("description".equals(tag)) {
					s = State.DESCRIPTION;
				}
				else if("comment".equals(tag)) {
					s = State.COMMENT;
				}
				else {
					failNoSubtag(tag);
					return;
				}
			}
			default -> {
				failNoSubtag(tag);
				return;
			}
		}
		state = s;
	}

	@Override
	public void endElement(String tag,
		CharSequence text)
	{
		switch(state) {
			case NONE -> endTag(tag);
			case NODE -> {
				// A node whose id fails isValid is dropped without an error, so a node with no id
				// child, which keeps ZERO, may be skipped.
				if(nodeId.isValid()) {
					nodes.add(new Descriptor(nodeType, nodeId, ports, address, description, comment));
				}
				state = State.NONE;
			}
			case ID -> {
				nodeId = AttributeParser.toId(tag, text);
				// Returning to NODE lets the next id, description or comment sibling be read.
				state = State.NODE;
			}
			case DESCRIPTION -> {
				description = AttributeParser.asText(tag, text);
				state = State.NODE;
			}
			case COMMENT -> {
				comment = AttributeParser.asText(tag, text);
				state = State.NODE;
			}
		}
	}

	@Override
	public NodeList getValue()
	{
		return getNodes();
	}

	@Override
	public void clear()
	{
		nodes.clear();
		nodeType = DeviceCategory.UNKNOWN;
		ports = 0;
		address = 0;
		nodeId = ElementId.ZERO;
		description = "";
		comment = "";
	}

	/**
	 * Returns the descriptor list.
	 *
	 * @return an immutable node descriptor list
	 */
	public NodeList getNodes()
	{
		// Builds a new NodeList from the current contents on each call, so getValue and getNodes
		// both reflect every node added so far.
		return NodeList.copyOf(nodes);
	}
}
