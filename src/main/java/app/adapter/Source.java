/*
 * Decodes layout model objects and their nested values from a binary message stream. setMessage
 * wraps a message in a BinaryReader, and every read method then pulls primitives from that reader
 * in a fixed order, so each method must consume its fields exactly as they were written and in the
 * same sequence. References to other layout items are not decoded in place: their names are
 * resolved through the managers held by the BaseController context, mostly via readItem. Item
 * readers such as readBlock or readLocomotive read every field first, then either create the item
 * through its manager or update the one passed in, and finally set its properties. readChange
 * picks a decoder from the change's value type: enums directly, layout items by manager, and all
 * other types through the valueReaders map filled in the constructor.
 */
package app.adapter;

import app.railway.control.BoosterStatus;
import app.railway.control.BoosterType2;
import app.railway.control.CarRouteItem;
import app.railway.control.RelayState;
import app.railway.control.StationType;
import app.railway.control.TrainFunction;
import app.railway.control.TransferEntry;
import app.railway.control.TurntablePosition;
import app.railway.control.ContentState;
import app.discovery.HostPort;
import app.railway.control.Scale;
import app.project.Version;
import app.io.FileEntry;
import app.io.FileType;
import app.io.TypedPath;
import app.railway.control.IndexedAccessory;
import app.railway.control.ActionItems;
import app.railway.control.Address;
import app.railway.control.AddressChain;
import app.railway.control.BitVector;
import app.railway.control.Block;
import app.railway.control.BlockDirection;
import app.railway.control.BlockSideInfo;
import app.railway.control.BlockType;
import app.railway.control.BoosterLimits;
import app.railway.control.BoosterType;
import app.railway.control.CarFunctionAction;
import app.railway.control.CarProperty;
import accessory.PlatformItems;
import app.railway.control.Clock;
import app.railway.control.ConfigurationCommand;
import app.railway.control.ControlMode;
import app.railway.control.ControlType;
import app.railway.control.CrossingPoint;
import app.railway.control.CrossingState;
import app.railway.control.CrossingType;
import app.railway.control.DecouplerType;
import app.railway.control.DelayTimes;
import app.railway.control.Direction;
import app.railway.control.DirectionChange;
import app.railway.control.FeedbackOffsets;
import app.railway.control.FeedbackType;
import app.adapter.FloatValue;
import app.railway.control.Fuel;
import app.railway.control.FunctionCatalog;
import app.railway.control.IntersectionLanes;
import app.railway.control.IntersectionState;
import app.railway.control.InterfaceOption;
import app.railway.control.LaneDirection;
import app.railway.control.LaneSideInfo;
import app.railway.control.LaneType;
import app.railway.control.LightType;
import app.railway.control.LocomotiveProperty;
import app.railway.control.LocomotiveType;
import app.railway.control.LogicalOperator;
import app.railway.control.Maintenance;
import app.railway.control.BlockResolver;
import app.railway.control.NamedItem;
import app.railway.control.Occupancy;
import app.railway.control.Permission;
import app.railway.control.Polarity;
import app.control.PowerState;
import app.railway.control.RelayType;
import app.railway.control.SignalAspect;
import app.railway.control.Aspect2;
import app.railway.control.SoundType;
import app.railway.control.SpeedLimits;
import app.railway.control.SpeedProfile;
import app.railway.control.StateLength;
import app.railway.control.StateMapping;
import app.railway.control.StationBlock;
import app.railway.control.StationBlocks;
import app.railway.control.StationProperty;
import app.railway.control.TimeCondition;
import app.railway.control.TimeConfig;
import app.railway.control.TimedValue;
import app.railway.control.TrackPosition;
import app.railway.control.TrainTypeOption;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.railway.control.Turntable;
import app.railway.control.Wagon;
import app.railway.control.WagonProperty;
import app.railway.control.WagonType;
import c.a.m.e.node.BlockNode;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;
import train.net.protocol.DecoderProtocol;
import c.a.m.e.node.CrossingNode;
import c.a.m.e.node.Node;
import c.a.m.e.node.TransferTableNode;
import c.a.m.e.node.TurnoutNode;
import c.a.m.e.node.TurntableNode;
import app.flow.path.RouteState;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.control.DeviceType;
import app.railway.control.Gauge;
import app.railway.control.MeasureUnit;
import app.discovery.ServiceInfo;
import app.util.DaySet;
import app.util.MapFactory;
import app.util.ValueType;

import accessory.BaseController;
import accessory.BlockManagerListener;
import accessory.CarPosition;
import accessory.LocomotiveItem;
import accessory.RouteHost;
import accessory.RouteTrackerListener;
import accessory.TrackBlockHandler;
import accessory.TrackListener;
import accessory.TrackListener2;
import accessory.TrainConsist;
import accessory.TrainItem;
import accessory.WagonRef;
import app.cache.AbstractImageLoader;
import app.control.Property;
import app.control.Specifics;
import app.device.model.ChannelInfo;
import app.device.model.ChannelValue;
import app.device.model.ModuleGroup;
import app.device.model.NodeList;
import app.discovery.PeerInfo;
import app.flow.path.RouteOrder;
import app.io.BinaryReader;
import app.io.Location;
import app.io.PathSet;
import app.railway.control.AccessoryController;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryProperty;
import app.railway.control.Attribute;
import app.railway.control.Attribute2;
import app.railway.control.Block2;
import app.railway.control.Block3;
import app.railway.control.BlockPosition;
import app.railway.control.BlockProperty;
import app.railway.control.BlockState;
import app.railway.control.BlockStateSet;
import app.railway.control.CarFeedback;
import app.railway.control.CarRoute2;
import app.railway.control.CarTarget;
import app.railway.control.CarType2;
import app.railway.control.ChangeChance;
import app.railway.control.ColorChoice;
import app.railway.control.Configuration2;
import app.railway.control.Connection;
import app.railway.control.ControlState;
import app.railway.control.Controller;
import app.railway.control.Controller2;
import app.railway.control.DeviceEntry;
import app.railway.control.DeviceInfo;
import app.railway.control.DeviceList;
import app.railway.control.DirectedElement;
import app.railway.control.ElementAttribute;
import app.railway.control.ElementId;
import app.railway.control.FeedbackDuo;
import app.railway.control.FeedbackSet;
import app.railway.control.FeedbackSet2;
import app.railway.control.FunctionState;
import app.railway.control.GroupSide;
import app.railway.control.ImageFile;
import app.railway.control.IndexedTable;
import app.railway.control.Intersection;
import app.railway.control.IntersectionStateSegment;
import app.railway.control.ItemFilter;
import app.railway.control.ItemKind;
import app.railway.control.ItemProperty;
import app.railway.control.ItemProperty2;
import app.railway.control.ItemType;
import app.railway.control.LayoutItem;
import app.railway.control.LayoutProperty;
import app.railway.control.LedColor;
import app.railway.control.LengthLimits;
import app.railway.control.Locomotive2;
import app.railway.control.Mappings;
import app.railway.control.Measurable;
import app.railway.control.PermissionSet;
import app.railway.control.Platform;
import app.railway.control.PortTable;
import app.railway.control.Position;
import app.railway.control.PositionOffset;
import app.railway.control.PropertyKey;
import app.railway.control.PropertyKey2;
import app.railway.control.Reservation;
import app.railway.control.RollingStock;
import app.railway.control.Route;
import app.railway.control.RouteChain;
import app.railway.control.RouteItem;
import app.railway.control.RouteType2;
import app.railway.control.Segment;
import app.railway.control.SegmentProperty;
import app.railway.control.SegmentType;
import app.railway.control.Side;
import app.railway.control.Signal;
import app.railway.control.Signal2;
import app.railway.control.Signal3;
import app.railway.control.SignalChain;
import app.railway.control.SignalDelay;
import app.railway.control.SignalHandler;
import app.railway.control.SignalProperty;
import app.railway.control.Span;
import app.railway.control.SpeedMeasurementType;
import app.railway.control.SpeedPoint;
import app.railway.control.SpeedType;
import app.railway.control.SpeedType2;
import app.railway.control.StatePair;
import app.railway.control.StateValue;
import app.railway.control.StationTrainTypes;
import app.railway.control.StepPlan;
import app.railway.control.Target;
import app.railway.control.TaskHolder;
import app.railway.control.Timestamp;
import app.railway.control.TrackBlock;
import app.railway.control.TrackElement;
import app.railway.control.TrackPermission;
import app.railway.control.TrackPosition2;
import app.railway.control.TrackRoute;
import app.railway.control.Train;
import app.railway.control.TrainPermission;
import app.railway.control.TrainProperty;
import app.railway.control.TrainRoute2;
import app.railway.control.TrainSpeeds;
import app.railway.control.TrainType;
import app.railway.control.Trajectory;
import app.railway.control.TransitionRules;
import app.railway.control.TurntableTrack;
import app.railway.control.Typed;
import app.railway.control.Vehicle;
import app.railway.control.Vehicle2;
import app.railway.control.VehicleType;
import app.railway.control.WaitingChance;
import app.util.EnumBitSet;
import app.util.ImmutableList2;
import app.util.IntValued;
import app.util.NamedValue;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import accessory.FunctionEntry;
import accessory.FunctionSet;
import app.railway.control.AccessoryState;
import app.railway.control.AccessoryState2;
import app.railway.control.AccessoryState3;
import app.railway.control.AccessoryTarget;
import app.railway.control.ActionType;
import app.railway.control.Address2;
import app.railway.control.BlockController;
import app.railway.control.BlockItem;
import app.railway.control.BoolOperator;
import app.railway.control.Car;
import app.railway.control.CarLane;
import app.railway.control.CarRoute;
import app.railway.control.CarShuntPermission;
import app.railway.control.Change;
import app.railway.control.Command;
import app.railway.control.Feedback;
import app.railway.control.FeedbackValue;
import app.railway.control.FuelRouteFilter;
import app.railway.control.FunctionAction;
import app.railway.control.FunctionEvent;
import app.railway.control.GroupState;
import app.railway.control.Handler;
import app.railway.control.IdentityKey;
import app.railway.control.LaneSpeedItem;
import app.railway.control.LaneState;
import app.railway.control.LocomotiveFunction;
import app.railway.control.Occupancy2;
import app.railway.control.OutputValue;
import app.railway.control.PendingAction;
import app.railway.control.Percentage;
import app.railway.control.Platform2;
import app.railway.control.ProgrammingOperation;
import app.railway.control.RelayState2;
import app.railway.control.Request;
import app.railway.control.RouteLink;
import app.railway.control.RouteStatus;
import app.railway.control.RouteStep;
import app.railway.control.ScheduledValue;
import app.railway.control.ShuntLocomotive;
import app.railway.control.SpanSet;
import app.railway.control.Speed;
import app.railway.control.StartMode;
import app.railway.control.TaskLink;
import app.railway.control.TrackItemSet;
import app.railway.control.TrackObjectType;
import app.railway.control.TrackType;
import app.railway.control.TrainRoute;
import app.railway.control.TrainSequence;
import app.railway.control.TrainShuntSegment;
import app.railway.control.TrainTarget;
import app.railway.control.WagonFunction;
import app.railway.control.WagonShuntRoute;
import app.util.DequeList;
import app.util.HttpStatus;
import c.a.m.e.node.GroupNode;
import c.a.m.e.node.GroupSegment;
import c.a.m.e.node.ParentedNode;
import train.net.protocol.AnalogAddress;
import train.net.protocol.DccAddress;
import train.net.protocol.FmzAddress;
import train.net.protocol.GenericAddress;
import train.net.protocol.MccAddress;
import train.net.protocol.MfxAddress;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.MultiAddress;
import train.net.protocol.Protocol;
import train.net.protocol.Selectrix2Address;
import train.net.protocol.SelectrixAddress;
import app.device.model.DeviceGroup;
import app.device.model.ModuleDescriptor;
import app.io.ChainedPath;
import app.railway.control.AccessoryResetMode;
import app.railway.control.AccessoryState4;
import app.railway.control.ActionType2;
import app.railway.control.BlockState2;
import app.railway.control.CarCategory;
import app.railway.control.CarType;
import app.railway.control.Descriptor;
import app.railway.control.Detection;
import app.railway.control.DetectionType;
import app.railway.control.DeviceCategory;
import app.railway.control.IntersectionStatus;
import app.railway.control.Limit;
import app.railway.control.PowerReading;
import app.railway.control.RouteFlag;
import app.railway.control.RouteKind;
import app.railway.control.RouteOption;
import app.railway.control.Severity;
import app.railway.control.StationType2;
import app.railway.control.TrackFlag;
import app.railway.control.ValueLimits;
import app.railway.control.VehicleEvent;
import accessory.CarList;
import accessory.WagonInfo;
import app.drawing.Color2;
import app.flow.path.RouteMarker;
import app.flow.path.RouteMessage;
import app.flow.path.RouteSequence;
import app.railway.control.BlockReservation;
import app.railway.control.Category;
import app.railway.control.CenterFeedback;
import app.railway.control.Connection2;
import app.railway.control.Edge;
import app.railway.control.ElementCollection;
import app.railway.control.ItemKey;
import app.railway.control.LaneSpeeds;
import app.railway.control.LocationRef;
import app.railway.control.NamedItemCache;
import app.railway.control.ParameterType;
import app.railway.control.PinGroup;
import app.railway.control.ResourceCache;
import app.railway.control.TurnDirection;
import app.railway.control.TurntableDirection;
import app.util.Setting;

public final class Source {

    /**
     * Shared by every instance. It records unknown decoder protocols, accessories missing by name,
     * accessory or node kinds with no branch, and change values that no branch or map entry can
     * decode.
     */
    private static Logger logger = Logger.getLogger(Source.class.getName());

    /**
     * Null until setMessage is called and again after reset. Every read method dereferences it, so
     * a read outside a setMessage/reset pair throws NullPointerException.
     */
    private BinaryReader reader;
    /**
     * Supplies every manager used to resolve item names, and to create an item when an item reader
     * is given null. readBlock has a parameter with the same name and reaches this field through
     * this.context.
     */
    private final BaseController context;
    /**
     * Used only by readResolved, which hands it a key and the current reader when the stream flags
     * that resolved data follows.
     */
    private final AbstractImageLoader<?> resolver;

    /**
     * Keys are exact classes, so readChange finds a reader only when the change's value type
     * equals a key. A subclass of a registered class gets no entry and falls through to the final
     * error log.
     */
    private final Map<Class<?>, ValueReader> valueReaders;

    public Source(BaseController context, AbstractImageLoader<?> resolver) {
        this.context = context;
        this.resolver = resolver;
        // The map must exist before registerValueReaders runs, because that method puts into it.
        // Each reader is built once here, not per read.
        this.valueReaders = MapFactory.newHashMap();
        registerValueReaders();
    }

    /**
     * Stream layout: a size-encoded step count, then a float factor. readSpeedSteps calls this
     * once per entry.
     */
    private ChannelValue readDecoderConfig() {
        final int stepCount = readCount();
        final float typeFactor = readFloat();
        return new ChannelValue(stepCount, typeFactor);
    }

    /**
     * Decodes one int as a Color2 through Color2.fromArgb. readChannelInfo calls it once for each
     * color in its color list.
     */
    private Color2 readDirection() {
        int rgba = readInt();
        return Color2.fromArgb(rgba);
    }

    /**
     * Layout: an id, an entry count, then name and value pairs, and finally a counted list of
     * channel infos. Each value goes through readValue, so its type byte comes first. The channel
     * infos are read only after the loop, as the last argument to ModuleDescriptor.create.
     * readModuleGroup calls this once per record.
     */
    private ModuleDescriptor readFunctionMap() {
        final ElementId format = readId();
        final int count = readCount();
        final Map<String, Object> array = MapFactory.newLinkedMap(count);
        for (int i = 0; i < count; i++) {
            final String name = readString();
            final Object value = readValue();
            array.put(name, value);
        }
        return ModuleDescriptor.create(format, array, readChannelInfos());
    }

    /**
     * Layout: an id, a count, then that many step-count and factor pairs read by
     * readDecoderConfig. readDeviceCurves calls this once per curve.
     */
    private app.device.model.DeviceInfo readSpeedSteps() {
        final ElementId format = readId();
        final int count = readCount();
        final ChannelValue[] array = new ChannelValue[count];
        for (int i = 0; i < count; i++) {
            array[i] = readDecoderConfig();
        }
        return app.device.model.DeviceInfo.createWith(format, array);
    }

    /**
     * Layout: a feedback type, then a minimum and a maximum float, in that order.
     * readFeedbackOffsets calls this once per offset entry.
     */
    private PositionOffset readFeedbackCondition() {
        final FeedbackType state = (FeedbackType) readEnum((IntValued) FeedbackType.OTHER);
        final float min = readFloatValue();
        final float max = readFloatValue();
        return PositionOffset.of(state, min, max);
    }

    private BlockPosition readFeedbackRef() {
        // The feedback name is read before the float because Java evaluates the arguments left to
        // right. The name is resolved through the turntable manager.
        return BlockPosition.of(readItem(context.getTurntable()), readFloatValue());
    }

    /**
     * Layout: a device category, an id, two size-encoded counts, then two strings. The strings are
     * read as the last two constructor arguments, so the first string in the stream becomes the
     * fifth argument. readNodeList calls this for each node.
     */
    private Descriptor readTrainRoute() {
        final DeviceCategory type = (DeviceCategory) readEnum((IntValued) DeviceCategory.UNKNOWN);
        final ElementId id = readId();
        final int totalCount = readCount();
        final int loadCount = readCount();
        return new Descriptor(type, id, totalCount, loadCount, readString(), readString());
    }

    private Intersection readBlockLink() {
        // A lane name resolved through getCrossings, then a side. A null name gives a null lane
        // inside the Intersection rather than a skipped entry. readIntersectionLanes calls this
        // per entry.
        return Intersection.of(readItem(context.getCrossings()), readLinkTarget());
    }

    private TrackPosition2 readRouteLink() {
        // Same layout as readBlockLink: a lane name through getCrossings, then a side.
        // readRouteLinks calls this per entry and drops null results.
        return TrackPosition2.of(readItem(context.getCrossings()), readLinkTarget());
    }

    /**
     * Zero and one entries take shortcuts. Null entries are dropped, and ImmutableList2.of with the fill
     * index keeps only the filled prefix. Example: count 3 with a null middle entry gives a list
     * of two.
     */
    private ImmutableList2<TrackPosition2> readRouteLinks() {
        // The count is read once; every branch then reads exactly that many route links, so the
        // stream stays aligned even when entries are dropped.
        final int count = readCount();
        switch (count) {
            case 0:
                return ImmutableList2.empty();
            case 1:
                final TrackPosition2 value_0 = readRouteLink();
                if (value_0 == null) {
                    return ImmutableList2.empty();
                }
                return ImmutableList2.of(value_0);
            default:
                final TrackPosition2[] elements = new TrackPosition2[count];
                int index = 0;
                for (int i = 0; i < count; i++) {
                    final TrackPosition2 value = readRouteLink();
                    if (value != null) {
                        elements[index++] = value;
                    }
                }
                // index counts the non-null results, so copyOfRange trims off the unused tail of
                // the array.
                return ImmutableList2.copyOfRange(elements, 0, index);
        }
    }

    private TrackPermission readTrackPermission() {
        // Lane name, then side, like readRouteLink. readPermissionSet calls this for each of its
        // entries.
        return TrackPermission.of(readItem(context.getCrossings()), readLinkTarget());
    }

    /**
     * Layout: a key string, a value type, then a payload whose form depends on the type: a
     * boolean, an int, a float or a string. Any other type, including the VOID fallback, reads no
     * payload and returns null, so the next read starts right after the type.
     */
    private Setting readKeyValue() {
        final String key = readString();
        final ValueType valueType = (ValueType) readEnum((IntValued) ValueType.VOID);
        switch (valueType) {
            case BOOL: {
                final boolean value = readBoolean();
                return Setting.ofBool(key, Boolean.valueOf(value));
            }
            case INTEGER: {
                final int value = readInt();
                return Setting.ofInt(key, value);
            }
            case FLOAT: {
                final float value = readFloat();
                return Setting.ofFloat(key, value);
            }
            case STRING: {
                return Setting.ofString(key, readString());
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Called by readSpecifics. A zero count returns the shared empty list without allocating.
     * Every read result is stored in the array as returned.
     */
    private ImmutableList2<Setting> readKeyValues() {
        final int count = readCount();
        switch (count) {
            case 0:
                return ImmutableList2.empty();
            default:
                final Setting[] values = new Setting[count];
                for (int i = 0; i < count; i++) {
                    values[i] = readKeyValue();
                }
                return ImmutableList2.of(values);
        }
    }

    /**
     * A command enum, then a float factor. readActionItem uses it for all four shunt action kinds:
     * train, locomotive, wagon and car.
     */
    private ScheduledValue readShuntConfig() {
        final Command shuntType = (Command) readEnum((IntValued) Command.NONE);
        final float shuntFactor = readFloat();
        return ScheduledValue.of(shuntType, shuntFactor);
    }

    /**
     * A size-encoded count followed by that many strings. readServiceInfo uses it for the id list.
     */
    private ImmutableList2<String> readStrings() {
        final int count = readCount();
        if (count == 0) {
            return ImmutableList2.empty();
        }
        final String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = readString();
        }
        return ImmutableList2.of(values);
    }

    // The leading byte tells the type of the value that follows
    private Object readValue() {
        // The type byte is always consumed, even when it is unknown.
        final byte type = readByte();
        switch (type) {
            // Type 1 gives a Byte, 2 a Short, 3 an Integer, 4 a Long, 5 a Float, 6 a Double, 10 a
            // String and 20 a Version. Each value is boxed, because the return type is Object.
            case 1:
                return readByte();
            case 2:
                return readShort();
            case 3:
                return readInt();
            case 4:
                return readUnsignedLong();
            case 5:
                return readFloat();
            case 6:
                return readDouble();
            case 10:
                return readString();
            case 20:
                return readVersion();
            // An unknown type byte reads nothing more and returns null. Any payload written after
            // it stays in the stream and is taken as the next field.
            default:
                return null;
        }
    }

    /**
     * Layout: a measure unit, a float, a count, then that many severity and float pairs.
     * readBoosterLimits calls this once per limit curve.
     */
    private ValueLimits readCurve() {
        final MeasureUnit currentType = (MeasureUnit) readEnum((IntValued) MeasureUnit.NONE);
        final float current = readFloat();
        final int count = readCount();
        final Limit[] values = new Limit[count];
        for (int i = 0; i < count; i++) {
            final Severity valueType = (Severity) readEnum((IntValued) Severity.NONE);
            final float value = readFloat();
            values[i] = new Limit(valueType, value);
        }
        return ValueLimits.of(currentType, current, values);
    }

    /**
     * The item type decides how the state is stored. A signal stores two enums: its category
     * first, whose getStateClass names the enum class of the aspect that follows. Lights,
     * turntables and transfer tables store a plain int that fromValue converts. Every other type
     * reads one enum of the class returned by getBehaviorClass.
     */
    private StateValue readState(ItemType itemType) {
        switch (itemType) {
            case SIGNAL: {
                final Signal signalCategory = (Signal) readEnumOrNull(Signal.class);
                return (Aspect2) readEnumOrNull(signalCategory.getStateClass());
            }
            case LIGHT:
                return AccessoryState2.fromValue(readInt());
            case TURNTABLE:
                return TurntablePosition.fromValue(readInt());
            case TRANSFER_TABLE:
                return TransferEntry.fromValue(readInt());
            default:
                return (StateValue) readEnumOrNull(itemType.getBehaviorClass());
        }
    }

    /**
     * A null or empty name returns null and reads nothing more. With no registry, the name is
     * looked up in filter. With a registry, the name goes to registry.getOrCreate instead, and
     * filter is not used.
     */
    private <G extends Edge> G readNodeTarget(NamedItemCache<G> registry, ElementCollection<G> filter) {
        String ref = readString();
        if (ref == null || ref.isEmpty()) {
            return null;
        }
        if (registry == null) {
            return filter.getByName(ref);
        }
        return registry.getOrCreate(ref);
    }

    /**
     * Layout: function name, state, start, count. All four fields are read before the catalog
     * lookup, so an unknown name still consumes the whole entry and then returns null.
     */
    private RouteLink readFunctionRange(FunctionCatalog catalog) {
        final String functionName = readString();
        final FunctionState set = (FunctionState) readEnum((IntValued) FunctionState.TOGGLE);
        final int start = readIntValue();
        final int count = readIntValue();
        final Car function = catalog.find(functionName);
        return function == null ? null : RouteLink.createWithPriority(function, set, start, count);
    }

    /**
     * Each child is a full recursive readNode, so a child can carry its own list of children.
     * readNode returns null for CLEAR_ALL, and that null is stored in the array like any other
     * child.
     */
    private <G extends Edge> ImmutableList2<Node> readNodes(NamedItemCache<G> container, ElementCollection<G> filter) throws IOException {
        final int childCount = readCount();
        final Node[] children = new Node[childCount];
        for (int i = 0; i < childCount; i++) {
            children[i] = readNode(container, filter);
        }
        return ImmutableList2.of(children);
    }

    /**
     * Unknown functions are dropped, and copyOfRange keeps only the first index entries. Example:
     * three ranges where the second names an unknown function give a list of two, in stream order.
     */
    private ImmutableList2<RouteLink> readFunctionRanges(FunctionCatalog catalog) {
        final int size = readCount();
        if (size == 0) {
            return ImmutableList2.empty();
        }
        final RouteLink[] values = new RouteLink[size];
        int index = 0;
        for (int i = 0; i < size; i++) {
            final RouteLink value = readFunctionRange(catalog);
            if (value != null) {
                values[index++] = value;
            }
        }
        return ImmutableList2.copyOfRange(values, 0, index);
    }

    /**
     * Like readFunctionRange but without a count. The name, state and start are all read before
     * the lookup, so the stream stays aligned when the function is unknown.
     */
    private FunctionEvent readFunctionCommand(FunctionCatalog catalog) {
        final String functionName = readString();
        final FunctionState set = (FunctionState) readEnum((IntValued) FunctionState.ON);
        final int start = readIntValue();
        final Car function = catalog.find(functionName);
        return function == null ? null : FunctionEvent.of(function, set, start);
    }

    /**
     * Takes a raw Class so that classes known only at run time can be passed, as readState and
     * readChange do. null is handed to readEnumOr as the fallback.
     */
    private Enum readEnumOrNull(Class enumType) {
        return reader.readEnumOr(enumType, null);
    }

    /**
     * One implementation per value class in valueReaders. readChange passes in the change it was
     * asked to read and returns whatever read produces.
     */
    interface ValueReader {
        Object read(Typed change) throws IOException;
    }

    /**
     * Each reader is constructed with this instance. A class registered here that is also an enum
     * or an Attribute2 type is never looked up in this map, because readChange handles those two
     * cases first. Two keys share the simple name Address: the protocol decoder address and the
     * layout Address, each with its own reader.
     */
    private void registerValueReaders() {
        valueReaders.put(Integer.class, new CountSupplier(this));
        valueReaders.put(Float.class, new FloatProvider(this));
        valueReaders.put(Double.class, new DoubleGetter(this));
        valueReaders.put(Boolean.class, new BooleanGetter(this));
        valueReaders.put(String.class, new TextSupplier(this));
        valueReaders.put(EnumBitSet.class, new Resolver(this));
        valueReaders.put(ElementId.class, new ElementIdProvider(this));
        valueReaders.put(HttpStatus.class, new HttpStatusProvider(this));
        valueReaders.put(ChainedPath.class, new ChainedPathProvider(this));
        valueReaders.put(InterfaceSlot.class, new InterfaceSlotGetter(this));
        valueReaders.put(NodeList.class, new NodeListGetter(this));
        valueReaders.put(ModuleGroup.class, new ModuleGroupGetter(this));
        valueReaders.put(DeviceGroup.class, new DeviceGroupGetter(this));
        valueReaders.put(Specifics.class, new ModelSupplier(this));
        valueReaders.put(DeviceList.class, new SettingsSupplier(this));
        valueReaders.put(train.net.protocol.Address.class, new DeviceSupplier(this));
        valueReaders.put(Configuration2.class, new TrackSupplier(this));
        valueReaders.put(ImageFile.class, new FeedSupplier(this));
        valueReaders.put(BoosterLimits.class, new InterfaceSupplier(this));
        valueReaders.put(DelayTimes.class, new StoreSupplier(this));
        valueReaders.put(FeedbackOffsets.class, new RegistrySupplier(this));
        valueReaders.put(LengthLimits.class, new ComponentProvider(this));
        valueReaders.put(SignalDelay.class, new SignalDelayProvider(this));
        valueReaders.put(Maintenance.class, new MaintenanceProvider(this));
        valueReaders.put(Fuel.class, new FuelProvider(this));
        valueReaders.put(StepPlan.class, new StepPlanProvider(this));
        valueReaders.put(SpeedProfile.class, new SpeedProfileProvider(this));
        valueReaders.put(IndexedTable.class, new IndexedTableProvider(this));
        valueReaders.put(BitVector.class, new BitVectorProvider(this));
        valueReaders.put(Address.class, new AddressProvider(this));
        valueReaders.put(Address2.class, new Address2Provider(this));

        valueReaders.put(AddressChain.class, new AddressChainReader(this));
        valueReaders.put(StateValue.class, new StateValueReader(this));
        valueReaders.put(StateMapping.class, new StateMappingReader(this));
        valueReaders.put(Mappings.class, new MappingsReader(this));
        valueReaders.put(StatePair.class, new SignalDisplayReader(this));
        valueReaders.put(TurntableTrack.class, new TurntableTrackReader(this));
        valueReaders.put(PortTable.class, new PortTableReader(this));
        valueReaders.put(BlockStateSet.class, new BlockStateSetReader(this));
        valueReaders.put(FeedbackSet2.class, new ResultGetter(this));
        valueReaders.put(SpeedLimits.class, new ProcessGetter(this));
        valueReaders.put(TrackRoute.class, new TrackRouteGetter(this));
        valueReaders.put(TrainRoute2.class, new TrainRoute2Getter(this));
        valueReaders.put(CarRoute2.class, new CarRoute2Getter(this));
        valueReaders.put(FeedbackSet.class, new FeedbackSetGetter(this));
        valueReaders.put(LaneSideInfo.class, new StreamLoader(this));
        valueReaders.put(BlockSideInfo.class, new BlockSideInfoGetter(this));
        valueReaders.put(ItemFilter.class, new ItemFilterGetter(this));
        valueReaders.put(PermissionSet.class, new PermissionSetGetter(this));
        valueReaders.put(CrossingPoint.class, new CrossingPointGetter(this));
        valueReaders.put(TrainConsist.class, new TrainTypesGetter(this));
        valueReaders.put(FunctionSet.class, new FunctionSetGetter(this));
        valueReaders.put(SignalChain.class, new SignalChainGetter(this));
        valueReaders.put(RouteChain.class, new RouteChainGetter(this));
        valueReaders.put(WaitingChance.class, new WaitingChanceGetter(this));
        valueReaders.put(StationTrainTypes.class, new StationTrainTypesGetter(this));
        valueReaders.put(StationBlocks.class, new StationBlocksGetter(this));
        valueReaders.put(IntersectionLanes.class, new IntersectionLanesGetter(this));
        valueReaders.put(Scale.class, new ScaleReader(this));
        valueReaders.put(TrainSpeeds.class, new ViewSupplier(this));
        valueReaders.put(SignalHandler.class, new BusSupplier(this));
        valueReaders.put(ActionItems.class, new BoardSupplier(this));
        valueReaders.put(SerialSettings.class, new SerialPortSupplier(this));
        valueReaders.put(HostPort.class, new HandlerSupplier(this));
    }

    /**
     * Ints are read until a zero, and each nonzero int wraps the rest of the chain. Example: 4,7,0
     * gives LocationRef.fromEncoded(4, LocationRef.fromEncoded(7, null)). A leading zero returns null.
     */
    private LocationRef readRouteTarget() {
        final int type = readInt();
        if (type == 0) {
            return null;
        }
        // The recursion goes one level deeper for each nonzero int, so the chain's length equals
        // the number of ints before the terminating zero.
        return LocationRef.fromEncoded(type, readRouteTarget());
    }

    private DirectedElement readTrackRouteEntry() {
        // A block name resolved through getTimetable, then a side. Station blocks, route targets
        // and readTrackRouteEntries all use this layout.
        return DirectedElement.of(readItem(context.getTimetable()), readLinkTarget());
    }

    public SpanSet readSpans() {
        // A zero count returns the shared SpanSet.EMPTY without fetching the car handler.
        int count = readCount();
        if (count == 0) {
            return SpanSet.EMPTY;
        }
        // The car handler from getSettings is fetched once and reused for every span in the loop.
        TrackBlockHandler ranges = context.getSettings();
        Span[] values = new Span[count];
        for (int i = 0; i < count; i++) {
            values[i] = readSpan(ranges);
        }
        return SpanSet.of(values);
    }

    private ImmutableList2<DirectedElement> readTrackRouteEntries() {
        // Same shortcut and null-dropping scheme as readRouteLinks, applied to block entries.
        // readTrainRouteItem uses it for target type 1.
        final int count = readCount();
        switch (count) {
            case 0:
                return ImmutableList2.empty();
            case 1:
                final DirectedElement value_0 = readTrackRouteEntry();
                if (value_0 == null) {
                    return ImmutableList2.empty();
                }
                return ImmutableList2.of(value_0);
            default:
                final DirectedElement[] elements = new DirectedElement[count];
                int index = 0;
                for (int i = 0; i < count; i++) {
                    final DirectedElement value = readTrackRouteEntry();
                    if (value != null) {
                        elements[index++] = value;
                    }
                }
                return ImmutableList2.copyOfRange(elements, 0, index);
        }
    }

    private ColorChoice readColorChoice() {
        // A block name resolved through getTimetable, then a side. readItemFilter calls this once
        // per entry.
        return ColorChoice.of(readItem(context.getTimetable()), readLinkTarget());
    }

    /**
     * The fixed fields come first: index, unit, name, group, pixel count, then the min, max and
     * mid floats. Two counted arrays follow, the mid-point floats and then the colors. Example:
     * midCount 2 and colorCount 1 consume two floats and then one int after the fixed part.
     */
    private ChannelInfo readChannelInfo() {
        final int index = readCount();
        final MeasureUnit type = (MeasureUnit) readEnum((IntValued) MeasureUnit.NONE);
        final String name = readString();
        final String group = readString();
        final int pixels = readCount();
        final float min = readFloat();
        final float max = readFloat();
        final float vMid = readFloat();

        final int midCount = readCount();
        final float[] values = new float[midCount];
        for (int i = 0; i < midCount; i++) {
            values[i] = readFloat();
        }

        final int colorCount = readCount();
        final Color2[] colors = new Color2[colorCount];
        for (int i = 0; i < colorCount; i++) {
            colors[i] = readDirection();
        }

        return new ChannelInfo(index, type, name, group, pixels, min, max, vMid, values, colors);
    }

    /**
     * The trailing part of a module descriptor. A zero count returns the empty list without
     * allocating.
     */
    private ImmutableList2<ChannelInfo> readChannelInfos() {
        final int count = readCount();
        if (count == 0) {
            return ImmutableList2.empty();
        }
        final ChannelInfo[] values = new ChannelInfo[count];
        for (int i = 0; i < count; i++) {
            values[i] = readChannelInfo();
        }
        return ImmutableList2.of(values);
    }

    /**
     * Reads through reader.readInt, the same call as readInt and readAddressNumber. Counts read
     * through reader.readSize instead.
     */
    public int readIntValue() {
        return reader.readInt();
    }

    public final char[] readChars() {
        return reader.readCharArray();
    }

    /**
     * Five fields are always read first, in this order: protocol, a size-encoded number, a count,
     * a boolean and an unsigned flag byte. The protocol then decides which of them build the
     * address. Example: SELECTRIX with flags 3 sets both boolean arguments, and flags 2 sets only
     * the second.
     */
    public train.net.protocol.Address readDecoderAddress() {
        train.net.protocol.Address address;
        // The protocol is read by enum class, not through an IntValued fallback as most enums in
        // this class are.
        final Protocol protocol = reader.readEnum(Protocol.class);
        final int stepCount = readIntValue2();
        final int functionCount = readCount();
        final boolean cruiseControl = readBoolean();
        final int flags = readUnsignedByte();
        switch (protocol) {
            case MOTOROLA: {
                address = MotorolaAddress.of(MotorolaAddress.MotorolaType.fromCode(flags));
                break;
            }
            case DCC: {
                address = DccAddress.fromNumber(stepCount);
                break;
            }
            case SELECTRIX: {
                address = SelectrixAddress.of((flags & 1) != 0, (flags & 2) != 0);
                break;
            }
            case SELECTRIX2: {
                address = Selectrix2Address.of(stepCount);
                break;
            }
            case FMZ: {
                address = FmzAddress.getInstance();
                break;
            }
            case MFX: {
                address = MfxAddress.of(functionCount);
                break;
            }
            case MCC: {
                address = MccAddress.of(stepCount);
                break;
            }
            case MULTI: {
                address = MultiAddress.of(stepCount);
                break;
            }
            case ANALOG: {
                address = AnalogAddress.of(stepCount, functionCount);
                break;
            }
            case NONE: {
                address = GenericAddress.of(stepCount, functionCount);
                break;
            }
            // A protocol with no case falls back to a generic address built like NONE, and a
            // warning is logged if that level is enabled.
            default: {
                address = GenericAddress.of(stepCount, functionCount);
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Unknown decoder stepCount=" + stepCount + ", functionCount=" + functionCount +
                            ", cruisecontrol" + cruiseControl);
                }
            }
        }
        return address;
    }

    /**
     * Conditions nest. An OPERATOR condition reads its operator, a count, and that many
     * sub-conditions, each read recursively. NONE and any other unhandled type read nothing more
     * and return SignalHandler.NULL_HANDLER.
     */
    public SignalHandler readCondition() {
        final Category type = (Category) readEnum((IntValued) Category.NONE);
        switch (type) {
            case OPERATOR: {
                final LogicalOperator type_0 = (LogicalOperator) readEnum((IntValued) LogicalOperator.OR);
                final int count = readCount();
                final SignalHandler[] conditions = new SignalHandler[count];
                for (int i = 0; i < count; i++) {
                    conditions[i] = readCondition();
                }
                return BoolOperator.of(type_0, conditions);
            }
            case TIME: {
                // Only the timestamp is in the stream. The clock comes from the context's track
                // state at the time of the read.
                final Clock timeSource = context.getTrackState().getClock();
                final Timestamp time = readTimestamp();
                return new TimeCondition(timeSource, time);
            }
            case FEEDBACK: {
                final RollingStock feedback = readItem(context.getTurntable());
                // The comparison combines a feedback value enum with one unsigned byte, so its
                // number is 0 to 255.
                final Change comparison = Change.of((FeedbackValue) readEnum((IntValued) FeedbackValue.ON), readUnsignedByte());
                return new Feedback(feedback, comparison);
            }
            // TrackElement, signal and relay conditions share one layout: an accessory name followed by
            // a typed state.
            case TURNOUT:
            case SIGNAL:
            case RELAY: {
                final Controller connectedState = (Controller) readItem((Controller2) context.getRouteController());
                final StateValue mapping = readState();
                return new AccessoryTarget(connectedState, mapping);
            }
            case BLOCK: {
                // Layout: train, train type, block, side, then a group state. Each name resolves
                // through its own manager.
                final Segment train = (Segment) readItem((Controller2) context.getLayoutState());
                final Vehicle2 trainType = readItem(context.getLocomotives());
                final Block block = readItem(context.getTimetable());
                final GroupSide side = readLinkTarget();
                final GroupState position = (GroupState) readEnum((IntValued) GroupState.ENTER);
                return new BlockController(train, trainType, block, side, position);
            }
            case LANE: {
                // Layout: car name, car type enum, lane name, side, group state. This is the BLOCK
                // layout with a car in place of the train and train type.
                final TrackBlock car = (TrackBlock) readItem((Controller2) context.getSettings());
                final CarType2 position = readEnum(CarType2.class);
                final Target lane = readItem(context.getCrossings());
                final GroupSide side = readLinkTarget();
                final GroupState valueState = (GroupState) readEnum((IntValued) GroupState.ENTER);
                return new CarLane(car, position, lane, side, valueState);
            }
            case FUEL: {
                // The handler passed as the fuel timer is the same getSettings handler that
                // resolves the car name. The stream holds the car name, a car type and one signed
                // byte for the percentage.
                final TrackBlockHandler fuelTimer = context.getSettings();
                final TrackBlock car = (TrackBlock) readItem((Controller2) context.getSettings());
                final CarType2 position = readEnum(CarType2.class);
                final Percentage range = new Percentage(readByte());
                return new FuelRouteFilter(fuelTimer, car, position, range);
            }
        }
        return SignalHandler.NULL_HANDLER;
    }

    /**
     * Unlike readString, this calls reader.setMarker right after reading the string.
     */
    public String readStringValue() {
        String value = reader.readString();
        reader.setMarker();
        return value;
    }

    public TrackPosition readTrackPosition() {
        // A track type with MAIN as the fallback, then a size-encoded count.
        final TrackType reference = (TrackType) readEnum((IntValued) TrackType.MAIN);
        return TrackPosition.of(reference, readCount());
    }

    /**
     * Host, a 16-bit signed port, then a path. readControlInterface reads this block for network
     * interfaces.
     */
    public HostPort readHostPort() {
        final String host = readString();
        final short port = readShort();
        final String path = readString();
        return HostPort.of(host, port, path);
    }

    public ConfigurationCommand readConfigurationCommand() {
        // An operation type, then an unsigned byte, so the value passed on is 0 to 255.
        final ProgrammingOperation type = (ProgrammingOperation) readEnum((IntValued) ProgrammingOperation.WRITE_BYTE);
        return ConfigurationCommand.of(type, readUnsignedByte());
    }

    public ServiceInfo readServiceInfo() {
        // Host, user, then a counted list of id strings read by readStrings.
        final String host = readString();
        final String user = readString();
        final ImmutableList2<String> ids = readStrings();
        return ServiceInfo.of(host, user, ids);
    }

    public ImmutableList2<ServiceInfo> readServiceInfos() {
        // Zero and one entries skip the array. Larger counts fill an array of exactly count
        // entries, none of which are dropped.
        final int count = readCount();
        if (count == 0) {
            return ImmutableList2.empty();
        }
        if (count == 1) {
            return ImmutableList2.of(readServiceInfo());
        }
        final ServiceInfo[] values = new ServiceInfo[count];
        for (int i = 0; i < count; i++) {
            values[i] = readServiceInfo();
        }
        return ImmutableList2.of(values);
    }

    public AccessoryState3 readAccessoryState3() {
        // BOTH is the fallback passed to readIntValued. Address parts and transfer table records
        // both read this state.
        return reader.readIntValued(AccessoryState3.BOTH);
    }

    /**
     * A booster status code (ClientConnection reads it for the booster messages).
     */
    public BoosterStatus readBoosterStatus() {
        return reader.readIntValued(BoosterStatus.OFF);
    }

    /**
     * Reads one int-valued control mode, with SEMI as the fallback.
     */
    public ControlMode readControlMode() {
        return reader.readIntValued(ControlMode.SEMI);
    }

    public MessageSubtype readSubtype() {
        // Masking with 0xFF turns the signed byte into 0 to 255 before fromCode. Example: byte -1
        // becomes 255.
        return MessageSubtype.fromCode(readByte() & 0xFF);
    }

    public CrossingPoint readCrossingPoint() {
        // Both fields are always read. Only an accessory that is Measurable yields a point. Any
        // other accessory, or a null name, gives null, which readBlock stores as its crossing
        // property.
        final Controller state = (Controller) readItem((Controller2) context.getRouteController());
        final float startOffset = readFloatValue();
        if (state instanceof Measurable) {
            return CrossingPoint.create((Measurable) state, startOffset);
        }
        return null;
    }

    public MessageCategory readCategory() {
        // Same 0xFF masking as readSubtype. readNode uses this to pick the node kind.
        return MessageCategory.fromCode(readByte() & 0xFF);
    }

    public Configuration2 readConfiguration() {
        // Each entry holds an index count, a signed short value, a parameter type and a name. The
        // value comes before the type in the stream, while ItemKey takes it as its last argument.
        final int entryCount = readCount();
        if (entryCount == 0) {
            return Configuration2.EMPTY;
        }
        final ItemKey[] array = new ItemKey[entryCount];
        for (int i = 0; i < entryCount; i++) {
            final int index = readCount();
            final short value = readShort();
            final ParameterType type = (ParameterType) readEnum((IntValued) ParameterType.DEFAULT);
            final String name = readString();
            array[i] = new ItemKey(index, type, name, value);
        }
        return Configuration2.of(array);
    }

    public PortInfo readPortInfo() {
        // Six fields in order: port type, path, name, driver, id, then a boolean USB flag.
        final PortType technology = (PortType) readEnum((IntValued) PortType.UNKNOWN);
        final String path = readString();
        final String name = readString();
        final String driver = readString();
        final String id = readString();
        final boolean usb = readBoolean();
        return new PortInfo(technology, path, name, driver, id, usb);
    }

    public int readIntValue2() {
        // Size-encoded like readCount. It is used for the decoder address number, the start step
        // and the StepPlan end value.
        return reader.readSize();
    }

    public ImmutableList2<PortInfo> readPortInfos() {
        // Same count scheme as readServiceInfos: zero and one entries take shortcuts, and larger
        // counts keep every entry.
        final int count = readCount();
        if (count == 0) {
            return ImmutableList2.empty();
        }
        if (count == 1) {
            return ImmutableList2.of(readPortInfo());
        }
        final PortInfo[] values = new PortInfo[count];
        for (int i = 0; i < count; i++) {
            values[i] = readPortInfo();
        }
        return ImmutableList2.of(values);
    }

    public SignalDelay readSignalDelay() {
        // On delay, then off delay, both plain floats.
        final float onDelay = readFloatValue2();
        final float offDelay = readFloatValue2();
        return SignalDelay.of(onDelay, offDelay);
    }

    public HttpStatus readStatusMessage() {
        // A signed byte code, then a content string.
        final byte code = readByte();
        final String content = readString();
        return HttpStatus.of(code, content);
    }

    public final float readFloat() {
        return reader.readFloat();
    }

    public Direction readDirectionOrNone() {
        return reader.readIntValued(Direction.NONE);
    }

    public float readFloatSample() {
        return reader.readFloat();
    }

    public ChangeChance readChangeChance() {
        // A signed byte, then a boolean. It is the last field of a train type entry read by
        // readTrainType.
        final byte value = readByte();
        final boolean isNext = readBoolean();
        return ChangeChance.of(value, isNext);
    }

    /**
     * NamedValue bits: 1 means start free, 2 end free, 4 speed limit; other bits are ignored. Example: 5
     * sets start free and speed limit. The free-route state follows only when the boolean after
     * the flags is true.
     */
    public Reservation readReservation() {
        final int timeout = readCount();
        final int flags = readUnsignedByte();
        final boolean isStartsFree = (flags & 1) != 0;
        final boolean isEndFree = (flags & 2) != 0;
        final boolean hasSpeedLimit = (flags & 4) != 0;
        final boolean hasFreeRoute = readBoolean();
        // When the flag is false, no state is read, so the next field starts right after the
        // boolean.
        final StateValue freeRoute = hasFreeRoute ? readState() : null;
        return Reservation.of(timeout, isStartsFree, isEndFree, hasSpeedLimit, freeRoute);
    }

    public final double readDouble() {
        return reader.readDouble();
    }

    public Location readLocation() {
        // The folder path is read by readPath, up to an empty or null name, and the item name
        // follows it. Without a folder, the name alone forms the location. Otherwise the name is
        // appended as a child of the folder path.
        final ChainedPath folder = readPath();
        final String path = readString();
        return folder == null ? Location.ofName(path) : Location.ofNamespace(ChainedPath.child(folder, path));
    }

    public FloatValue readScaled() {
        // The float is stored together with this Source.
        final float value = readFloat();
        return new FloatValue(this, value);
    }

    public BitVector readBitVector() {
        // Each word is read through readUnsignedLong, which makes the same reader.readLong call as
        // readLong. A zero count gives the shared BitVector.EMPTY.
        final int count = readCount();
        if (count == 0) {
            return BitVector.EMPTY;
        }
        final long[] values = new long[count];
        for (int i = 0; i < count; i++) {
            values[i] = readUnsignedLong();
        }
        return BitVector.ofWords(values);
    }

    /**
     * Same layout as readItemFilter: flag, then count. A set flag with no entries gives
     * PermissionSet.EMPTY.
     */
    public PermissionSet readPermissionSet() {
        final boolean allHaveConstraints = readBoolean();
        final int count = readCount();
        if (count == 0 && allHaveConstraints) {
            return PermissionSet.EMPTY;
        }
        // A false flag with zero entries still builds a set through ofPermissions, with an empty
        // array.
        final TrackPermission[] values = new TrackPermission[count];
        for (int i = 0; i < count; i++) {
            values[i] = readTrackPermission();
        }
        return PermissionSet.ofPermissions(allHaveConstraints, values);
    }

    public Maintenance readMaintenance() {
        final int serviceMileage = readInt();
        final int operationPeriod = readInt();
        return Maintenance.of(operationPeriod);
    }

    /**
     * Only type 1 carries data: a start int and an end count. Any other type returns StepPlan.NONE
     * with only the type byte consumed.
     */
    public StepPlan readStepPlan() {
        final int type = readByte();
        switch (type) {
            case 1:
                final int start = readIntValue();
                // The start goes through reader.readInt and the end through reader.readSize, so
                // the two numbers use different reader calls.
                final int end = readIntValue2();
                return StepPlan.create(start, end);
        }
        return StepPlan.EMPTY;
    }

    public DelayTimes readDelayTimes() {
        // Switch time, then hysteresis time, both read through reader.readInt.
        final int switchTime = readIntValue();
        final int hysteresisTime = readIntValue();
        return DelayTimes.of(switchTime, hysteresisTime);
    }

    public RouteMessage readLogMessage() {
        // A severity with INFO as the fallback, then the message text read straight from the
        // reader.
        final RouteMessage.Severity type = (RouteMessage.Severity) readEnum((IntValued) RouteMessage.Severity.INFO);
        final String message = reader.readString();
        return RouteMessage.of(type, message);
    }

    public float readFloatValue() {
        return readFloat();
    }

    public Occupancy readOccupancy() {
        // A kind byte selects the layout. CAR reads a car name resolved through getSettings, then
        // a flag that picks the flagged or plain target. VEHICLE reads a zero-terminated int chain
        // through readRouteTarget. Any other kind reads nothing more.
        switch (Occupancy.Kind.fromCode(readByte())) {
            case CAR: {
                final String carId = readString();
                final TrackBlock car = context.getSettings().getByName(carId);
                if (readBoolean()) {
                    return CarTarget.ofFlagged(car);
                } else {
                    return CarTarget.of(car);
                }
            }
            case VEHICLE:
                Occupancy state2 = readRouteTarget();
                if (state2 != null) {
                    return state2;
                }
            // A VEHICLE chain that starts with zero gives null and falls through to here, so it
            // ends up as Occupancy.none like unknown kinds.
            default:
                break;
        }
        return Occupancy.none();
    }

    public RouteState readRouteState() {
        return reader.readIntValued(RouteState.NONE);
    }

    public FeedbackOffsets readFeedbackOffsets() {
        // Each entry holds a feedback type and a min and max float. One entry uses the
        // single-value factory, and zero gives the shared EMPTY.
        final int size = readCount();
        if (size == 0) {
            return FeedbackOffsets.EMPTY;
        }
        if (size == 1) {
            return FeedbackOffsets.of(readFeedbackCondition());
        }
        final PositionOffset[] values = new PositionOffset[size];
        for (int i = 0; i < size; i++) {
            values[i] = readFeedbackCondition();
        }
        return FeedbackOffsets.of(values);
    }

    public final int readInt() {
        return reader.readInt();
    }

    public SerialSettings readSerialSettings() {
        // Arguments are read left to right: port name, port type, baud rate as an int, then data
        // bits, stop bits, parity and flow control as one unsigned byte each.
        return SerialSettings.create(readString(),
                (PortType) readEnum((IntValued) PortType.UNKNOWN),
                BaudRate.fromRate(readInt()), DataBits.fromBits(readUnsignedByte()),
                StopBits.fromValue(readUnsignedByte()),
                Parity.fromValue(readUnsignedByte()),
                FlowControl.fromValue(readUnsignedByte()));
    }

    public final short readShort() {
        return reader.readShort();
    }

    public FeedbackSet readFeedbackSet() {
        // Each entry is a feedback name plus a float, read by readFeedbackRef. The raw
        // ImmutableList2 holds BlockPosition elements whether one entry or several were read.
        final int count = readCount();
        if (count == 0) {
            return FeedbackSet.EMPTY;
        }
        ImmutableList2 states;
        if (count == 1) {
            states = ImmutableList2.of(readFeedbackRef());
        } else {
            final BlockPosition[] values = new BlockPosition[count];
            for (int i = 0; i < count; i++) {
                values[i] = readFeedbackRef();
            }
            states = ImmutableList2.of(values);
        }
        return FeedbackSet.of(states);
    }

    public TimedValue readTimedValue() {
        // A size-encoded window, then a long read through readUnsignedLong, which is
        // reader.readLong.
        final int timeWindow = readCount();
        final long referenceValue = readUnsignedLong();
        return TimedValue.fromValueAt(timeWindow, referenceValue);
    }

    public Scale readMeasureUnit() {
        // One float. When Scale.of returns null for it, Scale.DEFAULT is used instead.
        final Scale measure = Scale.of(reader.readFloat());
        return measure == null ? Scale.DEFAULT : measure;
    }

    protected StatePair readSignalDisplay() {
        // Two content states, both with OFF as the fallback, in the order StatePair.of takes them.
        final ContentState signalState1 = (ContentState) readEnum((IntValued) ContentState.OFF);
        final ContentState signalState2 = (ContentState) readEnum((IntValued) ContentState.OFF);
        return StatePair.of(signalState1, signalState2);
    }

    public BlockStateSet readBlockStates() {
        // The feedback manager is fetched once. Each entry is a feedback name resolved through it,
        // then a boolean.
        final BlockManagerListener feedbacks = context.getTurntable();
        final int blockCount = readCount();
        if (blockCount == 0) {
            return BlockStateSet.EMPTY;
        }
        final BlockState[] values = new BlockState[blockCount];
        for (int i = 0; i < blockCount; i++) {
            values[i] = BlockState.of(readItem(feedbacks), readBoolean());
        }
        return BlockStateSet.of(values);
    }

    public TrainSpeeds readTransform() {
        // Six floats, read in argument order.
        return TrainSpeeds.of(readFloatSample(), readFloatSample(), readFloatSample(), readFloatSample(),
                readFloatSample(), readFloatSample());
    }

    public StationBlock readStationBlock() {
        // A block entry, then four unsigned bytes. The last byte is a bit set: bit value 1 gives
        // the first boolean and bit value 2 the second. Example: keepOpen 3 sets both, and
        // keepOpen 2 sets only the second.
        final DirectedElement blockRange = readTrackRouteEntry();
        final int validFrom = readUnsignedByte();
        final int validTill = readUnsignedByte();
        final int time = readUnsignedByte();
        final int keepOpen = readUnsignedByte();
        return StationBlock.of(blockRange, validFrom, validTill, time, (keepOpen & 1) != 0, (keepOpen & 2) != 0);
    }

    public ImmutableList2<FileEntry> readFileEntries() {
        // The count and each entry come straight from the reader. Every entry is decoded by
        // reader.readLocation.
        final int count = reader.readSize();
        if (count == 0) {
            return ImmutableList2.empty();
        }
        final FileEntry[] values = new FileEntry[count];
        for (int i = 0; i < count; i++) {
            values[i] = reader.readLocation();
        }
        return ImmutableList2.of(values);
    }

    public SpeedProfile readSpeedProfile() {
        // A zero count gives null, not an empty profile, so readLocomotive and readCar store null
        // for that property.
        final int count = readCount();
        if (count == 0) {
            return null;
        }
        final float[] intervals = new float[count];
        for (int i = 0; i < count; i++) {
            intervals[i] = readFloatSample();
        }
        return SpeedProfile.fromArray(intervals);
    }

    public StationTrainTypes readTrainTypes() {
        // Each entry is a train type name, a waiting chance and a change chance. Non-null results
        // are packed to the front, and ofPrefix receives how many were kept.
        final int count = readCount();
        if (count == 0) {
            return StationTrainTypes.EMPTY;
        }
        final TrainType[] values = new TrainType[count];
        int type = 0;
        for (int i = 0; i < count; i++) {
            final TrainType value = readTrainType();
            if (value != null) {
                values[type++] = value;
            }
        }
        return StationTrainTypes.ofPrefix(values, type);
    }

    public StationBlocks readStationBlocks() {
        // Unlike readTrainTypes, a zero count still allocates an empty array and goes through
        // StationBlocks.of.
        final int count = readCount();
        final StationBlock[] values = new StationBlock[count];
        int valid = 0;
        for (int i = 0; i < count; i++) {
            final StationBlock value = readStationBlock();
            if (value != null) {
                values[valid++] = value;
            }
        }
        return StationBlocks.of(values, valid);
    }

    /**
     * Path components are read from the stream until a name is null or empty. Each call passes the
     * result of the deeper read as the first argument to ChainedPath.of. Example: "c","b","a",""
     * builds ChainedPath.child(ChainedPath.child(ChainedPath.child(null,"a"),"b"),"c"). The recursion goes as deep
     * as there are components.
     */
    public ChainedPath readPath() {
        final String name = readString();
        if (name == null || name.isEmpty()) {
            return null;
        }
        return ChainedPath.child(readPath(), name);
    }

    public TypedPath readTypedPath() {
        // A file type with UNKNOWN as the fallback, then a path read by readPath.
        return TypedPath.of((FileType) readEnum((IntValued) FileType.UNKNOWN), readPath());
    }

    public PathSet readPathSet() {
        // The count comes straight from reader.readSize. Zero gives the shared PathSet.EMPTY.
        final int count = reader.readSize();
        if (count == 0) {
            return PathSet.EMPTY;
        }
        final TypedPath[] values = new TypedPath[count];
        for (int i = 0; i < count; i++) {
            values[i] = readTypedPath();
        }
        return PathSet.of(values);
    }

    public Fuel readFuel() {
        // Two ints, a signed byte and a boolean, in that order.
        final int initial = readInt();
        final int tank = readInt();
        final byte consume = readByte();
        final boolean empty = readBoolean();
        return Fuel.of(initial, tank, consume, empty);
    }

    public TrainType readTrainType() {
        // Arguments are read left to right: a train type name through getLocomotives, a waiting
        // chance, then a change chance.
        return TrainType.create(readItem(context.getLocomotives()), readBlockOrder(), readChangeChance());
    }

    public final String readString() {
        return reader.readString();
    }

    public final long readUnsignedLong() {
        // Makes the same reader.readLong call as readLong, with no unsigned conversion in this
        // method.
        return reader.readLong();
    }

    public long readLong() {
        return reader.readLong();
    }

    /**
     * Every stream field up to the timeout int is read before the interface is touched, so a null
     * interface can be created from the streamed name, short name, type and online flag. For an
     * existing interface the short name and online flag become properties. A type that differs
     * from the interface's own is only logged.
     */
    public ControlInterface readControlInterface(ControlInterface controlInterface, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(InterfaceOption.class);
        final boolean online = readBoolean();
        final DeviceType type = (DeviceType) readEnum((IntValued) DeviceType.DEMO);
        final EnumBitSet controlTypes = readEnumBitSet2(ControlType.class);
        final DecoderProtocol protocol = (DecoderProtocol) readEnum((IntValued) DecoderProtocol.DEFAULT);
        final int timeout = readCount();
        final DelayTimes delayTimes = readDelayTimes();

        final NodeList nodes = readNodeList();
        final ModuleGroup group = readModuleGroup();
        final ImageFile image = readImage();
        final int time = readInt();
        if (controlInterface == null) {
            controlInterface = context.getPlan().createNode(name, shortName, type, online);
        } else {
            controlInterface.setProperty(Property.DESCRIPTION, shortName);
            controlInterface.setProperty(Property.ACTIVE, online);
            if (type != controlInterface.getType()) {
                logger.severe("Interface type does not match streamed type");
            }
        }
        controlInterface.setProperty(Property.COMMENT, comment);
        controlInterface.setProperty(Property.ID, id);
        controlInterface.setProperty(Property.OPTIONS, flags);
        controlInterface.setProperty(Property.CONTROL_TYPES, controlTypes);
        controlInterface.setProperty(Property.ACCESSORY_PROTOCOL, protocol);
        controlInterface.setProperty(Property.SWITCH_TIME, timeout);
        controlInterface.setProperty(Property.FEEDBACK_DELAY, delayTimes);
        controlInterface.setProperty(Property.IMAGE, image);
        controlInterface.setProperty(Property.NODES, nodes);
        controlInterface.setProperty(Property.DEVICE_DATA, group);
        controlInterface.setProperty(Property.TIMEOUT, time);
        // The streamed type decides the connection block: serial types read serial settings,
        // network types a host and port, and any other type neither. The specifics and measurement
        // devices then close the record.
        if (type.isSerial()) {
            final Object data = readSerialSettings();
            controlInterface.setProperty(Property.SERIAL, data);
        } else if (type.isNetwork()) {
            final Object data = readHostPort();
            controlInterface.setProperty(Property.NETWORK, data);
        }

        final Specifics specifics = readSpecifics();
        final DeviceList list = readMeasurementDevices();
        controlInterface.setProperty(Property.SPECIFICS, specifics);
        controlInterface.setProperty(Property.MEASUREMENT_DEVICES, list);
        return controlInterface;
    }

    /**
     * All fields are read first. A null item is created by the turntable manager from the name,
     * short name and type. An existing item instead gets the short name and type as properties,
     * and the remaining properties are set in both cases.
     */
    public RollingStock readRollingStock(RollingStock rollingStock, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(InterfaceOption.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final Address address = readAddress();
        final FeedbackType type = (FeedbackType) readEnum((IntValued) FeedbackType.OTHER);
        final float length = readFloatValue();
        final DelayTimes delayTimes = readDelayTimes();

        if (rollingStock == null) {
            rollingStock = context.getTurntable().createAccessory(name, shortName, type);
        } else {
            rollingStock.setProperty(ItemProperty.DESCRIPTION, shortName);
            rollingStock.setProperty(ItemProperty.TYPE, type);
        }
        rollingStock.setProperty(ItemProperty.COMMENT, comment);
        rollingStock.setProperty(ItemProperty.ID, id);
        rollingStock.setProperty(ItemProperty.OPTIONS, flags);
        rollingStock.setProperty(ItemProperty.INTERFACE, slot);
        rollingStock.setProperty(ItemProperty.ADDRESS, address);
        rollingStock.setProperty(ItemProperty.LENGTH, length);
        rollingStock.setProperty(ItemProperty.DELAY, delayTimes);
        return rollingStock;
    }

    /**
     * A train record. After the plain fields it reads nested feedback offsets, a permission
     * filter, a function set, a consist and a route chain, in that order. The type is a train type
     * resolved by name. At creation the online flag is a constructor argument; on an existing item
     * it is set as ACTIVE.
     */
    public Segment readSegment(Segment segment, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(DetectionType.class);
        final boolean isOnline = readBoolean();
        final Vehicle2 type = readItem(context.getLocomotives());
        final float length = readFloatValue();
        // Gauge.N is the fallback here, while readBlock and readLocomotive fall back to
        // Gauge.STANDARD.
        final Gauge gaugeType = readEnum(Gauge.N);
        final Side cabin = (Side) readEnum((Enum) Side.NONE);
        final float maxSpeed = readFloatSample();
        final FeedbackOffsets feedbackOffsets = readFeedbackOffsets();
        final ItemFilter restrictions = readItemFilter();
        final FunctionSet functionSet = readFunctionSet();
        final TrainConsist consist = readTrainConsist();
        final SignalChain route = readSignalChain();

        if (segment == null) {
            segment = context.getLayoutState().create(name, shortName, isOnline);
        } else {
            segment.setProperty(PropertyKey2.DESCRIPTION, shortName);
            segment.setProperty(PropertyKey2.ACTIVE, isOnline);
        }
        segment.setProperty(PropertyKey2.COMMENT, comment);
        segment.setProperty(PropertyKey2.ID, id);
        segment.setProperty(PropertyKey2.OPTIONS, flags);
        segment.setProperty(PropertyKey2.TYPE, type);
        segment.setProperty(PropertyKey2.GAUGE, gaugeType);
        segment.setProperty(PropertyKey2.CABIN, cabin);
        segment.setProperty(PropertyKey2.LENGTH, length);
        segment.setProperty(PropertyKey2.MAX_SPEED, maxSpeed);
        segment.setProperty(PropertyKey2.FEEDBACK_OFFSETS, feedbackOffsets);
        segment.setProperty(PropertyKey2.PERMISSIONS, restrictions);
        segment.setProperty(PropertyKey2.FUNCTIONS, functionSet);
        segment.setProperty(PropertyKey2.COMPOSITION, consist);
        segment.setProperty(PropertyKey2.ROUTES, route);
        return segment;
    }

    /**
     * A car route record. The int read after the online flag is stored as REPEAT_COUNT, and the
     * car routes are the last field.
     */
    public Platform readPlatform(Platform platform, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(RouteKind.class);
        final boolean isOnline = readBoolean();
        final int delay = readInt();
        final CarRoute2 items = readCarRoutes();

        if (platform == null) {
            platform = context.getCars().create(name, shortName, isOnline);
        } else {
            platform.setProperty(PropertyKey.DESCRIPTION, shortName);
            platform.setProperty(PropertyKey.ACTIVE, isOnline);
        }
        platform.setProperty(PropertyKey.COMMENT, comment);
        platform.setProperty(PropertyKey.ID, id);
        platform.setProperty(PropertyKey.OPTIONS, flags);
        platform.setProperty(PropertyKey.REPEAT_COUNT, delay);
        platform.setProperty(PropertyKey.ITEMS, items);
        return platform;
    }

    /**
     * The parameter named context is the node registry and shadows the field. BaseController managers are
     * reached through this.context.
     */
    public Block readBlock(Block block, String name, NamedItemCache<Block> context) throws IOException {
        final RouteTrackerListener accessories = this.context.getRouteController();
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(TrackFlag.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final Address address = readAddress();
        final Polarity polarity = readEnum(Polarity.NORMAL);
        final boolean isOnline = readBoolean();
        final BlockType type = readEnum(BlockType.NONE);
        final BlockDirection direction = readEnum(BlockDirection.PREFERRED);
        final Gauge gaugeType = readEnum(Gauge.STANDARD);
        final float length = readFloatValue();
        final float margin = readFloatValue();
        final float slope = readFloatValue();
        final TaskHolder relay = (TaskHolder) readItem((Controller2) accessories);
        final Block2 booster = readItem(this.context.getLayoutModel());
        final Train station = readItem(this.context.getLaneList());
        final CrossingPoint crossing = readCrossingPoint();
        final FeedbackSet feedbacks = readFeedbackSet();
        // Each side reads its own feedbacks, signals, offsets, speed limits and node tree. The
        // registry is passed down so readNode can resolve or create the blocks named in the tree.
        final BlockSideInfo previousSide = readBlockSideInfo(context);
        final BlockSideInfo nextSide = readBlockSideInfo(context);
        final float shuntDistance = readFloatValue();

        if (block == null) {
            block = this.context.getTimetable().create(name, shortName);
            // A new block is registered only when a registry is given. An existing block passed in
            // is not registered again.
            if (context != null) {
                context.register(block);
            }
        } else {
            block.setProperty(ElementAttribute.DESCRIPTION, shortName);
        }
        block.setProperty(ElementAttribute.COMMENT, comment);
        block.setProperty(ElementAttribute.ID, id);
        block.setProperty(ElementAttribute.OPTIONS, flags);
        block.setProperty(ElementAttribute.INTERFACE, slot);
        block.setProperty(ElementAttribute.ADDRESS, address);
        block.setProperty(ElementAttribute.TYPE, type);
        block.setProperty(ElementAttribute.DIRECTION, direction);
        block.setProperty(ElementAttribute.ACTIVE, isOnline);
        block.setProperty(ElementAttribute.GAUGE, gaugeType);
        block.setProperty(ElementAttribute.LENGTH, length);
        block.setProperty(ElementAttribute.MARGIN, margin);
        block.setProperty(ElementAttribute.SLOPE, slope);
        block.setProperty(ElementAttribute.POLARITY, polarity);
        block.setProperty(ElementAttribute.BOOSTER, booster);
        block.setProperty(ElementAttribute.RELAY, relay);
        block.setProperty(ElementAttribute.STATION, station);
        block.setProperty(ElementAttribute.CROSSING, crossing);
        block.setProperty(ElementAttribute.FEEDBACKS, feedbacks);
        block.setProperty(ElementAttribute.PREV_SIDE_INFO, previousSide);
        block.setProperty(ElementAttribute.NEXT_SIDE_INFO, nextSide);
        block.setProperty(ElementAttribute.SHUNT_DISTANCE, shuntDistance);
        return block;
    }

    /**
     * A station record. The int read after the selection type is stored as THRESHOLD, and the
     * station blocks are read before the train types.
     */
    public Train readTrain(Train train, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(StationType.class);
        final StationType2 type = readEnum(StationType2.OTHER);
        final RouteOrder selectionType = readEnum(RouteOrder.ORDER);
        final int count = readInt();
        final StationBlocks stations = readStationBlocks();
        final StationTrainTypes trainTypes = readTrainTypes();

        if (train == null) {
            train = context.getLaneList().create(name, shortName, type);
        } else {
            train.setProperty(StationProperty.DESCRIPTION, shortName);
            train.setProperty(StationProperty.TYPE, type);
        }
        train.setProperty(StationProperty.COMMENT, comment);
        train.setProperty(StationProperty.ID, id);
        train.setProperty(StationProperty.OPTIONS, flags);
        train.setProperty(StationProperty.SELECTION, selectionType);
        train.setProperty(StationProperty.BLOCKS, stations);
        train.setProperty(StationProperty.TRAIN_TYPES, trainTypes);
        train.setProperty(StationProperty.THRESHOLD, count);

        return train;
    }

    /**
     * The stream order is start, stop, car, while Span.of takes start, car, stop.
     */
    public Span readSpan(TrackBlockHandler span) {
        final long start = readLong();
        final long stop = readLong();
        final TrackBlock accessory = (TrackBlock) readItem((Controller2) span);
        return Span.create(start, accessory, stop);
    }

    /**
     * A train route record. The three ints after the type go to REPEAT_COUNT, RESERVATION_COUNT
     * and RESERVED_START_COUNT, in stream order. The route items come last and are read by
     * readDirectionChange.
     */
    public Vehicle readVehicle(Vehicle vehicle, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(RouteOption.class);
        final boolean isOnline = readBoolean();
        final RouteType2 type = readEnum(RouteType2.DEFAULT);
        final int repeat = readInt();
        final int drivingStart = readInt();
        final int drivingEnd = readInt();
        final DirectionChange brakeTime = readEnum(DirectionChange.DEPENDENT);
        final TrainRoute2 directionChange = readDirectionChange();

        if (vehicle == null) {
            vehicle = context.getTurnouts().create(name, shortName, isOnline);
        } else {
            vehicle.setProperty(TrainProperty.DESCRIPTION, shortName);
            vehicle.setProperty(TrainProperty.ACTIVE, isOnline);
        }
        vehicle.setProperty(TrainProperty.COMMENT, comment);
        vehicle.setProperty(TrainProperty.ID, id);
        vehicle.setProperty(TrainProperty.OPTIONS, flags);
        vehicle.setProperty(TrainProperty.TYPE, type);
        vehicle.setProperty(TrainProperty.REPEAT_COUNT, repeat);
        vehicle.setProperty(TrainProperty.RESERVATION_COUNT, drivingStart);
        vehicle.setProperty(TrainProperty.RESERVED_START_COUNT, drivingEnd);
        vehicle.setProperty(TrainProperty.DIRECTION_CHANGE, brakeTime);
        vehicle.setProperty(TrainProperty.ITEMS, directionChange);
        return vehicle;
    }

    /**
     * The target state comes first, then a count of relay links. Without a container, each relay
     * is a name resolved through the accessory manager. With a container, each name goes to
     * getOrCreate with a relay type picked from the link state: an engaged state asks for ON_OFF
     * and any other for A_B.
     */
    public RelayState2 readRelayStateEntry(ResourceCache container) {
        final StateValue mapping = readState();
        final int entryCount = readCount();
        final TaskLink[] values = new TaskLink[entryCount];

        if (container == null) {
            final RouteTrackerListener accessories = context.getRouteController();
            for (int i = 0; i < entryCount; i++) {
                final TaskHolder relay = (TaskHolder) readItem((Controller2) accessories);
                final AccessoryState stateType = readEnum(AccessoryState.class);
                values[i] = new TaskLink(relay, stateType);
            }
        } else {
            for (int i = 0; i < entryCount; i++) {
                final String connectedFeedback = readString();
                final AccessoryState stateType = readEnum(AccessoryState.class);
                final RelayType relayType = stateType.isEngaged() ? RelayType.ON_OFF : RelayType.A_B;
                final TaskHolder relay = container.getOrCreate(connectedFeedback, relayType);
                values[i] = new TaskLink(relay, stateType);
            }
        }
        return RelayState2.of(mapping, values);
    }

    /**
     * Unlike readSegment, the decoder address and configuration are read before the online flag.
     * The owning train is the last field and is resolved through getLayoutState.
     */
    public Wagon readWagon(Wagon wagon, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(VehicleEvent.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final Address address = readAddress();
        final train.net.protocol.Address decoderType = readDecoderAddress();
        final Configuration2 configuration = readConfiguration();

        final boolean isOnline = readBoolean();
        final WagonType type = readEnum(WagonType.UNKNOWN);
        final float length = readFloatValue();
        final Gauge gaugeType = readEnum(Gauge.N);
        // Side.BOTH is the fallback here, while readSegment falls back to Side.NONE.
        final Side cabin = (Side) readEnum((Enum) Side.BOTH);
        final float maxSpeed = readFloatSample();
        final FeedbackOffsets feedbackOffsets = readFeedbackOffsets();
        final ItemFilter restrictions = readItemFilter();
        final IndexedTable functionsInfo = readFunctionsInfo(VehicleType.WAGON);
        final ImageFile image = readImage();
        final Segment train = (Segment) readItem((Controller2) this.context.getLayoutState());

        if (wagon == null) {
            wagon = this.context.getSwitches().create(name, shortName, isOnline);
        } else {
            wagon.setProperty(WagonProperty.DESCRIPTION, shortName);
            wagon.setProperty(WagonProperty.ACTIVE, isOnline);
        }
        wagon.setProperty(WagonProperty.COMMENT, comment);
        wagon.setProperty(WagonProperty.ID, id);
        wagon.setProperty(WagonProperty.OPTIONS, flags);
        wagon.setProperty(WagonProperty.TYPE, type);
        wagon.setProperty(WagonProperty.LENGTH, length);
        wagon.setProperty(WagonProperty.GAUGE, gaugeType);
        wagon.setProperty(WagonProperty.CABIN, cabin);
        wagon.setProperty(WagonProperty.FEEDBACK_OFFSETS, feedbackOffsets);
        wagon.setProperty(WagonProperty.MAX_SPEED, maxSpeed);
        wagon.setProperty(WagonProperty.DECODER, decoderType);
        wagon.setProperty(WagonProperty.CONFIGURATION, configuration);
        wagon.setProperty(WagonProperty.INTERFACE, slot);
        wagon.setProperty(WagonProperty.ADDRESS, address);
        wagon.setProperty(WagonProperty.FUNCTIONS_INFO, functionsInfo);
        wagon.setProperty(WagonProperty.PERMISSIONS, restrictions);
        wagon.setProperty(WagonProperty.IMAGE, image);
        wagon.setProperty(WagonProperty.TRAIN, train);
        return wagon;
    }

    /**
     * An intersection record: its lanes are read before the transition time int. At creation the
     * type is a constructor argument; on an existing item it becomes the TYPE property.
     */
    public ControlState readControlState(ControlState state, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(IntersectionStatus.class);
        final ItemKind type = readEnum(ItemKind.OTHER);
        final IntersectionLanes laneList = readIntersectionLanes();
        final int switchTime = readInt();

        if (state == null) {
            state = context.getBlocks().create(name, shortName, type);
        } else {
            state.setProperty(SignalProperty.DESCRIPTION, shortName);
            state.setProperty(SignalProperty.TYPE, type);
        }
        state.setProperty(SignalProperty.COMMENT, comment);
        state.setProperty(SignalProperty.OPTIONS, flags);
        state.setProperty(SignalProperty.ID, id);
        state.setProperty(SignalProperty.LANES, laneList);
        state.setProperty(SignalProperty.TRANSITION_TIME, switchTime);
        return state;
    }

    /**
     * A common header comes first: names, id, options, slot, address chain, protocol, output
     * device, configuration and two ints, then a kind byte. That byte picks a branch, which reads
     * the kind-specific fields, creates the accessory through the accessory manager when it is
     * null, and sets the kind-specific properties. The common properties are set after the switch.
     */
    public Controller readAccessory(Controller accessory, String name, ResourceCache relays) {
        final RouteTrackerListener source = context.getRouteController();
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(AccessoryState4.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final AddressChain address = readAddressChain();
        final DecoderProtocol decoderType = (DecoderProtocol) readEnum((IntValued) DecoderProtocol.DEFAULT);
        final AccessoryDeviceType outputDevice = (AccessoryDeviceType) readEnum((IntValued) AccessoryDeviceType.DEFAULT);
        final Configuration2 configuration = readConfiguration();
        final int switchTime = readIntValue();
        final int stateDelay = readIntValue();
        // Read as an unsigned byte, so codes 0 to 255 reach ItemType.fromValue.
        final ItemType accessoryType = ItemType.fromValue(readUnsignedByte());
        switch (accessoryType) {
            case TURNOUT: {
                final TrackElement turnout = (TrackElement) accessory;
                final TurnoutType turnoutController = readEnum(TurnoutType.NONE);
                final LengthLimits lengthLimits = readLengthLimits();
                final SpeedType2 speedType = readEnum(SpeedType2.STANDARD);
                final TurnoutState initialState = (TurnoutState) readState();
                final StateMapping stateMapping = readStateMapping();
                final BlockStateSet feedback = readBlockStates();
                // The occupancy feedbacks are a counted list of names read through readList with
                // the turntable manager.
                final FeedbackSet2 occupancyFeedbacks = FeedbackSet2.of(readList(this.context.getTurntable()));
                // relays is passed on so that readRelayStateEntry can get or create relays by
                // name.
                final Mappings relays_0 = readRelayMappings(relays);

                if (turnout == null) {
                    accessory = source.createPlatform(name, shortName, initialState, turnoutController);
                } else {
                    turnout.setProperty(LayoutProperty.DESCRIPTION, shortName);
                    turnout.setProperty(LayoutProperty.INITIAL_STATE, initialState);
                }
                accessory.setProperty(LayoutProperty.STATE_MAPPING, stateMapping);
                accessory.setProperty(LayoutProperty.LENGTH, lengthLimits);
                accessory.setProperty(LayoutProperty.TURNOUT_SPEED_TYPE, speedType);
                accessory.setProperty(LayoutProperty.STATE_FEEDBACKS, feedback);
                accessory.setProperty(LayoutProperty.OCCUPANCY_FEEDBACKS, occupancyFeedbacks);
                accessory.setProperty(LayoutProperty.RELAY_MAPPINGS, relays_0);
                break;
            }
            case SIGNAL: {
                final Signal3 signal = (Signal3) accessory;
                final Signal type = readEnum(Signal.GENERAL);
                final Aspect2 initialState = (Aspect2) readState();
                final StateMapping stateMapping = readStateMapping();
                final RollingStock feedback = readItem(this.context.getTurntable());
                final StatePair display = readSignalDisplay();

                if (signal == null) {
                    accessory = source.createSignal(name, shortName, initialState, type);
                } else {
                    signal.setProperty(LayoutProperty.DESCRIPTION, shortName);
                    signal.setProperty(LayoutProperty.INITIAL_STATE, initialState);
                }
                accessory.setProperty(LayoutProperty.STATE_MAPPING, stateMapping);
                accessory.setProperty(LayoutProperty.END_STATE_FEEDBACK, feedback);
                accessory.setProperty(LayoutProperty.SIGNAL_DISPLAY, display);
                break;
            }
            case DECOUPLER: {
                final LayoutItem decoupler = (LayoutItem) accessory;
                final DecouplerType type = readEnum(DecouplerType.NONE);
                final StateMapping stateMapping = readStateMapping();

                if (decoupler == null) {
                    accessory = source.createPoint(name, shortName, type);
                } else {
                    decoupler.setProperty(LayoutProperty.DESCRIPTION, shortName);
                    decoupler.setProperty(LayoutProperty.DECOUPLER_TYPE, type);
                }
                accessory.setProperty(LayoutProperty.STATE_MAPPING, stateMapping);
                break;
            }
            case RELAY: {
                final TaskHolder relay = (TaskHolder) accessory;
                final RelayType type = readEnum(RelayType.NONE);
                final AccessoryState initialState = (AccessoryState) readState();
                final StateMapping stateMapping = readStateMapping();

                if (relay == null) {
                    accessory = source.createRoute(name, shortName, initialState, type);
                    // A new relay is registered in relays only when a container is given.
                    if (relays != null) {
                        relays.register(accessory);
                    }
                } else {
                    relay.setProperty(LayoutProperty.DESCRIPTION, shortName);
                    relay.setProperty(LayoutProperty.RELAY_TYPE, type);
                    relay.setProperty(LayoutProperty.INITIAL_STATE, initialState);
                }
                accessory.setProperty(LayoutProperty.STATE_MAPPING, stateMapping);
                break;
            }
            case LIGHT: {
                final Signal2 light = (Signal2) accessory;
                final LightType type = readEnum(LightType.NONE);
                final LedColor color = readEnum(LedColor.YELLOW);
                final AccessoryState2 initialState = (AccessoryState2) readState();
                final AccessoryState3 state = (AccessoryState3) readEnum((IntValued) AccessoryState3.NONE);

                if (light == null) {
                    accessory = source.createSwitch(name, shortName, initialState, type);
                } else {
                    light.setProperty(LayoutProperty.DESCRIPTION, shortName);
                    light.setProperty(LayoutProperty.INITIAL_STATE, initialState);
                    light.setProperty(LayoutProperty.LIGHT_TYPE, type);
                }
                accessory.setProperty(LayoutProperty.COLOR, color);
                accessory.setProperty(LayoutProperty.CONNECTED_STATE, state);
                break;
            }
            case SOUND: {
                final Trajectory sound = (Trajectory) accessory;
                final SoundType type = readEnum(SoundType.DECODER);
                final StateMapping stateMapping = readStateMapping();
                final int duration = readCount();
                final float volume = readFloat();
                final float balance = readFloat();
                final Location path = readLocation();

                if (sound == null) {
                    accessory = source.createIndicator(name, shortName, type);
                } else {
                    sound.setProperty(LayoutProperty.DESCRIPTION, shortName);
                    sound.setProperty(LayoutProperty.SOUND_TYPE, type);
                }
                accessory.setProperty(LayoutProperty.STATE_MAPPING, stateMapping);
                accessory.setProperty(LayoutProperty.DURATION, duration);
                accessory.setProperty(LayoutProperty.VOLUME, volume);
                accessory.setProperty(LayoutProperty.BALANCE, balance);
                accessory.setProperty(LayoutProperty.PATH, path);
                break;
            }
            case CROSSING: {
                final Measurable crossing = (Measurable) accessory;
                final CrossingType type = readEnum(CrossingType.NONE);
                final LengthLimits lengthLimits = readLengthLimits();
                final CrossingState initialState = (CrossingState) readState();
                final StateMapping stateMapping = readStateMapping();
                final int blockLimit = readCount();

                if (crossing == null) {
                    accessory = source.createBlock(name, shortName, initialState, type);
                } else {
                    crossing.setProperty(LayoutProperty.DESCRIPTION, shortName);
                    // The crossing type is stored under CROSSING_TYPE.
                    crossing.setProperty(LayoutProperty.CROSSING_TYPE, type);
                    crossing.setProperty(LayoutProperty.INITIAL_STATE, initialState);
                }
                accessory.setProperty(LayoutProperty.STATE_MAPPING, stateMapping);
                accessory.setProperty(LayoutProperty.LENGTH, lengthLimits);
                accessory.setProperty(LayoutProperty.RESERVATION_LIMIT, blockLimit);
                break;
            }
            case TURNTABLE: {
                final Turntable turntable = (Turntable) accessory;
                // This is the railway control DecoderProtocol, not the train.net.protocol one read
                // for the common header.
                final app.railway.control.DecoderProtocol type = readEnum(app.railway.control.DecoderProtocol.UNKNOWN);
                final StateValue initialState = readState();
                final int stepDelay = readIntValue();
                final TurntableTrack connections = readTurntableConnections();
                final RollingStock feedback = readItem(context.getTurntable());

                if (turntable == null) {
                    accessory = source.createLevelCrossing(name, shortName, (TurntablePosition) initialState, type);
                } else {
                    turntable.setProperty(LayoutProperty.TURNTABLE_DECODER, type);
                    turntable.setProperty(LayoutProperty.INITIAL_STATE, initialState);
                }
                accessory.setProperty(LayoutProperty.STEP_DELAY, stepDelay);
                accessory.setProperty(LayoutProperty.TURNTABLE_CONNECTIONS, connections);
                accessory.setProperty(LayoutProperty.END_STATE_FEEDBACK, feedback);
                break;
            }
            case TRANSFER_TABLE: {
                final AccessoryController transferTable = (AccessoryController) accessory;
                final StateValue state = readState();
                final AccessoryState3 connectedState = readAccessoryState3();
                final PortTable connections = readTransferTableConnections();

                if (transferTable == null) {
                    accessory = source.createTrack(name, shortName, (TransferEntry) state);
                } else {
                    transferTable.setProperty(LayoutProperty.INITIAL_STATE, state);
                }
                accessory.setProperty(LayoutProperty.CONNECTED_STATE, connectedState);
                accessory.setProperty(LayoutProperty.TRANSFER_TABLE_CONNECTIONS, connections);
                break;
            }
            default:
                // An unknown kind reads no kind-specific fields and is logged. Execution then
                // continues to the common properties.
                logger.severe("Unknown accessory type");
        }
        accessory.setProperty(LayoutProperty.COMMENT, comment);
        accessory.setProperty(LayoutProperty.ID, id);
        accessory.setProperty(LayoutProperty.OPTIONS, flags);
        accessory.setProperty(LayoutProperty.INTERFACE, slot);
        accessory.setProperty(LayoutProperty.OUTPUT_DEVICE, outputDevice);
        accessory.setProperty(LayoutProperty.PROTOCOL, decoderType);
        accessory.setProperty(LayoutProperty.CONFIGURATION, configuration);
        accessory.setProperty(LayoutProperty.ADDRESS, address);
        accessory.setProperty(LayoutProperty.SWITCH_TIME, switchTime);
        accessory.setProperty(LayoutProperty.STATE_DELAY, stateDelay);
        return accessory;
    }

    public Controller readAccessoryTarget(RouteTrackerListener accessories) {
        // Arguments in stream order: address number, accessory state, output device type,
        // interface slot. The accessory manager builds the intersection from them.
        return accessories.createIntersection(Address2.of(readAddressNumber(), readAccessoryState3()),
                (AccessoryDeviceType) readEnum((IntValued) AccessoryDeviceType.DEFAULT), readInterfaceSlot());
    }

    /**
     * The relay and feedback names resolve through the accessory and turntable managers, and the
     * limits come last.
     */
    public Block2 readBooster(Block2 booster, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(BoosterType.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final Address address = readAddress();
        final BoosterType2 type = readEnum(BoosterType2.OTHER);
        final TaskHolder relay = (TaskHolder) readItem((Controller2) this.context.getRouteController());
        final RollingStock feedback = readItem(this.context.getTurntable());
        final BoosterLimits limits = readBoosterLimits();

        if (booster == null) {
            booster = this.context.getLayoutModel().newKey(name, shortName);
        } else {
            booster.setProperty(AccessoryProperty.DESCRIPTION, shortName);
        }
        booster.setProperty(AccessoryProperty.COMMENT, comment);
        booster.setProperty(AccessoryProperty.ID, id);
        booster.setProperty(AccessoryProperty.OPTIONS, flags);
        booster.setProperty(AccessoryProperty.ID, id);
        booster.setProperty(AccessoryProperty.INTERFACE, slot);
        booster.setProperty(AccessoryProperty.ADDRESS, address);
        booster.setProperty(AccessoryProperty.TYPE, type);
        booster.setProperty(AccessoryProperty.RELAY, relay);
        booster.setProperty(AccessoryProperty.FEEDBACK, feedback);
        booster.setProperty(AccessoryProperty.LIMITS, limits);
        return booster;
    }

    public BoosterLimits readBoosterLimits() {
        // There is no zero-count shortcut: an empty array is passed to BoosterLimits.of.
        final int count = readCount();
        final ValueLimits[] values = new ValueLimits[count];
        for (int i = 0; i < count; i++) {
            values[i] = readCurve();
        }
        return BoosterLimits.of(values);
    }

    protected TurntableTrack readTurntableConnections() {
        // The step count comes first, then a counted list of position and direction pairs.
        final int steps = readCount();
        final int pinCount = readCount();
        final Connection2[] pinList = new Connection2[pinCount];
        for (int i = 0; i < pinCount; i++) {
            final int position = readCount();
            final TurntableDirection state = (TurntableDirection) readEnum((IntValued) TurntableDirection.NONE);
            pinList[i] = Connection2.of(position, state);
        }
        return new TurntableTrack(steps, ImmutableList2.of(pinList));
    }

    public TrackItemSet readTrackItemSet() {
        // Each entry holds start and stop longs, a train name resolved through getLayoutState,
        // then a start mode. The train manager is fetched only when there are entries.
        final int count = readCount();
        if (count == 0) {
            return TrackItemSet.EMPTY;
        }
        final TrackListener2 blocks = this.context.getLayoutState();
        final Occupancy2[] array = new Occupancy2[count];
        for (int i = 0; i < count; i++) {
            array[i] = readOccupancy2(blocks);
        }
        return TrackItemSet.of(array);
    }

    public Occupancy2 readOccupancy2(TrackListener2 blocks) {
        // Stream order is start, stop, train, mode, while forBlockWithTime takes start, train,
        // stop, mode.
        final long start = readLong();
        final long stop = readLong();
        final Segment train = (Segment) readItem((Controller2) blocks);
        final StartMode dir = (StartMode) readEnum((IntValued) StartMode.DEFAULT);
        return Occupancy2.forBlockWithTime(start, train, stop, dir);
    }

    /**
     * A zero count gives an empty list, and a single entry is read directly. For more entries,
     * ImmutableList2.of receives the count and a PageLoader bound to this source and the manager.
     */
    public <T extends Attribute2<?, ?>> ImmutableList2<T> readList(Controller2<T, ?> container) {
        final int count = readCount();
        if (count == 0) {
            return ImmutableList2.empty();
        }
        if (count == 1) {
            return ImmutableList2.of(readItem(container));
        }
        return ImmutableList2.generate(new PageLoader(this, container), count);
    }

    /**
     * The longest vehicle record. The acceleration and deceleration plans, forward and backward
     * speed profiles, and forward and backward maximum speeds are each read as pairs in that
     * order. Maintenance, fuel, image and the owning train close the record.
     */
    public Locomotive2 readLocomotive(Locomotive2 locomotive, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(Detection.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final Address address = readAddress();
        final train.net.protocol.Address decoder = readDecoderAddress();
        final Configuration2 configuration = readConfiguration();
        final Polarity polarity = readEnum(Polarity.NORMAL);
        final boolean isOnline = readBoolean();
        final LocomotiveType type = readEnum(LocomotiveType.DIESEL);
        final float length = readFloatValue();
        final Gauge scale = readEnum(Gauge.STANDARD);
        final Side cabin = (Side) readEnum((Enum) Side.BOTH);
        final SignalDelay delay = readSignalDelay();
        final FeedbackOffsets feedbackOffsets = readFeedbackOffsets();
        final int speedFactor = readIntValue3();
        final IndexedTable info = readFunctionsInfo(VehicleType.LOCOMOTIVE);
        final int startStep = readIntValue2();
        final Direction direction = readDirectionOrNone();
        final int kickstart = readInt();
        final StepPlan acceleration = readStepPlan();
        final StepPlan deceleration = readStepPlan();
        final SpeedProfile speedInfo = readSpeedProfile();
        final SpeedProfile speedBackInfo = readSpeedProfile();
        final float maxSpeed = readFloatSample();
        final float maxSpeedBack = readFloatSample();
        final ItemFilter conditions = readItemFilter();
        final Maintenance maintenance = readMaintenance();
        final Fuel fuel = readFuel();
        final ImageFile image = readImage();
        final Segment train = (Segment) this.readItem((Controller2) this.context.getLayoutState());

        if (locomotive == null) {
            // The streamed direction is passed only when a locomotive is created. This method does
            // not set it on an existing locomotive.
            locomotive = this.context.getSensors().createSection(name, shortName, type, isOnline, direction);
        } else {
            locomotive.setProperty(LocomotiveProperty.DESCRIPTION, shortName);
            locomotive.setProperty(LocomotiveProperty.TYPE, type);
            locomotive.setProperty(LocomotiveProperty.ACTIVE, isOnline);
        }
        locomotive.setProperty(LocomotiveProperty.COMMENT, comment);
        locomotive.setProperty(LocomotiveProperty.ID, id);
        locomotive.setProperty(LocomotiveProperty.OPTIONS, flags);
        locomotive.setProperty(LocomotiveProperty.ID, id);
        locomotive.setProperty(LocomotiveProperty.INTERFACE, slot);
        locomotive.setProperty(LocomotiveProperty.ADDRESS, address);
        locomotive.setProperty(LocomotiveProperty.GAUGE, scale);
        locomotive.setProperty(LocomotiveProperty.CABIN, cabin);
        locomotive.setProperty(LocomotiveProperty.LENGTH, length);
        locomotive.setProperty(LocomotiveProperty.POLARITY, polarity);
        locomotive.setProperty(LocomotiveProperty.DELAY, delay);
        locomotive.setProperty(LocomotiveProperty.ACCELERATION, acceleration);
        locomotive.setProperty(LocomotiveProperty.DECELERATION, deceleration);
        locomotive.setProperty(LocomotiveProperty.DECODER, decoder);
        locomotive.setProperty(LocomotiveProperty.CONFIGURATION, configuration);
        locomotive.setProperty(LocomotiveProperty.KICKSTART, kickstart);
        locomotive.setProperty(LocomotiveProperty.FEEDBACK_OFFSETS, feedbackOffsets);
        // the model keeps no start step or speed factor (no Locomotive2 member holds them; ItemWriter writes 0 for
        // both): read and not kept.
        locomotive.setProperty(LocomotiveProperty.FUNCTIONS_INFO, info);
        locomotive.setProperty(LocomotiveProperty.SPEED_INFO, speedInfo);
        locomotive.setProperty(LocomotiveProperty.SPEED_INFO_BACKWARDS, speedBackInfo);
        locomotive.setProperty(LocomotiveProperty.MAX_SPEED, maxSpeed);
        locomotive.setProperty(LocomotiveProperty.MAX_SPEED_BACKWARDS, maxSpeedBack);
        locomotive.setProperty(LocomotiveProperty.PERMISSIONS, conditions);
        locomotive.setProperty(LocomotiveProperty.MAINTENANCE, maintenance);
        locomotive.setProperty(LocomotiveProperty.FUEL, fuel);
        locomotive.setProperty(LocomotiveProperty.IMAGE, image);
        locomotive.setProperty(LocomotiveProperty.TRAIN, train);
        return locomotive;
    }

    public TrainTarget readTrainPlacement(TrackListener2 segmentContext) {
        // All six fields are read before the null check, so a placement whose train resolves to
        // null still consumes its whole entry and returns null.
        final Segment train = (Segment) readItem((Controller2) segmentContext);
        final RouteStatus type = (RouteStatus) readEnum((IntValued) RouteStatus.UNKNOWN);
        final GroupSide side = readLinkTarget();
        final double position = readDouble();
        final RollingStock feedback = readItem(context.getTurntable());
        final TrackRoute items = readAccessoryStateItems();
        if (train == null) {
            return null;
        }
        return TrainTarget.of(train, type, side, position, feedback, items);
    }

    public Car readFunction(FunctionCatalog catalog) {
        // All four fields are read even when the id is null, which keeps the stream aligned. When
        // the catalog knows the id, the display name, sync flag and index are applied to the
        // function it returns.
        final String carId = readString();
        final String formatKey = readString();
        final boolean synchronize = readBoolean();
        final int index = readCount();

        if (carId == null) {
            return null;
        }
        final Car function = catalog.find(carId);
        return function == null ? null : function.withDisplayNameAndIndex(formatKey, synchronize, index);
    }

    public Mappings readRelayMappings(ResourceCache container) {
        // Zero gives Mappings.EMPTY. Each entry is read by readRelayStateEntry with the same
        // container.
        final int count = this.readCount();
        if (count == 0) {
            return Mappings.EMPTY;
        }
        final RelayState2[] mappings = new RelayState2[count];
        for (int i = 0; i < count; i++) {
            mappings[i] = readRelayStateEntry(container);
        }
        return Mappings.of(mappings);
    }

    public TimeConfig readTimeConfig() {
        // A size-encoded count, then two ints, passed in that order.
        return TimeConfig.of(readCount(), readInt(), readInt());
    }

    public BlockReservation readBlockReservation() {
        // A block name, then two counted block lists, all resolved through getTimetable. The
        // arguments are read in order.
        final TrackListener reservation = context.getTimetable();
        return BlockReservation.of(readItem(reservation), readList(reservation), readList(reservation));
    }

    public StateValue readState() {
        // Here the item type comes from the stream, unlike readNode, which passes a type it has
        // already read to readState(ItemType).
        final ItemType accessoryType = (ItemType) readEnum((IntValued) ItemType.UNKNOWN);
        return this.readState(accessoryType);
    }

    /**
     * An item type, then a count of states. Each state carries a typed state, a flag and a counted
     * list of output numbers. Example: one state with two outputs reads type, 1, state, flag, 2,
     * n1, n2.
     */
    public StateMapping readStateMapping() {
        final ItemType accessoryType = (ItemType) readEnum((IntValued) ItemType.UNKNOWN);
        final int stateCount = this.readCount();
        final PinGroup[] states = new PinGroup[stateCount];
        for (int i = 0; i < stateCount; ++i) {
            final StateValue item = this.readState();
            final boolean asServiced = this.readBoolean();
            final int outputStateCount = this.readCount();
            final OutputValue[] outputStates = new OutputValue[outputStateCount];
            for (int j = 0; j < outputStateCount; ++j) {
                outputStates[j] = OutputValue.of(this.readCount());
            }
            states[i] = new PinGroup(item, asServiced, outputStates);
        }
        return StateMapping.of(accessoryType, states);
    }

    public void reset() {
        // Drops the reader without closing it. setMessage must be called before the next read.
        this.reader = null;
    }

    public void setMessage(Message source) {
        // Replaces any current reader. The previous one is not closed here.
        reader = new BinaryReader(source.toInputStream());
    }

    /**
     * Ends the item read: skips to its marker; with no message read yet or no item open nothing
     * is skipped.
     */
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * readMeasurement reaches the plan and turntable managers through this accessor.
     */
    BaseController getLayout() {
        return context;
    }

    /**
     * Three overloads: by IntValued fallback, by enum class, and by enum fallback. Callers cast
     * the fallback to IntValued or Enum so the compiler picks the overload that matches the stream
     * field.
     */
    public final <T extends IntValued<T>> T readEnum(T defaultValue) {
        return reader.readIntValued(defaultValue);
    }

    public final <T extends Enum<T>> T readEnum(Class<T> enumType) {
        return reader.readEnum(enumType);
    }

    public final <T extends Enum<T>> T readEnum(T defaultValue) {
        return reader.readEnumDefault(defaultValue);
    }

    /**
     * Makes the same readFlags call as readEnumBitSet.
     */
    public final <T extends NamedValue<T>> EnumBitSet<T> readEnumBitSet2(Class<?> optionType) {
        return reader.readFlags((Class) optionType);
    }

    public final <T extends NamedValue<T>> EnumBitSet<T> readEnumBitSet(Class<?> optionType) {
        return reader.readFlags((Class) optionType);
    }

    public Object readChange(Typed change) throws IOException {
        // Checks run in this order: null change, enum types, Attribute2 item types resolved by
        // name, then the valueReaders map. Anything else is logged and gives null.
        if (change == null) {
            logger.severe("Item change unknown");
            return null;
        }
        final Class<Enum> enumClass = Enum.class;
        final Class valueType = change.getValueType();
        // Any enum value type is read here, so no enum class needs an entry in valueReaders.
        if (enumClass.isAssignableFrom(valueType)) {
            return readEnumOrNull(valueType);
        }
        if (Attribute2.class.isAssignableFrom(valueType)) {
            Controller2 manager;
            // Most kinds match by exact class. Controller and Block2 also match subclasses, so
            // every specific accessory type resolves through the accessory manager. The first
            // branch that matches wins.
            if (valueType == RollingStock.class) {
                manager = context.getTurntable();
            } else if (Controller.class.isAssignableFrom(valueType)) {
                manager = context.getRouteController();
            } else if (valueType == Block3.class) {
                manager = context.getRouteState();
            } else if (Block2.class.isAssignableFrom(valueType)) {
                manager = context.getLayoutModel();
            } else if (valueType == Route.class) {
                manager = context.getConnections();
            } else if (valueType == Block.class) {
                manager = context.getTimetable();
            } else if (valueType == Train.class) {
                manager = context.getLaneList();
            } else if (valueType == Target.class) {
                manager = context.getCrossings();
            } else if (valueType == ControlState.class) {
                manager = context.getBlocks();
            } else if (valueType == Locomotive2.class) {
                manager = context.getSensors();
            } else if (valueType == Wagon.class) {
                manager = context.getSwitches();
            } else if (valueType == Segment.class) {
                manager = context.getLayoutState();
            } else if (valueType == Vehicle2.class) {
                manager = context.getLocomotives();
            } else if (valueType == Vehicle.class) {
                manager = context.getTurnouts();
            } else if (valueType == TrackBlock.class) {
                manager = context.getSettings();
            } else if (valueType == Platform.class) {
                manager = context.getCars();
            } else if (valueType == ControlInterface.class) {
                manager = context.getPlan();
            } else {
                logger.severe("Cannot read control item value");
                return null;
            }
            return readItem(manager);
        }
        // An exact-class lookup, so a value type that only extends a registered class finds
        // nothing.
        final ValueReader valueReader = valueReaders.get(valueType);
        if (valueReader != null) {
            return valueReader.read(change);
        }
        logger.severe("Cannot read change value");
        return null;
    }

    public Object readResolved(String key) {
        // A boolean tells whether resolved data follows. When it is true, the resolver gets the
        // key and the current reader. Otherwise nothing more is read and null is returned.
        if (readBoolean()) {
            return resolver.loadBuffer(key, reader);
        }
        return null;
    }

    public <T extends Attribute2<?, ?>> T readItem(Controller2<T, ?> manager) {
        // A null name gives null without a lookup. Otherwise the result is whatever the manager
        // returns for that name.
        final String name = readString();
        return name != null ? manager.getByName(name) : null;
    }

    /**
     * The first byte selects the node kind. TrackElement, turntable and transfer table nodes carry a
     * counted list of child nodes. TaskHolder and crossing nodes carry exactly one child. Block and
     * lane nodes have no children. CLEAR_ALL yields null, which also ends a relay or crossing
     * chain. Any other kind throws IOException.
     */
    public <G extends Edge> Node readNode(NamedItemCache<G> registry, ElementCollection<G> lookup) throws IOException {
        final MessageCategory nodeType = readCategory();
        ParentedNode node;
        switch (nodeType) {
            case BLOCK:
                // Block and lane nodes read a target name through readNodeTarget, then a side, and
                // carry no children.
                node = GroupNode.of((Block) readNodeTarget(registry, lookup), readLinkTarget());
                break;
            case LANE:
                node = GroupSegment.of((Target) readNodeTarget(registry, lookup), readLinkTarget());
                break;
            case ACCESSORY: {
                final RouteTrackerListener accessories = context.getRouteController();
                final ItemType type = (ItemType) readEnum((IntValued) ItemType.UNKNOWN);
                if (type == ItemType.TURNOUT) {
                    final TrackElement turnout = (TrackElement) readItem((Controller2) accessories);
                    // The turnout state here is a plain count, not an StateValue.
                    final int state = readCount();
                    final ImmutableList2 children = readNodes(registry, lookup);
                    node = new TurnoutNode(turnout, state, children);
                    break;
                }
                if (type == ItemType.RELAY) {
                    // TaskHolder and crossing nodes store their state before the item name. TrackElement and
                    // table nodes store the name first. The reads must keep this order.
                    final AccessoryState state = (AccessoryState) readState(type);
                    final TaskHolder relay = (TaskHolder) readItem((Controller2) accessories);
                    final Node child = readNode(registry, lookup);
                    node = new BlockNode(relay, state, child);
                    break;
                }
                if (type == ItemType.CROSSING) {
                    final CrossingState state = (CrossingState) readState(type);
                    final Measurable crossing = (Measurable) readItem((Controller2) accessories);
                    final Node child = readNode(registry, lookup);
                    node = new CrossingNode(crossing, state, child);
                    break;
                }
                if (type == ItemType.TURNTABLE) {
                    final Turntable turntable = (Turntable) readItem((Controller2) accessories);
                    final GroupSide side = readLinkTarget();
                    final int state = readCount();
                    final ImmutableList2 children = readNodes(registry, lookup);
                    node = new TurntableNode(turntable, side, state, children);
                    break;
                }
                // Transfer table is the last accepted accessory kind. Any other kind is rejected
                // before its item name is read.
                if (type != ItemType.TRANSFER_TABLE) {
                    throw new IOException("Unexpected accessory type of node");
                }
                final AccessoryController transferTable = (AccessoryController) readItem((Controller2) accessories);
                final GroupSide side = readLinkTarget();
                final int state = readCount();
                final ImmutableList2 children = readNodes(registry, lookup);
                node = new TransferTableNode(transferTable, side, state, children);
                break;
            }
            case CLEAR_ALL:
                node = null;
                break;
            default:
                throw new IOException("Unexpected block node type");
        }
        return node;
    }

    /**
     * The field order differs from the constructor order: the flag is second in the stream but the
     * fourth argument. The options byte is a mask turned into BlockState2 flags. The node tree
     * comes last, with the timetable as the lookup when no registry is given.
     */
    public BlockSideInfo readBlockSideInfo(NamedItemCache<Block> registry) throws IOException {
        final BlockManagerListener feedbacks = context.getTurntable();
        final RouteTrackerListener accessories = context.getRouteController();
        final RollingStock feedback = readItem(feedbacks);
        final boolean flag = readBoolean();
        final RollingStock firstFeedback = readItem(feedbacks);
        final float firstOffset = readFloatValue();
        final RollingStock secondFeedback = readItem(feedbacks);
        final float secondOffset = readFloatValue();
        final Signal3 signal1 = (Signal3) readItem((Controller2) accessories);
        final Signal3 signal2 = (Signal3) readItem((Controller2) accessories);
        final Signal3 signal3 = (Signal3) readItem((Controller2) accessories);
        final Signal3 signal4 = (Signal3) readItem((Controller2) accessories);
        final EnumBitSet options = EnumBitSet.fromMask(readUnsignedByte(), BlockState2.class);
        final float distance1 = readFloatValue();
        final float distance2 = readFloatValue();
        final Platform2 offsets = readSideOffsets();
        final SpeedLimits speedLimits = readSpeedLimits();
        final Node node = readNode(registry, context.getTimetable());
        return new BlockSideInfo(feedback, firstFeedback, secondFeedback, flag, firstOffset, secondOffset,
                signal1, signal2, signal3, signal4, distance1, distance2, offsets, speedLimits, options, node);
    }

    /**
     * A direction byte, three floats, a flag, a signal, speed steps, then the node tree, with
     * lanes as the lookup. The constructor takes the signal before the flag.
     */
    public LaneSideInfo readLaneSideInfo(NamedItemCache<Target> registry) throws IOException {
        final RouteTrackerListener accessories = context.getRouteController();
        final TurnDirection type = TurnDirection.fromCode(readByte());
        final float first = readFloatValue();
        final float second = readFloatValue();
        final float third = readFloatValue();
        final boolean flag = readBoolean();
        final Signal3 signal = (Signal3) readItem((Controller2) accessories);
        final LaneSpeeds speedSteps = readLaneSpeedSteps();
        final Node node = readNode(registry, context.getCrossings());
        return new LaneSideInfo(type, first, second, third, signal, flag, speedSteps, node);
    }

    /**
     * A train type record ending with the permission filter. At creation the online flag is a
     * constructor argument; on an existing item it is set as ACTIVE.
     */
    public Vehicle2 readTrainTypeItem(Vehicle2 trainType, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(TrainTypeOption.class);
        final boolean isOnline = readBoolean();
        final float maxSpeed = readFloatSample();
        final int reservationCount = readInt();
        final ItemFilter permissions = readItemFilter();
        if (trainType == null) {
            trainType = context.getLocomotives().create(name, shortName, isOnline);
        } else {
            trainType.setProperty(Attribute.DESCRIPTION, shortName);
            trainType.setProperty(Attribute.ACTIVE, isOnline);
        }
        trainType.setProperty(Attribute.COMMENT, comment);
        trainType.setProperty(Attribute.ID, id);
        trainType.setProperty(Attribute.OPTIONS, flags);
        trainType.setProperty(Attribute.MAX_SPEED, maxSpeed);
        trainType.setProperty(Attribute.RESERVATION_COUNT, reservationCount);
        trainType.setProperty(Attribute.PERMISSIONS, permissions);
        return trainType;
    }

    /**
     * The condition tree is read before the action items. Both are nested structures, read by
     * readCondition and readActionItems.
     */
    public Route readAction(Route action, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(ActionType2.class);
        final boolean isOnline = readBoolean();
        final SignalHandler condition = readCondition();
        final ActionItems items = readActionItems();
        if (action == null) {
            action = this.context.getConnections().newEntry(name, shortName, isOnline);
        } else {
            action.setProperty(BlockProperty.DESCRIPTION, shortName);
            action.setProperty(BlockProperty.ACTIVE, isOnline);
        }
        action.setProperty(BlockProperty.COMMENT, comment);
        action.setProperty(BlockProperty.ID, id);
        action.setProperty(BlockProperty.OPTIONS, flags);
        action.setProperty(BlockProperty.CONDITION, condition);
        action.setProperty(BlockProperty.ITEMS, items);
        return action;
    }

    public IndexedTable readFunctionsInfo(VehicleType kind) {
        // The catalog is chosen by vehicle kind and fetched only when there are entries. Each
        // entry is read fully by readFunction.
        final int count = readCount();
        if (count == 0) {
            return IndexedTable.EMPTY;
        }
        final FunctionCatalog catalog = FunctionCatalog.forType(kind);
        final Car[] functions = new Car[count];
        for (int i = 0; i < count; i++) {
            functions[i] = readFunction(catalog);
        }
        return IndexedTable.of(functions);
    }

    /**
     * The feedbacks come before both side infos, and the dynamic speed float is the last field. A
     * new lane is registered in registry only when one is given.
     */
    public Target readLane(Target lane, String name, NamedItemCache<Target> registry) throws IOException {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(LaneType.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final boolean isOnline = readBoolean();
        final SegmentType type = (SegmentType) readEnum((IntValued) SegmentType.NONE);
        final float length = readFloatValue();
        final LaneDirection direction = readEnum(LaneDirection.SINGLE);
        final int maxCount = readCount();
        final int weight = readCount();
        final WaitingChance wait = readBlockOrder();
        final FeedbackSet feedbacks = readFeedbackSet();
        final LaneSideInfo previousSide = readLaneSideInfo(registry);
        final LaneSideInfo nextSide = readLaneSideInfo(registry);
        final float dynamicSpeed = readFloat();
        if (lane == null) {
            lane = context.getCrossings().create(name, shortName);
            if (registry != null) {
                registry.register(lane);
            }
        } else {
            lane.setProperty(SegmentProperty.DESCRIPTION, shortName);
        }
        lane.setProperty(SegmentProperty.COMMENT, comment);
        lane.setProperty(SegmentProperty.ID, id);
        lane.setProperty(SegmentProperty.OPTIONS, flags);
        lane.setProperty(SegmentProperty.INTERFACE, slot);
        lane.setProperty(SegmentProperty.TYPE, type);
        lane.setProperty(SegmentProperty.ACTIVE, isOnline);
        lane.setProperty(SegmentProperty.LENGTH, length);
        lane.setProperty(SegmentProperty.DIRECTION, direction);
        lane.setProperty(SegmentProperty.MAX_COUNT, maxCount);
        lane.setProperty(SegmentProperty.WEIGHT, weight);
        lane.setProperty(SegmentProperty.WAIT, wait);
        lane.setProperty(SegmentProperty.FEEDBACKS, feedbacks);
        lane.setProperty(SegmentProperty.PREV_SIDE_INFO, previousSide);
        lane.setProperty(SegmentProperty.NEXT_SIDE_INFO, nextSide);
        lane.setProperty(SegmentProperty.DYNAMIC_SPEED, dynamicSpeed);
        return lane;
    }

    /**
     * Permissions are read as a PermissionSet rather than an ItemFilter, and the car route list
     * closes the record.
     */
    public TrackBlock readCar(TrackBlock car, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(CarCategory.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final Address address = readAddress();
        final train.net.protocol.Address decoder = readDecoderAddress();
        final Configuration2 configuration = readConfiguration();
        final boolean isOnline = readBoolean();
        final CarType2 type = readEnum(CarType2.DEFAULT);
        final float length = readFloatValue();
        final int profile = readCount();
        final SignalDelay delay = readSignalDelay();
        final FeedbackOffsets feedbackOffsets = readFeedbackOffsets();
        final IndexedTable functionsInfo = readFunctionsInfo(VehicleType.CAR);
        final StepPlan acceleration = readStepPlan();
        final StepPlan deceleration = readStepPlan();
        final SpeedProfile speedInfo = readSpeedProfile();
        final float maxSpeed = readFloatSample();
        final PermissionSet permissions = readPermissionSet();
        final Maintenance maintenance = readMaintenance();
        final Fuel fuel = readFuel();
        final ImageFile image = readImage();
        final RouteChain routes = readCarRouteList();
        if (car == null) {
            car = context.getSettings().createItem(name, shortName, type, isOnline);
        } else {
            car.setProperty(CarProperty.DESCRIPTION, shortName);
            car.setProperty(CarProperty.TYPE, type);
            car.setProperty(CarProperty.ACTIVE, isOnline);
        }
        car.setProperty(CarProperty.COMMENT, comment);
        car.setProperty(CarProperty.ID, id);
        car.setProperty(CarProperty.OPTIONS, flags);
        car.setProperty(CarProperty.INTERFACE, slot);
        car.setProperty(CarProperty.ADDRESS, address);
        car.setProperty(CarProperty.DECODER, decoder);
        car.setProperty(CarProperty.CONFIGURATION, configuration);
        car.setProperty(CarProperty.LENGTH, length);
        car.setProperty(CarProperty.DELAY, delay);
        car.setProperty(CarProperty.FEEDBACK_OFFSETS, feedbackOffsets);
        car.setProperty(CarProperty.ACCELERATION, acceleration);
        car.setProperty(CarProperty.DECELERATION, deceleration);
        car.setProperty(CarProperty.FUNCTIONS_INFO, functionsInfo);
        car.setProperty(CarProperty.SPEED_INFO, speedInfo);
        car.setProperty(CarProperty.MAX_SPEED, maxSpeed);
        car.setProperty(CarProperty.PERMISSIONS, permissions);
        car.setProperty(CarProperty.MAINTENANCE, maintenance);
        car.setProperty(CarProperty.FUEL, fuel);
        car.setProperty(CarProperty.IMAGE, image);
        car.setProperty(CarProperty.PROFILE, profile);
        car.setProperty(CarProperty.ROUTES, routes);
        return car;
    }

    /**
     * The activation and release feedback names resolve through the turntable manager, which is
     * fetched before the first read. The accessory state items come last.
     */
    public Block3 readTrackRoute(Block3 route, String name) {
        final BlockManagerListener feedbacks = context.getTurntable();
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(AccessoryResetMode.class);
        final int rhythm = readIntValue();
        final RollingStock activateFeedback = readItem(feedbacks);
        final RollingStock releaseFeedback = readItem(feedbacks);
        final TrackRoute items = readAccessoryStateItems();
        if (route == null) {
            route = context.getRouteState().createItem(name, shortName);
        } else {
            route.setProperty(ItemProperty2.DESCRIPTION, shortName);
        }
        route.setProperty(ItemProperty2.COMMENT, comment);
        route.setProperty(ItemProperty2.ID, id);
        route.setProperty(ItemProperty2.OPTIONS, flags);
        route.setProperty(ItemProperty2.RHYTHM, rhythm);
        route.setProperty(ItemProperty2.ACTIVATE_FEEDBACK, activateFeedback);
        route.setProperty(ItemProperty2.RELEASE_FEEDBACK, releaseFeedback);
        route.setProperty(ItemProperty2.ITEMS, items);
        return route;
    }

    public int readIntValue3() {
        // Size-encoded like readCount. readLocomotive reads its speed factor through it.
        return reader.readSize();
    }

    public float readFloatValue2() {
        // A plain float. readSignalDelay and readBlockOrder use it.
        return reader.readFloat();
    }

    public final int readCount() {
        return reader.readSize();
    }

    public final boolean readBoolean() {
        return reader.readBoolean();
    }

    public final byte readByte() {
        return reader.readByte();
    }

    public final int readUnsignedByte() {
        // Masking widens the signed byte to 0 to 255. Example: byte -2 gives 254.
        return reader.readByte() & 0xff;
    }

    public final byte[] readBytes() {
        return reader.readBytes();
    }

    public Version readVersion() {
        // Delegates to reader.readColor. readValue uses it for type byte 20.
        return reader.readColor();
    }

    public PeerInfo readNetworkInfo() {
        return reader.readEntry();
    }

    public int readAddressNumber() {
        return reader.readInt();
    }

    public GroupSide readLinkTarget() {
        // Reads an int-valued side, with NONE as the fallback. Every block, lane and node target
        // pairs its name with one.
        return reader.readIntValued(GroupSide.NONE);
    }

    // The low nibble of the header holds the id data, the high bit tells whether a number follows
    public ElementId readId() {
        final byte header = reader.readByte();
        // Example: header 0x83 passes 3 to readLongN and then reads a count as the index. Header
        // 0x03 passes 3 too, but the index is -1 and no count is read.
        return ElementId.fromLongIndex(reader.readLongN(header & 0xf), (header & 0x80) != 0 ? readCount() : -1);
    }

    /**
     * Java evaluates arguments left to right, so the stream holds the day set first, then the two
     * counts in the order Timestamp.of takes them.
     */
    public Timestamp readTimestamp() {
        return Timestamp.of(DaySet.of(readCount()), readCount(), readCount());
    }

    public Address2 readAddressPart() {
        // An int address number, then an accessory state.
        return Address2.of(readAddressNumber(), readAccessoryState3());
    }

    /**
     * Parts are read until one reports isZero, and that terminating part is read but not kept.
     * Example: parts A, B, zero give AddressChain.of(A, AddressChain.of(B, null)). A zero first
     * part gives null.
     */
    public AddressChain readAddressChain() {
        final Address2 part = readAddressPart();
        if (part.isZero()) {
            return null;
        }
        return AddressChain.of(part, readAddressChain());
    }

    /**
     * Each nonzero count is prepended to the address read after it, and a zero ends the chain.
     * Example: 5, 9, 0 gives Address.prepend(5, Address.prepend(9, Address.NONE)).
     */
    public Address readAddress() {
        final int count = readCount();
        if (count == 0) {
            return Address.NONE;
        }
        return Address.prepend(count, readAddress());
    }

    /**
     * A base length float, then a count of state and length pairs. Zero entries use the
     * single-argument factory. The float and count come straight from the reader, the same calls
     * as readFloat and readCount.
     */
    public LengthLimits readLengthLimits() {
        final float length = reader.readFloat();
        final int count = reader.readSize();
        if (count == 0) {
            return LengthLimits.of(length);
        }
        final StateLength[] values = new StateLength[count];
        for (int i = 0; i < count; i++) {
            final StateValue state = readState();
            final float value = readFloat();
            values[i] = new StateLength(state, value);
        }
        return LengthLimits.of(length, values);
    }

    /**
     * Each entry's name, state and delay are read before the lookup, so an unknown accessory is
     * logged and dropped without losing the stream position. Example: three entries with an
     * unknown middle name give two items.
     */
    public TrackRoute readAccessoryStateItems() {
        final int count = readCount();
        final RouteTrackerListener accessories = context.getRouteController();
        if (count == 0) {
            return TrackRoute.EMPTY;
        }
        final PendingAction[] items = new PendingAction[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            final String name = readString();
            final StateValue state = readState();
            final int delay = readIntValue();
            final Controller accessory = accessories.getByName(name);
            if (accessory != null) {
                items[index++] = new PendingAction(accessory, state, delay);
            } else {
                logger.warning("Could not find accessory item: " + name);
            }
        }
        return TrackRoute.of(ImmutableList2.copyOfRange(items, 0, index));
    }

    /**
     * The name comes first. A zero count gives a group with no records. Otherwise each record is
     * read by readFunctionMap.
     */
    public ModuleGroup readModuleGroup() {
        final String name = readString();
        final int count = readCount();
        if (count == 0) {
            return ModuleGroup.create(name);
        }
        final ModuleDescriptor[] records = new ModuleDescriptor[count];
        for (int i = 0; i < count; i++) {
            records[i] = readFunctionMap();
        }
        return ModuleGroup.createWith(name, records);
    }

    public DeviceGroup readDeviceCurves() {
        // Same shape as readModuleGroup, with device curves read by readSpeedSteps.
        final String name = readString();
        final int count = readCount();
        if (count == 0) {
            return DeviceGroup.create(name);
        }
        final app.device.model.DeviceInfo[] curves = new app.device.model.DeviceInfo[count];
        for (int i = 0; i < count; i++) {
            curves[i] = readSpeedSteps();
        }
        return DeviceGroup.createWith(name, curves);
    }

    /**
     * Each part has a category byte and a direction, then kind-specific data. A locomotive part
     * reads a name and a leading flag, and the last flagged locomotive wins. A wagon part reads a
     * name. Any other category reads a float and two booleans. Every branch keeps its part, so
     * index ends equal to count.
     */
    public TrainConsist readTrainConsist() {
        final int count = readCount();
        if (count == 0) {
            return TrainConsist.EMPTY;
        }
        final WagonInfo[] parts = new WagonInfo[count];
        LocomotiveItem leading = null;
        int index = 0;
        for (int i = 0; i < count; i++) {
            final accessory.Category type = accessory.Category.fromCode(readByte());
            final Direction direction = readDirectionOrNone();
            switch (type) {
                case LOCOMOTIVE: {
                    final LocomotiveItem part = LocomotiveItem.createWithDirection(readItem(context.getSensors()), direction);
                    if (readBoolean()) {
                        leading = part;
                    }
                    parts[index++] = part;
                    break;
                }
                case WAGON: {
                    final WagonRef part = WagonRef.create(readItem(context.getSwitches()), direction);
                    parts[index++] = part;
                    break;
                }
                default:
                    parts[index++] = TrainItem.create(readFloatValue(), readBoolean(), readBoolean());
                    break;
            }
        }
        return TrainConsist.ofCollection(ImmutableList2.copyOfRange(parts, 0, index), leading);
    }

    public Specifics readSpecifics() {
        // Specifics are a counted list of typed key and value settings read by readKeyValues.
        return Specifics.fromCollection(readKeyValues());
    }

    public ControlInterface readInterface() {
        // A null name returns null. Otherwise the interface is looked up by name through the plan.
        final String name = readString();
        if (name == null) {
            return null;
        }
        return context.getPlan().getByName(name);
    }

    /**
     * Uses the locomotive catalog. An entry with an unknown name is dropped after all three of its
     * fields are read.
     */
    public FunctionSet readFunctionSet() {
        final int count = readCount();
        if (count == 0) {
            return FunctionSet.EMPTY;
        }
        final FunctionCatalog catalog = FunctionCatalog.getLocomotive();
        final FunctionEntry[] functions = new FunctionEntry[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            final String name = readString();
            final FunctionAction mode = readEnum(FunctionAction.ROUTE);
            final int value = readIntValue();
            final Car function = catalog.find(name);
            if (function != null) {
                functions[index++] = FunctionEntry.createWith(function, mode, value);
            }
        }
        return FunctionSet.copyOf(DequeList.copyOf(ImmutableList2.copyOfRange(functions, 0, index)));
    }

    /**
     * The delay comes first for every item type. Controller actions are dropped when the accessory
     * is unknown; function actions are dropped when the function is not in the catalog. Shunt,
     * route, permission, active, speed, intersection and system actions are built even when the
     * target is null. Unhandled types return null after reading only the delay and the type.
     */
    public IdentityKey readActionItem() {
        final int delay = readIntValue();
        final ActionType type = (ActionType) readEnum((IntValued) ActionType.SYSTEM);
        switch (type) {
            case TURNOUT_STATE:
            case SIGNAL_STATE:
            case DECOUPLER_STATE:
            case RELAY_STATE:
            case LIGHT_STATE:
            case SOUND_STATE:
            case CROSSING_STATE: {
                // Accessory name, then typed state, both read before the null check so the stream
                // stays aligned.
                final Controller accessory = (Controller) readItem((Controller2) context.getRouteController());
                final StateValue state = readState();
                if (accessory != null) {
                    return new IndexedAccessory(accessory, state, delay);
                }
                break;
            }
            case TRAIN_FUNCTION: {
                final Segment train = (Segment) readItem((Controller2) context.getLayoutState());
                final FunctionEvent command = readFunctionCommand(FunctionCatalog.getLocomotive());
                if (command != null) {
                    return new TrainFunction(train, command, delay);
                }
                break;
            }
            case LOCOMOTIVE_FUNCTION: {
                final Locomotive2 locomotive = readItem(context.getSensors());
                final FunctionEvent command = readFunctionCommand(FunctionCatalog.forType(VehicleType.LOCOMOTIVE));
                if (command != null) {
                    return new LocomotiveFunction(locomotive, command, delay);
                }
                break;
            }
            case WAGON_FUNCTION: {
                final Wagon wagon = readItem(context.getSwitches());
                final FunctionEvent command = readFunctionCommand(FunctionCatalog.forType(VehicleType.WAGON));
                if (command != null) {
                    return new WagonFunction(wagon, command, delay);
                }
                break;
            }
            case CAR_FUNCTION: {
                final TrackBlock car = (TrackBlock) readItem((Controller2) context.getSettings());
                final FunctionEvent command = readFunctionCommand(FunctionCatalog.forType(VehicleType.CAR));
                if (command != null) {
                    return new CarFunctionAction(car, command, delay);
                }
                break;
            }
            case TRAIN_SHUNT: {
                final Segment train = (Segment) readItem((Controller2) context.getLayoutState());
                final ScheduledValue shunt = readShuntConfig();
                return new TrainShuntSegment(train, shunt, delay);
            }
            case LOCOMOTIVE_SHUNT: {
                final Locomotive2 locomotive = readItem(context.getSensors());
                final ScheduledValue shunt = readShuntConfig();
                return new ShuntLocomotive(locomotive, shunt, delay);
            }
            case WAGON_SHUNT: {
                final Wagon wagon = readItem(context.getSwitches());
                final ScheduledValue shunt = readShuntConfig();
                return new WagonShuntRoute(wagon, shunt, delay);
            }
            case CAR_SHUNT: {
                final TrackBlock car = (TrackBlock) readItem((Controller2) context.getSettings());
                final ScheduledValue shunt = readShuntConfig();
                return new CarShuntPermission(car, shunt, delay);
            }
            case TRAIN_ROUTE: {
                final Segment train = (Segment) readItem((Controller2) context.getLayoutState());
                final Vehicle2 trainType = readItem(context.getLocomotives());
                final Vehicle route = readItem(context.getTurnouts());
                final RouteStep command = (RouteStep) readEnum((IntValued) RouteStep.START);
                return new TrainRoute(train, trainType, route, command, delay);
            }
            case CAR_ROUTE: {
                final TrackBlock car = (TrackBlock) readItem((Controller2) context.getSettings());
                final Platform route = readItem(context.getCars());
                final RouteStep command = (RouteStep) readEnum((IntValued) RouteStep.START);
                return new CarRouteItem(car, route, command, delay);
            }
            case TRAIN_PERMISSION: {
                final Segment train = (Segment) readItem((Controller2) context.getLayoutState());
                final Block block = readItem(context.getTimetable());
                final Permission permission = (Permission) readEnum((IntValued) Permission.ALLOW);
                return new TrainPermission(train, block, permission, delay);
            }
            case CAR_PERMISSION: {
                final TrackBlock car = (TrackBlock) readItem((Controller2) context.getSettings());
                final Target lane = readItem(context.getCrossings());
                final Permission permission = (Permission) readEnum((IntValued) Permission.ALLOW);
                return new CarFeedback(car, lane, permission, delay);
            }
            case BLOCK_ACTIVE: {
                final Block block = readItem(context.getTimetable());
                final RelayState state = RelayState.of(readBoolean());
                return new BlockItem(block, state, delay);
            }
            case LANE_ACTIVE: {
                final Target lane = readItem(context.getCrossings());
                final RelayState state = RelayState.of(readBoolean());
                return new LaneState(lane, state, delay);
            }
            case LANE_SPEED: {
                final Target lane = readItem(context.getCrossings());
                final Speed speed = Speed.of(readFloat());
                return new LaneSpeedItem(lane, speed, delay);
            }
            case INTERSECTION_STATE: {
                final ControlState intersection = readItem(context.getBlocks());
                final IntersectionState state = (IntersectionState) readEnum((IntValued) IntersectionState.UNKNOWN);
                return new IntersectionStateSegment(intersection, state, delay);
            }
            case SYSTEM: {
                final Handler sound = (Handler) readEnum((IntValued) Handler.BEEP);
                // SYSTEM actions take the whole context together with the handler enum and the
                // delay.
                return new Request(context, sound, delay);
            }
            default:
                break;
        }
        return null;
    }

    public RouteItem readTrainRouteItem() {
        // A target byte picks the target: 0 is one block entry, 1 a list of block entries, 2 a
        // station name. Any other byte reads no target, but mode, selection, options, waiting
        // chance and function changes are still read before null is returned.
        final byte targetType = readByte();
        RouteSequence target;
        if (targetType == 0) {
            target = RouteSequence.ofBlock(readTrackRouteEntry());
        } else if (targetType == 1) {
            target = RouteSequence.ofBlocks(readTrackRouteEntries());
        } else if (targetType == 2) {
            target = RouteSequence.ofStation(readItem(context.getLaneList()));
        } else {
            target = null;
        }
        final RouteMarker mode = readEnum(RouteMarker.NONE);
        final RouteOrder selection = readEnum(RouteOrder.ORDER);
        final EnumBitSet options = readEnumBitSet(RouteFlag.class);
        final WaitingChance wait = readBlockOrder();
        final TransitionRules changes = readFunctionChanges();
        if (target == null) {
            return null;
        }
        return RouteItem.of(target, mode, selection, options, wait, changes);
    }

    public ActionItems readActionItems() {
        // Null items are dropped, and copyOfRange keeps the filled prefix in stream order.
        final int count = readCount();
        if (count == 0) {
            return ActionItems.EMPTY;
        }
        final IdentityKey[] items = new IdentityKey[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            final IdentityKey item = readActionItem();
            if (item != null) {
                items[index++] = item;
            }
        }
        return ActionItems.of(ImmutableList2.copyOfRange(items, 0, index));
    }

    public NodeList readNodeList() {
        // Each entry is a descriptor read by readTrainRoute. Zero gives NodeList.EMPTY.
        final int count = readCount();
        if (count == 0) {
            return NodeList.EMPTY;
        }
        final Descriptor[] nodes = new Descriptor[count];
        for (int i = 0; i < count; i++) {
            nodes[i] = readTrainRoute();
        }
        return NodeList.of(nodes);
    }

    public TrainRoute2 readDirectionChange() {
        // Route items with an unknown target byte return null and are left out. ofPrefix receives
        // the count kept.
        final int count = readCount();
        if (count == 0) {
            return TrainRoute2.empty;
        }
        final RouteItem[] items = new RouteItem[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            final RouteItem item = readTrainRouteItem();
            if (item != null) {
                items[index++] = item;
            }
        }
        return TrainRoute2.ofPrefix(items, index);
    }

    public InterfaceSlot readInterfaceSlot() {
        // The count also works as a presence marker: zero means no slot, and no type follows.
        // Otherwise a control type follows, and the plan returns the interface item for that type
        // and index.
        final int count = readCount();
        if (count == 0) {
            return null;
        }
        final ControlType type = (ControlType) readEnum((IntValued) ControlType.VEHICLES);
        return context.getPlan().getItemByIndex(type, count);
    }

    /**
     * A zero count does not mean no routes: exactly one route name follows instead. A nonzero
     * count is followed by that many names and then a further count, which goes first into
     * SignalChain.of. Example: 0,"A" gives one route; 2,"A","B",1 gives two routes and the value
     * 1.
     */
    public SignalChain readSignalChain() {
        final RouteHost routes = context.getTurnouts();
        final int count = readCount();
        if (count == 0) {
            return SignalChain.of(readItem(routes));
        }
        final Vehicle[] values = new Vehicle[count];
        for (int i = 0; i < count; i++) {
            values[i] = readItem(routes);
        }
        return SignalChain.fromArrayAt(readCount(), values);
    }

    public TransitionRules readFunctionChanges() {
        final FunctionCatalog catalog = FunctionCatalog.getLocomotive();
        // Three lists of function ranges, in the order TransitionRules.of takes them.
        return TransitionRules.of(readFunctionRanges(catalog), readFunctionRanges(catalog), readFunctionRanges(catalog));
    }

    public IntersectionLanes readIntersectionLanes() {
        // Each lane entry is a lane name and a side, read by readBlockLink. Zero gives the shared
        // EMPTY.
        final int count = readCount();
        if (count == 0) {
            return IntersectionLanes.EMPTY;
        }
        final Intersection[] lanes = new Intersection[count];
        for (int i = 0; i < count; i++) {
            lanes[i] = readBlockLink();
        }
        return IntersectionLanes.of(lanes);
    }

    protected PortTable readTransferTableConnections() {
        // The step count comes first, then a counted list. Each connection reads a position, a
        // side and a feedback name, in argument order.
        final int steps = readCount();
        final int connectionCount = readCount();
        final BlockManagerListener feedbacks = context.getTurntable();
        final Connection[] connections = new Connection[connectionCount];
        for (int i = 0; i < connectionCount; i++) {
            connections[i] = Connection.of(readCount(), readLinkTarget(), readItem(feedbacks));
        }
        return PortTable.of(steps, ImmutableList2.of(connections));
    }

    public ItemFilter readItemFilter() {
        // A true flag with no entries short-circuits to ItemFilter.of(true). A false flag with no
        // entries still goes through the two-argument factory, with an empty array.
        final boolean allowAll = readBoolean();
        final int count = readCount();
        if (count == 0 && allowAll) {
            return ItemFilter.of(true);
        }
        final ColorChoice[] values = new ColorChoice[count];
        for (int i = 0; i < count; i++) {
            values[i] = readColorChoice();
        }
        return ItemFilter.of(allowAll, values);
    }

    public ImageFile readImage() {
        // The location's name is the key for readResolved. Without resolved data, the image is
        // built from its location only.
        final Location location = readLocation();
        final Object value = readResolved(location.getName());
        return value != null ? ImageFile.create(location, value) : ImageFile.fromSource(location);
    }

    public Platform2 readSideOffsets() {
        // A false flag means no offsets follow and null is returned. A true flag is followed by
        // three floats.
        if (readBoolean()) {
            return Platform2.of(readFloatValue(), readFloatValue(), readFloatValue());
        }
        return null;
    }

    public CarPosition readCarLocation() {
        // A car name, a feedback name, then a double, read in argument order.
        return CarPosition.create((TrackBlock) readItem((Controller2) context.getSettings()), readItem(context.getTurntable()), readDouble());
    }

    public NamedItem readItemReference() {
        // A category for which isKnown is false returns null before any name is read, and a null
        // name also returns null. Each known category with a case selects one manager. A category
        // with no case leaves lookup null and returns null after its name has been read.
        final TrackObjectType category = (TrackObjectType) readEnum((IntValued) TrackObjectType.UNKNOWN);
        final boolean referable = category.isKnown();
        NamedItem none = null;
        if (!referable) {
            return null;
        }
        final String name = readString();
        if (name == null) {
            return null;
        }
        Controller2<?, ?> lookup;
        switch (category) {
            case FEEDBACK:
                lookup = context.getTurntable();
                break;
            case ACCESSORY:
                lookup = context.getRouteController();
                break;
            case TRACK_ROUTE:
                lookup = context.getRouteState();
                break;
            case BOOSTER:
                lookup = context.getLayoutModel();
                break;
            case ACTION:
                lookup = context.getConnections();
                break;
            case TRAIN:
                lookup = context.getLayoutState();
                break;
            case LOCOMOTIVE:
                lookup = context.getSensors();
                break;
            case WAGON:
                lookup = context.getSwitches();
                break;
            case TRAIN_TYPE:
                lookup = context.getLocomotives();
                break;
            case TRAIN_ROUTE:
                lookup = context.getTurnouts();
                break;
            case BLOCK:
                lookup = context.getTimetable();
                break;
            case STATION:
                lookup = context.getLaneList();
                break;
            case CAR:
                lookup = context.getSettings();
                break;
            case CAR_ROUTE:
                lookup = context.getCars();
                break;
            case LANE:
                lookup = context.getCrossings();
                break;
            case INTERSECTION:
                lookup = context.getBlocks();
                break;
            case INTERFACE:
                lookup = context.getPlan();
                break;
            default:
                lookup = null;
                break;
        }
        return lookup != null ? (NamedItem) lookup.getByName(name) : none;
    }

    public SpeedLimits readSpeedLimits() {
        // Five floats, read in argument order.
        return SpeedLimits.of(readFloatSample(), readFloatSample(), readFloatSample(), readFloatSample(), readFloatSample());
    }

    public CarList readCarLocations() {
        // The side is read first and kept even when the list is empty.
        final GroupSide side = readLinkTarget();
        final int count = readCount();
        if (count == 0) {
            return CarList.emptyFor(side);
        }
        final CarPosition[] locations = new CarPosition[count];
        for (int i = 0; i < count; i++) {
            locations[i] = readCarLocation();
        }
        return CarList.of(side, locations);
    }

    public TrainSequence readTrainPlacements() {
        // The count and the selected index are both read first. Zero placements give ZOMBIE when
        // selected is negative and FREE otherwise. A single placement that resolves to null gives
        // ZOMBIE.
        final int count = readCount();
        final int selected = readCount();
        if (count == 0) {
            return selected < 0 ? TrainSequence.ZOMBIE : TrainSequence.FREE;
        }
        final TrackListener2 trains = context.getLayoutState();
        if (count == 1) {
            final TrainTarget placement = readTrainPlacement(trains);
            if (placement == null) {
                return TrainSequence.ZOMBIE;
            }
            return TrainSequence.ofActiveTrain(placement);
        }
        final TrainTarget[] placements = new TrainTarget[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            final TrainTarget placement = readTrainPlacement(trains);
            if (placement != null) {
                placements[index++] = placement;
            }
        }
        // Every entry is read before this check, so a null placement never leaves the stream
        // misaligned. Example: count 3 with one unknown train leaves index at 2, and the result is
        // ZOMBIE.
        if (index != count) {
            return TrainSequence.ZOMBIE;
        }
        return TrainSequence.ofVarargs(selected, placements);
    }

    public LaneSpeeds readLaneSpeedSteps() {
        // Each point is a position float, then a speed float. Zero gives LaneSpeeds.EMPTY.
        final int count = readCount();
        if (count == 0) {
            return LaneSpeeds.EMPTY;
        }
        final SpeedPoint[] steps = new SpeedPoint[count];
        for (int i = 0; i < count; i++) {
            steps[i] = SpeedPoint.of(readFloatValue(), readFloatSample());
        }
        return LaneSpeeds.ofPoints(steps);
    }

    public PowerReading readCurrentLimits() {
        // The count is one unsigned byte, so there are at most 255 readings. Each is a unit and a
        // float, built as the railway control ChannelValue, not the device model one.
        final int count = readUnsignedByte();
        if (count == 0) {
            return PowerReading.EMPTY;
        }
        final app.railway.control.ChannelValue[] values = new app.railway.control.ChannelValue[count];
        for (int i = 0; i < count; i++) {
            final MeasureUnit type = (MeasureUnit) readEnum((IntValued) MeasureUnit.NONE);
            final float value = readFloat();
            values[i] = new app.railway.control.ChannelValue(type, value);
        }
        return PowerReading.fromReadings(values);
    }

    public WaitingChance readBlockOrder() {
        // A zero type byte means NEVER and has no further fields. Any other byte is followed by
        // two floats read through readFloatValue2.
        final byte type = readByte();
        if (type == 0) {
            return WaitingChance.NEVER;
        }
        return WaitingChance.of(type, readFloatValue2(), readFloatValue2());
    }

    public Position readCoordinate() {
        // Two doubles, then a long, read straight from the reader in argument order.
        return Position.of(reader.readDouble(), reader.readDouble(), reader.readLong());
    }

    public PowerState readPowerState() {
        return reader.readIntValued(PowerState.GO);
    }

    public CarRoute readCarRouteItem() {
        // Arguments in stream order: route links, marker, order, car type flags, waiting chance.
        return CarRoute.of(readRouteLinks(), readEnum(RouteMarker.NONE), readEnum(RouteOrder.ORDER),
                readEnumBitSet(CarType.class), readBlockOrder());
    }

    public CarRoute2 readCarRoutes() {
        // Null items are skipped, and CarRoute2.of receives the array with the count kept.
        final int count = readCount();
        if (count == 0) {
            return CarRoute2.EMPTY;
        }
        final CarRoute[] items = new CarRoute[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            final CarRoute item = readCarRouteItem();
            if (item != null) {
                items[index++] = item;
            }
        }
        return CarRoute2.of(items, index);
    }

    public DeviceList readMeasurementDevices() {
        // Each device holds a type, a name and then a channel int. DeviceEntry takes the channel
        // before the name.
        final int count = readCount();
        if (count == 0) {
            return DeviceList.EMPTY;
        }
        final DeviceEntry[] devices = new DeviceEntry[count];
        for (int i = 0; i < count; i++) {
            final SpeedType type = (SpeedType) readEnum((IntValued) SpeedType.NONE);
            final String name = readString();
            final int channel = readInt();
            devices[i] = new DeviceEntry(type, channel, name);
        }
        return DeviceList.of(devices);
    }

    public RouteChain readCarRouteList() {
        // Same scheme as readSignalChain, applied to car routes through getCars: a zero count
        // means exactly one name follows, and a nonzero count is followed by that many names and
        // then a further count.
        final PlatformItems routes = context.getCars();
        final int count = readCount();
        if (count == 0) {
            return RouteChain.of(readItem(routes));
        }
        final Platform[] values = new Platform[count];
        for (int i = 0; i < count; i++) {
            values[i] = readItem(routes);
        }
        return RouteChain.ofArray(readCount(), values);
    }

    /**
     * DEVICE reads an interface name, then a channel. DUO reads two feedback names and two floats.
     * CENTER reads three names and two floats. Any other type returns FeedbackDuo.NONE without
     * further reads.
     */
    public BlockResolver readMeasurement() {
        final SpeedMeasurementType type = (SpeedMeasurementType) readEnum((IntValued) SpeedMeasurementType.DEVICE);
        BlockResolver measurement;
        switch (type) {
            case DEVICE: {
                final ControlInterface device = readItem(getLayout().getPlan());
                final int channel = readInt();
                measurement = new DeviceInfo(channel, device);
                break;
            }
            case DUO: {
                final BlockManagerListener feedbacks = getLayout().getTurntable();
                measurement = FeedbackDuo.create(readItem(feedbacks), readItem(feedbacks), readFloat(), readFloat());
                break;
            }
            case CENTER: {
                final BlockManagerListener feedbacks = getLayout().getTurntable();
                measurement = CenterFeedback.create(readItem(feedbacks), readItem(feedbacks), readItem(feedbacks),
                        readFloat(), readFloat());
                break;
            }
            default:
                measurement = FeedbackDuo.DEFAULT;
                break;
        }
        return measurement;
    }
}
