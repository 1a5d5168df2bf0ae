/*
 * Builds a BlockSideInfo from one side element of a block. beginSide reads the trailing flag,
 * offsets and distances in the element's unit. startChild fills the feedback and signal slots by
 * their position attribute and sets the side-block node. A side-block without attributes is handed
 * to the nested TrackLayoutParser, and reset takes its root tree when it returns control. getValue
 * packs the fields together with the speeds given through setSpeeds, and clear resets the per-side
 * fields between sides.
 */
package app.layout.xml;

import app.railway.control.Block;
import app.railway.control.BlockSideInfo;
import app.railway.control.Controller;
import app.railway.control.GroupSide;
import app.railway.control.RollingStock;
import app.railway.control.Signal3;
import app.railway.control.SpeedLimits;
import app.util.LengthUnit;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlErrors;

import c.a.m.e.node.GroupNode;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.Node;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Parses the next or prev side of a block into a {@link BlockSideInfo}: the feedbacks and signals
 * at its front, exit and side (and the back signal), whether the side is trailing, and the
 * offsets and distances, in the unit given by the side element, and the blocks reached from the
 * side: one block as the attributes of a side-block child, else the tree of turnouts, relays,
 * crossings, turntables and transfer tables leading to blocks, read as SideParser reads the
 * side-lane tree of a lane, with the blocks looked up in the block list.
 */
public final class SideParser2 extends BaseXmlParser<BlockSideInfo> {

	/**
	 * Read by the side-block leaves, which look up blocks through the name attribute.
	 */
	private final ItemRegistry<Block> blockList;

	/**
	 * Returned as the tag name, so the element begun with beginSide is the one endTag closes.
	 */
	private String sideName = "next";
	private GroupSide defaultSide = GroupSide.NONE;
	/**
	 * Not reset by clear: the limits last set go into every side built until setSpeeds is called
	 * again.
	 */
	private SpeedLimits speeds = SpeedLimits.ZERO;
	private boolean trailing;
	/**
	 * Offsets default to 0 and distances to NaN when their attributes are absent.
	 */
	private float frontOffset, backOffset, frontDistance, backDistance;
	private RollingStock frontFeedback, exitFeedback, sideFeedback;
	private Signal3 frontSignal, exitSignal, sideSignal, backSignal;
	private Node node = GroupNode.EMPTY;
	private final TrackLayoutParser sideBlockParser;

	public SideParser2(LayoutSource source, ItemRegistry<Block> blockList) {
		super(source);
		this.blockList = blockList;
		// Each leaf names a block from the list and a side, which is NONE when the side attribute
		// is missing.
		this.sideBlockParser = new TrackLayoutParser("side-block", source) {
			@Override
			public GroupNode2 createLeaf(String name, Attributes atts) {
				return GroupNode.of(SideParser2.this.blockList.getByName(atts.getValue("name")),
						AttributeParser.getEnumOrDefault(name, atts, "side", GroupSide.NONE));
			}
		};
	}

	@Override
	public void reset(ElementHandler<?> handler) {
		if (handler == sideBlockParser) {
			// The root is read before super.reset, so the tree the nested parser built becomes
			// this side's node.
			node = sideBlockParser.getRoot();
		}
		super.reset(handler);
	}

	/**
	 * Starts a side element with the given tag name; defaultSide is the side of the block it
	 * describes.
	 */
	public void beginSide(String name, Attributes atts, GroupSide defaultSide) {
		super.start(atts);
		this.sideName = name;
		this.defaultSide = defaultSide;
		// Every length goes through the element's unit, so all four values come out in the same
		// unit whatever the file used.
		LengthUnit unit = parseDefaultUnit(name, atts);
		trailing = AttributeParser.getBoolOrDefault(name, atts, "trailing", false);
		frontOffset = unit.apply(AttributeParser.getFloatOrDefault(name, atts, "front-offset", 0f));
		backOffset = unit.apply(AttributeParser.getFloatOrDefault(name, atts, "back-offset", 0f));
		frontDistance = unit.apply(AttributeParser.getFloatOrDefault(name, atts, "front-distance", Float.NaN));
		backDistance = unit.apply(AttributeParser.getFloatOrDefault(name, atts, "back-distance", Float.NaN));
	}

	/** The speed limits of the block, kept with its sides. */
	public void setSpeeds(SpeedLimits speeds) {
		this.speeds = speeds;
	}

	@Override
	public void start(Attributes atts) {
		// Uses the current tag name, which is "next" unless beginSide changed it, and no default
		// side.
		beginSide(getTagName(), atts, GroupSide.NONE);
	}

	@Override
	@SneakyThrows
	public void startChild(String tag, Attributes atts) {
		if ("side-block".equals(tag)) {
			// No attributes means a tree follows inside the element: the nested parser takes over,
			// rooted on EMPTY with this side's default. With attributes, the element itself is the
			// single block leaf.
			if (atts.getLength() == 0) {
				processor.consume(sideBlockParser);
				sideBlockParser.startRoot(atts, GroupNode.EMPTY, defaultSide);
			} else {
				node = sideBlockParser.createLeaf(tag, atts);
			}
			return;
		}
		// Position defaults to front for both feedbacks and signals.
		String position = AttributeParser.getStringOrDefault(tag, atts, "position", "front");
		String name = AttributeParser.getString(tag, atts, "name");
		if ("feedback".equals(tag)) {
			RollingStock feedback = lookupRollingStock(name);
			if (feedback == null) {
				throw XmlErrors.unknownReference(tag, name);
			}
			switch (position) {
			case "front": frontFeedback = feedback; break;
			case "exit": exitFeedback = feedback; break;
			case "side": sideFeedback = feedback; break;
			// Feedbacks accept only front, exit and side; back is valid just for signals.
			default: throw XmlErrors.wrongAttributeValue(tag, "position", position);
			}
		} else if ("signal".equals(tag)) {
			Controller controller = lookupComponent(name);
			// A missing component and one that is not a Signal3 both fail as an unknown reference.
			if (!(controller instanceof Signal3)) {
				throw XmlErrors.unknownReference(tag, name);
			}
			Signal3 signal = (Signal3) controller;
			switch (position) {
			case "front": frontSignal = signal; break;
			case "exit": exitSignal = signal; break;
			case "side": sideSignal = signal; break;
			case "back": backSignal = signal; break;
			default: throw XmlErrors.wrongAttributeValue(tag, "position", position);
			}
		} else {
			failNoSubtag(tag);
		}
	}

	@Override
	public void endElement(String tag, CharSequence text) {
		// Child elements end here without closing the side; any other tag goes to endTag.
		if (!"feedback".equals(tag) && !"signal".equals(tag) && !"side-block".equals(tag)) {
			endTag(tag);
		}
	}

	@Override
	public BlockSideInfo getValue() {
		// Builds a new BlockSideInfo on every call from the fields as they are at that moment.
		return new BlockSideInfo(frontFeedback, exitFeedback, sideFeedback, trailing, frontOffset, backOffset,
				frontSignal, exitSignal, sideSignal, backSignal, frontDistance, backDistance, null, speeds,
				BlockSideInfo.STATES, node);
	}

	@Override
	public String getTagName() {
		return sideName;
	}

	@Override
	public void clear() {
		// sideName, defaultSide and speeds keep their values.
		trailing = false;
		frontOffset = backOffset = 0;
		frontDistance = backDistance = Float.NaN;
		frontFeedback = exitFeedback = sideFeedback = null;
		frontSignal = exitSignal = sideSignal = backSignal = null;
		node = GroupNode.EMPTY;
	}
}
