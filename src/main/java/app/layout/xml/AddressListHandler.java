/*
 * Collects nonzero integer addresses from XML into a growable int array and turns them into an
 * Address. Subclasses feed values through readAddress or addValue, and clear only rewinds the
 * count, so the same array is reused across parses.
 */
package app.layout.xml;

import app.railway.control.Assignable;
import app.railway.control.Address;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class AddressListHandler<T extends Assignable> extends BaseXmlParser<T> {

	private int count;
	private int[] addresses;

	public AddressListHandler(LayoutSource source) {this(source, 2);}

	public AddressListHandler(LayoutSource source, int initialSize) {
		super(source);
		addresses = new int[initialSize];
	}

	private void growCapacity() {
		if (addresses.length == count) {
			// Capacity doubles when the array is full. For example, the default size 2 grows to 4
			// on the third add.
			int[] newCaps = new int[count << 1];
			for (int i = 0; i < count; i++) newCaps[i] = addresses[i];
			addresses = newCaps;
		}
	}

	protected final void add(int a) {
		// Zero is dropped, so a readAddress call on a tag without an address attribute (default 0)
		// adds nothing.
		if (a == 0) return;
		growCapacity();
		addresses[count++] = a;
	}

	protected final void addValue(String tag, CharSequence text) throws SAXException {
		add(AttributeParser.toInt(tag, text));
	}

	@Override
	public void clear() {
		count = 0;
	}

	public final Address build() {
		return Address.fromArray(addresses, count);
	}

	protected final void readAddress(String tag, Attributes atts) {
		add(AttributeParser.getIntOrDefault(tag, atts, "address", 0));
	}
}
