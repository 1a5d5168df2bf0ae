/*
 * Collects the target states of accessories listed in an "items" element into a TrackRoute. Each
 * child tag (turnout, signal, relay, crossing, turntable, transfer-table) names a component, which
 * is looked up and must be of the matching type, or an error is logged and thrown. The target
 * state is then parsed; a valid state becomes a PendingAction with its delay in the items list,
 * while an invalid state is only logged and skipped. start must run first because it creates the
 * list, and getValue or getItemSet wraps whatever the list holds at that moment.
 */
package app.layout.xml;

import static app.xml.AttributeParser.getEnumOrDefault;
import static app.xml.AttributeParser.getFloatOrDefault;
import static app.xml.AttributeParser.getString;
import static app.xml.XmlErrors.wrongAttributeValue;

import app.railway.control.Controller;
import app.railway.control.AccessoryState;
import app.railway.control.Aspect2;
import app.railway.control.Measurable;
import app.railway.control.CrossingState;
import app.railway.control.PendingAction;
import app.railway.control.TaskHolder;
import app.railway.control.Signal3;
import app.railway.control.TrackRoute;
import app.railway.control.TransferEntry;
import app.railway.control.AccessoryController;
import app.railway.control.TrackElement;
import app.railway.control.Turntable;
import app.railway.control.TurntablePosition;
import app.railway.control.TurnoutState;
import app.util.DequeList;
import app.util.DurationUnit;

import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Loads the accessory items of a route together with their target states.
 */
public final class ItemsLoader extends BaseXmlParser<TrackRoute> {
   private static Logger log = Logger.getLogger(
	 ItemsLoader.class.getName());

   /**
    * Null until start and after clear; start gives each items element a fresh list.
    */
   private DequeList<PendingAction> items;
   /**
    * Accessory children carry everything in attributes, so their state only marks that one is open
    * until its closing tag.
    */
   private ItemsParseState state = ItemsParseState.NONE;

   public ItemsLoader(LayoutSource source) {
      super(source);
   }

   /**
    * Reads the "delay" attribute as a float (0 when absent), converts it with the unit from
    * parseUnit (MS when none is given) and rounds with Math.round, so a result of 2.5 becomes 3.
    */
   private final int readDelay(String tag, Attributes attrs) {
      return Math.round(parseUnit(tag, attrs, DurationUnit.MS)
	    .convert(DurationUnit.MS, getFloatOrDefault(tag, attrs, "delay", 0f)));
   }

   @Override
   public void endElement(String tag, CharSequence s) {
      // In NONE the closing tag belongs to the items element itself; any accessory state means
      // that child is closing and the loader returns to NONE.
      switch (this.state) {
	 case NONE:
	    endTag(tag);
	    break;
	 case TURNOUT:
	 case SIGNAL:
	 case RELAY:
	 case CROSSING:
	 case TURNTABLE:
	 case TRANSFER_TABLE: {
	    this.state = ItemsParseState.NONE;
	    break;
	 }
	 default:
	    break;
      }
   }

   @SneakyThrows
   @Override
   public void startChild(final String localName, final Attributes attribs) {
      switch (this.state) {
	 case NONE:
	    if ("turnout".equals(localName)) {
	       // The state is set before validation, so the closing tag still resets it when the
	       // action is skipped.
	       this.state = ItemsParseState.TURNOUT;
	       String tag = localName;
	       String name = getString(tag, attribs, "name");
	       Controller acc = lookupComponent(name);
	       // instanceof is also false for null, so an unknown name and a component of the wrong
	       // type both end here.
	       if (!(acc instanceof TrackElement)) {
		  log.severe("Accessory '" + name + "' does not exist or is not a turnout.");
		  throw wrongAttributeValue(tag, "name", name);
	       }
	       // The state defaults to TurnoutState.NONE; any state whose isValid is false is logged
	       // and no action is added, without stopping the parse.
	       TurnoutState state = getEnumOrDefault(tag, attribs, "state",
		     TurnoutState.NONE);
	       if (!state.isValid()) {
		  log.severe("State '" + state + "' does not exist.");
	       } else {
		  int delay = readDelay(tag, attribs);
		  items.add(new PendingAction(acc, state, delay));
	       }
	    } else if ("signal".equals(localName)) {
	       this.state = ItemsParseState.SIGNAL;
	       String tag = localName;
	       String name = getString(tag, attribs, "name");
	       Controller acc = lookupComponent(name);
	       if (!(acc instanceof Signal3)) {
		  log.severe("Accessory '" + name + "' does not exist or is not a signal.");
		  throw wrongAttributeValue(tag, "name", name);
	       }
	       // The signal's own state class decides which aspect values can be parsed.
	       Aspect2 state = parseAspectState(((Signal3) acc).getSignal().getStateClass(), tag, attribs);
	       if (!state.isValid()) {
		  log.severe("State '" + state + "' does not exist.");
	       } else {
		  int delay = readDelay(tag, attribs);
		  items.add(new PendingAction(acc, state, delay));
	       }
	    } else if ("relay".equals(localName)) {
	       this.state = ItemsParseState.RELAY;
	       String tag = localName;
	       String name = getString(tag, attribs, "name");
	       Controller acc = lookupComponent(name);
	       // A relay must be a TaskHolder.
	       if (!(acc instanceof TaskHolder)) {
		  log.severe("Accessory '" + name + "' does not exist or is not a relay.");
		  throw wrongAttributeValue(tag, "name", name);
	       }
	       AccessoryState state = parseAccessoryState(tag, attribs);
	       int delay = readDelay(tag, attribs);
	       if (!state.isValid()) {
		  log.severe("State '" + state + "' does not exist.");
	       } else {
		  items.add(new PendingAction(acc, state, delay));
	       }
	    } else if ("crossing".equals(localName)) {
	       this.state = ItemsParseState.CROSSING;
	       String tag = localName;
	       String name = getString(tag, attribs, "name");
	       Controller acc = lookupComponent(name);
	       // A crossing must be Measurable.
	       if (!(acc instanceof Measurable)) {
		  log.severe("Accessory '" + name + "' does not exist or is not a crossing.");
		  throw wrongAttributeValue(tag, "name", name);
	       }
	       CrossingState state = parseCrossingState(tag, attribs);
	       int delay = readDelay(tag, attribs);
	       if (!state.isValid()) {
		  log.severe("State '" + state + "' does not exist.");
	       } else {
		  items.add(new PendingAction(acc, state, delay));
	       }
	    } else if ("turntable".equals(localName)) {
	       this.state = ItemsParseState.TURNTABLE;
	       String tag = localName;
	       String name = getString(tag, attribs, "name");
	       Controller acc = lookupComponent(name);
	       // A turntable must be a Turntable.
	       if (!(acc instanceof Turntable)) {
		  log.severe("Accessory '" + name + "' does not exist or is not a turntable.");
		  throw wrongAttributeValue(tag, "name", name);
	       }
	       TurntablePosition state = parseTurntableState(tag, attribs);
	       int delay = readDelay(tag, attribs);
	       if (!state.isValid()) {
		  log.severe("State '" + state + "' does not exist.");
	       } else {
		  items.add(new PendingAction(acc, state, delay));
	       }
	    } else if ("transfer-table".equals(localName)) {
	       this.state = ItemsParseState.TRANSFER_TABLE;
	       String tag = localName;
	       String name = getString(tag, attribs, "name");
	       Controller acc = lookupComponent(name);
	       // A transfer table must be an AccessoryController.
	       if (!(acc instanceof AccessoryController)) {
		  log.severe("Accessory '" + name + "' does not exist or is not a transfer table.");
		  throw wrongAttributeValue(tag, "name", name);
	       }
	       TransferEntry state = parseTransferState(tag, attribs);
	       int delay = readDelay(tag, attribs);
	       if (!state.isValid()) {
		  log.severe("State '" + state + "' does not exist.");
	       } else {
		  items.add(new PendingAction(acc, state, delay));
	       }
	    } else {
	       // An unknown child is reported and the state stays NONE.
	       failNoSubtag(localName);
	    }
	    return;
	 default:
	    // A tag nested inside an accessory element is reported as not allowed.
	    this.failNoSubtag(localName);
	    break;
      }
   }

   @Override
   public void start(Attributes attribs) {
      // A fresh empty list per items element keeps actions from earlier routes out.
      this.items = DequeList.empty();
      this.state = ItemsParseState.NONE;
   }

   @Override
   public TrackRoute getValue() {
      return getItemSet();
   }

   @Override
   public String getTagName() {
      return "items";
   }

   @Override
   public void clear() {
      this.items = null;
   }

   public TrackRoute getItemSet() {
      // TrackLoader reads the result through this method once the items child has finished.
      return TrackRoute.of(this.items);
   }

   enum ItemsParseState {
      NONE,
      TURNOUT,
      SIGNAL,
      RELAY,
      CROSSING,
      TURNTABLE,
      TRANSFER_TABLE;
   }
}
