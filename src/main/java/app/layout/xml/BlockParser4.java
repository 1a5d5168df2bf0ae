/*
 * Collects station blocks from the children of a blocks element into a list and turns them into
 * StationBlocks on request. Each block child is looked up by name and its optional attributes are
 * filled with defaults before StationBlock.of builds the entry. clear empties the list so the
 * parser can be used again.
 */
package app.layout.xml;

import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.railway.control.GroupSide;
import app.railway.control.StationBlock;
import app.railway.control.StationBlocks;
import app.util.DequeList;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Reads the blocks of a station, {@code <blocks><block name="..." side="..." tracks="1"/>...</blocks>}
 * (the attributes are the arguments of StationBlock.of).
 */
public final class BlockParser4 extends BaseXmlParser<StationBlocks> {

	private final DequeList<StationBlock> blocks = DequeList.empty();

	public BlockParser4(LayoutSource source) {
		super(source);
	}

	@Override
	@SneakyThrows
	public void startChild(String tag, Attributes atts) {
		if (!"block".equals(tag)) {
			failNoSubtag(tag);
			return;
		}
		String name = AttributeParser.getString(tag, atts, "name");
		Block block = lookupBlock(name);
		// A name that matches no block stops parsing with an unknown-reference error instead of
		// being skipped.
		if (block == null) {
			throw XmlErrors.unknownReference(tag, name);
		}
		// No side given means the block is used on both sides, as BlockHandler reads a route's
		// blocks; a block is one where trains stop (reserved) unless it says otherwise.
		GroupSide side = AttributeParser.getEnumOrDefault(tag, atts, "side", GroupSide.BOTH);
		// Cars, passengers, reserved and active default to exactly the values LayoutXmlWriter
		// leaves out, so omitted attributes read back unchanged. The writer always writes tracks.
		int tracks = AttributeParser.getIntOrDefault(tag, atts, "tracks", 1);
		int cars = AttributeParser.getIntOrDefault(tag, atts, "cars", 0);
		int passengers = AttributeParser.getIntOrDefault(tag, atts, "passengers", 0);
		boolean reserved = AttributeParser.getBoolOrDefault(tag, atts, "reserved", true);
		boolean active = AttributeParser.getBoolOrDefault(tag, atts, "active", true);
		StationBlock item = StationBlock.of(DirectedElement.of(block, side), tracks, cars, passengers, reserved, active);
		// StationBlock.of may give null, and such a block is dropped without an error.
		if (item != null) {
			blocks.add(item);
		}
	}

	@Override
	public void endElement(String tag, CharSequence text) {
		if (!"block".equals(tag)) {
			// The end of a block child needs no work, since everything was read at its start. Any
			// other end tag goes to endTag.
			endTag(tag);
		}
	}

	@Override
	public void clear() {
		blocks.clear();
	}

	@Override
	public String getTagName() {
		return "blocks";
	}

	/**
	 * The result is built from the current list on each call, so getValue reflects the blocks read
	 * so far.
	 */
	public StationBlocks buildResult() {
		return StationBlocks.fromCollection(blocks);
	}

	@Override
	public StationBlocks getValue() {
		return buildResult();
	}
}
