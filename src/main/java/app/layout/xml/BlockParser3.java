/*
 * Builds Block objects from a "blocks" XML element, working as a state machine over parser events.
 * startChild moves from NONE to BLOCK on each "block" tag and then into one state per child
 * element; endElement stores that child's text and returns to BLOCK, and the end of the block
 * returns to NONE. Options, feedbacks and next/prev sides are handed to child handlers, and reset
 * collects each handler's result when it finishes. Per-block values live in shared fields that
 * applyBlock writes onto the block and resetBlock then restores. Blocks are looked up or created
 * by name through blockList, and getBlocks lists them.
 */
package app.layout.xml;

import app.control.InterfaceSlot;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.BlockDirection;
import app.railway.control.BlockPosition;
import app.railway.control.BlockSideInfo;
import app.railway.control.BlockType;
import app.railway.control.ControlType;
import app.railway.control.Controller;
import app.railway.control.CrossingPoint;
import app.railway.control.ElementRegistry;
import app.railway.control.FeedbackSet;
import app.railway.control.GroupSide;
import app.railway.control.Measurable;
import app.railway.control.Polarity;
import app.railway.control.RollingStock;
import app.railway.control.SpeedLimits;
import app.railway.control.TaskHolder;
import app.railway.control.TrackFlag;
import app.railway.control.Address;
import app.railway.control.Gauge;
import app.util.EnumBitSet;
import app.util.ImmutableList2;
import app.util.LengthUnit;
import app.util.SpeedUnit;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlErrors;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class BlockParser3 extends BaseXmlParser<Collection<Block>> {

	private static Logger logger = Logger.getLogger(BlockParser3.class.getName());

	/**
	 * There is one state per child element of a block, plus NONE for outside any block and BLOCK
	 * for inside a block between children; states with no text to read return to BLOCK through the
	 * fallback at the end of endElement.
	 */
	enum BlockState {
		NONE, BLOCK, DESCRIPTION, ID, INTERFACE, LENGTH, SLOPE, OPTIONS,
		SPEEDS, RELAY, CROSSING, BOOSTER, FEEDBACKS, PREVIOUS, NEXT,
		SHUNT, COMMENT, LOCOMOTIVE;
	}

	private BlockState state = BlockState.NONE;

	private Block block;

	/**
	 * Unit for the text of the current length element; startChild sets it from the element's
	 * attributes and endElement restores DEFAULT after reading the value.
	 */
	private LengthUnit length;

	/**
	 * Holds the limits from the last speeds/speed element of the current block; they are handed to
	 * the side parser when next or prev starts, so a speeds element only affects sides that come
	 * after it.
	 */
	private SpeedLimits speeds;

	/**
	 * Holds the result of the feedbacks child element, or EMPTY if the block has none; applyBlock
	 * may extend it.
	 */
	private FeedbackSet feedbacks;
	private BlockSideInfo previous;
	private BlockSideInfo next;

	private final ItemRegistry<Block> blockList;
	private final OptionsHandler<TrackFlag> optionsParser;
	private final FeedbacksParser feedbacksParser;
	private final SideParser2 nextPrevParser;
	/**
	 * Scratch set that applyBlock fills with the neighbouring sides' rolling stock; being a
	 * LinkedHashSet, it drops duplicates and keeps insertion order.
	 */
	private Set<RollingStock> feedbackSet;

	public BlockParser3(LayoutSource source) {
		super(source);
		final ElementRegistry factory = getContext().getTimetable();

		// The side parser is given this same registry.
		blockList = new NamedItemLoader(this, factory);
		optionsParser = new ObjectItemLoader(this, source, TrackFlag.class);
		feedbacksParser = new FeedbacksParser(this.processor);
		nextPrevParser = new SideParser2(source, blockList);
		feedbackSet = new LinkedHashSet<>();
	}

	// Adds the feedbacks of the neighbouring sides that the block does not list yet.
	private void applyBlock() {
		// next is collected before previous, so next's entries come first in the appended list.
		this.next.collectBlocks(feedbackSet);
		this.previous.collectBlocks(feedbackSet);


		// Drops entries the block already lists; for example, if feedbacks holds A and the sides
		// give A and B, only B is appended.
		if (!this.feedbacks.isEmpty() && !feedbackSet.isEmpty()) {
			Iterator<RollingStock> fss = feedbackSet.iterator();
			while (fss.hasNext()) {
				RollingStock cb = fss.next();
				if (feedbacks.contains(cb)) {
					fss.remove();
				}
			}
		}

		if (!this.feedbackSet.isEmpty()) {
			ImmutableList2<BlockPosition> feedb = BlockPosition.ofBlocks(feedbackSet);
			// Builds a new FeedbackSet from the existing items followed by the positions made from
			// the remaining entries.
			this.feedbacks = FeedbackSet.of(feedbacks.getItems().appendAll((Collection) feedb));
		}

		// This must run before resetBlock, which puts these fields back to their empty values.
		this.block.setTransition(this.feedbacks);
		this.block.addCategory(this.previous);
		this.block.setCategory(this.next);
	}

	/**
	 * Puts every per-block field back to its default; it runs after each block ends and from
	 * clear. feedbackSet is emptied in place.
	 */
	private void resetBlock() {
		this.block = null;
		this.length = LengthUnit.DEFAULT;
		this.speeds = SpeedLimits.ZERO;
		this.feedbacks = FeedbackSet.EMPTY;
		this.previous = this.next = BlockSideInfo.EMPTY;
		this.feedbackSet.clear();
	}

	@Override
	public void reset(ElementHandler<?> handler) {
		// Runs when a child handler finishes; comparing the handler with the expected parser makes
		// sure its result is taken only from the handler this state started. OPTIONS always
		// returns to BLOCK, while the other three states return only on a match.
		switch (state) {
			case OPTIONS:
				if (handler == this.optionsParser) {
					EnumBitSet options = this.optionsParser.build();
					// When the block reports an empty direction, NO_DIR_CHANGE is added to
					// whatever the options element set.
					if (this.block.getDirection().isEmpty()) {
						options = options.with(TrackFlag.NO_DIR_CHANGE);
					}
					this.block.setOptions(options);
				}
				state = BlockState.BLOCK;
				break;
			case FEEDBACKS:
				if (handler == this.feedbacksParser) {
					this.feedbacks = this.feedbacksParser.buildFeedbacks();
					state = BlockState.BLOCK;
				}
				break;
			case PREVIOUS:
				if (handler == this.nextPrevParser) {
					this.previous = this.nextPrevParser.getValue();
					state = BlockState.BLOCK;
				}
				break;
			case NEXT:
				if (handler == this.nextPrevParser) {
					this.next = this.nextPrevParser.getValue();
					state = BlockState.BLOCK;
				}
				break;
		}
		// The base reset runs after every case, including states with no matching branch.
		super.reset(handler);
	}

	@Override
	public void endElement(String localName, CharSequence val) throws SAXException {

		switch (state) {
			// In NONE the closing tag is the "blocks" element itself.
			case NONE:
				endTag(localName);
				return;
			case BLOCK:
				// applyBlock reads the per-block fields, so it has to come before resetBlock
				// clears them.
				applyBlock();
				resetBlock();
				state = BlockState.NONE;
				return;

			case COMMENT:
				block.setComment(AttributeParser.asText(localName, val));
				state = BlockState.BLOCK;
				return;

			case DESCRIPTION:
				block.setDescription(AttributeParser.toText(localName, val));
				state = BlockState.BLOCK;
				return;

			case ID:
				block.setId(AttributeParser.toId(localName, val));
				state = BlockState.BLOCK;
				return;

			case LENGTH:
				block.setLength(parseFloat(localName, val, length));
				length = LengthUnit.DEFAULT;
				state = BlockState.BLOCK;
				return;

			case SLOPE:
				block.setWeight(AttributeParser.toFloat(localName, val));
				state = BlockState.BLOCK;
				return;
		}

		// States with no text handling, such as INTERFACE, SPEEDS, BOOSTER, RELAY, CROSSING and
		// SHUNT, land here and go back to BLOCK.
		state = BlockState.BLOCK;
	}

	@Override
	@SneakyThrows
	public void startChild(String tagName, Attributes attributes) {

		switch (state) {
			case NONE:
				if ("block".equals(tagName)) {
					state = BlockState.BLOCK;

					// Only name is read without a default. When absent, type is NONE, active is
					// true, gauge is DEFAULT and polarity is NORMAL. direction is read without a
					// default.
					final String blockName = AttributeParser.getString(tagName, attributes, "name");
					final BlockType type = AttributeParser.getEnumOrDefault(tagName, attributes, "type", BlockType.NONE);
					final boolean enabled = AttributeParser.getBoolOrDefault(tagName, attributes, "active", true);
					final Gauge gauge = AttributeParser.getEnumOrDefault(tagName, attributes, "gauge", Gauge.DEFAULT);
					final Polarity polarity = AttributeParser.getEnumOrDefault(tagName, attributes, "polarity", Polarity.NORMAL);
					final BlockDirection owner = AttributeParser.getEnum(BlockDirection.class, tagName, attributes, "direction");

					this.block = this.blockList.getOrCreate(blockName);
					this.block.setCircuit(polarity);
					this.block.setActive(enabled);
					this.block.setRouteSet(gauge);
					this.block.setType(type);
					this.block.setOwner(owner);
					return;
				}
				break;

			case BLOCK:
				if ("description".equals(tagName)) {
					state = BlockState.DESCRIPTION;
					return;
				}
				if ("interface".equals(tagName)) {
					state = BlockState.INTERFACE;

					final InterfaceSlot slot = parseSlotLookup(tagName, attributes, ControlType.VEHICLES, false);
					block.setTarget(slot);

					// An address of zero, or no address attribute, leaves the assignment unset;
					// only positive values are stored.
					int address = AttributeParser.getIntOrDefault(tagName, attributes, "address", 0);
					if (address > 0) {
						this.block.setAssignment(Address.single(address));
					}
					return;
				}
				if ("length".equals(tagName)) {
					state = BlockState.LENGTH;
					this.length = parseDefaultUnit(tagName, attributes);
					// NaN marks an absent margin. When margin is present, it is converted with the
					// same unit as the element text and stored through setLength2, while the text
					// itself later goes to setLength.
					final float trainLength = AttributeParser.getFloatOrDefault(tagName, attributes, "margin", Float.NaN);
					if (!Float.isNaN(trainLength)) {
						this.block.setLength2(length.apply(trainLength));
					}
					return;
				}
				if ("slope".equals(tagName)) {
					state = BlockState.SLOPE;
					return;
				}
				if ("options".equals(tagName)) {
					state = BlockState.OPTIONS;
					pushChild(this.optionsParser, attributes);
					return;
				}
				if ("comment".equals(tagName)) {
					state = BlockState.COMMENT;
					return;
				}
				if ("id".equals(tagName)) {
					state = BlockState.ID;
					return;
				}
				// Both tag names are accepted. Each of the five limits defaults to 0 and is
				// converted by the element's speed unit before the SpeedLimits is built.
				if ("speeds".equals(tagName) || "speed".equals(tagName)) {
					state = BlockState.SPEEDS;
					final SpeedUnit speedUnit = parseSpeedUnit(tagName, attributes);

					final float maxSpeed = AttributeParser.getFloatOrDefault(tagName, attributes, "max", 0.0f);
					final float expectedStop = AttributeParser.getFloatOrDefault(tagName, attributes, "expected-stop", 0.0f);
					final float restrictedSpeed = AttributeParser.getFloatOrDefault(tagName, attributes, "restricted", 0.0f);
					final float brakeSpeed = AttributeParser.getFloatOrDefault(tagName, attributes, "brake", 0.0f);
					final float shuntSpeed = AttributeParser.getFloatOrDefault(tagName, attributes, "shunt", 0.0f);

					this.speeds = SpeedLimits.of(
						speedUnit.apply(maxSpeed),
						speedUnit.apply(expectedStop),
						speedUnit.apply(restrictedSpeed),
						speedUnit.apply(brakeSpeed),
						speedUnit.apply(shuntSpeed));
					return;
				}
				if ("booster".equals(tagName)) {
					state = BlockState.BOOSTER;
					final String blockName = AttributeParser.getString(tagName, attributes, "name");
					// An unknown booster name is logged and then ends parsing with an attribute
					// error.
					final Block2 booster = lookupBlock2(blockName);
					if (booster == null) {
						logger.severe("Booster '" + blockName + "' does not exist." );
						throw XmlErrors.wrongAttributeValue(tagName, "name", blockName);
					}
					this.block.setPosition(booster);
					return;
				}
				// endsWith matches any tag name ending in "relay". The component must exist and be
				// a TaskHolder; otherwise it is logged and rejected.
				if (tagName.endsWith("relay")) {
					state = BlockState.RELAY;
					final String blockName = AttributeParser.getString(tagName, attributes, "name");
					final Controller relay = lookupComponent(blockName);
					if (!(relay instanceof TaskHolder)) {
						logger.severe("Relay '" + blockName + "' does not exist." );
						throw XmlErrors.wrongAttributeValue(tagName, "name", blockName);
					}
					this.block.setStatus((TaskHolder) relay);
					return;
				}
				// The named component must be Measurable. The position is converted with the
				// element's unit, which defaults to LengthUnit.DEFAULT.
				if (tagName.endsWith("crossing")) {
					state = BlockState.CROSSING;
					final String blockName = AttributeParser.getString(tagName, attributes, "name");
					final Controller cs = lookupComponent(blockName);
					if (!(cs instanceof Measurable)) {
						logger.severe("Crossing '" + blockName + "' does not exist." );
						throw XmlErrors.wrongAttributeValue(tagName, "name", blockName);
					}
					final float pos = parseUnit(tagName, attributes, LengthUnit.DEFAULT)
						.apply(AttributeParser.getFloatOrDefault(tagName, attributes, "position", Float.NaN));
					this.block.setLocation(CrossingPoint.create((Measurable) cs, pos));
					return;
				}
				if ("feedbacks".equals(tagName)) {
					state = BlockState.FEEDBACKS;
					pushChild(this.feedbacksParser, attributes);
					return;
				}
				// next and prev share one side parser. consume passes the following events to it,
				// and reset later stores its value in next or previous according to the state.
				if ("next".equals(tagName)) {
					state = BlockState.NEXT;
					processor.consume(this.nextPrevParser);
					this.nextPrevParser.beginSide(tagName, attributes, GroupSide.NEXT);
					this.nextPrevParser.setSpeeds(this.speeds);
					return;
				}
				if ("prev".equals(tagName)) {
					state = BlockState.PREVIOUS;
					processor.consume(this.nextPrevParser);
					this.nextPrevParser.beginSide(tagName, attributes, GroupSide.PREV);
					this.nextPrevParser.setSpeeds(this.speeds);
					return;
				}
				if ("shunt".equals(tagName)) {
					state = BlockState.SHUNT;
					// distance is read with getFloat, which has no default.
					final float shuntingLimit = AttributeParser.getFloat(tagName, attributes, "distance");
					this.block.setLimit(shuntingLimit);
					return;
				}

				break;
		}

		// Reached for an unknown child of a block, for any tag other than "block" at the top
		// level, and for any child inside states other than NONE and BLOCK.
		failNoSubtag(tagName);
	}

	@Override
	public void start(Attributes attributes) {
		super.start(attributes);
		// Only the state is reset here; blocks already in the registry stay until clear is called.
		this.state = BlockState.NONE;
	}

	@Override
	public List<Block> getValue() {
		return getBlocks();
	}

	@Override
	public String getTagName() {
		return "blocks";
	}

	@Override
	public void clear() {
		// Empties the registry and the per-block fields together.
		this.blockList.clear();
		resetBlock();
	}

	public List<Block> getBlocks() {
		return this.blockList.getItems();
	}

}
