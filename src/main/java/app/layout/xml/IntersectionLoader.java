/*
 * Builds one ControlState from an "intersection" element, using event callbacks from the XML
 * reader. start reads the name, description and type attributes and creates the object through the
 * context's block factory. startChild then sets the state field to the child that is open: text
 * children (description, id, comment) are stored in endElement, while options and lanes are handed
 * to nested parsers with pushChild. Their results are collected in reset when control returns to
 * this loader. A NONE state means no child is open, so a closing tag in that state ends the
 * intersection itself.
 */
package app.layout.xml;

import static app.xml.AttributeParser.getEnumOrDefault;
import static app.xml.AttributeParser.getIntOrDefault;
import static app.xml.AttributeParser.getString;
import static app.xml.AttributeParser.getStringOrDefault;
import static app.xml.AttributeParser.asText;
import static app.xml.AttributeParser.toId;
import static app.xml.AttributeParser.toText;

import app.railway.control.ControlState;
import app.railway.control.IntersectionStatus;
import app.railway.control.ItemKind;
import app.railway.control.SignalFactory;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;

/**
 * Parser for {@link ControlState}.
 */
public final class IntersectionLoader extends BaseXmlParser<ControlState> {
   /**
    * The object under construction: null after clear until start creates it, and every setter call
    * below dereferences it, so start must run before any child callback.
    */
   private ControlState intersection;
   /**
    * Records which child element is open; NONE between children.
    */
   private IntersectionParseState state;
   private final OptionsHandler<IntersectionStatus> optionsLoader;
   private final LaneListParser lanesLoader;
   private final SignalFactory factory;

   public IntersectionLoader(LayoutSource source) {
      super(source);
      // The options parser gets this loader and the enum class its values are converted to.
      this.optionsLoader = new ItemParser(this, source, IntersectionStatus.class);
      this.lanesLoader = new LaneListParser(source);
      // The factory is fetched once from the context when the loader is built.
      this.factory = getContext().getBlocks();
   }

   @Override
   public void reset(ElementHandler<?> handler) {
      switch (this.state) {
	 case OPTIONS: {
	    // The options are stored only when the returning handler is the options parser, but the
	    // state goes back to NONE either way.
	    if (handler == optionsLoader) {
	       intersection.setOptions(optionsLoader.build());
	    }
	    this.state = IntersectionParseState.NONE;
	    break;
	 }
	 case LANES: {
	    // Unlike options, the lanes are built without checking which handler returned.
	    intersection.setLayout(lanesLoader.buildLanes());
	    this.state = IntersectionParseState.NONE;
	    break;
	 }
	 default:
	    break;
      }
      // Own state is settled before the base class handles the reset.
      super.reset(handler);
   }

   @SuppressWarnings("null")
   @Override
   public void endElement(String tag, CharSequence text) {
      // A closing tag in a text state stores that child's text; in NONE it is the intersection's
      // own closing tag.
      switch (this.state) {
	 case DESCRIPTION:
	    this.intersection.setDescription(toText(tag, text));
	    break;
	 case COMMENT:
	    this.intersection.setComment(asText(tag, text));
	    break;
	 case ID:
	    this.intersection.setId(toId(tag, text));
	    break;
	 case NONE:
	    endTag(tag);
	    return;
	 default:
	    break;
      }
      // Every child that closes here returns the loader to NONE so the next sibling is accepted.
      this.state = IntersectionParseState.NONE;
   }

   @Override
   public void startChild(final String localName, final Attributes attribs) {
      IntersectionParseState next;
      // Children are accepted only at the top level; a tag nested inside description, id or
      // comment reaches failNoSubtag.
      switch (this.state) {
	 case NONE:
	    if ("description".equals(localName)) {
	       next = IntersectionParseState.DESCRIPTION;
	    } else if ("id".equals(localName)) {
	       next = IntersectionParseState.ID;
	    } else if ("options".equals(localName)) {
	       this.state = IntersectionParseState.OPTIONS;
	       pushChild(optionsLoader, attribs);
	       return;
	    } else if ("lanes".equals(localName)) {
	       this.state = IntersectionParseState.LANES;
	       // The current transition time is the default, so the setter runs only for a different
	       // value: with 5 stored, a missing attribute yields 5 and no call, while "8" calls
	       // setTransitionTime(8).
	       int defIndex = intersection.getTransitionTime();
	       int index = getIntOrDefault(localName, attribs, "transition-time", defIndex);
	       if (index != defIndex) {
		  intersection.setTransitionTime(index);
	       }
	       // The lanes parser receives the same attributes as the lanes tag.
	       pushChild(lanesLoader, attribs);
	       return;
	    } else if ("comment".equals(localName)) {
	       next = IntersectionParseState.COMMENT;
	    } else {
	       // An unknown child is reported and the state stays NONE.
	       failNoSubtag(localName);
	       return;
	    }
	    this.state = next;
	    return;
	 default:
	    this.failNoSubtag(localName);
	    break;
      }
   }

   @Override
   public void start(Attributes attribs) {
      String tag = getTagName();
      // Drops any object left from an earlier intersection before a new one is made.
      this.clear();
      // The name is required; the description defaults to "" and the type to ItemKind.OTHER.
      String name = getString(tag, attribs, "name");
      String desc = getStringOrDefault(tag, attribs, "description", "");
      ItemKind type = getEnumOrDefault(tag, attribs, "type", ItemKind.OTHER);
      this.intersection = this.factory.create(name, desc, type);
      this.state = IntersectionParseState.NONE;
   }

   @Override
   public ControlState getValue() {
      return intersection;
   }

   @Override
   public String getTagName() {
      return "intersection";
   }

   @Override
   public void clear() {
      // Only the object is dropped; start sets the state again.
      this.intersection = null;
   }

   enum IntersectionParseState {
      NONE, DESCRIPTION, ID, OPTIONS, COMMENT, LANES
   }
}
