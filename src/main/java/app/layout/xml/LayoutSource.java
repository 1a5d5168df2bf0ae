/*
 * Gives element parsers access to the layout model, the root items parser and the route settings
 * while a document is read, on top of NodeProcessor.
 */
package app.layout.xml;

import app.railway.control.LayoutController;
import app.railway.control.RouteSource;
import app.xml.NodeProcessor;

/**
 * The reader a project or switchboard document is parsed by (LayoutDocumentHandler,
 * LayoutHandler2): the element parsers push their child handlers onto it and reach the model
 * being filled through it.
 */
public interface LayoutSource extends NodeProcessor {

	LayoutController getModel();

	RootTagParser<Object> getItems();

	RouteSource getSettings();
}
