/*
 * Builds one Platform from a "route" element. start reads the name, description and "active"
 * attributes and creates the route through the context's car factory. startChild tracks the open
 * child in the state field: description, id and comment text is stored in endElement, repeat sets
 * its count straight from an attribute, options go to a nested OptionLoader through pushChild, and
 * items are handed to an ItemsParser that is registered with the processor and started directly.
 * reset collects options and items when control comes back.
 */
package app.layout.xml;

import static app.xml.AttributeParser.getBoolOrDefault;
import static app.xml.AttributeParser.getInt;
import static app.xml.AttributeParser.getString;
import static app.xml.AttributeParser.getStringOrDefault;
import static app.xml.AttributeParser.asText;
import static app.xml.AttributeParser.toId;
import static app.xml.AttributeParser.toText;

import app.railway.control.ItemFactory;
import app.railway.control.Platform;
import app.railway.control.RouteKind;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;

/**
 * Loads routes within a layout.
 */
public class RouteLoader extends BaseXmlParser<Platform> {
   // internal state
   private Platform route;
   /**
    * Which child element is open; NONE between children.
    */
   private RouteParseState state;
   // loader for nested objects
   private final OptionsHandler<RouteKind> optionsLoader;
   /**
    * Reused for every items element; each finished one is added to the route in reset.
    */
   private final ItemsParser itemsLoader;
   private final ItemFactory factory;

   /**
    * @param source parser context
    */
   public RouteLoader(LayoutSource source) {
      super(source);
      this.optionsLoader = new OptionLoader(this, source, RouteKind.class);
      this.itemsLoader = new ItemsParser(source);
      // The factory is fetched once from the context when the loader is built.
      this.factory = this.getContext().getCars();
   }

   @Override
   public void reset(ElementHandler<?> handler) {
      switch (this.state) {
	 case OPTIONS: {
	    // Options are stored only when the returning handler is the options parser; the state goes
	    // back to NONE either way.
	    if (handler == optionsLoader) {
	       route.setOptions(optionsLoader.build());
	    }
	    this.state = RouteParseState.NONE;
	    break;
	 }
	 case ITEMS: {
	    // Each items element adds one built result with addItem, so several items children add
	    // several entries.
	    route.addItem(itemsLoader.buildItems());
	    this.state = RouteParseState.NONE;
	    break;
	 }
	 default:
	    break;
      }
      super.reset(handler);
   }

   @SuppressWarnings("null")
   @Override
   public void endElement(String tag, CharSequence text) {
      // Text children are stored on their closing tag; in NONE the closing tag is the route's own.
      switch (this.state) {
	 case DESCRIPTION:
	    this.route.setDescription(toText(tag, text));
	    break;
	 case COMMENT:
	    this.route.setComment(asText(tag, text));
	    break;
	 case ID:
	    this.route.setId(toId(tag, text));
	    break;
	 case NONE:
	    endTag(tag);
	    return;
	 default:
	    break;
      }
      // REPEAT has no case above, so closing a repeat tag only brings the loader back here to
      // NONE.
      this.state = RouteParseState.NONE;
   }

   @Override
   public void startChild(final String localName, final Attributes attribs) {
      RouteParseState next;
      switch (this.state) {
	 case NONE:
	    if ("description".equals(localName)) {
	       next = RouteParseState.DESCRIPTION;
	    } else if ("id".equals(localName)) {
	       next = RouteParseState.ID;
	    } else if ("options".equals(localName)) {
	       this.state = RouteParseState.OPTIONS;
	       pushChild(optionsLoader, attribs);
	       return;
	    } else if ("repeat".equals(localName)) {
	       this.state = RouteParseState.REPEAT;
	       // The count attribute is required and is set on the start tag; the element's text is
	       // never read.
	       int cnt = getInt(localName, attribs, "count");
	       route.setCount(cnt);
	       return;
	    } else if ("items".equals(localName)) {
	       this.state = RouteParseState.ITEMS;
	       // register the items loader with the source and start it directly
	       this.processor.consume(itemsLoader);
	       // The items parser is started with the tag name and attributes directly rather than
	       // through pushChild.
	       this.itemsLoader.beginItems(localName, attribs);
	       return;
	    } else if ("comment".equals(localName)) {
	       next = RouteParseState.COMMENT;
	    } else {
	       // An unknown child is reported and the state stays NONE.
	       failNoSubtag(localName);
	       return;
	    }
	    this.state = next;
	    return;
	 default:
	    // A tag nested inside another child is reported as not allowed.
	    this.failNoSubtag(localName);
	    break;
      }
   }

   @SuppressWarnings("null")
   @Override
   public void start(Attributes attribs) {
      String tag = getTagName();
      // Drops any route left from an earlier element before the new one is made.
      this.clear();
      String name = getString(tag, attribs, "name");
      String desc = getStringOrDefault(tag, attribs, "description", "");
      // A route is active unless "active" says otherwise.
      boolean enabled = getBoolOrDefault(tag, attribs, "active", true);
      this.route = this.factory.create(name, desc, enabled);
      this.state = RouteParseState.NONE;
   }

   @Override
   public Platform getValue() {
      return route;
   }

   @Override
   public String getTagName() {
      return "route";
   }

   @Override
   public void clear() {
      // Only the route is dropped; start sets the state again.
      this.route = null;
   }

   // states
   enum RouteParseState {
      NONE, DESCRIPTION, ID, OPTIONS, REPEAT, COMMENT, ITEMS
   }
}
