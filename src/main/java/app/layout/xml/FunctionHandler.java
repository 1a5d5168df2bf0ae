/*
 * Builds an IndexedTable from a functions element. Each function child gives a non-negative nr, an
 * id resolved through the FunctionCatalog, and optional momentary, duration and description
 * attributes, and the resulting Car goes into array slot nr. maxIndex holds the highest slot
 * filled, and state records whether a function element is open, which decides how end tags are
 * handled.
 */
package app.layout.xml;

import app.railway.control.Car;
import app.railway.control.FunctionCatalog;
import app.railway.control.IndexedTable;
import app.railway.control.VehicleType;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class FunctionHandler extends BaseXmlParser<IndexedTable> {

	private Car[] functions;

	private final FunctionCatalog idLookup;

	private int maxIndex = -1;

	public FunctionHandler(LayoutSource source, VehicleType vtype) {
		this(source, FunctionCatalog.forType(vtype), 12);
	}

	public FunctionHandler(LayoutSource source, FunctionCatalog idLookup, int capacity) {
		super(source);
		this.idLookup = idLookup;
		this.functions = new Car[capacity];
	}

	// Grows the array by doubling until the given index fits.
	private void ensureCapacity(int index) {
		if (index < functions.length) {
			return;
		}
		// Starting from at least 1 keeps a zero-length array from staying at 0. For example,
		// length 12 and index 30 double to 24, then 48, and the loop stops once the size exceeds
		// the index.
		long l = Math.max(functions.length, 1);
		do {
			l *= 2;
		} while (l <= index);
		final Car[] tmp = new Car[(int) Math.min(l, Integer.MAX_VALUE)];
		// Slots above maxIndex are always null, so only the filled prefix needs copying.
		for (int i = 0; i <= maxIndex; i++) {
			tmp[i] = functions[i];
		}
		functions = tmp;
	}

	@Override
	public void endElement(String name, CharSequence chars) {
		switch (state) {
		case FUNCTION:
			state = FunctionState.NONE;
			break;
		// With no function open, the end tag belongs to the functions element itself and is passed
		// to endTag.
		case NONE:
			endTag(name);
			break;
		default:
			break;
		}
	}

	@Override
	public String getTagName() {
		return "functions";
	}

	@Override
	public IndexedTable getValue() {
		return buildResult();
	}

	@Override
	public void start(Attributes attributes) {
		super.start(attributes);
		// Resetting here keeps a state left over from earlier parsing from affecting the next
		// element.
		state = FunctionState.NONE;
	}

	@Override
	public void startChild(String name, Attributes atts) throws SAXException {
		switch (state) {
		case NONE:
			if (!"function".equals(name)) {
				failNoSubtag(name);
				return;
			}
			state = FunctionState.FUNCTION;
			final int nr = AttributeParser.getInt(name, atts, "nr");
			// The check comes before ensureCapacity, so the array is never indexed with a negative
			// value.
			if (nr < 0) {
				throw XmlErrors.wrongAttributeValue(name, "nr", Integer.toString(nr));
			}
			final String id = FunctionCatalog.canonicalName(atts.getValue("id"));
			final Car function = idLookup.findOrNone(id);
			final boolean momentary = AttributeParser.getBoolOrDefault(name, atts, "momentary", false);
			final int delay = AttributeParser.getIntOrDefault(name, atts, "duration", 0);
			final String title0 = atts.getValue("description");
			// A description attribute takes precedence over the catalog's display name.
			final String title = (title0 != null) ? title0 : function.getDisplayName();
			ensureCapacity(nr);
			functions[nr] = function.withDisplayNameAndIndex(title, momentary, delay);
			// A repeated nr overwrites the earlier entry, and skipped numbers leave null slots
			// below maxIndex.
			if (nr > maxIndex) {
				maxIndex = nr;
			}
			break;
		default:
			failNoSubtag(name);
		}
	}

	@Override
	public void clear() {
		// Only slots up to maxIndex can be non-null, so clearing stops there, and the array keeps
		// its grown size.
		for (int i = 0; i <= maxIndex; i++) {
			functions[i] = null;
		}
		maxIndex = -1;
	}

	private FunctionState state = FunctionState.NONE;

	public final IndexedTable buildResult() {
		// Entries at nr 0 and 3 give maxIndex 3, so the result is a prefix of length 4 whose slots
		// 1 and 2 are null.
		return IndexedTable.prefix(functions, maxIndex + 1);
	}

	static enum FunctionState {
		NONE, FUNCTION;
	}

}
