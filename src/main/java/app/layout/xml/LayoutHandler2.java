/*
 * Top-level document handler for a layout file: it registers a SwitchboardHandler2 for nested
 * elements and gives them the RouteSource as settings and its track as model.
 */
package app.layout.xml;

import app.railway.control.LayoutController;
import app.railway.control.RouteSource;

import app.xml.XmlReaderHandler;

import org.xml.sax.Attributes;

public final class LayoutHandler2 extends XmlReaderHandler implements LayoutSource {

    private final RouteSource layout;

    public LayoutHandler2(RouteSource layout) {
        this.layout = layout;
        init();
    }

    private void init() {
        registerHandler(new SwitchboardHandler2(this));
    }

    @Override
    public LayoutController getModel() {
        return layout.getTrack();
    }

    /**
     * Elements with no registered handler are skipped silently rather than rejected.
     */
    @Override
    protected void unknownElement(String tag, Attributes attributes) {

    }

    @Override
    public RootTagParser<Object> getItems() {
        return null;
    }

    @Override
    public RouteSource getSettings() {
        return layout;
    }

    @Override
    public void endDocument() {

    }

    /**
     * The layout's contents are cleared before any element is read, so parsing a document replaces
     * what was there instead of adding to it.
     */
    @Override
    public void startDocument() {
        layout.getLayout().clear();
    }
}
