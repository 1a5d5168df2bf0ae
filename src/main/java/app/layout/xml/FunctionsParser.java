package app.layout.xml;

import app.railway.control.Car;
import app.railway.control.FunctionCatalog;
import app.railway.control.FunctionState;
import app.railway.control.RouteLink;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Creates a list of functions for an element.
 * @see RouteLink
 */
public final class FunctionsParser extends BaseXmlParser<ImmutableList2<RouteLink>> {
    /**
     * The tag name of this element.
     */
    private String functionsName;
    /**
     * The list with all functions.
     */
    private final DequeList<RouteLink> functionList = DequeList.empty();
    /**
     * The state of this parser.
     */
    private FunctionsState state = FunctionsState.NONE;

    /**
     * Creates a new parser for functions.
     * @param source for alternative settings
     */
    public FunctionsParser(LayoutSource source) {
        super(source);
    }

    /**
     * Creates a function.
     * @param name of the element
     * @param att an element's attributes
     * @return a function
     * @see RouteLink
     */
    @SneakyThrows
    public static RouteLink parseFunction(String name, Attributes att) {
        // The id is made canonical before lookup, so an error reports the canonical form rather
        // than the text as written.
        String idName = FunctionCatalog.canonicalName(AttributeParser.getString(name, att, "id"));
        Car property = FunctionCatalog.getLocomotive().find(idName);
        // Unlike unknown lanes in permissions, an unknown function id stops parsing with an error.
        if (property == null) {
            throw XmlErrors.wrongAttributeValue(name, "id", idName);
        }
        FunctionState function = AttributeParser.getEnum(FunctionState.class, name, att, "state");
        // Pulse functions get a duration of 2000 when none is given, and other functions get 0.
        // The delay defaults to 0.
        return RouteLink.createWithPriority(property, function,
                AttributeParser.getIntOrDefault(name, att, "duration", function.isPulse() ? 2000 : 0),
                AttributeParser.getIntOrDefault(name, att, "delay", 0));
    }

    @Override
    public String getName() {
        return "functions";
    }

    @Override
    public void endElement(String name, CharSequence chars) {
        switch (state) {
        case NONE:
            endTag(name);
            break;
        case FUNCTION:
            state = FunctionsState.NONE;
            break;
        }
    }

    @Override
    public void startChild(String name, Attributes att) {
        switch (state) {
        case NONE:
            if ("function".equals(name)) {
                state = FunctionsState.FUNCTION;

                RouteLink prop = parseFunction(name, att);
                if (prop != null) {
                    functionList.add(prop);
                }
            } else {
                failNoSubtag(name);
            }
            break;
        case FUNCTION:
            failNoSubtag(name);
            break;
        }
    }

    @Override
    public void start(Attributes att) {
        // A plain start uses the default name; an enclosing parser may call startFunctions with
        // its own tag name instead.
        startFunctions(getName(), att);
    }

    @Override
    public ImmutableList2<RouteLink> getValue() {
        return buildFunctions();
    }

    @Override
    public String getTagName() {
        return functionsName;
    }

    @Override
    public void clear() {
        // Resets the tag name to the default, so startFunctions sets its name only after clearing.
        functionsName = getName();
        functionList.clear();
    }

    /**
     * Creates a list of functions from the buffered data.
     * @return a list of all functions
     */
    public ImmutableList2<RouteLink> buildFunctions() {
        return ImmutableList2.copyOf(functionList);
    }

    public void startFunctions(String name, Attributes att) {
        clear();
        // Must follow clear, which would otherwise overwrite the given name.
        functionsName = name;
        state = FunctionsState.NONE;
    }

    enum FunctionsState {
        NONE, FUNCTION;
    }
}
