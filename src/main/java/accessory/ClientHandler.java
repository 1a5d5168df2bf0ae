/*
 * Serves one remote client on the server side by reading binary messages from its socket and
 * applying them to the shared layout model that the InfoServer's controller exposes. receive reads
 * one message and passes it to handleMessage, which reads a category and a subtype. The matching
 * process method then looks up the named item in its collection and calls that collection's add,
 * remove, filter, clear or update methods, or a method on the item itself. Every read goes through
 * the single decoder cursor, so each branch must consume fields in wire order. Replies go out
 * through the notifier and the queued writer, and sendIfConnected passes messages on only after
 * the client's NETWORK message has started the notifier.
 */
package accessory;

import app.railway.control.SpeedSource;
import app.railway.control.DeviceEntry;
import app.railway.control.VehicleType;
import app.railway.control.LocoEventListener;
import app.railway.control.TrackPosition;
import app.railway.control.TrackItemSet;

import app.discovery.ServiceInfo;
import app.railway.control.BlockProperty;
import app.railway.control.PropertyKey2;
import app.railway.control.SegmentProperty;
import app.railway.control.PropertyKey;
import app.railway.control.ElementAttribute;
import app.railway.control.Vehicle;
import app.railway.control.ControlState;
import app.util.IntValued;
import app.io.ChainedPath;
import app.io.FileEntry;
import app.discovery.AbstractPeer;
import net.veltavo.NetworkInterfaceInfo;
import app.discovery.PeerInfo;
import app.control.ControlInterface;
import app.control.DisplayType;
import app.control.PowerState;
import app.control.Property;
import app.railway.control.AccessoryListener;
import app.railway.control.AccessoryProperty;
import app.railway.control.Attribute;
import app.railway.control.BitVector;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.Block3;
import app.railway.control.BlockChangeType;
import app.railway.control.BlockReservation;
import app.railway.control.BoosterStatus;
import app.railway.control.CarProperty;
import app.railway.control.ClockSource;
import app.railway.control.CommunicationSource;
import app.railway.control.ConfigurationCommand;
import app.railway.control.ControlMode;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.FileStore;
import app.railway.control.Intersection;
import app.railway.control.IntersectionState;
import app.railway.control.ItemProperty;
import app.railway.control.ItemProperty2;
import app.railway.control.LayoutProperty;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.NamedItemCache;
import app.railway.control.Occupancy;
import app.railway.control.Platform;
import app.railway.control.PortSource;
import app.railway.control.PowerReading;
import app.railway.control.Reservation;
import app.railway.control.ResourceCache;
import app.railway.control.RollingStock;
import app.railway.control.Route;
import app.railway.control.RouteSource;
import app.railway.control.Segment;
import app.railway.control.SignalProperty;
import app.railway.control.SpanSet;
import app.railway.control.StateValue;
import accessory.Station;
import app.railway.control.StationProperty;
import app.railway.control.StationState;
import app.railway.control.TimedValue;
import app.railway.control.TrackBlock;
import app.railway.control.Target;
import app.railway.control.Train;
import app.railway.control.TrainProperty;
import app.railway.control.TrainSequence;
import app.railway.control.Vehicle2;
import app.railway.control.Wagon;
import app.railway.control.WagonProperty;
import app.adapter.Source;
import app.adapter.ItemWriter;
import app.adapter.Message;
import app.adapter.MessageCategory;
import app.adapter.MessageReader;
import app.adapter.MessageSubtype;
import app.adapter.Utf16Charsets;
import app.message.bytes.BinaryMessage;
import app.message.bytes.MessageWriter;
import app.layout.xml.LayoutHandler2;
import app.queue.Worker;
import app.util.ImmutableList2;
import app.util.ListFactory;
import nl.gallafen.communication.serial.PortInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Each instance owns one client socket together with its buffered reader, queued writer, message
 * decoder and worker thread. getInfo reports the peer description the client sent, and is null
 * until that description arrives.
 */
public final class ClientHandler extends AbstractPeer {
  private static Logger LOG=Logger.getLogger(ClientHandler.class.getName());
  /**
   * Written by processNetwork while a message is being handled and read through getInfo, which may
   * run on another thread; volatile makes the new value visible there without taking the decoder
   * lock.
   */
  private volatile PeerInfo controller;
  private final InfoServer context;
  /**
   * Taken from the server's buffer; only its connection is used here, to build the decoder.
   */
  private final ItemWriter settings;
  /**
   * One decoder is reused for every message: setMessage rebinds it, and each readX call consumes
   * the next field. The order of reads in every branch is therefore the order of fields on the
   * wire, and reading out of order misaligns everything after it.
   */
  private final Source decoder;
  private final MessageReader input;
  private final MessageWriter output;
  /**
   * Sends replies such as file data, directory listings and port lists back to this client. Its
   * started state gates sendIfConnected.
   */
  private final StateBroadcaster notifier;
  /**
   * Background thread created around a RouteStateAdapter for this handler; it is interrupted in
   * close.
   */
  private final Worker worker;
  /**
   * Wires the socket streams, the decoder and the notifier to the server's shared controller. Only
   * then does it start the worker, so every final field is already assigned when the thread
   * begins. An IOException from opening either socket stream leaves the handler unconstructed and
   * the worker unstarted.
   */
  public ClientHandler(InfoServer context, Socket socket) throws IOException {
    super(socket);
    BaseController bh=context.getController();
    this.context=context;
    this.settings=context.getBuffer();
    // The decoder resolves references against the controller, using the connection held by the
    // server's buffer.
    this.decoder=new Source(bh,settings.getConnection());
    // Input and output are each wrapped in a buffered stream before the framing reader and writer
    // are put on top.
    this.input=new MessageReader(new BufferedInputStream(socket.getInputStream()));
    this.output=new MessageWriter(new BufferedOutputStream(socket.getOutputStream()));
    this.notifier=new ConnectionTask2(this,context.getController(),settings);
    // The server's network info is handed to the notifier from the constructor, before the worker
    // thread exists and before any client message has been read.
    notifier.sendNetwork(context.getInfoCodec());
    this.worker=new Worker("Server side client",new RouteStateAdapter(this));
    // Started last; starting it earlier could let it see this handler with fields not yet
    // assigned.
    worker.start();
  }
  /**
   * Decodes the category and subtype header of one message and hands the rest of the payload to
   * the process method for that category. Each process method reads its own fields from the same
   * decoder, so the header must be consumed first.
   */
  private void handleMessage(Message msg) {
    // Points the shared decoder at this message; every read below, including reads inside the
    // process methods, consumes from it.
    decoder.setMessage(msg);
    try {
      // Category comes before subtype on the wire; swapping these two reads would decode both
      // wrongly.
      MessageCategory category=decoder.readCategory();
      MessageSubtype subtype=decoder.readSubtype();
      switch (category) {
        case TIME:
          processTime(subtype);
          break;
        case CLEAR_ALL:
          // Resets the whole controller; no further fields are read for this category.
          getContext().reset();
          break;
        case LOCOMOTIVE:
          processLocomotive(subtype);
          break;
        case CAR:
          processCar(subtype);
          break;
        case ACCESSORY:
          processAccessory(subtype);
          break;
        case FEEDBACK:
          processFeedback(subtype);
          break;
        case LANE:
          processLane(subtype);
          break;
        case INTERSECTION:
          processIntersection(subtype);
          break;
        case BLOCK:
          processBlock(subtype);
          break;
        case CAR_ROUTE:
          processCarRoute(subtype);
          break;
        case STATION:
          processStation(subtype);
          break;
        case TRACK_ROUTE:
          processTrackRoute(subtype);
          break;
        case TRAIN:
          processTrain(subtype);
          break;
        case TRAIN_TYPE:
          processTrainType(subtype);
          break;
        case TRAIN_ROUTE:
          processTrainRoute(subtype);
          break;
        case WAGON:
          processWagon(subtype);
          break;
        case ACTION:
          processAction(subtype);
          break;
        case BOOSTER:
          processBooster(subtype);
          break;
        case INTERFACE:
          processInterface(subtype);
          break;
        case CONTROL:
          processControl(subtype);
          break;
        case SETTINGS:
          processSettings(subtype);
          break;
        case FILES:
          processFiles(subtype);
          break;
        case SWITCHBOARDS:
          // Switchboard messages carry XML, parsed by parseRequest.
          parseRequest(subtype);
          break;
        case NETWORK:
          processNetwork(subtype);
          break;
        case MEASUREMENTS:
          processMeasurements(subtype);
          break;
        case PORTS:
          processPorts(subtype);
          break;
        // Categories without a branch are ignored without a log entry, and their payload is never
        // read.
        default:
          break;
      }
    }
    catch (Exception ex) {
      // Every exception from a branch ends here, including the IOException the process methods
      // declare and any runtime failure such as a bad cast. The message is logged with its content
      // and the method returns normally. A malformed or unmatched message therefore does not end
      // the connection, and receive still reports success.
      LOG.warning(ex+" : "+msg);
    }
  }
  /**
   * Prefixes the exception with the client's host address so that log lines from different clients
   * can be told apart.
   */
  private void logError(Exception ex) {
    LOG.warning(getHostAddress2()+": "+ex);
  }

  /**
   * Applies an accessory message. An id is read first and resolved to an item, and then the
   * subtype decides what to do with that item. Each branch that needs an item logs a warning when
   * the lookup failed, instead of throwing. Add and bulk-set create or update items through the
   * decoder.
   */
  private void processAccessory(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    RouteTrackerListener itemStore=getContext().getRouteController();
    Controller item;
    // A null id means no accessory is addressed; branches that need an item then only log.
    if (id==null) {
      item=null;
    }
    else {
      // An empty id means the accessory is not named. The decoder reads a target description from
      // the stream instead, so extra fields come before the subtype's own fields in this case.
      if (id.length()==0) {
        item=decoder.readAccessoryTarget(itemStore);
      }
      else {
        item=itemStore.getByName(id);
      }
    }
    switch (subtype) {
      case SET_PROPERTY:
        // The property is decoded first because readChange needs it to know how to decode the
        // value. Both are read even when the item is missing, so the warning can name the
        // property.
        LayoutProperty property=decoder.readEnum(LayoutProperty.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          // The collection applies the change rather than the item itself, so the collection's own
          // handling runs for every property change.
          itemStore.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of accessory: "+id);
        }
        break;
      case REMOVE:
        if (item!=null) {
          itemStore.remove(item);
        }
        else {
          LOG.warning("Could not remove accessory: "+id);
        }
        break;
      case ADD: {
        // Passes the existing item, possibly null, so the decoder can fill it or build a new one.
        // The identity check adds the result only when it is a different object: a decoder that
        // updates the existing accessory in place causes no second add.
        Controller newItem=decoder.readAccessory(item,id,null);
        if (item!=newItem) {
          itemStore.add(newItem);
        }
        break;
      }
      case SET: {
        // Bulk replace. Each entry carries an id and a flag saying whether a full description
        // follows. Example: entries (A, true, …), (B, false), (D, false) with A and B known on the
        // server give a list of the decoded A and the existing B, while D is logged and skipped.
        // filter then receives that two-item list.
        int size=decoder.readCount();
        if (size>0) {
          List<Controller> list=ListFactory.newList(size);
          // One cache is built over the current store for the whole bulk message and is passed to
          // every readAccessory call, so all entries resolve names against the same lookup.
          ResourceCache lookup=new ResourceCache(itemStore);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            Controller existingItem=lookup.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              // A full description follows the flag. It is decoded over the existing item when
              // there is one, or into a new item otherwise.
              list.add(decoder.readAccessory(existingItem,id,lookup));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Accessory '"+id+"' not available on server");
            }
            // Called once per entry, after that entry's fields are consumed, whichever of the
            // three cases applied.
            decoder.close();
          }
          itemStore.filter(list);
        }
        else {
          // A count of zero, or a negative count, clears the store instead of filtering.
          itemStore.clear();
        }
        break;
      }
      case CONFIGURATION:
        // Interface, track position and command are read in this order even when the item is
        // missing. The collection receives them in the order item, position, command, interface.
        ControlInterface intf=decoder.readInterface();
        TrackPosition address=decoder.readTrackPosition();
        ConfigurationCommand cmd=decoder.readConfigurationCommand();
        if (item!=null) {
          itemStore.requestAccessoryAction(item,address,cmd,intf);
        }
        else {
          LOG.warning("Could not configure accessory: "+id);
        }
        break;
      case SET_STATE:
        StateValue state=decoder.readState();
        // The delay comes from a single byte that follows the state.
        int delay=decoder.readByte();
        if (item!=null) {
          itemStore.setAccessoryStateDelayed(item,state,delay);
        }
        else {
          LOG.warning("Could not set state: "+id);
        }
        break;
      case RESET_STATE:
        // Reuses the state variable declared in the SET_STATE branch, since all cases share one
        // switch scope; no delay follows here.
        state=decoder.readState();
        if (item!=null) {
          itemStore.setAccessoryState(item,state);
        }
        else {
          LOG.warning("Could not reset state: "+id);
        }
        break;
      case SET_RESERVATION:
        Reservation reservation=decoder.readReservation();
        if (item!=null) {
          // Passes null as the third argument; no further field is read for a reservation.
          itemStore.reserveAccessory(item,reservation,null);
        }
        else {
          LOG.warning("Could not set reservation: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Applies a block message. Subtypes are dispatched by ordinal and resolved against the
   * controller's timetable collection. Besides add, remove and bulk-set, the branches handle train
   * placement, waits, wiring, booster status, reservations and the attachment operations that
   * split and join trains in the block.
   */
  private void processBlock(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    TrackListener blocks=getContext().getTimetable();
    Block item;
    if (id!=null) {
      item=blocks.getByName(id);
    }
    else {
      item=null;
    }
    // subtypes are matched by their ordinal
    switch (subtype.ordinal()) {
      // Case labels here are raw ordinals, so they must match each constant's position in
      // MessageSubtype. Inserting or reordering constants there silently changes which branch
      // runs.
      case 80:
        ElementAttribute property=decoder.readEnum(ElementAttribute.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          // Same pattern as the other property branches: the decoded property and value are handed
          // to the collection together with the block.
          blocks.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of block: "+id);
        }
        break;
      case 3:
        if (item!=null) {
          blocks.remove(item);
        }
        else {
          LOG.warning("Could not remove block: "+id);
        }
        break;
      case 2: {
        // The third argument is null here, while the bulk branch passes its cache.
        Block newItem=decoder.readBlock(item,id,null);
        if (item!=newItem) {
          blocks.add(newItem);
        }
        break;
      }
      case 4: {
        int size=decoder.readCount();
        if (size>0) {
          // Built once from the current blocks and used both for existing-item lookup and by
          // readBlock while decoding each entry.
          NamedItemCache lookup=NamedItemCache.of(blocks);
          List<Block> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            // The cache returns a general type, so each hit is cast back to Block.
            Block existingItem=(Block)lookup.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readBlock(existingItem,id,lookup));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Block '"+id+"' not available on server");
            }
            decoder.close();
          }
          blocks.filter(list);
        }
        else {
          blocks.clear();
        }
        break;
      }
      case 100:
        // The placements are decoded before the block check, so the stream is consumed whether or
        // not the block exists.
        TrainSequence trains=decoder.readTrainPlacements();
        if (item!=null) {
          blocks.requestBlockTrains(item,trains);
        }
        else {
          LOG.warning("Could not set trains of block: "+id);
        }
        break;
      case 101:
        TrackItemSet wait=decoder.readTrackItemSet();
        if (item!=null) {
          blocks.requestBlockWaits(item,wait);
        }
        else {
          LOG.warning("Could not set block wait of block: "+id);
        }
        break;
      case 102:
        boolean wired=decoder.readBoolean();
        if (item!=null) {
          blocks.requestBlockWired(item,wired);
        }
        else {
          LOG.warning("Could not set wired state of block: "+id);
        }
        break;
      case 103:
        // UNKNOWN is passed as an IntValued argument to readEnum, and the result is cast back to
        // BoosterStatus.
        BoosterStatus status=(BoosterStatus) decoder.readEnum((IntValued) BoosterStatus.UNKNOWN);
        if (item!=null) {
          blocks.requestBlockBooster(item,status);
        }
        else {
          LOG.warning("Could not set booster status of block: "+id);
        }
        break;
      case 106:
      case 107:
        if (item!=null) {
          // Two ordinals share this branch, and the flag passed on is derived from the subtype: it
          // is true only for ADD_BLOCK_RESERVATION_NEXT and false for the other ordinal.
          blocks.setReservationDirection(item,subtype==MessageSubtype.ADD_BLOCK_RESERVATION_NEXT);
        }
        else {
          LOG.warning("Could not add reservation block: "+id);
        }
        break;
      case 108:
      case 109:
        if (item!=null) {
          // Same two-ordinal sharing: the flag is true only for ADD_BLOCK_RELEASE_PREV.
          blocks.releaseBlockReservation(item,subtype==MessageSubtype.ADD_BLOCK_RELEASE_PREV);
        }
        else {
          LOG.warning("Could not add release block: "+id);
        }
        break;
      case 105:
        // The source block id is read before the target is checked. The reservation is added only
        // when both the target and the source resolve.
        String sourceBlockId=decoder.readString();
        Block sourceBlock;
        if (item!=null) {
          if (sourceBlockId!=null) {
            sourceBlock=blocks.getByName(sourceBlockId);
          }
          else {
            sourceBlock=null;
          }
          if (sourceBlock!=null) {
            blocks.addBlockReservation(item,sourceBlock);
          }
          else {
            LOG.warning("Could not add reservation block for source: "+sourceBlockId);
          }
        }
        else {
          LOG.warning("Could not add reservation block: "+id);
        }
        break;
      case 110:
        String trainId=decoder.readString();
        Segment train;
        if (item!=null) {
          if (trainId!=null) {
            // Trains are looked up by name in the controller's layout state, not in the block
            // collection.
            train=getContext().getLayoutState().getByName(trainId);
          }
          else {
            train=null;
          }
          // Unlike the neighbouring branches, a missing or unknown train id does not stop the
          // call: a null train is passed on as is.
          item.setAttachmentFlag(train,true);
        }
        else {
          LOG.warning("Could not remove track route items block: "+id);
        }
        break;
      case 104:
        // Reuses trainId from the branch above, because the switch shares one scope.
        trainId=decoder.readString();
        Segment trainToSplit;
        if (item!=null) {
          if (trainId!=null) {
            trainToSplit=getContext().getLayoutState().getByName(trainId);
          }
          else {
            trainToSplit=null;
          }
          if (trainToSplit!=null) {
            item.addAttachment(trainToSplit);
          }
          else {
            LOG.warning("Could not split train: "+trainId);
          }
        }
        else {
          LOG.warning("Could not split trains in block: "+id);
        }
        break;
      case 111:
        String locoId=decoder.readString();
        // The wagon index follows the loco id and is read even when the block is missing.
        int wagonIndex=decoder.readInt();
        if (item!=null) {
          Segment loco;
          if (locoId!=null) {
            loco=getContext().getLayoutState().getByName(locoId);
          }
          else {
            loco=null;
          }
          if (loco!=null) {
            // The loco and the index are handed together to the block.
            item.addAttachmentAt(loco,wagonIndex);
          }
          else {
            LOG.warning("Could not split train: "+locoId);
          }
        }
        else {
          LOG.warning("Could not split trains in block: "+id);
        }
        break;
      case 112:
        String locoId1=decoder.readString();
        String locoId2=decoder.readString();
        if (item!=null) {
          Segment loco1;
          Segment loco2;
          if (locoId1!=null) {
            loco1=getContext().getLayoutState().getByName(locoId1);
          }
          else {
            loco1=null;
          }
          if (locoId2!=null) {
            loco2=getContext().getLayoutState().getByName(locoId2);
          }
          else {
            loco2=null;
          }
          if (loco1!=null) {
            // Only the first train has to resolve; the second may be null when its id is absent or
            // unknown.
            item.swapAttachments(loco1,loco2);
          }
          else {
            LOG.warning("Could not join train '"+locoId1+"' with train '"+locoId2+"'");
          }
        }
        else {
          LOG.warning("Could not join trains in block: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Applies a booster message from the controller's layout model, dispatching by ordinal. Beyond
   * the shared add, remove and bulk-set branches, it forwards status and current-limit readings to
   * the collection.
   */
  private void processBooster(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    BoosterListener boosters=getContext().getLayoutModel();
    Block2 item;
    if (id!=null) {
      item=boosters.getByName(id);
    }
    else {
      item=null;
    }
    // subtypes are matched by their ordinal
    switch (subtype.ordinal()) {
      case 80:
        AccessoryProperty property=decoder.readEnum(AccessoryProperty.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          boosters.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of booster: "+id);
        }
        break;
      case 3:
        if (item!=null) {
          boosters.remove(item);
        }
        else {
          LOG.warning("Could not remove booster: "+id);
        }
        break;
      case 2: {
        // readBooster takes no lookup cache, unlike the block and lane decoders.
        Block2 newItem=decoder.readBooster(item,id);
        if (item!=newItem) {
          boosters.add(newItem);
        }
        break;
      }
      case 4: {
        int size=decoder.readCount();
        if (size>0) {
          List<Block2> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            // Without a cache, each bulk entry looks up the live collection directly.
            Block2 existingItem=boosters.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readBooster(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Booster '"+id+"' not available on server");
            }
            decoder.close();
          }
          boosters.filter(list);
        }
        else {
          boosters.clear();
        }
        break;
      }
      case 121:
        // The status uses the decoder's booster-specific reader rather than readEnum, and the
        // collection receives it through onStateChanged.
        BoosterStatus status=decoder.readBoosterStatus();
        if (item!=null) {
          boosters.onStateChanged(item,status);
        }
        else {
          LOG.warning("Could not set status '"+status+"' of booster: "+id);
        }
        break;
      case 122:
        // The current limits are decoded into a PowerReading, which the collection receives
        // through onModeChanged.
        PowerReading reading=decoder.readCurrentLimits();
        if (item!=null) {
          boosters.onModeChanged(item,reading);
        }
        else {
          LOG.warning("Could not set diagnostics '"+reading+"' of booster: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Applies a car message against the collection returned by getSettings. It covers the item
   * lifecycle plus driving commands: placement, speed, decoder step, direction, functions, running
   * total, control mode and the start, stop and finish calls.
   */
  private void processCar(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    TrackBlockHandler cars=getContext().getSettings();
    TrackBlock car;
    if (id!=null) {
      car=cars.getByName(id);
    }
    else {
      car=null;
    }
    switch (subtype) {
      case SET_PROPERTY:
        CarProperty property=decoder.readEnum(CarProperty.class);
        Object value=decoder.readChange(property);
        if (car!=null) {
          cars.addItemWith(car,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of caromotive: "+id);
        }
        break;
      case REMOVE:
        if (car!=null) {
          cars.remove(car);
        }
        else {
          LOG.warning("Could not remove car: "+id);
        }
        break;
      case ADD: {
        TrackBlock newItem=decoder.readCar(car,id);
        if (car!=newItem) {
          cars.add(newItem);
        }
        break;
      }
      case SET: {
        int size=decoder.readCount();
        if (size>0) {
          List<TrackBlock> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            TrackBlock existingItem=cars.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readCar(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Car '"+id+"' not available on server");
            }
            decoder.close();
          }
          cars.filter(list);
        }
        else {
          cars.clear();
        }
        break;
      }
      case CONFIGURATION:
        ControlInterface intf=decoder.readInterface();
        TrackPosition address=decoder.readTrackPosition();
        ConfigurationCommand cmd=decoder.readConfigurationCommand();
        if (car!=null) {
          // The collection receives the fields in the order car, interface, position, command,
          // which differs from the accessory branch.
          cars.attachTrainInfo(car,intf,address,cmd);
        }
        else {
          LOG.warning("Could not configure car: "+id);
        }
        break;
      case START:
        // The single boolean read for START goes to the two-argument setFlag; SET_FUNCTION below
        // uses the three-argument form with an index.
        boolean first=decoder.readBoolean();
        if (car!=null) {
          cars.setFlag(car,first);
        }
        else {
          LOG.warning("Could not start car: "+id);
        }
        break;
      case STOP:
        if (car!=null) {
          // STOP maps to clearBlock and FINISH to setBlock; neither reads any further field.
          cars.clearBlock(car);
        }
        else {
          LOG.warning("Could not stop car: "+id);
        }
        break;
      case FINISH:
        if (car!=null) {
          cars.setBlock(car);
        }
        else {
          LOG.warning("Could not finish car: "+id);
        }
        break;
      case SET_VEHICLE:
        // Size comes first and direction second; readDirectionOrNone is the reader for the
        // direction field here.
        int vehicleSize=decoder.readIntValue2();
        Direction forward=decoder.readDirectionOrNone();
        if (car!=null) {
          cars.setPlacement(car,vehicleSize,forward);
        }
        else {
          LOG.warning("Could not set car: "+id);
        }
        break;
      case SET_DESIRED_SPEED:
        float desiredSpeed=decoder.readFloatValue();
        if (car!=null) {
          // Only the desired speed comes from the message; NaN fills the second speed argument.
          cars.setSpeedRange(car,desiredSpeed,Float.NaN);
        }
        else {
          LOG.warning("Could not set speed: "+id);
        }
        break;
      case SET_DECODER_STEP:
        int decoderSpeed=decoder.readIntValue2();
        if (car!=null) {
          // The decoder step is an int read through readIntValue2, the same reader the vehicle
          // size uses.
          cars.setIndex(car,decoderSpeed);
        }
        else {
          LOG.warning("Could not set speed: "+id);
        }
        break;
      case SET_DIRECTION:
        Direction direction=decoder.readDirectionOrNone();
        if (car!=null) {
          // Cars use setDirectionOf, as locomotives and wagons do, while trains use setDirection.
          cars.setDirectionOf(car,direction);
        }
        else {
          LOG.warning("Could not set direction: "+id);
        }
        break;
      case SET_FUNCTIONS:
        BitVector functionsSet=decoder.readBitVector();
        if (car!=null) {
          // The whole function set arrives as a BitVector and replaces the target in one call.
          cars.setTarget(car,functionsSet);
        }
        else {
          LOG.warning("Could not set functions: "+id);
        }
        break;
      case SET_FUNCTION:
        // The function index is an unsigned byte, so it ranges from 0 to 255, and the enabled flag
        // follows it.
        int index=decoder.readUnsignedByte();
        boolean enabled=decoder.readBoolean();
        if (car!=null) {
          cars.setFlag(car,index,enabled);
        }
        else {
          LOG.warning("Could not set function: "+id);
        }
        break;
      case SET_TOTAL:
        // The total is a double and is followed by an unsigned long time; both are passed on
        // together.
        double total=decoder.readDouble();
        long time=decoder.readUnsignedLong();
        if (car!=null) {
          cars.setPosition(car,total,time);
        }
        else {
          LOG.warning("Could not set total: "+id);
        }
        break;
      case SET_CONTROL:
        ControlMode control=decoder.readControlMode();
        if (car!=null) {
          cars.setMode(car,control);
        }
        else {
          LOG.warning("Could not set control type: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Applies a car-route message to the collection returned by getCars. Only the property, remove,
   * add and bulk-set subtypes are handled; any other subtype reads nothing beyond the id.
   */
  private void processCarRoute(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    PlatformItems carRoutes=getContext().getCars();
    Platform item;
    if (id!=null) {
      item=carRoutes.getByName(id);
    }
    else {
      item=null;
    }
    switch (subtype) {
      case SET_PROPERTY:
        PropertyKey property=decoder.readEnum(PropertyKey.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          carRoutes.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of carRoute: "+id);
        }
        break;
      case REMOVE:
        if (item!=null) {
          carRoutes.remove(item);
        }
        else {
          LOG.warning("Could not remove carRoute: "+id);
        }
        break;
      case ADD: {
        // As in the other add branches, the decoded platform is added only when it is a different
        // object from the one found by id.
        Platform newItem=decoder.readPlatform(item,id);
        if (item!=newItem) {
          carRoutes.add(newItem);
        }
        break;
      }
      case SET: {
        int size=decoder.readCount();
        if (size>0) {
          List<Platform> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            Platform existingItem=carRoutes.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readPlatform(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Car route '"+id+"' not available on server");
            }
            decoder.close();
          }
          carRoutes.filter(list);
        }
        else {
          carRoutes.clear();
        }
        break;
      }
      default:
        break;
    }
  }
  /**
   * Applies a feedback message, dispatching by ordinal, to the RollingStock collection returned by
   * getTurntable. Besides the item lifecycle it sets a timed state, occupancy info or the wired
   * flag.
   */
  private void processFeedback(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    BlockManagerListener feedbacks=getContext().getTurntable();
    RollingStock item;
    if (id!=null) {
      item=feedbacks.getByName(id);
    }
    else {
      item=null;
    }
    // subtypes are matched by their ordinal
    switch (subtype.ordinal()) {
      case 80:
        ItemProperty property=decoder.readEnum(ItemProperty.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          feedbacks.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of feedback: "+id);
        }
        break;
      case 3:
        if (item!=null) {
          feedbacks.remove(item);
        }
        else {
          LOG.warning("Could not remove feedback: "+id);
        }
        break;
      case 2: {
        RollingStock newItem=decoder.readRollingStock(item,id);
        if (item!=newItem) {
          feedbacks.add(newItem);
        }
        break;
      }
      case 4: {
        int size=decoder.readCount();
        if (size>0) {
          List<RollingStock> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            RollingStock existingItem=feedbacks.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readRollingStock(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Feedback '"+id+"' not available on server");
            }
            decoder.close();
          }
          feedbacks.filter(list);
        }
        else {
          feedbacks.clear();
        }
        break;
      }
      case 95:
        // A timed value is decoded and stored as the feedback's state.
        TimedValue timedValue=decoder.readTimedValue();
        if (item!=null) {
          feedbacks.setState(item,timedValue);
        }
        else {
          LOG.warning("Could not set feedback state: "+id);
        }
        break;
      case 96:
        Occupancy occupancy=decoder.readOccupancy();
        if (item!=null) {
          // The decoded occupancy is handed to update on the collection.
          feedbacks.update(item,occupancy);
        }
        else {
          LOG.warning("Could not set feedback info: "+id);
        }
        break;
      case 97:
        boolean wired=decoder.readBoolean();
        if (item!=null) {
          // The wired flag is passed to setEnabled.
          feedbacks.setEnabled(item,wired);
        }
        else {
          LOG.warning("Could not set feedback wired: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Handles file requests against the controller's FileStore. No id is read: every branch starts
   * by reading a path. LOAD, STORE and DIR send a reply through the notifier, while OPEN and SAVE
   * only act on the store.
   */
  private void processFiles(MessageSubtype subtype) {
    FileStore store=getContext().getSchedule2();
    ChainedPath path;
    switch (subtype) {
      case OPEN:
        // OPEN maps to evict and SAVE to clear on the store, each with the path just read.
        store.evict(decoder.readPath());
        break;
      case SAVE:
        store.clear(decoder.readPath());
        break;
      case LOAD:
        path=decoder.readPath();
        byte[] fileData=store.read(path);
        // The bytes read from the store go back under the LOAD subtype together with the path, so
        // the client can match the reply to its request.
        notifier.sendFileData(path,MessageSubtype.LOAD,fileData);
        break;
      case STORE:
        path=decoder.readPath();
        fileData=decoder.readBytes();
        store.write(path,fileData);
        // After writing, a reply is sent under STORE with null data, which confirms the path
        // without echoing its content.
        notifier.sendFileData(path,MessageSubtype.STORE,null);
        break;
      case DIR:
        path=decoder.readPath();
        // The directory listing is built from the file the store maps the path to, and is sent
        // back as an immutable list of entries.
        ImmutableList2<FileEntry> entries=DirectoryLoader.readFile(store.fileFor(path));
        notifier.sendDirectory(path,entries);
        break;
      default:
        break;
    }
  }
  /**
   * Applies an interface message, dispatching by ordinal, to the collection returned by getPlan.
   * Besides the item lifecycle it sets a power state and forwards an identify request to the
   * interface itself.
   */
  private void processInterface(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    LocoEventListener interfaces=getContext().getPlan();
    ControlInterface item;
    if (id!=null) {
      item=interfaces.getByName(id);
    }
    else {
      item=null;
    }
    // subtypes are matched by their ordinal
    switch (subtype.ordinal()) {
      case 80:
        Property property=decoder.readEnum(Property.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          interfaces.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of interface: "+id);
        }
        break;
      case 3:
        if (item!=null) {
          interfaces.remove(item);
        }
        else {
          LOG.warning("Could not remove interface: "+id);
        }
        break;
      case 2: {
        ControlInterface newItem=decoder.readControlInterface(item,id);
        if (item!=newItem) {
          interfaces.add(newItem);
        }
        break;
      }
      case 4: {
        // This bulk branch has no zero-count check: with a count of 0 the loop does not run, and
        // filter receives an empty list instead of clear being called.
        int size=decoder.readCount();
        List<ControlInterface> list=ListFactory.newList(size);
        for (int i=0;i<size;i++) {
          id=decoder.readStringValue();
          ControlInterface existingItem=interfaces.getByName(id);
          boolean itemFound=decoder.readBoolean();
          if (itemFound) {
            list.add(decoder.readControlInterface(existingItem,id));
          }
          else if (existingItem!=null) {
            list.add(existingItem);
          }
          else {
            LOG.warning("Interface '"+id+"' not available on server");
          }
          decoder.close();
        }
        interfaces.filter(list);
        break;
      }
      case 119:
        // The power state uses the same IntValued readEnum form as the booster status, with
        // PowerState.UNKNOWN as the argument.
        PowerState status=(PowerState) decoder.readEnum((IntValued) PowerState.UNKNOWN);
        if (item!=null) {
          interfaces.assignState(item,status);
        }
        else {
          LOG.warning("Could not set status '"+status+"' of interface: "+id);
        }
        break;
      case 70:
        ElementId element=decoder.readId();
        boolean identify=decoder.readBoolean();
        if (item!=null) {
          // The element id and the identify flag go straight to the interface object, not through
          // the collection.
          item.setAddress(element,identify);
        }
        else {
          LOG.warning("Could not identify '"+element+"' of interface: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Applies an intersection message, dispatching by ordinal, to the ControlState collection
   * returned by getBlocks. Besides the item lifecycle it sets an IntersectionState.
   */
  private void processIntersection(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    SignalListener2 intersections=getContext().getBlocks();
    ControlState item;
    if (id!=null) {
      item=intersections.getByName(id);
    }
    else {
      item=null;
    }
    // subtypes are matched by their ordinal
    switch (subtype.ordinal()) {
      case 80:
        SignalProperty property=decoder.readEnum(SignalProperty.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          intersections.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of intersection: "+id);
        }
        break;
      case 3:
        if (item!=null) {
          intersections.remove(item);
        }
        else {
          LOG.warning("Could not remove intersection: "+id);
        }
        break;
      case 2: {
        ControlState newItem=decoder.readControlState(item,id);
        if (item!=newItem) {
          intersections.add(newItem);
        }
        break;
      }
      case 4: {
        int size=decoder.readCount();
        if (size>0) {
          List<ControlState> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            ControlState existingItem=intersections.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readControlState(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Intersection '"+id+"' not available on server");
            }
            decoder.close();
          }
          intersections.filter(list);
        }
        else {
          intersections.clear();
        }
        break;
      }
      case 92:
        // Decoded through the IntValued readEnum form, with IntersectionState.UNKNOWN as the
        // argument, and then cast back.
        IntersectionState state=(IntersectionState) decoder.readEnum((IntValued) IntersectionState.UNKNOWN);
        if (item!=null) {
          intersections.setState(item,state);
        }
        else {
          LOG.warning("Could not change to state '"+state+"' of intersection: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Applies a lane message, dispatching by ordinal, to the Target collection returned by
   * getCrossings. Bulk-set builds a NamedItemCache as the block handler does, and two extra
   * branches forward car locations and wait spans.
   */
  private void processLane(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    RouteListener lanes=getContext().getCrossings();
    Target item;
    if (id!=null) {
      item=lanes.getByName(id);
    }
    else {
      item=null;
    }
    // subtypes are matched by their ordinal
    switch (subtype.ordinal()) {
      case 80:
        SegmentProperty property=decoder.readEnum(SegmentProperty.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          lanes.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of lane: "+id);
        }
        break;
      case 3:
        if (item!=null) {
          lanes.remove(item);
        }
        else {
          LOG.warning("Could not remove lane: "+id);
        }
        break;
      case 2: {
        Target newItem=decoder.readLane(item,id,null);
        if (item!=newItem) {
          lanes.add(newItem);
        }
        break;
      }
      case 4: {
        int size=decoder.readCount();
        if (size>0) {
          // The cache is built over the current lanes and passed to readLane for each entry, like
          // the block bulk branch.
          NamedItemCache lookup=NamedItemCache.of(lanes);
          List<Target> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            Target existingItem=(Target)lookup.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readLane(existingItem,id,lookup));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Lane '"+id+"' not available on server");
            }
            decoder.close();
          }
          lanes.filter(list);
        }
        else {
          lanes.clear();
        }
        break;
      }
      case 114:
        // Car locations are decoded into a CarList and handed to onCars for the lane.
        CarList cars=decoder.readCarLocations();
        if (item!=null) {
          lanes.onCars(item,cars);
        }
        else {
          LOG.warning("Could not change cars for lane: "+id);
        }
        break;
      case 115:
        // Wait spans are decoded as a SpanSet and handed to onWaits.
        SpanSet waits=decoder.readSpans();
        if (item!=null) {
          lanes.onWaits(item,waits);
        }
        else {
          LOG.warning("Could not change waits for lane: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Applies a locomotive message to the collection returned by getSensors. It covers the item
   * lifecycle, configuration and driving commands, plus SET_TRAIN, RELEASE and running-total
   * updates.
   */
  private void processLocomotive(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    CarUpdateListener locomotives=getContext().getSensors();
    Locomotive2 item;
    if (id!=null) {
      item=locomotives.getByName(id);
    }
    else {
      item=null;
    }
    switch (subtype) {
      case SET_PROPERTY:
        LocomotiveProperty property=decoder.readEnum(LocomotiveProperty.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          locomotives.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of locomotive: "+id);
        }
        break;
      case REMOVE:
        if (item!=null) {
          locomotives.remove(item);
        }
        else {
          LOG.warning("Could not remove locomotive: "+id);
        }
        break;
      case ADD: {
        Locomotive2 newItem=decoder.readLocomotive(item,id);
        if (item!=newItem) {
          locomotives.add(newItem);
        }
        break;
      }
      case SET: {
        int size=decoder.readCount();
        if (size>0) {
          List<Locomotive2> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            Locomotive2 existingItem=locomotives.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readLocomotive(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Loc '"+id+"' not available on server");
            }
            decoder.close();
          }
          locomotives.filter(list);
        }
        else {
          locomotives.clear();
        }
        break;
      }
      case CONFIGURATION:
        ControlInterface intf=decoder.readInterface();
        TrackPosition address=decoder.readTrackPosition();
        ConfigurationCommand cmd=decoder.readConfigurationCommand();
        if (item!=null) {
          // Like the car branch, the collection receives the item first and then interface,
          // position and command.
          locomotives.attachTrainInfo(item,intf,address,cmd);
        }
        else {
          LOG.warning("Could not configure locomotive: "+id);
        }
        break;
      case SET_VEHICLE:
        int vehicleSize=decoder.readIntValue2();
        Direction direction=decoder.readDirectionOrNone();
        if (item!=null) {
          locomotives.setPlacement(item,vehicleSize,direction);
        }
        else {
          LOG.warning("Could not set locomotive: "+id);
        }
        break;
      case SET_DESIRED_SPEED:
        float desiredSpeed=decoder.readFloatValue();
        if (item!=null) {
          // The locomotive speed goes to onCarSpeed, with NaN again filling the second speed
          // argument.
          locomotives.onCarSpeed(item,desiredSpeed,Float.NaN);
        }
        else {
          LOG.warning("Could not set speed: "+id);
        }
        break;
      case SET_DECODER_STEP:
        int decoderSpeed=decoder.readIntValue2();
        if (item!=null) {
          locomotives.setIndex(item,decoderSpeed);
        }
        else {
          LOG.warning("Could not set speed: "+id);
        }
        break;
      case SET_DIRECTION:
        direction=decoder.readDirectionOrNone();
        if (item!=null) {
          locomotives.setDirectionOf(item,direction);
        }
        else {
          LOG.warning("Could not set direction: "+id);
        }
        break;
      case SET_FUNCTIONS:
        BitVector functionsSet=decoder.readBitVector();
        if (item!=null) {
          locomotives.setTarget(item,functionsSet);
        }
        else {
          LOG.warning("Could not set functions: "+id);
        }
        break;
      case SET_FUNCTION:
        int index=decoder.readUnsignedByte();
        boolean enabled=decoder.readBoolean();
        if (item!=null) {
          locomotives.setFlag(item,index,enabled);
        }
        else {
          LOG.warning("Could not set function: "+id);
        }
        break;
      case SET_TRAIN:
        if (item!=null) {
          // SET_TRAIN maps to onCarUpdated and RELEASE to attach; neither reads any field beyond
          // the id.
          locomotives.onCarUpdated(item);
        }
        else {
          LOG.warning("Could not assure train: "+id);
        }
        break;
      case RELEASE:
        if (item!=null) {
          locomotives.attach(item);
        }
        else {
          LOG.warning("Could not release locomotive: "+id);
        }
        break;
      case SET_TOTAL:
        double total=decoder.readDouble();
        long time=decoder.readUnsignedLong();
        if (item!=null) {
          // The total and time are read in the same order as for cars but are passed to
          // onCarDistance.
          locomotives.onCarDistance(item,total,time);
        }
        else {
          LOG.warning("Could not set total: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Applies a station message, dispatching by ordinal, to the Train collection returned by
   * getLaneList. Besides the item lifecycle it binds a StationState to the item.
   */
  private void processStation(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    RouteListener2 stations=getContext().getLaneList();
    Train item;
    if (id!=null) {
      item=stations.getByName(id);
    }
    else {
      item=null;
    }
    // subtypes are matched by their ordinal
    switch (subtype.ordinal()) {
      case 80:
        StationProperty property=decoder.readEnum(StationProperty.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          stations.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of station: "+id);
        }
        break;
      case 3:
        if (item!=null) {
          stations.remove(item);
        }
        else {
          LOG.warning("Could not remove station: "+id);
        }
        break;
      case 2: {
        Train newItem=decoder.readTrain(item,id);
        if (item!=newItem) {
          stations.add(newItem);
        }
        break;
      }
      case 4: {
        int size=decoder.readCount();
        if (size>0) {
          List<Train> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            Train existingItem=stations.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readTrain(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Station '"+id+"' not available on server");
            }
            decoder.close();
          }
          stations.filter(list);
        }
        else {
          stations.clear();
        }
        break;
      }
      case 92:
        // Decoded through the IntValued readEnum form, with StationState.UNKNOWN as the argument.
        StationState state=(StationState) decoder.readEnum((IntValued) StationState.UNKNOWN);
        if (item!=null) {
          stations.bind(item,state);
        }
        else {
          LOG.warning("Could not change to state '"+state+"' of station: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Applies a track-route message, dispatching by ordinal, to the Block3 collection returned by
   * getRouteState. Besides the item lifecycle it toggles a route's active flag.
   */
  private void processTrackRoute(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    WiredListener trackRoutes=getContext().getRouteState();
    Block3 item;
    if (id!=null) {
      item=trackRoutes.getByName(id);
    }
    else {
      item=null;
    }
    // subtypes are matched by their ordinal
    switch (subtype.ordinal()) {
      case 80:
        ItemProperty2 property=decoder.readEnum(ItemProperty2.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          trackRoutes.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of trackRoute: "+id);
        }
        break;
      case 3:
        if (item!=null) {
          trackRoutes.remove(item);
        }
        else {
          LOG.warning("Could not remove trackRoute: "+id);
        }
        break;
      case 2: {
        Block3 newItem=decoder.readTrackRoute(item,id);
        if (item!=newItem) {
          trackRoutes.add(newItem);
        }
        break;
      }
      case 4: {
        int size=decoder.readCount();
        if (size>0) {
          List<Block3> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            Block3 existingItem=trackRoutes.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readTrackRoute(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Track route '"+id+"' not available on server");
            }
            decoder.close();
          }
          trackRoutes.filter(list);
        }
        else {
          trackRoutes.clear();
        }
        break;
      }
      case 116:
        boolean activate=decoder.readBoolean();
        if (item!=null) {
          // Activation goes to the route object itself rather than through the collection.
          item.setActive(activate);
        }
        else {
          LOG.warning("Could not set track route: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Applies a train message, dispatching by ordinal, to the Segment collection returned by
   * getLayoutState. Beyond the item lifecycle and the speed, direction, start, stop, finish and
   * control-mode commands, most branches read a block reference and pass it to applyBlockChange
   * with a BlockChangeType chosen by the branch.
   */
  private void processTrain(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    TrackListener2 trains=getContext().getLayoutState();
    Segment item;
    if (id!=null) {
      item=trains.getByName(id);
    }
    else {
      item=null;
    }
    // subtypes are matched by their ordinal
    switch (subtype.ordinal()) {
      case 80:
        PropertyKey2 property=decoder.readEnum(PropertyKey2.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          trains.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of train: "+id);
        }
        break;
      case 3:
        if (item!=null) {
          trains.remove(item);
        }
        else {
          LOG.warning("Could not remove train: "+id);
        }
        break;
      case 2: {
        Segment newItem=decoder.readSegment(item,id);
        if (item!=newItem) {
          trains.add(newItem);
        }
        break;
      }
      case 4: {
        int size=decoder.readCount();
        if (size>0) {
          List<Segment> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            Segment existingItem=trains.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readSegment(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Train '"+id+"' not available on server");
            }
            decoder.close();
          }
          trains.filter(list);
        }
        else {
          trains.clear();
        }
        break;
      }
      case 83:
        float desiredSpeed=decoder.readFloatValue();
        if (item!=null) {
          // Same speed convention as cars: the desired speed from the message and NaN as the
          // second argument.
          trains.setSpeedRange(item,desiredSpeed,Float.NaN);
        }
        else {
          LOG.warning("Could not set speed: "+id);
        }
        break;
      case 84:
        Direction direction=decoder.readDirectionOrNone();
        if (item!=null) {
          trains.setDirection(item,direction);
        }
        else {
          LOG.warning("Could not set direction: "+id);
        }
        break;
      case 65:
        boolean first=decoder.readBoolean();
        if (item!=null) {
          // The boolean read here is passed to setStart together with the train.
          trains.setStart(item,first);
        }
        else {
          LOG.warning("Could not start train: "+id);
        }
        break;
      case 66:
        if (item!=null) {
          trains.stopTrain(item);
        }
        else {
          LOG.warning("Could not stop train: "+id);
        }
        break;
      case 67:
        if (item!=null) {
          trains.finishTrain(item);
        }
        else {
          LOG.warning("Could not finish train: "+id);
        }
        break;
      case 74:
        // The block reference is read before the train is checked, so it is always consumed. A
        // missing or unknown block id yields null, which is still passed to applyBlockChange.
        Block blockToAddRelease=getBlockFromTag();
        if (item!=null) {
          trains.applyBlockChange(item,BlockChangeType.ADD_RELEASE,blockToAddRelease);
        }
        else {
          LOG.warning("Could not add release train: "+id);
        }
        break;
      case 76:
        Block blockToRemoveRelease=getBlockFromTag();
        if (item!=null) {
          trains.applyBlockChange(item,BlockChangeType.REMOVE_RELEASE,blockToRemoveRelease);
        }
        else {
          LOG.warning("Could not remove release train: "+id);
        }
        break;
      case 73:
        Block blockToAdd=getBlockFromTag();
        if (item!=null) {
          trains.applyBlockChange(item,BlockChangeType.ADD_RESERVATION,blockToAdd);
        }
        else {
          LOG.warning("Could not add reservation train: "+id);
        }
        break;
      case 75:
        Block blockToRemove=getBlockFromTag();
        if (item!=null) {
          trains.applyBlockChange(item,BlockChangeType.REMOVE_RESERVATION,blockToRemove);
        }
        else {
          LOG.warning("Could not remove reservation train: "+id);
        }
        break;
      case 72:
        Block blockToSet=getBlockFromTag();
        if (item!=null) {
          trains.applyBlockChange(item,BlockChangeType.SET_TO,blockToSet);
        }
        else {
          LOG.warning("Could not set train: "+id);
        }
        break;
      case 79:
        // The block comes first on the wire and the shunting flag second. Example: a flag of true
        // routes with SHUNT_TO, and false routes with ROUTE_TO, to the same block.
        Block blockToRouteTo=getBlockFromTag();
        boolean useShunting=decoder.readBoolean();
        if (item!=null) {
          BlockChangeType changeType;
          if (useShunting) {
            changeType=BlockChangeType.SHUNT_TO;
          }
          else {
            changeType=BlockChangeType.ROUTE_TO;
          }
          trains.applyBlockChange(item,changeType,blockToRouteTo);
        }
        else {
          LOG.warning("Could not route locomotive: "+id);
        }
        break;
      case 77:
        Block blockToRemoveFrom=getBlockFromTag();
        if (item!=null) {
          trains.applyBlockChange(item,BlockChangeType.REMOVE_BLOCK,blockToRemoveFrom);
        }
        else {
          LOG.warning("Could not remove block train: "+id);
        }
        break;
      case 87:
        ControlMode control=decoder.readControlMode();
        if (item!=null) {
          // The decoded control mode goes to setControlMode on the collection, the same reader the
          // car branch uses.
          trains.setControlMode(item,control);
        }
        else {
          LOG.warning("Could not set control type: "+id);
        }
        break;
      case 89:
        // A whole BlockReservation is decoded and set on the train in one call.
        BlockReservation blocks=decoder.readBlockReservation();
        if (item!=null) {
          trains.setBlocks(item,blocks);
        }
        else {
          LOG.warning("Could not set blocks of train: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Applies a train-route message to the Vehicle collection returned by getTurnouts. Only the
   * property, remove, add and bulk-set subtypes are handled.
   */
  private void processTrainRoute(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    RouteHost trainRoutes=getContext().getTurnouts();
    Vehicle item;
    if (id!=null) {
      item=trainRoutes.getByName(id);
    }
    else {
      item=null;
    }
    switch (subtype) {
      case SET_PROPERTY:
        TrainProperty property=decoder.readEnum(TrainProperty.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          trainRoutes.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of trainRoute: "+id);
        }
        break;
      case REMOVE:
        if (item!=null) {
          trainRoutes.remove(item);
        }
        else {
          LOG.warning("Could not remove trainRoute: "+id);
        }
        break;
      case ADD: {
        Vehicle newItem=decoder.readVehicle(item,id);
        if (item!=newItem) {
          trainRoutes.add(newItem);
        }
        break;
      }
      case SET: {
        int size=decoder.readCount();
        if (size>0) {
          List<Vehicle> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            Vehicle existingItem=trainRoutes.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readVehicle(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Train route '"+id+"' not available on server");
            }
            decoder.close();
          }
          trainRoutes.filter(list);
        }
        else {
          trainRoutes.clear();
        }
        break;
      }
      default:
        break;
    }
  }
  /**
   * Applies a train-type message to the Vehicle2 collection returned by getLocomotives. Only the
   * property, remove, add and bulk-set subtypes are handled.
   */
  private void processTrainType(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    RouteHost2 trainTypes=getContext().getLocomotives();
    Vehicle2 item;
    if (id!=null) {
      item=trainTypes.getByName(id);
    }
    else {
      item=null;
    }
    switch (subtype) {
      case SET_PROPERTY:
        Attribute property=decoder.readEnum(Attribute.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          trainTypes.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of trainType: "+id);
        }
        break;
      case REMOVE:
        if (item!=null) {
          trainTypes.remove(item);
        }
        else {
          LOG.warning("Could not remove trainType: "+id);
        }
        break;
      case ADD: {
        Vehicle2 newItem=decoder.readTrainTypeItem(item,id);
        if (item!=newItem) {
          trainTypes.add(newItem);
        }
        break;
      }
      case SET: {
        int size=decoder.readCount();
        if (size>0) {
          List<Vehicle2> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            Vehicle2 existingItem=trainTypes.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readTrainTypeItem(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Train type '"+id+"' not available on server");
            }
            decoder.close();
          }
          trainTypes.filter(list);
        }
        else {
          trainTypes.clear();
        }
        break;
      }
      default:
        break;
    }
  }
  /**
   * Applies a wagon message to the collection returned by getSwitches. It has the same driving
   * branches as locomotives except desired speed, running total and release, which fall to the
   * default and are ignored.
   */
  private void processWagon(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    WagonObserver wagons=getContext().getSwitches();
    Wagon item;
    if (id!=null) {
      item=wagons.getByName(id);
    }
    else {
      item=null;
    }
    switch (subtype) {
      case SET_PROPERTY:
        WagonProperty property=decoder.readEnum(WagonProperty.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          wagons.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of wagon: "+id);
        }
        break;
      case REMOVE:
        if (item!=null) {
          wagons.remove(item);
        }
        else {
          LOG.warning("Could not remove wagon: "+id);
        }
        break;
      case ADD: {
        Wagon newItem=decoder.readWagon(item,id);
        if (item!=newItem) {
          wagons.add(newItem);
        }
        break;
      }
      case SET: {
        int size=decoder.readCount();
        if (size>0) {
          List<Wagon> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            Wagon existingItem=wagons.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readWagon(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Wagon '"+id+"' not available on server");
            }
            decoder.close();
          }
          wagons.filter(list);
        }
        else {
          wagons.clear();
        }
        break;
      }
      case CONFIGURATION:
        ControlInterface intf=decoder.readInterface();
        TrackPosition address=decoder.readTrackPosition();
        ConfigurationCommand cmd=decoder.readConfigurationCommand();
        if (item!=null) {
          wagons.attachTrainInfo(item,intf,address,cmd);
        }
        else {
          LOG.warning("Could not configure wagon: "+id);
        }
        break;
      case SET_VEHICLE:
        int vehicleSize=decoder.readIntValue2();
        Direction direction=decoder.readDirectionOrNone();
        if (item!=null) {
          wagons.setPlacement(item,vehicleSize,direction);
        }
        else {
          LOG.warning("Could not set wagon: "+id);
        }
        break;
      case SET_DECODER_STEP:
        int decoderSpeed=decoder.readIntValue2();
        if (item!=null) {
          wagons.setIndex(item,decoderSpeed);
        }
        else {
          LOG.warning("Could not set speed: "+id);
        }
        break;
      case SET_DIRECTION:
        direction=decoder.readDirectionOrNone();
        if (item!=null) {
          wagons.setDirectionOf(item,direction);
        }
        else {
          LOG.warning("Could not set direction: "+id);
        }
        break;
      case SET_FUNCTIONS:
        BitVector functionsSet=decoder.readBitVector();
        if (item!=null) {
          wagons.setTarget(item,functionsSet);
        }
        else {
          LOG.warning("Could not set functions: "+id);
        }
        break;
      case SET_FUNCTION:
        int index=decoder.readUnsignedByte();
        boolean enabled=decoder.readBoolean();
        if (item!=null) {
          wagons.setFlag(item,index,enabled);
        }
        else {
          LOG.warning("Could not set function: "+id);
        }
        break;
      case SET_TRAIN:
        if (item!=null) {
          // For wagons, SET_TRAIN maps to attach on the collection, which for locomotives is the
          // RELEASE mapping.
          wagons.attach(item);
        }
        else {
          LOG.warning("Could not assure train: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Applies an event-action message to the Route collection returned by getConnections. START and
   * STOP attach or detach a speed source read from the stream, and FINISH resets the action.
   */
  private void processAction(MessageSubtype subtype) throws IOException {
    String id=decoder.readString();
    ElementListener actions=getContext().getConnections();
    Route item;
    if (id!=null) {
      item=actions.getByName(id);
    }
    else {
      item=null;
    }
    switch (subtype) {
      case SET_PROPERTY:
        BlockProperty property=decoder.readEnum(BlockProperty.class);
        Object value=decoder.readChange(property);
        if (item!=null) {
          actions.addItemWith(item,property,value);
        }
        else {
          LOG.warning("Could not set '"+property+"' of action: "+id);
        }
        break;
      case REMOVE:
        if (item!=null) {
          actions.remove(item);
        }
        else {
          LOG.warning("Could not remove action: "+id);
        }
        break;
      case ADD: {
        Route newItem=decoder.readAction(item,id);
        if (item!=newItem) {
          actions.add(newItem);
        }
        break;
      }
      case SET: {
        int size=decoder.readCount();
        if (size>0) {
          List<Route> list=ListFactory.newList(size);
          for (int i=0;i<size;i++) {
            id=decoder.readStringValue();
            Route existingItem=actions.getByName(id);
            boolean itemFound=decoder.readBoolean();
            if (itemFound) {
              list.add(decoder.readAction(existingItem,id));
            }
            else if (existingItem!=null) {
              list.add(existingItem);
            }
            else {
              LOG.warning("Event action '"+id+"' not available on server");
            }
            decoder.close();
          }
          actions.filter(list);
        }
        else {
          actions.clear();
        }
        break;
      }
      case START:
        if (item!=null) {
          // The item reference is read only when the action exists, and is cast to SpeedSource. A
          // reference of another type throws ClassCastException, which handleMessage logs.
          item.attachSpeedSource((SpeedSource) decoder.readItemReference());
        }
        else {
          LOG.warning("Could not start action: "+id);
        }
        break;
      case STOP:
        if (item!=null) {
          item.detachSpeedSource((SpeedSource) decoder.readItemReference());
        }
        else {
          LOG.warning("Could not stop action: "+id);
        }
        break;
      case FINISH:
        if (item!=null) {
          // FINISH calls reset on the action and reads nothing more.
          item.reset();
        }
        else {
          LOG.warning("Could not stop all for action: "+id);
        }
        break;
      default:
        break;
    }
  }
  /**
   * Only PAUSE is handled; it reads one boolean and applies it to the whole controller.
   */
  private void processControl(MessageSubtype subtype) {
    BaseController context=getContext();
    switch (subtype) {
      case PAUSE:
        boolean pause=decoder.readBoolean();
        context.applyPaused(pause);
        break;
      default:
        break;
    }
  }
  /**
   * Controls the clock returned by getTrackState. It can pause it, set its time from an int, or
   * replace its configuration.
   */
  private void processTime(MessageSubtype subtype) {
    ClockSource clock=getContext().getTrackState();
    switch (subtype) {
      case PAUSE:
        boolean paused=decoder.readBoolean();
        clock.updatePaused(paused);
        break;
      case SET_TIME:
        // The time arrives through readIntValue, a different reader from the readIntValue2 used
        // for vehicle sizes.
        int value=decoder.readIntValue();
        clock.setTimeValue(value);
        break;
      case SET_CONFIG:
        clock.setConfig(decoder.readTimeConfig());
        break;
      default:
        break;
    }
  }
  private void processSettings(MessageSubtype subtype) throws IOException {
    // the id is read but not used for settings
    decoder.readString();
    BaseController context=getContext();
    switch (subtype) {
      case SET_PROPERTY:
        DisplayType property=decoder.readEnum(DisplayType.class);
        Object value=decoder.readChange(property);
        // Each setting is a DisplayType key with a value decoded for that key, and is applied on
        // the controller.
        context.applySetting(property,value);
        break;
      default:
        break;
    }
  }
  /**
   * The NONE subtype carries the client's peer info. It is stored for getInfo and starts the
   * notifier, which from then on lets sendIfConnected pass messages.
   */
  private void processNetwork(MessageSubtype subtype) {
    switch (subtype) {
      case NONE:
        // The chained assignment stores the value in the volatile field and keeps a local copy for
        // the call that follows.
        PeerInfo info=controller=decoder.readNetworkInfo();
        notifier.start(info);
        // the views, as InfoServer.refreshView (refresh() would switch every interface OFFLINE)
        getContext().notifyListeners();
        break;
      default:
        break;
    }
  }
  /**
   * Answers port queries. Each branch reads one option flag, passes it to the lookup and echoes it
   * in the reply, so the client can tell which variant of its request was answered.
   */
  private void processPorts(MessageSubtype subtype) {
    CommunicationSource ports=getContext().getSettingsHolder();
    switch (subtype) {
      case SERIAL: {
        boolean option=decoder.readBoolean();
        // Serial ports are listed from the settings holder and sent back through the notifier.
        ImmutableList2<PortInfo> serialPorts=ports.getSerial(option);
        notifier.sendSerialInterfaces(option,serialPorts);
        break;
      }
      case NETWORK_INTF: {
        boolean option=decoder.readBoolean();
        ImmutableList2<ServiceInfo> networkInterfaces=ports.getAccessories(option);
        notifier.sendNetworkInterfaces(option,networkInterfaces);
        break;
      }
      default:
        break;
    }
  }
  /**
   * Forwards measurement traffic to the AccessoryListener returned by getBlockState. SET_PROPERTY
   * carries a vehicle type and a measurement. The other branches first resolve a measurement
   * device through getDevice and log when it cannot be found.
   */
  private void processMeasurements(MessageSubtype subtype) {
    AccessoryListener listener=getContext().getBlockState();
    switch (subtype) {
      case SET_PROPERTY:
        VehicleType state=(VehicleType)decoder.readEnum((IntValued) VehicleType.UNKNOWN);
        // The vehicle type was read on the line above, so the measurement read here follows it on
        // the wire.
        listener.setState(state,decoder.readMeasurement());
        break;
      case STOP:
        DeviceEntry entry=getDevice();
        if (entry!=null) {
          listener.onRemoved(entry);
        }
        else {
          LOG.warning("Could not stop device");
        }
        break;
      case SET_CONFIG:
        entry=getDevice();
        if (entry!=null) {
          listener.onUpdated(entry);
        }
        else {
          LOG.warning("Could not config device");
        }
        break;
      case SET_INFO:
        entry=getDevice();
        if (entry!=null) {
          // Java evaluates arguments left to right, so the float is read before the string,
          // matching their order on the wire.
          listener.onValueChanged(entry,decoder.readFloat(),decoder.readString());
        }
        else {
          LOG.warning("Could not set text for device");
        }
        break;
      default:
        break;
    }
  }
  /**
   * Reads an interface and a device index, and returns the device at that index in the interface's
   * measurement list. The index is consumed even when the interface is null, which keeps later
   * reads aligned.
   */
  private DeviceEntry getDevice() {
    ControlInterface intf=decoder.readInterface();
    int deviceIndex=decoder.readIntValue();
    DeviceEntry device;
    if (intf!=null) {
      // The index is used as given; an index outside the list fails inside get, and handleMessage
      // logs that failure.
      device=intf.getMeasurementDevices().get(deviceIndex);
    }
    else {
      device=null;
    }
    return device;
  }
  /**
   * Reads an optional block name and resolves it in the timetable collection that processBlock
   * also uses. It returns null both for an absent id and for an unknown name.
   */
  private Block getBlockFromTag() {
    String blockId=decoder.readString();
    if (blockId==null) {
      return null;
    }
    return getContext().getTimetable().getByName(blockId);
  }
  /**
   * Returns null until the client's NETWORK message has been handled.
   */
  @Override
  public PeerInfo getInfo() {
    return controller;
  }
  /**
   * Turns a switchboard payload into a Reader and parses it as XML. NONE carries raw chars, and
   * COMPRESSED carries deflated bytes that decode as UTF-16 text. Any other subtype returns
   * without parsing.
   */
  public void parseRequest(MessageSubtype subtype) throws IOException {
    Reader reader;
    switch (subtype) {
      case NONE:
        char[] parseArray=decoder.readChars();
        reader=new CharArrayReader(parseArray);
        break;
      case COMPRESSED:
        byte[] bytes=decoder.readBytes();
        // InflaterInputStream expects zlib-wrapped deflate data, and the inflated bytes are
        // decoded with the UTF-16 charset from Utf16Charsets.
        reader=new InputStreamReader(new InflaterInputStream(new ByteArrayInputStream(bytes)),Utf16Charsets.UTF_16);
        break;
      default:
        return;
    }
    parseXml(reader);
  }
  /**
   * Enqueues the message on the writer instead of writing it directly to the socket.
   */
  final void sendMessage(BinaryMessage msg) {
    output.enqueue(msg);
  }
  /**
   * Parses switchboard XML with a SAX reader whose content handler feeds the controller's route
   * source. On success it logs at fine level and returns. SAX and configuration errors print a
   * stack trace and are logged with the host address, while an IOException from the reader
   * propagates to the caller.
   */
  public void parseXml(Reader reader) throws IOException {
    RouteSource routes=getContext().getSignal();
    SAXParserFactory spf=SAXParserFactory.newInstance();
    // The parser is neither namespace-aware nor validating.
    spf.setNamespaceAware(false);
    spf.setValidating(false);
    Exception ex=null;
    try {
      // the boards come from a client, so external entities and DTDs are not loaded
      spf.setFeature("http://xml.org/sax/features/external-general-entities",false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
      SAXParser parser=spf.newSAXParser();
      XMLReader reader2=parser.getXMLReader();
      // LayoutHandler2 receives the parse events and builds into the route source from getSignal.
      reader2.setContentHandler(new LayoutHandler2(routes));
      reader2.parse(new InputSource(reader));
      LOG.fine("Boards parsed on server");
      // The early return keeps the success path away from logError below.
      return;
    }
    catch (SAXException ex2) {
      ex=ex2;
      ex.printStackTrace();
    }
    catch (ParserConfigurationException ex3) {
      ex=ex3;
      ex.printStackTrace();
    }
    // Reached only through one of the two catch blocks, so ex is always set here.
    logError(ex);
  }
  /**
   * Messages offered before the notifier has started are dropped, not queued.
   */
  public void sendIfConnected(BinaryMessage msg) {
    if (notifier.isStarted()) {
      sendMessage(msg);
    }
  }
  /**
   * Tears down the connection. The client is removed from the server, the close category is sent
   * while the writer is still open, then the writer is closed, the worker interrupted, and finally
   * the socket and decoder closed. An IOException from the last two steps is only logged.
   */
  public void close() {
    context.removeClient(this);
    // Sent before output.close, since after that call the writer is closed.
    notifier.sendCategory(MessageCategory.SERVER_CLOSED);
    output.close();
    worker.interrupt();
    try {
      // If socket.close throws, decoder.close is skipped, because both calls sit in one try block.
      socket.close();
      decoder.close();
    }
    catch (IOException ex) {
      logError(ex);
    }
  }
  /**
   * Fetches the controller from the server on every call instead of keeping a reference; the
   * constructor does the same.
   */
  BaseController getContext() {
    return context.getController();
  }
  /**
   * Reads and handles one message, returning true when the read succeeded. Failures inside
   * handling are already caught in handleMessage, so false comes only from a failed read: a socket
   * error or end of stream means the client disconnected, and any other IOException is logged as
   * severe.
   */
  boolean receive() {
    try {
      Message msg;
      // Locking on the decoder keeps reading and handling of one message together, so no other
      // code that holds the same lock can use the decoder's cursor partway through a message.
      synchronized (decoder) {
        msg = input.readMessage();
        handleMessage(msg);
      }
      return true;
    }
    catch (SocketException ex) {
      // A socket exception and end of stream are both treated as the client ending the connection
      // and logged at info level.
      LOG.info("Client stopped the connection");
    }
    catch (EOFException ex) {
      LOG.info("Client stopped the connection");
    }
    catch (IOException ex) {
      LOG.severe("Reading error: "+ex);
    }
    // Every failed read ends here with false.
    return false;
  }
}
