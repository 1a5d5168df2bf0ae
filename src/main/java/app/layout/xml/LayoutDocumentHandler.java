/*
 * Acts as the root SAX handler for a layout document and as the LayoutSource that the section
 * parsers are built with, giving them the track model and settings. startDocument prepares the
 * model and clears both the scenario layout and any active section handler; endDocument shuts the
 * model down. Elements the base reader does not recognise are passed to whichever handler was last
 * set through setCurrentHandler.
 */
package app.layout.xml;

import app.railway.control.LayoutController;
import app.railway.control.RouteSource;
import app.xml.ElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlReaderHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class LayoutDocumentHandler  extends XmlReaderHandler implements LayoutSource {

	private final LayoutController model;
	private final RouteSource scenario;
	
	/**
	 * Volatile, so a handler set from another thread is visible to the parse callbacks.
	 */
	private volatile ElementHandler<?> currentHandler;

	public LayoutDocumentHandler(RouteSource settings) {
		this.scenario = settings;
		this.model = settings.getTrack();
	}
	
	/**
	 * Registers the root parser and the handlers of the sections it hands on; must be called
	 * before parsing.
	 */
	public void registerHandlers(TrainControlParser parser) {
		registerHandler(parser);
		registerHandler(new SettingsParser(this));
		registerHandler(new ClockParser(this));
		registerHandler(new TimeHandler(this));
		registerHandler(new InterfacesParser2(this));
		registerHandler(new ControlItemsParser(this));
		registerHandler(new ControlStateHandler(this));
		registerHandler(new CalibrateHandler(this));
		registerHandler(new SwitchboardHandler2(this));
	}
	
	@Override
	public LayoutController getModel() {
		return model;
	}
	
	@Override
	protected void unknownElement(String qName, Attributes atts) throws SAXException {		
		ElementHandler<?> current = this.currentHandler;
		
		// Without a current handler the unknown element is ignored. With one, only that handler's
		// own tag is accepted, and any other tag raises a missing-required-tag error.
		if (current != null) {
			String tag = current.getTagName();			
			if (tag.equals(qName)) {
				current.startChild(qName, atts);
				return;
			}
			throw XmlErrors.missingRequiredTag(tag);
		}
	}

	@Override
	public RootTagParser<Object> getItems() {
		return null;
	}

	@Override
	public RouteSource getSettings() {
		return scenario;
	}

	public void setCurrentHandler(ElementHandler<?> handler) {
		this.currentHandler = handler;
	}
	
	@Override
	public void endDocument() {
		model.shutdown();
	}

	@Override
	public void startDocument() {
		model.onAttach();
		model.reset();
		scenario.getLayout().clear();
		
		ElementHandler<?> current = this.currentHandler;
		if (current != null) {
			current.clear();
		}
	}

}
