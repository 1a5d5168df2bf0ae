/*
 * Loads interface items under the "interfaces" tag using InterfaceXmlParser. At its own end tag,
 * it gives the collected interfaces unique names and offers them to the model's plan collection,
 * then finishes.
 */
package app.layout.xml;

import app.control.ControlInterface;
import app.railway.control.DeviceNames;
import app.railway.control.ElementCollection;
import app.util.DequeList;

public final class InterfacesParser2 extends ItemLoader<ControlInterface> {
	public InterfacesParser2(LayoutSource source) {
		super(source, "interfaces", new InterfaceXmlParser(source));
	}

	private void publishInterfaces() {
		ElementCollection collection = processor.getModel().getPlan();

		DequeList<ControlInterface> plans = this.getItems();
		DeviceNames.assignUniqueNames(plans);

		// The subset returned by getSubset is not used here.
		collection.getSubset(plans);
	}

	@Override
	public void endElement(String uri, CharSequence chars) {
		// End tags of the individual items fall through without action.
		if (getTagName().equals(uri)) {
			publishInterfaces();

			finish();
		}
	}
}
