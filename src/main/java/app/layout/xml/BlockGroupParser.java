/*
 * Collects route items from block, blocks and station child elements into a list and turns them
 * into a TrainRoute2. start goes through startItems, which records the tag name and opens a fresh
 * list. Each matching child is handed to the single shared BlockHandler. When the processor resets
 * that child, the block it built is appended to the list. Any other child tag goes to
 * failNoSubtag.
 */
package app.layout.xml;

import app.railway.control.RouteItem;
import app.railway.control.TrainRoute2;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;

public final class BlockGroupParser extends BaseXmlParser<TrainRoute2> {
	private DequeList<RouteItem> items;
	private String tagName;

	private final BlockHandler blockParser;

	public BlockGroupParser(LayoutSource source) {
		super(source);

		this.blockParser = new BlockHandler(source);
	}

	@Override
	public String getName() {
		return "items";
	}

	@Override
	public void reset(ElementHandler<?> child) {
		// Only the shared block handler produces an item here. The list must already exist, so
		// startItems has to run before any child is reset.
		if (child == blockParser) {
			RouteItem item = blockParser.buildBlock();

			items.add(item);
		}

		super.reset(child);
	}

	@Override
	public void endElement(String uri, CharSequence chars) {
		endTag(uri);
	}

	@Override
	public void startChild(String uri, Attributes attrs) {
		if ("block".equals(uri) || "blocks".equals(uri) || "station".equals(uri)) {
			processor.consume(blockParser);

			blockParser.readBlock(uri, attrs);
		} else
			failNoSubtag(uri);
	}

	@Override
	public void start(Attributes attrs) {
		startItems(getName(), attrs);
	}

	@Override
	public TrainRoute2 getValue() {
		return build();
	}

	@Override
	public String getTagName() {
		return tagName;
	}

	@Override
	public void clear() {
		items = null;
		// Clearing restores the default tag name, so a later getTagName reports "items" until
		// startItems sets another name.
		tagName = getName();
	}

	public TrainRoute2 build() {
		return TrainRoute2.of(ImmutableList2.copyOf(items));
	}

	public void startItems(String tagName, Attributes attrs) {
		super.start(attrs);

		this.tagName = tagName;
		this.items = DequeList.empty();
	}
}
