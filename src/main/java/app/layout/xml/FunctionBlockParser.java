/*
 * Collects the function children of a functions element into a FunctionSet. Each child's id is put
 * into canonical form and looked up in the locomotive FunctionCatalog. An unknown id throws a
 * wrong-attribute-value error; otherwise an entry with its action and duration is added to the
 * buffer. start() empties the buffer, so getValue reflects only the element currently being
 * parsed. FunctionBlockState allows no children inside a function.
 */
package app.layout.xml;

import app.railway.control.Car;
import app.railway.control.FunctionAction;
import app.railway.control.FunctionCatalog;
import accessory.FunctionEntry;
import accessory.FunctionSet;
import app.util.DequeList;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Builds functions.
 * @see FunctionSet
 */
public final class FunctionBlockParser extends BaseXmlParser<FunctionSet> {
    /**
     * A lookup for function IDs.
     */
    private final FunctionCatalog idLookup = FunctionCatalog.getLocomotive();
    /**
     * The contents of the function set.
     */
    private final DequeList<FunctionEntry> functionList = DequeList.empty();

    /**
     * The state of this parser.
     */
    private FunctionBlockState state = FunctionBlockState.NONE;

    public FunctionBlockParser(LayoutSource source) {
        super(source);
    }

    @Override
    public void endElement(String name, CharSequence chars) {
        switch (state) {
        case NONE:
            endTag(name);
            break;
        // Covers FUNCTION: closing a function child returns to NONE, so further function siblings
        // are accepted.
        default:
            state = FunctionBlockState.NONE;
            break;
        }
    }

    @Override
    @SneakyThrows
    public void startChild(String name, Attributes att) {
        // @SneakyThrows lets the error built by XmlErrors be thrown from this override without a
        // throws clause.
        switch (state) {
        case NONE:
            if ("function".equals(name)) {
                state = FunctionBlockState.FUNCTION;

                String functionName = AttributeParser.getString(name, att, "id");
                // The lookup uses the canonical form, and that same form, not the raw attribute,
                // is what the error reports.
                String idName = FunctionCatalog.canonicalName(functionName);

                Car property = idLookup.find(idName);
                if (property == null) {
                    throw XmlErrors.wrongAttributeValue(name, "id", idName);
                }
                // A missing duration gives 0 and a missing action gives ROUTE.
                int duration = AttributeParser.getIntOrDefault(name, att, "duration", 0);
                FunctionAction trigger = AttributeParser.getEnumOrDefault(name, att, "action", FunctionAction.ROUTE);

                functionList.add(FunctionEntry.createWith(property, trigger, duration));
            } else {
                failNoSubtag(name);
            }
            break;
        default:
            failNoSubtag(name);
            break;
        }
    }

    @Override
    public void start(Attributes att) {
        // Clearing here drops entries left from a previous functions element, because the parser
        // instance is reused.
        clear();
        state = FunctionBlockState.NONE;
    }

    @Override
    public FunctionSet getValue() {
        // Builds a new FunctionSet from the buffer on each call, so it reflects whatever has been
        // added since the last start().
        return buildFunctions();
    }

    @Override
    public String getTagName() {
        return "functions";
    }

    @Override
    public void clear() {
        functionList.clear();
    }

    /**
     * Creates a function set from the buffered data.
     * @return a function set from the buffered data
     */
    public FunctionSet buildFunctions() {
        return FunctionSet.copyOf(functionList);
    }
    enum FunctionBlockState { NONE, FUNCTION; }
}
