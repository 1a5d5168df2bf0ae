/*
 * Reads a "tractions" element in which each "traction" lists locomotives by name, and applies the
 * traction when it closes. The first named locomotive's train is fetched or created in the layout
 * state, and every later locomotive is added to that train's consist in document order. Unknown
 * names are logged and rejected. getValue returns null; the result of parsing is the change made
 * to the layout state.
 */
package app.layout.xml;

import app.railway.control.ElementBuilder;
import app.railway.control.Locomotive2;
import app.railway.control.Segment;
import accessory.LocUtil;
import accessory.TrainConsist;
import app.util.DequeList;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import java.util.Iterator;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TractionListParser extends BaseXmlParser<Object> {
    private static Logger log = Logger.getLogger(TractionListParser.class.getName());
    private Locomotive2 firstLocomotive;
    /**
     * Locomotives after the first, in document order.
     */
    private final DequeList<Locomotive2> locomotives = DequeList.empty();
    private TractionState state = TractionState.NONE;
    /**
     * This initializer runs after the super(owner) call, so getContext() is called on an already
     * constructed base.
     */
    private final ElementBuilder context = getContext().getLayoutState();

    public TractionListParser(LayoutSource owner) {
        super(owner);
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public String getTagName() {
        return "tractions";
    }

    @Override
    public void clear() {
        this.firstLocomotive = null;
        this.locomotives.clear();
    }

    @Override
    public void start(Attributes attrs) {
        clear();
        this.state = TractionState.NONE;
    }

    @Override
    public void endElement(String tag, CharSequence text) {
        // A LOCOMOTIVE end returns to TRACTION; a TRACTION end applies the collected traction
        // before going back to NONE; a NONE end closes "tractions".
        if (this.state != TractionState.NONE) {
            if (this.state != TractionState.TRACTION) {
                if (this.state != TractionState.LOCOMOTIVE) {
                    return;
                }
                this.state = TractionState.TRACTION;
                return;
            }
            applyTractions();
            this.state = TractionState.NONE;
            return;
        }
        endTag(tag);
    }

    // The first locomotive of a traction leads; the others are added to its consist.
    private void applyTractions() {
        Locomotive2 locomotive2 = this.firstLocomotive;
        // Example: a traction naming A, B and C gives A's train a consist with B and then C added;
        // a traction naming only A changes nothing, because the list is empty.
        if (locomotive2 != null && !this.locomotives.isEmpty()) {
            Segment t = LocUtil.getOrCreateTrain(locomotive2, this.context);
            TrainConsist consist = t.getConsist();
            Iterator<Locomotive2> it = this.locomotives.iterator();
            while (it.hasNext()) {
                Locomotive2 l = it.next();
                // Each withLocomotive result replaces the consist, and only the final one is
                // stored with setConsist.
                consist = consist.withLocomotive(l);
            }
            t.setConsist(consist);
        }
    }

    @Override
    public void startChild(String tag, Attributes attrs) throws SAXException {
        switch (this.state) {
            case NONE:
                if ("traction".equals(tag)) {
                    this.state = TractionState.TRACTION;
                    // Each traction starts empty, so locomotives never carry over from the
                    // previous one.
                    this.firstLocomotive = null;
                    this.locomotives.clear();
                    return;
                }
                failNoSubtag(tag);
                return;
            case TRACTION:
                if ("locomotive".equals(tag)) {
                    this.state = TractionState.LOCOMOTIVE;
                    String value = AttributeParser.getString(tag, attrs, "name");
                    Locomotive2 loc = lookupLocomotive2(value);
                    if (loc == null) {
                        log.severe("Locomotive '" + value + "' does not exist.");
                        throw XmlErrors.wrongAttributeValue(tag, "name", value);
                    } else if (this.firstLocomotive == null) {
                        this.firstLocomotive = loc;
                        return;
                    } else {
                        this.locomotives.add(loc);
                        return;
                    }
                }
                failNoSubtag(tag);
                return;
            default:
                failNoSubtag(tag);
                return;
        }
    }

    enum TractionState {
        NONE,
        TRACTION,
        LOCOMOTIVE
    }
}
