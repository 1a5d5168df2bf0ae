package app.convert;

import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.control.Status;
import app.railway.control.AccessoryState;
import app.railway.control.AddressChain;
import app.railway.control.Car;
import app.railway.control.CarType;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.CrossingState;
import app.railway.control.CrossingType;
import app.railway.control.DecouplerState;
import app.railway.control.DecouplerType;
import app.railway.control.FunctionCatalog;
import app.railway.control.InterlockingService;
import app.railway.control.ItemCollection;
import app.railway.control.ItemType;
import app.railway.control.AccessoryState2;
import app.railway.control.AccessoryState3;
import app.railway.control.Address2;
import app.railway.control.Aspect2;
import app.railway.control.Locomotive;
import app.railway.control.LightType;
import app.railway.control.LocomotiveType;
import app.railway.control.Measurable;
import app.railway.control.RelayType;
import app.railway.control.Segment;
import app.railway.control.Signal;
import app.railway.control.SignalAspect;
import accessory.SignalItem;
import app.railway.control.SoundState;
import app.railway.control.StateValue;
import app.railway.control.TaskHolder;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.railway.control.VehicleType;
import app.railway.control.WagonType;
import train.net.protocol.Address;
import train.net.protocol.DccAddress;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.MfxAddress;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.MultiAddress;
import train.net.protocol.ProtocolAddress;
import train.net.protocol.ProtocolChecks;
import train.net.protocol.SelectrixAddress;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.ListFactory;
import app.util.Values;
import app.attrs.Attribute;
import app.attrs.AttributeList;

import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Conversion methods between layout objects and their protocol codes and texts
 */
final class Converters
{
  private static final Logger logger = Logger.getLogger(Converters.class.getName());

  /**
   * Constructor is private to suppress default constructor
   */
  private Converters() {}

  /**
   * Returns the command code for the specified accessory item type
   *
   * @param item the accessory item
   * @return the command code
   */
  public static int getTypeCode(Controller item)
  {
    int code;

    switch(item.getItemType()) {
      case DECOUPLER:
        // 0x11 is 17, the code that getAccessoryType reads back as a decoupler.
        code = 0x11;
        break;
      case TURNOUT:
        code = getTurnoutCode((TrackElement)item);
        break;
      case RELAY: {
        RelayType gate = ((TaskHolder)item).getTask();
        // 0x12 is 18, which getRelayKind reads back as A_B; 0x10 is 16, which it reads back as
        // ON_OFF.
        code = gate.isAB() ? 0x12 : 0x10;
        break;
      }
      case SIGNAL:
        code = getSignalTypeCode((SignalItem)item);
        break;
      default:
        code = -1;
        break;
    }

    return code;
  }

  /**
   * Returns the pulse index of the specified decoupler state
   *
   * @param item  the controller
   * @param state the state
   * @return the index for a decoupler; otherwise -1
   */
  public static int getStateIndex(Controller item, StateValue state)
  {
    int index;

    switch(item.getItemType()) {
      case DECOUPLER:
        // Only decouplers have a pulse index: 1 for active and 0 for any other state.
        index = state == DecouplerState.ACTIVE ? 1 : 0;
        break;
      default:
        index = -1;
        break;
    }

    return index;
  }

  /**
   * Returns the state at the specified index of the state list of a controller
   *
   * @param item the controller
   * @param ind  the state index
   * @return the state
   */
  public static StateValue getState(Controller item, int ind)
  {
    final StateValue state;

    switch(item.getItemType()) {
      case SIGNAL:
        state = getSignalState((SignalItem)item, ind);
        break;
      case TURNOUT:
        state = getTurnoutState((TrackElement)item, ind);
        break;
      case DECOUPLER:
        // Only index 1 means active. Every other index, including negative ones, gives inactive,
        // and light and sound below work the same way.
        state =ind == 1 ? DecouplerState.ACTIVE : DecouplerState.INACTIVE;
        break;
      case RELAY:
        state = getRelayState((TaskHolder)item, ind);
        break;
      case LIGHT:
        state = ind == 1 ? AccessoryState2.ON : AccessoryState2.OFF;
        break;
      case SOUND:
        state = ind == 1 ? SoundState.PLAY : SoundState.STOP;
        break;
      case CROSSING:
        state = getCrossingState((Measurable)item, ind);
        break;
      default:
        state = null;
        break;
    }

    return state;
  }

  /**
   * Returns an empty accessory
   *
   * @param accCode the accessory code
   * @param name    the id name
   * @param service the interlocking service
   * @return the accessory; or null
   */
  public static final Controller createAccessory(int accCode, String name, InterlockingService service)
  {
    final Controller acc;

    // The type comes from getAccessoryType, and unknown codes give null. Each accessory starts in
    // the first state of its type's list, or in a fallback state when the list is empty.
    switch(getAccessoryType(accCode)) {
      case DECOUPLER:
        acc = service.createPoint(name, "", DecouplerType.PULSE);
        break;
      case TURNOUT: {
        TurnoutType op = getTurnoutKind(accCode);
        acc = service.createPlatform(name, "", TurnoutState.STRAIGHT, op);
        break;
      }
      case RELAY: {
        RelayType gate = getRelayKind(accCode);
        List<AccessoryState> states = gate.getStates();
        AccessoryState state = states.isEmpty() ? AccessoryState.NONE : states.get(0);
        acc = service.createRoute(name, "", state, gate);
        break;
      }
      case SIGNAL: {
        Signal signal = getSignalKind(accCode);
        List<Aspect2> states = signal.getAspects();
        Aspect2 aspect = states.isEmpty() ? signal.getDefaultAspect() : states.get(0);
        acc = service.createSignal(name, "", aspect, signal);
        break;
      }
      case CROSSING: {
        CrossingType gate = CrossingType.RAILROAD;
        List<CrossingState> states = gate.getStates();
        CrossingState state = states.isEmpty() ? CrossingState.NONE : states.get(0);
        acc = service.createBlock(name, "", state, gate);
        break;
      }
      case LIGHT: {
        LightType op = LightType.ON_OFF;
        acc = service.createSwitch(name, "", AccessoryState2.OFF, op);
        break;
      }
      default:
        acc = null;
        break;
    }

    return acc;
  }

  /**
   * Finds an item by its name; a shortened name ending with '~' is matched
   * against the longer names of the items bound to the specified interface
   *
   * @param items   the items to search
   * @param control the control interface
   * @param name    the name, possibly shortened
   * @return the item; or null
   */
  public static <T extends Locomotive> T findItem(ItemCollection<T> items, ControlInterface control, String name)
  {
    // An empty collection gives null before the name is looked at.
    if (items.size() == 0) return null;

    // A 16-character name ending in '~' is the form made by shortenName. Its first 15 characters
    // are matched against the longer names of items bound to the same interface, and when several
    // names share the prefix the first one in iteration order wins.
    if (name.length() == 16 && name.charAt(15) == '~') {
      String prefix = name.substring(0, 15);

      for (T item : items.getAll()) {
        String itemName = item.getName();

        if (itemName.length() > 16) {
          InterfaceSlot slot = item.getTarget();

          if (slot != null && slot.getInterface() == control && itemName.startsWith(prefix)) return item;
        }
      }
    }

    // When no shortened match is found, the name is looked up as it is. An item whose real name is
    // exactly 16 characters and ends in '~' is still found this way.
    return items.getByName(name);
  }

  /**
   * Returns the decoder protocol for the specified address
   *
   * @param address the address
   * @return the decoder name
   */
  public static String getDecoderName(ProtocolAddress address)
  {
    final String name;

    switch(address.getProtocol()) {
      case MFX:
        name = "MFX";
        break;
      case MOTOROLA:
        // Decoder.MOTOROLA is named like the C90 address, so both read back through
        // parseDecoderType as C90_ADDRESS. Any Motorola address not listed gets "MMFKT", which
        // parses back as C80_ADDRESS.
        if (address == MotorolaAddress.C90_ADDRESS || address == MotorolaAddress.DEFAULT_ADDRESS)
          name = "MM14";
        else if (address == MotorolaAddress.M27_ADDRESS)
          name = "MM27";
        else if (address == MotorolaAddress.M28_ADDRESS)
          name = "MM28";
        else
          name = "MMFKT";
        break;
      case DCC:
        // Any DCC address other than the two listed is named "DCC28", which parseDecoderType reads
        // back as BROADCAST_ADDRESS.
        if (address == DccAddress.MAX_ADDRESS)
          name = "DCC128";
        else if (address == DccAddress.SHORT_ADDRESS)
          name = "DCC14";
        else
          name = "DCC28";
        break;
      case SELECTRIX:
        name = "SX32";
        break;
      case MULTI:
        name = "MULTI";
        break;
      default:
        name = null;
        break;
    }

    return name;
  }

  /**
   * Returns the short name for the specified segment
   *
   * @param seg the segment
   * @return the short name
   */
  public static String getShortName(Segment seg)
  {
    return shortenName(seg.getName());
  }

  /**
   * Shortens the specified name to 16 characters, marking a cut with '~'
   *
   * @param name the full name
   * @return the short name
   */
  public static String shortenName(String name)
  {
    // Example: a 20-character name keeps its first 15 characters plus '~', 16 in all, which
    // findItem can match back.
    return name.length() <= 16 ? name : name.substring(0, 15) + '~';
  }

  /**
   * Returns the image name for the specified loco type
   *
   * @param type the loco type
   * @return the image name
   */
  public static String getLocoTypeName(LocomotiveType type)
  {
    final String name;

    switch(type) {
      case STEAM:
        name = "LOCO_TYPE_STEAM,IMAGE_TYPE_INT,0";
        break;
      case DIESEL:
        name = "LOCO_TYPE_DIESEL,IMAGE_TYPE_INT,1";
        break;
      case ELECTRIC:
        name = "LOCO_TYPE_E,IMAGE_TYPE_INT,2";
        break;
      case MISC:
      default:
        name = "LOCO_TYPE_MISC,IMAGE_TYPE_INT,3";
        break;
    }

    return name;
  }

  /**
   * Returns the type code for the specified loco type
   *
   * @param type the loco type
   * @return the type code; or -1
   */
  public static int getLocoTypeCode(LocomotiveType type)
  {
    final int code;

    switch(type) {
      case STEAM:
        code = 6;
        break;
      case DIESEL:
        code = 16;
        break;
      case ELECTRIC:
        code = 42;
        break;
      default:
        code = -1;
        break;
    }

    return code;
  }

  /**
   * Returns the image name for the specified car type
   *
   * @param carType the car type
   * @return the image name
   */
  public static String getImageName(CarType carType)
  {
    return "IMAGE_TYPE_INT,3";
  }

  /**
   * Returns the image name for the specified wagon type
   *
   * @param wagonType the wagon type
   * @return the image name
   */
  public static String getWagonImageName(WagonType wagonType)
  {
    if (wagonType.hasGeneratedLabel()) {
      return "IMAGE_TYPE_INT,55";
    } else {
      return wagonType.isValid() ? "IMAGE_TYPE_INT,61" : "IMAGE_TYPE_INT,54";
    }
  }

  /**
   * Builds the name for an address
   *
   * @param address   the address
   * @param protocol  the protocol to use
   * @param committed the optional flag appended as '+' or '-'; or null
   * @return the address name
   */
  public static String buildAddressName(Address2 address, DecoderProtocol protocol, Boolean committed)
  {
    // Example: DCC, number 12, green and committed true give "DCC12g+". Protocols other than DCC
    // and Motorola get no prefix, and a direction that is neither green nor red gets no letter.
    // The capacity is only an initial size.
    StringBuilder buf = new StringBuilder(7);

    if (protocol.isDcc())
      buf.append("DCC");
    else if (protocol.isMotorola())
      buf.append("MOT");

    buf.append(address.getNumber());

    AccessoryState3 direction = address.getDirection();

    if (direction.isGreen()) {
      buf.append('g');
    } else if (direction.isRed()) {
      buf.append('r');
    }

    if (committed != null) buf.append(committed ? '+' : '-');

    return buf.toString();
  }

  /**
   * Extracts name parts from attributes
   *
   * @param attributes the attribute container
   * @param index      the start index of the attributes
   * @return the supported part of the name
   */
  public static String getNameParts(AttributeList attributes, int index)
  {
    // Reverses splitName. An underscore is put back only when the text so far is shorter than six
    // characters per part, that is, when splitName cut at an underscore. Example: "AB" and
    // "CDEFGH" give "AB_CDEFGH", while "ABCDEF" and "GH" give "ABCDEFGH".
    final StringBuilder buf = new StringBuilder();

    for (int i = 0; i < 3; i++) {
      Attribute attribute = attributes.itemAt(index + i);
      String part = attribute.getValue();

      // Empty parts add nothing, so a name of one or two parts is joined without a trailing
      // underscore.
      if (part.length() > 0) {
        if (i > 0 && buf.length() < 6 * i) buf.append('_');
        buf.append(part);
      }
    }

    return buf.toString();
  }

  /**
   * Returns an address list of a decoded and optimized address chain
   *
   * @param chain the address chain
   * @return the list of name parts
   */
  public static DequeList<String> toList(AddressChain chain)
  {
    final DequeList<String> list = ListFactory.newList(4);

    // Each chain node adds up to two texts, and a null chain gives an empty list.
    for (AddressChain place = chain; place != null; place = place.getNext()) {
      addSignalAspects(list, place.getAddress());
    }

    return list;
  }

  /**
   * Adds the address texts of the specified address to the list
   *
   * @param list    the target list
   * @param address the address
   */
  private static void addSignalAspects(List<String> list, Address2 address)
  {
    if (address.isZero()) return;

    int           number    = address.getNumber();
    AccessoryState3 direction = address.getDirection();

    // An address with both directions adds two texts; for example, 12 gives "12g" then "12r".
    // Disabled addresses add nothing.
    if (direction.isBoth()) {
      list.add(number + "g");
      list.add(number + "r");
    } else if (direction.isGreen()) {
      list.add(number + "g");
    } else if (direction.isRed()) {
      list.add(number + "r");
    }
  }

  /**
   * Returns the right turnout code depending on the turnout configuration
   * and the number of entities
   *
   * @param item the turnout
   * @return the right turnout code
   */
  private static int getTurnoutCode(TrackElement item)
  {
    int ret;

    TurnoutType op = item.getTurnoutType();

    switch(op) {
      case LEFT:
        ret = 0;
        break;
      case RIGHT:
        ret = 1;
        break;
      case THREE_WAY:
        ret = 2;
        break;
      case CROSS:
        ret = 3;
        break;
      case CROSS_FIXED:
        ret = 4;
        break;
      case SINGLE_SLIP:
      case DOUBLE_SLIP:
        // Unconnected slips are sent as a crossing (3). Connected ones are sent as 4, which
        // getTurnoutKind reads back as DOUBLE_SLIP, as it does for CROSS_FIXED.
        ret = isUnconnected(item) ? 3 : 4;
        break;
      default:
        ret = 0; // default command
        break;
    }

    return ret;
  }

  /**
   * Returns the signal type code
   *
   * @param item the signal
   * @return the signal type code
   */
  private static int getSignalTypeCode(SignalItem item)
  {
    int ret;

    Signal op = item.getSignal();

    // Each code here is one that getSignalKind maps back to the same signal. For example, 0x16
    // (22) maps to BE_HOME, 0x20 (32) to DE_VR0_1_2 and 0x18 (24) to NL_P.
    switch(op) {
      case BE_HOME:
        ret = 0x16;
        break;
      case DE_HP0_1:
        ret = 9;
        break;
      case DE_SH0_1:
        ret = 0x0D;
        break;
      case DE_HP0_2:
        ret = 0x0A;
        break;
      case DE_HP0_1_2:
        ret = 0x0B;
        break;
      case DE_HP0_1_2_SH1:
        ret = 0x0C;
        break;
      case DE_VR0_1_2:
        ret = 0x20;
        break;

      // no NL_LOW: Signal has only NL_P
      case NL_P:
        ret = 0x18;
        break;
      default:
        // For other signals, 9 (DE_HP0_1) or 0x0B (11, DE_HP0_1_2) is chosen by whether the signal
        // has a link target.
        ret = isUnconnected(item) ? 9 : 0x0B;
        break;
    }

    return ret;
  }

  /**
   * Returns the function for the specified function code
   *
   * @param code    the function code
   * @param catalog the function catalog
   * @return the function; or null for a negative or zero code
   */
  public static Car lookupFunctionName(int code, FunctionCatalog catalog)
  {
    if (code < 0) return null;

    final String name;

    // Several codes share a name: 7 and 10, 12 and 17, 13 and 18, 27 and 28. getFunctionCode maps
    // each name back only to the lower code. Code 0 means no function and gives null, and codes
    // with no name here give Car.OTHER without consulting the catalog.
    switch(code) {
      case 0:
        return null;
      case 1:
        name = "direct";
        break;
      case 2:
        name = "light.main";
        break;
      case 3:
        name = "light.head";
        break;
      case 4:
        name = "light";
        break;
      case 5:
        name = "light.interior";
        break;
      case 6:
        name = "sound.bell";
        break;
      case 7:
      case 10:
        name = "sound.horn";
        break;
      case 8:
        name = "decouple";
        break;
      case 9:
        name = "pantograph";
        break;
      case 11:
        name = "slow";
        break;
      case 12:
      case 17:
        name = "smoke";
        break;
      case 13:
      case 18:
        name = "sound";
        break;
      case 14:
        name = "sound.music";
        break;
      case 15:
        name = "sound.brake";
        break;
      case 16:
        name = "light.cabin";
        break;
      case 19:
        name = "sound.coupler";
        break;
      case 20:
        name = "light.number";
        break;
      case 21:
        name = "sound.buffer";
        break;
      case 22:
        name = "sound.whistle";
        break;
      case 27:
      case 28:
        name = "sound.engine";
        break;
      case 29:
        name = "sound.coal";
        break;
      case 31:
        name = "sound.announce";
        break;
      case 32:
        name = "sound.door";
        break;
      default:
        return Car.OTHER;
    }

    return catalog.find(name);
  }

  /**
   * Returns the function for the specified extended function code
   *
   * @param code    the extended function code
   * @param catalog the function catalog
   * @return the function; or null for a negative code
   */
  public static Car lookupExtendedFunctionName(int code, FunctionCatalog catalog)
  {
    if (code < 0) return null;

    final String name;

    // 38 and 2055 both give "sound.whistle", and 1607 and 1608 both give "sound.relay.steps".
    // getExtendedFunctionCode maps these back to 38 and 1607.
    switch(code) {
      case 3:
        name = "light.main";
        break;
      case 4:
        name = "light.cabin";
        break;
      case 5:
        name = "light";
        break;
      case 7:
        name = "sound";
        break;
      case 8:
        name = "sound.music";
        break;
      case 9:
        name = "sound.announce";
        break;
      case 10:
        name = "slow";
        break;
      case 11:
        name = "direct";
        break;
      case 32:
        name = "decouple";
        break;
      case 33:
        name = "smoke";
        break;
      case 34:
        name = "pantograph";
        break;
      case 35:
        name = "light.head";
        break;
      case 36:
        name = "sound.bell";
        break;
      case 37:
        name = "sound.horn";
        break;
      case 38:
      case 2055:
        name = "sound.whistle";
        break;
      case 39:
        name = "sound.door";
        break;
      case 40:
        name = "sound.fan";
        break;
      case 42:
        name = "sound.coal";
        break;
      case 260:
        name = "light.interior";
        break;
      case 261:
        name = "light.number";
        break;
      case 263:
        name = "sound.brake";
        break;
      case 773:
        name = "light.driving.wheel";
        break;
      case 1031:
        name = "sound.steam.blow";
        break;
      case 1033:
        name = "sound.radio";
        break;
      case 1287:
        name = "sound.coupler";
        break;
      case 1543:
        name = "sound.track";
        break;
      case 1607:
      case 1608:
        name = "sound.relay.steps";
        break;
      case 3847:
        name = "sound.buffer";
        break;
      default:
        return Car.OTHER;
    }

    return catalog.find(name);
  }

  /**
   * Returns the protocol short name
   *
   * @param protocol the protocol
   * @return the protocol short name
   */
  public static String getProtocolName(DecoderProtocol protocol)
  {
    final String format;

    switch(protocol) {
      case DCC:
        format = "DCC";
        break;
      case MOTOROLA:
        format = "MM";
        break;
      default:
        format = "";
        break;
    }

    return format;
  }

  /**
   * Returns the protocol for the specified protocol text
   *
   * @param text the protocol text
   * @return the protocol
   */
  public static DecoderProtocol parseProtocol(String text)
  {
    if (text.startsWith("DCC")) return DecoderProtocol.DCC;

    // "MM", as written by getProtocolName, and "MOT", as written by buildAddressName, both mean
    // Motorola. Any other text gives DEFAULT.
    if (text.startsWith("MM") || text.startsWith("MOT")) return DecoderProtocol.MOTOROLA;

    return DecoderProtocol.DEFAULT;
  }

  /**
   * Builds a CV request command for locomotive
   *
   * @param address the decoder address
   * @param cv      the CV number
   * @param command the original CV command
   * @return the command
   */
  public static ImmutableList2<Command> buildLocoCvRequest(int address, int cv, ConfigurationCommand command)
  {
    final ImmutableList2<Command> commands;

    // Only byte read and write are supported. Any other action yields an empty list, so nothing is
    // sent.
    switch(command.getAction()) {
      case READ_BYTE: {
        commands = ImmutableList2.of(Command.of("mode", "readdccpomloco"),
                                Command.of("addr", address),
                                Command.of("cv", cv));
        break;
      }
      case WRITE_BYTE: {
        int value = command.getUnsignedValue();
        commands = ImmutableList2.of(Command.of("mode", "writedccpomloco"),
                                Command.of("addr", address),
                                Command.of("cv", new int[]{cv, value}));
        break;
      }
      default: {
        commands = ImmutableList2.empty();
      }
    }

    return commands;
  }

  /**
   * Builds a CV request command for accessory
   *
   * @param address the decoder address
   * @param cv      the CV number
   * @param command the original CV command
   * @return the command
   */
  public static ImmutableList2<Command> buildAccessoryCvRequest(int address, int cv, ConfigurationCommand command)
  {
    final ImmutableList2<Command> commands;

    switch(command.getAction()) {
      case READ_BYTE: {
        commands = ImmutableList2.of(Command.of("mode", "readdccpomaccessory"),
                                Command.of("addr", address),
                                Command.of("cv", cv));
        break;
      }
      case WRITE_BYTE: {
        int value = command.getUnsignedValue();
        commands = ImmutableList2.of(Command.of("mode", "writedccpomaccessory"),
                                Command.of("addr", address),
                                Command.of("cv", new int[]{cv, value}));
        break;
      }
      default: {
        commands = ImmutableList2.empty();
      }
    }

    return commands;
  }

  /**
   * Builds a direct CV request
   *
   * @param check   the protocol checks
   * @param cv      the CV number
   * @param command the original CV command
   * @return the command
   */
  public static ImmutableList2<Command> buildDirectCvRequest(ProtocolChecks check, int cv, ConfigurationCommand command)
  {
    final ImmutableList2<Command> commands;

    switch(command.getAction()) {
      case READ_BYTE: {
        commands = ImmutableList2.of(Command.of("mode", "readdccdirect"), Command.of("cv", cv));
        break;
      }
      case WRITE_BYTE: {
        // Only the write differs by protocol; a read is always sent as a DCC direct read.
        String mode = check.isMotorola() ? "writemm" : "writedccdirect";
        int value = command.getUnsignedValue();
        commands = ImmutableList2.of(Command.of("mode", mode), Command.of("cv", new int[]{cv, value}));
        break;
      }
      default: {
        commands = ImmutableList2.empty();
      }
    }

    return commands;
  }

  /**
   * Splits the name into the three name parts
   *
   * @param name the full name
   * @return the parts
   */
  public static String[] splitName(String name)
  {
    // Splits a name into three parts of at most six characters each, preferring to cut at an
    // underscore so that getNameParts can join the parts back. Example: "AB_CDEFGH" gives "AB",
    // "CDEFGH" and "".
    String         remaining = name;
    final String[] parts     = new String[3];

    for (int i = 0; i < 3; i++) {
      int len = remaining.length();

      // Once the rest fits, the later parts are empty strings, never null.
      if (len <= 6) {
        parts[i] = remaining;
        remaining = "";
      } else {
        String part;

        // The last part is always cut at six characters, since no part follows to take the rest.
        if (i + 1 == 3) {
          part = remaining.substring(0, 6);
          remaining = remaining.substring(6);
        } else {
          // The underscore must lie within the first six characters and not at position 0, and the
          // text after it must still fit in the parts left, six characters each. Otherwise a hard
          // cut at six is made.
          int sep = remaining.lastIndexOf('_', 5);

          if (sep > 0 && len - (sep + 1) <= (2 - i) * 6) {
            part = remaining.substring(0, sep);
            remaining = remaining.substring(sep + 1);
          } else {
            part = remaining.substring(0, 6);
            remaining = remaining.substring(6);
          }
        }

        parts[i] = part;
      }
    }

    // More than eighteen characters cannot be stored, or fewer when underscores were used. The
    // rest is only logged and is lost.
    if (remaining.length() > 0 && logger.isLoggable(Level.WARNING)) {
      logger.warning("Name of accessory too long, last part '" + remaining + "' could not be added");
    }

    return parts;
  }

  /**
   * Returns the function command code for the specified function name
   *
   * @param car the function
   * @return the function code
   */
  public static int getFunctionCode(Car car)
  {
    // null gives -1 and an empty name gives 0, which lookupFunctionName reads as no function.
    if (car == null) return -1;

    int code;

    String name = car.getName();

    if (name == null || name.length() == 0) return 0;

    // Checks that use startsWith also accept longer names; for example, "light.head.rear" gives 3.
    // Any other light name falls back to 4 and any other sound name to 13, the codes of the
    // generic "light" and "sound".
    if (name.startsWith("light")) {
      if (name.equals("light.main"))
        code = 2;
      else if (name.startsWith("light.head"))
        code = 3;
      else if (name.equals("light.interior"))
        code = 5;
      else if (name.equals("light.number"))
        code = 20;
      else if (name.equals("light.cabin"))
        code = 16;
      else
        code = 4;
    } else if (name.startsWith("sound")) {
      if (name.equals("sound.bell"))
        code = 6;
      else if (name.equals("sound.horn"))
        code = 7;
      else if (name.equals("sound.music"))
        code = 14;
      else if (name.equals("sound.brake"))
        code = 15;
      else if (name.startsWith("sound.announce"))
        code = 31;
      else if (name.startsWith("sound.door"))
        code = 32;
      else if (name.equals("sound.coal"))
        code = 29;
      else if (name.equals("sound.coupler"))
        code = 19;
      else if (name.equals("sound.engine"))
        code = 27;
      else if (name.equals("sound.buffer"))
        code = 21;
      else if (name.equals("sound.whistle"))
        code = 22;
      else
        code = 13;
    } else if (name.equals("direct")) {
      code = 1;
    } else if (name.startsWith("decouple")) {
      code = 8;
    } else if (name.startsWith("pantograph")) {
      code = 9;
    } else if (name.equals("slow")) {
      code = 11;
    } else if (name.equals("smoke")) {
      code = 12;
    } else {
      code = 0;
    }

    return code;
  }

  /**
   * Returns the extended function command code for the specified function name
   *
   * @param car the function
   * @return the extended function code
   */
  public static int getExtendedFunctionCode(Car car)
  {
    if (car == null) return -1;

    String name = car.getName();

    if (name != null && name.length() != 0) {
      if (name.startsWith("light")) {
        if (name.startsWith("light.main")) return 3;
        if (name.startsWith("light.head")) return 35;
        if (name.equals("light.interior")) return 260;
        // "light.destination" shares 261 with "light.number", and 261 reads back as
        // "light.number".
        if (name.equals("light.number") || name.equals("light.destination")) return 261;
        if (name.equals("light.driving.wheel")) return 773;
        if (name.startsWith("light.cabin")) return 4;
        return 5;
      }

      if (name.startsWith("sound")) {
        if (name.equals("sound.bell")) return 36;
        if (name.equals("sound.horn")) return 37;
        if (name.equals("sound.music")) return 8;
        if (name.equals("sound.brake")) return 263;
        if (name.equals("sound.coupler")) return 1287;
        if (name.equals("sound.buffer")) return 3847;
        if (name.equals("sound.whistle")) return 38;
        if (name.equals("sound.coal")) return 42;
        if (name.startsWith("sound.announce")) return 9;
        if (name.startsWith("sound.door")) return 39;
        if (name.startsWith("sound.fan")) return 40;
        // The exact checks above run first, so these prefix checks only catch names that merely
        // start with these words.
        if (name.startsWith("sound.brake")) return 263;
        if (name.startsWith("sound.steam.blow")) return 1031;
        if (name.startsWith("sound.radio")) return 1033;
        if (name.startsWith("sound.coupler")) return 1287;
        if (name.startsWith("sound.track")) return 1543;
        if (name.startsWith("sound.buffer")) return 3847;
        if (name.startsWith("sound.relay.steps")) return 1607;
        return 7;
      }

      if (name.equals("direct")) return 11;
      if (name.startsWith("decouple")) return 32;
      if (name.startsWith("pantograph")) return 34;
      if (name.equals("slow")) return 10;
      if (name.equals("smoke")) return 33;
    }

    // Null, empty or unmatched names give 2. lookupExtendedFunctionName does not list 2, so it
    // reads back as Car.OTHER.
    return 2;
  }

  /**
   * Converts the specified locomotive class to loco type
   *
   * @param value the loco class given by an integer value
   * @return the locomotive type; or null
   */
  public static LocomotiveType getLocoType(int value)
  {
    final LocomotiveType type;

    // Class ranges: 0-10 steam, 11-25 diesel, 26-60 electric, 61-67 none, 68-72 steam, 73-79
    // diesel, 80-86 electric, above 86 none. Negative values also give steam, so callers filter
    // them out as parseLocoType does. The codes of getLocoTypeCode (6, 16, 42) fall in the first
    // three ranges, so they read back to the same type.
    if (value <= 10) {
      type = LocomotiveType.STEAM;
    } else if (value <= 25) {
      type = LocomotiveType.DIESEL;
    } else if (value <= 60) {
      type = LocomotiveType.ELECTRIC;
    } else if (value < 68) {
      type = null;
    } else if (value <= 72) {
      type = LocomotiveType.STEAM;
    } else if (value <= 79) {
      type = LocomotiveType.DIESEL;
    } else if (value <= 86) {
      type = LocomotiveType.ELECTRIC;
    } else {
      type = null;
    }

    return type;
  }

  /**
   * Parses the loco type from a type name or a loco class number
   *
   * @param text the type text
   * @return the locomotive type; or null
   */
  public static LocomotiveType parseLocoType(String text)
  {
    LocomotiveType type = null;

    if (text.startsWith("LOCO_TYPE_")) {
      if (10 < text.length()) {
        // Index 10 is the first character after the 10-character prefix "LOCO_TYPE_", so
        // "LOCO_TYPE_E" from getLocoTypeName reads as electric. Unknown letters or a bare prefix
        // give null.
        switch(text.charAt(10)) {
          case 'D':
            type = LocomotiveType.DIESEL;
            break;
          case 'E':
            type = LocomotiveType.ELECTRIC;
            break;
          case 'M':
            type = LocomotiveType.MISC;
            break;
          case 'S':
            type = LocomotiveType.STEAM;
            break;
          default:
            break;
        }
      }
    } else {
      int value = Values.parseInt(text, -1);
      // A text that is not a number gives -1 and therefore null, not steam.
      if (value >= 0) type = getLocoType(value);
    }

    return type;
  }

  /**
   * Returns an unscaled speed step as supported by system
   *
   * @param val the percent value
   * @return the speed step
   */
  public static int roundSpeedStep(int val)
  {
    final int step;

    // Rounds up to the next supported step; for example, 60 gives 75 and 1001 gives 2500. Zero and
    // negative values give 33.
    if (val <= 33) {
      step = 33;
    } else if (val <= 50) {
      step = 50;
    } else if (val <= 75) {
      step = 75;
    } else if (val <= 100) {
      step = 100;
    } else if (val <= 150) {
      step = 150;
    } else if (val <= 200) {
      step = 200;
    } else if (val <= 250) {
      step = 250;
    } else if (val <= 500) {
      step = 500;
    } else if (val <= 750) {
      step = 750;
    } else if (val <= 1000) {
      step = 1000;
    } else {
      step = 2500;
    }

    return step;
  }

  /**
   * Returns the maximum functions supported by decoder
   *
   * @param carType the car type
   * @return the maximum functions
   */
  public static int getMaxFunctions(CarType carType)
  {
    return 64;
  }

  /**
   * Returns the maximum functions supported by wagon
   *
   * @param wagonType the wagon type
   * @return the maximum functions
   */
  public static int getMaxFunctionsWagon(WagonType wagonType)
  {
    return 64;
  }

  /**
   * Returns the protocol index of the specified state of a controller
   *
   * @param item  the controller
   * @param state the state
   * @return the state index; or -1
   */
  public static int indexOfState(Controller item, StateValue state)
  {
    int index;

    switch(item.getItemType()) {
      case SIGNAL: {
        ImmutableList2<Aspect2> states = ((SignalItem)item).getSignal().getAspects();
        index = states.indexOf(state);
        // The first two aspects swap places in the protocol index, so 0 becomes 1 and 1 becomes 0.
        // getSignalState applies the same swap, so the two stay inverse. A signal with a single
        // aspect is not swapped.
        if (states.size() > 1 && index < 2) index = 1 - index;
        break;
      }
      case TURNOUT: {
        TrackElement element = (TrackElement)item;
        TurnoutType  op      = element.getTurnoutType();
        List<TurnoutState> states  = op.getStates();
        // An unconnected slip is sent as two positions only: any straight state is 0 and any other
        // state is 1.
        if (op.isSlip() && isUnconnected(element)) {
          index = ((TurnoutState)state).isStraight() ? 0 : 1;
        } else {
          index = states.indexOf(state);
        }
        break;
      }
      case DECOUPLER:
        index = state == DecouplerState.ACTIVE ? 1 : 0;
        break;
      case RELAY: {
        RelayType                 gate   = ((TaskHolder)item).getTask();
        ImmutableList2<AccessoryState> states = gate.getStates();
        index = states.indexOf(state);
        // On/off relays number their states from the end of the list, and getRelayState reverses
        // them the same way. Example: with three states, list position 0 is sent as 2.
        if (gate.isOnOff()) index = states.size() - 1 - index;
        break;
      }
      case LIGHT: {
        index = state == AccessoryState2.ON ? 1 : 0;
        break;
      }
      case SOUND:
        index = state == SoundState.PLAY ? 1 : 0;
        break;
      case CROSSING: {
        CrossingType gate = ((Measurable)item).getOptions2();
        index = gate.getStates().indexOf(state);
        // Crossings other than bridges are also numbered from the end, matching getCrossingState.
        if (!gate.isBridge()) index = gate.getStates().size() - 1 - index;
        break;
      }
      default:
        index = -1;
    }

    return index;
  }

  /**
   * Returns a crossing state for the specified index
   *
   * @param item  the crossing
   * @param index the state index
   * @return the state can be null
   */
  private static StateValue getCrossingState(Measurable item, int index)
  {
    final CrossingState state;

    CrossingType                   gate   = item.getOptions2();
    final ImmutableList2<CrossingState> states = gate.getStates();
    int                            size   = states.size();

    if (index < 0 || index >= size) return null;

    if (gate.isBridge()) {
      state = states.get(index);
    } else {
      state = states.get(size - 1 - index);
    }

    return state;
  }

  /**
   * Returns a relay state for the specified index
   *
   * @param item  the relay
   * @param index the state index
   * @return the state can be null
   */
  private static StateValue getRelayState(TaskHolder item, int index)
  {
    final RelayType                 gate   = item.getTask();
    final ImmutableList2<AccessoryState> states = gate.getStates();
    final int                       size   = states.size();
    final AccessoryState state;

    if (index < 0 || index >= size) {
      state = null;
    } else if (gate.isOnOff()) {
      state = states.get(size - 1 - index);
    } else {
      state = states.get(index);
    }

    return state;
  }

  /**
   * Returns a signal state for the specified index
   *
   * @param item  the signal
   * @param index the state index
   * @return the state can be null
   */
  private static StateValue getSignalState(SignalItem item, int index)
  {
    final ImmutableList2<Aspect2> states = item.getSignal().getAspects();
    final int                     size   = states.size();
    final StateValue              state;

    if (index >= 0 && index < size) {
      // This is the same swap as in indexOfState, applied only after the range check, so an index
      // out of range gives null.
      if (size > 1 && index < 2) index = 1 - index;
      state = states.get(index);
    } else {
      state = null;
    }

    return state;
  }

  /**
   * Returns a turnout state for the specified index
   *
   * @param element the turnout
   * @param index   the state index
   * @return the state can be null
   */
  private static StateValue getTurnoutState(TrackElement element, int index)
  {
    final StateValue        state;
    final TurnoutType       op = element.getTurnoutType();
    final List<TurnoutState> states  = op.getStates();

    // For an unconnected slip, the current state is returned when it already matches the requested
    // position, which keeps the slip's own straight or diverging variant. Otherwise the first or
    // third entry of the type's list is used, so a slip type needs at least three states.
    if (op.isSlip() && isUnconnected(element)) {
      TurnoutState inputState = (TurnoutState)element.getState();

      if (index == 0) {
        state = inputState.isStraight() ? inputState : states.get(0);
      } else if (index == 1) {
        state = inputState.isDiverging() ? inputState : states.get(2);
      } else {
        state = null;
      }
    } else if (index < 0 || index >= states.size()) {
      state = null;
    } else {
      state = states.get(index);
    }

    return state;
  }

  /**
   * Returns an optimized address chain based on the address list
   *
   * @param text the string
   * @return the address chain
   */
  public static AddressChain parseAddress(String text)
  {
    // Tokens are separated by commas or spaces, so "5g, 5r" and "5g,5r" give the same tokens and
    // empty tokens never occur. Each token is a number followed by one direction letter.
    StringTokenizer          st        = new StringTokenizer(text, ", ");
    AddressChain             chain     = null;
    final List<Address2>  addresses = ListFactory.newList(4);

    while (st.hasMoreTokens()) {
      String         token = st.nextToken();
      int            len   = token.length();

      // A one-character token has no number before its letter. Parsing stops here, and the
      // addresses read so far are still turned into a chain.
      if (len <= 1) {
        logger.severe("Illegal address token: " + token);
        break;
      }

      int            end    = len - 1;
      int            ch     = Character.toLowerCase(token.charAt(end));
      // Only a final 'r' or 'R' means red; any other last character is read as green.
      AccessoryState3  direction = ch == 'r' ? AccessoryState3.RED : AccessoryState3.GREEN;
      // A number that does not parse becomes address 0 rather than failing.
      Address2    address = Address2.of(Values.parseInt(token.substring(0, end), 0), direction);

      addresses.add(address);
    }

    int size = addresses.size();

    if (size == 0) {
      chain = null;
    } else if (size == 1) {
      chain = AddressChain.of(addresses.get(0));
    } else { // length > 1
      // The list is walked from the end so that each new node can be put in front of the chain
      // built so far, which keeps the chain in input order. Two neighbours with the same number
      // are replaced by one address made from the number alone, and both are consumed. Example:
      // "5g,5r,7g" first gives 7g, then the merged 5 is put in front, so the chain is 5 -> 7g.
      int i = size - 1;

      while (i > 0) {
        Address2 addr1 = addresses.get(i - 1);
        Address2 addr2 = addresses.get(i);

        if (addr1.getNumber() == addr2.getNumber()) {
          Address2 address = Address2.of(addr1.getNumber());
          addresses.set(i - 1, address);
          addresses.remove(i);
          chain = AddressChain.of(address, chain);
          // Stepping by two skips the merged pair. When the pair was the first two addresses this
          // leaves i at -1, so the check below does not add the first address twice.
          i -= 2;
        } else { // position is not combined
          chain = AddressChain.of(addr2, chain);
          i--;
        }
      }

      // the first address is left over when it was not combined
      if (i == 0) chain = AddressChain.of(addresses.get(0), chain);
    }

    return chain;
  }

  /**
   * Returns the controller type for the specified code
   *
   * @param code the controller type code
   * @return the type; or unknown
   */
  public static ItemType getAccessoryType(int code)
  {
    final ItemType type;

    // The tests run in order, and each relies on the ranges already taken by the tests before it.
    // Codes up to 4 plus 19 and 20 are turnouts; 5 to 13, 21 to 26 and 29 to 32 are signals; 14 to
    // 16, 18, 27 and 28 are relays; 17 is a decoupler; everything else is unknown. Negative codes
    // land in the turnout branch, where getTurnoutKind gives NONE.
    if (code <= 4 || code == 19 || code == 20) {
      type = ItemType.TURNOUT;
    } else if (code <= 13 || code > 20 && code <= 26 || code > 28 && code <= 32) {
      type = ItemType.SIGNAL;
    } else if (code <= 16 || code == 18 || code == 27 || code == 28) {
      type = ItemType.RELAY;
    } else if (code == 17) {
      type = ItemType.DECOUPLER;
    } else {
      type = ItemType.UNKNOWN;
    }

    return type;
  }

  /**
   * Returns the relay type for the specified accessory code
   *
   * @param code the accessory code
   * @return the relay type
   */
  public static RelayType getRelayKind(int code)
  {
    final RelayType type;

    switch(code) {
      case 18:
        type = RelayType.A_B;
        break;
      case 14:
      case 15:
      case 16:
      case 27:
      case 28:
        type = RelayType.ON_OFF;
        break;
      default:
        type = RelayType.NONE;
        break;
    }

    return type;
  }

  /**
   * Returns the signal type for the specified accessory code
   *
   * @param code the accessory code
   * @return the signal type
   */
  public static Signal getSignalKind(int code)
  {
    final Signal signal;

    switch(code) {
      case 5:
      case 9:
        signal = Signal.DE_HP0_1;
        break;
      case 6:
      case 10:
        signal = Signal.DE_HP0_2;
        break;
      case 7:
      case 11:
      case 25:
      case 26:
        signal = Signal.DE_HP0_1_2;
        break;
      case 8:
      case 13:
        signal = Signal.DE_SH0_1;
        break;
      case 12:
        signal = Signal.DE_HP0_1_2_SH1;
        break;
      case 21:
      case 22:
        signal = Signal.BE_HOME;
        break;
      case 23:
      case 24:
        signal = Signal.NL_P;
        break;
      case 29:
      case 30:
      case 31:
      case 32:
        signal = Signal.DE_VR0_1_2;
        break;
      default:
        signal = Signal.NONE;
        break;
    }

    return signal;
  }

  /**
   * Parses the response message for session termination
   *
   * @param str the message string
   * @return the status; or null
   */
  public static Status parseEndMessage(String str)
  {
    // The expected form is "<END code (text)>". Example: in "<END 0 (OK)>", " (" is found at 6,
    // the code 0 is read from "0", and the text "OK" lies between "(" and ")>".
    if (str.startsWith("<END ") && str.endsWith(")>")) {
      int open = str.indexOf(" (", 5);

      // Requiring open to be greater than 5 means the code has at least one character.
      if (open > 5) {
        int          code   = Values.parseInt(str.substring(5, open), -1);
        // A code that does not parse becomes -1, so it is rejected along with any negative number.
        if (code < 0) {
          logger.warning("Cannot parse number in end message");
        } else {
          return Status.of(code, str.substring(open + 2, str.length() - 2));
        }
      } else {
        logger.warning("Cannot parse end message");
      }
    }

    return null;
  }

  /**
   * Returns the vehicle type for the specified type text
   *
   * @param line         the type text
   * @param forEquipment true if image 3 denotes a car
   * @return the vehicle type
   */
  public static VehicleType parseVehicleType(String line, boolean forEquipment)
  {
    final VehicleType type;

    if (line.startsWith("LOCO_TYPE_")) {
      int pos = line.lastIndexOf(',');
      if (pos >= 0) {
        int image = Values.parseInt(line.substring(pos + 1).trim(), 0);
        // 0x36, 0x37 and 0x3D are 54, 55 and 61, the image numbers written by getWagonImageName.
        if (image == 0x36 || image == 0x37 || image == 0x3D) {
          type = VehicleType.WAGON;
        } else if (forEquipment && image == 3) {
          type = VehicleType.CAR;
        } else {
          type = VehicleType.LOCOMOTIVE;
        }
      } else {
        type = VehicleType.LOCOMOTIVE;
      }
    } else if (Values.parseInt(line, 0) == 64) {
      type = VehicleType.WAGON;
    } else {
      type = VehicleType.LOCOMOTIVE;
    }

    return type;
  }

  /**
   * Returns the controller address
   *
   * @param text the address number
   * @return the address; or null if the address is not supported
   */
  public static Address parseDecoderType(String text)
  {
    final Address address;

    if (text == null || text.length() == 0) {
      address = null;
    } else if (text.startsWith("MM")) {
      // Only the exact suffixes below are known, so "MM29", for example, gives null. MFX is
      // matched by prefix, while "SX32" and "MULTI" must match in full.
      text = text.substring(2);

      if (text.equals("28")) {
        address = MotorolaAddress.M28_ADDRESS;
      } else if (text.equals("27")) {
        address = MotorolaAddress.M27_ADDRESS;
      } else if (text.equals("14")) {
        address = MotorolaAddress.C90_ADDRESS;
      } else if (text.equals("FKT")) {
        address = MotorolaAddress.C80_ADDRESS;
      } else {
        address = null;
      }
    } else if (text.startsWith("MFX")) {
      address = MfxAddress.DEFAULT_ADDRESS;
    } else if (text.startsWith("DCC")) {
      text = text.substring(3);

      if (text.equals("128")) {
        address = DccAddress.MAX_ADDRESS;
      } else if (text.equals("28")) {
        address = DccAddress.BROADCAST_ADDRESS;
      } else if (text.equals("14")) {
        address = DccAddress.SHORT_ADDRESS;
      } else {
        address = null;
      }
    } else if (text.equals("SX32")) {
      address = SelectrixAddress.PLAIN;
    } else if (text.equals("MULTI")) {
      address = MultiAddress.MAX_ADDRESS;
    } else {
      address = null;
    }

    return address;
  }

  /**
   * Returns the controller protocol
   *
   * @param text the protocol text
   * @return the protocol; or null if the protocol is not supported
   */
  public static Address parseDecoderProtocol(String text)
  {
    final Address protocol;

    if (text == null || text.length() == 0) {
      protocol = null;
    } else if (text.startsWith("MM")) {
      protocol = MotorolaAddress.DEFAULT_ADDRESS;
    } else if (text.startsWith("MFX")) {
      protocol = MfxAddress.DEFAULT_ADDRESS;
    } else if (text.startsWith("DCC")) {
      protocol = DccAddress.DEFAULT_ADDRESS;
    } else if (text.equals("SX32")) {
      protocol = SelectrixAddress.PLAIN;
    } else {
      protocol = null;
    }

    return protocol;
  }

  /**
   * Returns the turnout type for the specified accessory code
   *
   * @param code the accessory code
   * @return the turnout type
   */
  public static TurnoutType getTurnoutKind(int code)
  {
    final TurnoutType type;

    // 19 and 20 are the extra turnout codes accepted by getAccessoryType; they map to plain left
    // and right.
    switch(code) {
      case 0:
      case 19:
        type = TurnoutType.LEFT;
        break;
      case 1:
      case 20:
        type = TurnoutType.RIGHT;
        break;
      case 2:
        type = TurnoutType.THREE_WAY;
        break;
      case 3:
        type = TurnoutType.CROSS;
        break;
      case 4:
        type = TurnoutType.DOUBLE_SLIP;
        break;
      default:
        type = TurnoutType.NONE;
        break;
    }

    return type;
  }

  /**
   * Parses the properties string
   *
   * @param str the properties
   * @return the list of name/value pairs; or null for an unterminated line
   */
  public static AttributeList parseProperties(String str)
  {
    // The text is an id, a space, then entries of the form name[value] or name["value"]. Example:
    // 12 a[x] b["p""q"] c gives id 12 with a=x, b=p"q, and c with an empty value.
    final int                 len1  = str.indexOf(' ');
    final int                 id;
    final Collection<Attribute> list;

    // Without a space the whole text is the id and the list is empty. A text that is not a number
    // gives id 0.
    if (len1 < 0) {
      id = Values.parseInt(str, 0);
      list = ImmutableList2.empty();
    } else {
      final int     len    = str.length();
      boolean       quoted = false;
      int           pos    = len1 + 1;
      int           start  = pos;
      StringBuilder buf    = null;
      String        name   = null;

      list = DequeList.withCapacity(4);

      id = Values.parseInt(str.substring(0, len1), 0);

      while (pos < len) {
        char ch = str.charAt(pos);

        // Outside an entry, a space starts a new name and '[' ends it. A quote right after '['
        // switches to quoted mode, where ']' alone does not end the value.
        if (name == null) {
          if (ch == ' ') {
            start = ++pos;
          } else if (ch == '[') {
            name = str.substring(start, pos);
            ++pos;
            start = pos;
            if (pos < len && str.charAt(pos) == '"') {
              quoted = true;
              start = ++pos;
            } else {
              quoted = false;
            }
          } else {
            pos++;
          }
          continue;
        }

        if (quoted) {
          if (ch == '"') {
            // A quote as the very last character cannot be followed by ']', so the line is
            // unterminated and the whole result is null.
            if (pos + 1 >= len) {
              logger.warning("Unterminated property line : " + str);
              return null;
            }
            ch = str.charAt(pos + 1);
            if (ch == ']') {
              String value = str.substring(start, pos);
              if (buf != null) {
                buf.append(value);
                value = buf.toString();
                buf = null;
              }
              list.add(new Attribute(name, value));
              pos += 2;
              start = pos;
              name = null;
            } else if (ch == '"') {
              // a doubled quote keeps one quote in the value
              if (buf == null) buf = new StringBuilder();
              // The text up to and including the first quote is kept and the second quote is
              // skipped, so pos + 2 jumps past both.
              buf.append(str.substring(start, pos + 1));
              pos += 2;
              start = pos;
            } else {
              // A quote followed by any other character stays in the value.
              pos++;
            }
            continue;
          }
        } else {
          if (ch == ']') {
            String value = str.substring(start, pos);
            list.add(new Attribute(name, value));
            name = null;
            start = ++pos;
          } else {
            pos++;
          }
          continue;
        }

        pos++;
      }

      // A trailing name with no bracket is stored with an empty value. A value still open at the
      // end of the text, quoted or not, is dropped without a warning; null is returned only for
      // the case above.
      if (name == null && start < len) {
        name = str.substring(start);
        list.add(new Attribute(name, ""));
      }
    }

    return AttributeList.of(id, list);
  }

  /**
   * Splits a string containing comma separated values into its elements
   *
   * @param str the string to split
   * @return the array of strings containing the split values
   */
  public static String[] splitList(String str)
  {
    // The array size is one more than the number of commas, so an empty text or a trailing comma
    // yields an empty last element.
    final String[] list  = new String[countCommas(str)];
    int            start = 0;
    int            idx   = 0;
    int            len   = str.length();

    for (int i = 0; i < len; i++) {
      char ch = str.charAt(i);

      if (ch == ',') {
        list[idx++] = str.substring(start, i);
        start = i + 1;
      } else if (ch == ' ') { // ignore whitespace
        // A space moves the element start past it, so only the text after the last space in an
        // element is kept. "a, b" gives "a" and "b", while "a b,c" gives "b" and "c".
        start = i + 1;
      }
    }

    list[idx] = str.substring(start);

    return list;
  }

  /**
   * Splits the string containing comma separated integer values into an array
   *
   * @param str the string to split
   * @return the integer array; or null if a value is not a number
   */
  public static int[] parseIntList(String str)
  {
    // Example: "1, 2,3" gives [1, 2, 3]. An empty element, as in "1,,2" or after a trailing comma,
    // fails to parse, and the whole result is null.
    try {
      final int[] list  = new int[countCommas(str)];
      int         start = 0;
      int         idx   = 0;
      int         len   = str.length();

      for (int i = 0; i < len; i++) {
        char ch = str.charAt(i);

        if (ch == ',') {
          list[idx++] = Integer.parseInt(str.substring(start, i));
          start = i + 1;
        } else if (ch == ' ') { // ignore whitespace
          start = i + 1;
        }
      }

      list[idx] = Integer.parseInt(str.substring(start));

      return list;
    }
    catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * Counts the comma separated elements in specified string
   *
   * @param str the string to test
   * @return the number of comma signs found plus one
   */
  private static int countCommas(String str)
  {
    // The count starts at one, so a text without commas, even an empty one, counts as one element.
    int count = 1;
    int pos   = -1;

    while ((pos = str.indexOf(',', pos + 1)) >= 0) count++;

    return count;
  }

  /**
   * Tests if the specified accessory is unconnected
   *
   * @param item the accessory
   * @return true if the accessory is unconnected
   */
  private static boolean isUnconnected(Controller item)
  {
    return item.getTarget() == null;
  }
}
