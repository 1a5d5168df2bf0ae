/*
 * Builds one Block3 from a "track" element. start creates the track through the context's
 * route-state manager, then applies the rhythm, reset flags and "selected" attributes; selected is
 * only applied as the enabled flag when the track's closing tag arrives. startChild tracks the
 * open child: description, id and comment text is stored in endElement, tags ending in "feedback"
 * are resolved to rolling stock at once, and options and items are handed to nested parsers with
 * pushChild. reset takes their results back when control returns.
 */
package app.layout.xml;

import static app.xml.AttributeParser.getBoolOrDefault;
import static app.xml.AttributeParser.getIntOrDefault;
import static app.xml.AttributeParser.getString;
import static app.xml.AttributeParser.getStringOrDefault;
import static app.xml.AttributeParser.asText;
import static app.xml.AttributeParser.toId;
import static app.xml.AttributeParser.toText;
import static app.xml.XmlErrors.wrongAttributeValue;

import app.railway.control.AccessoryResetMode;
import app.railway.control.Block3;
import app.railway.control.ItemManager;
import app.railway.control.RollingStock;
import app.xml.ElementHandler;

import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Loader for {@link Block3}.
 */
public final class TrackLoader extends BaseXmlParser<Block3> {
   private static Logger log = Logger.getLogger(
	 TrackLoader.class.getName());

   private Block3 track;
   /**
    * Held from start until the closing track tag, where it becomes the enabled flag.
    */
   private boolean selected;
   private TrackParseState state = TrackParseState.NONE;
   /**
    * Field initializers run after super(source), so the context is already there when this line
    * runs.
    */
   private final ItemManager factory = this.getContext().getRouteState();
   private final OptionsHandler<AccessoryResetMode> optionsLoader;
   private final ItemsLoader itemsLoader;

   public TrackLoader(LayoutSource source) {
      super(source);
      this.optionsLoader = new ItemRefParser(this, source, AccessoryResetMode.class);
      this.itemsLoader = new ItemsLoader(source);
   }

   /**
    * Reads two boolean attributes that default to false: both true give options with SET_ALWAYS
    * and RESET_INITIAL, one true gives just that mode, and neither leaves setOptions uncalled;
    * setAlways="true" alone yields with(SET_ALWAYS).
    */
   private void setResetFlags(String tag, Attributes attrs) {
      final boolean setAlways = getBoolOrDefault(
	    tag, attrs, "setAlways", false);
      final boolean resetInitial = getBoolOrDefault(
	    tag, attrs, "reset-initial", false);
      if (setAlways) {
	 if (resetInitial) {
	    track.setOptions(Block3.itemType.with(
		  AccessoryResetMode.SET_ALWAYS,
		  AccessoryResetMode.RESET_INITIAL));
	 } else {
	    track.setOptions(Block3.itemType.with(AccessoryResetMode.SET_ALWAYS));
	 }
      } else if (resetInitial) {
	 track.setOptions(Block3.itemType.with(AccessoryResetMode.RESET_INITIAL));
      }
   }

   @Override
   public void reset(ElementHandler<?> handler) {
      switch (this.state) {
	 case OPTIONS: {
	    if (handler == optionsLoader) {
	       // setOptions is called again here, after setResetFlags may already have called it in
	       // start.
	       track.setOptions(optionsLoader.build());
	    }
	    state = TrackParseState.NONE;
	    break;
	 }
	 case ITEMS: {
	    // The item set is taken only when the returning handler is the items loader.
	    if (handler == itemsLoader)
	       track.setItems(itemsLoader.getItemSet());
	    state = TrackParseState.NONE;
	    break;
	 }
	 default:
	    break;
      }
      super.reset(handler);
   }

   @Override
   public void endElement(String tag, CharSequence s) {
      switch (this.state) {
	 case DESCRIPTION:
	    track.setDescription(toText(tag, s));
	    break;
	 case COMMENT:
	    track.setComment(asText(tag, s));
	    break;
	 case ID:
	    track.setId(toId(tag, s));
	    break;
	 case NONE:
	    // The enabled flag is applied at the end, from the value stored in start.
	    track.setEnabled(selected);
	    endTag(tag);
	    return;
	 default:
	    break;
      }
      // Every child that closes here returns the loader to NONE.
      this.state = TrackParseState.NONE;
   }

   @SneakyThrows
   @Override
   public void startChild(final String localName, final Attributes attribs) {
      switch (this.state) {
	 case NONE:
	    TrackParseState next;
	    if ("description".equals(localName)) {
	       next = TrackParseState.DESCRIPTION;
	    } else if (localName.endsWith("feedback")) {
	       // FEEDBACK has no case in endElement, so its closing tag only returns the loader to
	       // NONE.
	       this.state = TrackParseState.FEEDBACK;
	       final String name = getString(localName, attribs, "name");
	       final RollingStock feedback = lookupRollingStock(name);
	       // A name that finds no rolling stock is logged and fails the parse.
	       if (feedback == null) {
		  log.severe("Feedback '" + name + "' does not exist.");
		  throw wrongAttributeValue(localName, "name", name);
	       }
	       if (localName.startsWith("release")) {
		  track.setReleaseFeedback(feedback);
	       } else if (localName.startsWith("activate")) {
		  track.setActivateFeedback(feedback);
	       }
	       return;
	    } else if ("id".equals(localName)) {
	       next = TrackParseState.ID;
	    } else if ("options".equals(localName)) {
	       this.state = TrackParseState.OPTIONS;
	       pushChild(optionsLoader, attribs);
	       return;
	    } else if ("items".equals(localName)) {
	       this.state = TrackParseState.ITEMS;
	       pushChild(itemsLoader, attribs);
	       return;
	    } else if ("comment".equals(localName)) {
	       next = TrackParseState.COMMENT;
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
      // Clears both the track and the selected flag from any earlier element.
      this.clear();
      String name = getString(tag, attribs, "name");
      String desc = getStringOrDefault(tag, attribs, "description", "");
      // The rhythm defaults to 250 when the attribute is absent.
      int rhythm = getIntOrDefault(tag, attribs, "rhythm", 250);
      this.track = this.factory.createItem(name, desc);
      track.setRhythm(rhythm);
      // Must follow createItem because the reset flags are written to the new track.
      setResetFlags(tag, attribs);
      this.selected = getBoolOrDefault(tag, attribs, "selected", false);
      this.state = TrackParseState.NONE;
   }

   @Override
   public Block3 getValue() {
      return track;
   }

   @Override
   public String getTagName() {
      return "track";
   }

   @Override
   public void clear() {
      track = null;
      selected = false;
   }

   /**
    * Which child element is open; NONE between children.
    */
   enum TrackParseState {
      NONE, DESCRIPTION, ID, OPTIONS, ITEMS, FEEDBACK, COMMENT
   }
}
