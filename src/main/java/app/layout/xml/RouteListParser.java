/*
 * Collects the route children of a routes element in document order and resolves each name through
 * the subclass's convert, failing on names it cannot resolve. It also records which child was
 * marked selected. clear empties both between uses, and subclasses build their value from
 * getRoutes and getSelectedIndex.
 */
package app.layout.xml;

import app.util.DequeList;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import java.util.List;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Reads a list of routes given by name, {@code <routes><route name="..." selected="true"/>...</routes>};
 * the route marked selected is the primary one of the list.
 *
 * @param <T> the route type the names are looked up as
 * @param <C> the value built from the routes
 */
public abstract class RouteListParser<T, C> extends BaseXmlParser<C> {

	private final DequeList<T> routes = DequeList.empty();
	/**
	 * Stays -1 when no child is marked; if several are marked, each overwrites it, so the last one
	 * wins.
	 */
	private int selectedIndex = -1;

	public RouteListParser(LayoutSource source) {
		super(source);
	}

	/**
	 * @return the route of the given name, or null if there is none
	 */
	protected abstract T convert(String name);

	@Override
	public void start(Attributes atts) {
		super.start(atts);
	}

	@Override
	@SneakyThrows
	public void startChild(String tag, Attributes atts) {
		if (!"route".equals(tag)) {
			failNoSubtag(tag);
			return;
		}
		String name = AttributeParser.getString(tag, atts, "name");
		T route = convert(name);
		if (route == null) {
			throw XmlErrors.unknownReference(tag, name);
		}
		if (AttributeParser.getBoolOrDefault(tag, atts, "selected", false)) {
			// Taken before the add, so it is the index the route is about to get: the first route
			// gives 0, the third gives 2.
			selectedIndex = routes.size();
		}
		routes.add(route);
	}

	@Override
	public void endElement(String tag, CharSequence text) {
		// Route children close without ending the list; only the list's own tag reaches endTag.
		if (!"route".equals(tag)) {
			endTag(tag);
		}
	}

	@Override
	public void clear() {
		routes.clear();
		selectedIndex = -1;
	}

	@Override
	public String getTagName() {
		return "routes";
	}

	/** Index of the primary route in {@link #getRoutes()}, or -1 if none is marked. */
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final List<T> getRoutes() {
		return routes;
	}
}
