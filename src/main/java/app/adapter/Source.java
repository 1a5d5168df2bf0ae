package app.adapter;

import app.project.Version;
import app.railway.drawing.Color;
import app.io.FileEntry;
import app.railway.io.FilePath;
import app.io.FileType;
import app.io.TypedPath;
import app.railway.io.TypedPaths;
import app.railway.control.AccessoryCondition;
import accessory.AccessoryManager;
import app.railway.control.AccessoryOption;
import app.railway.control.AccessoryProperty;
import app.railway.control.AccessoryState;
import app.railway.control.AccessoryStateAction;
import app.railway.control.AccessoryStateItem;
import app.railway.control.AccessoryType;
import app.railway.model.control.ActionItem;
import app.railway.control.ActionItemType;
import app.railway.control.ActionItems;
import app.railway.control.ActionOption;
import app.railway.control.ActionProperty;
import app.railway.control.ActiveState;
import app.railway.control.Address;
import app.railway.control.AddressChain;
import app.railway.control.AddressPart;
import app.railway.control.BitVector;
import app.railway.control.Block;
import app.railway.control.BlockActiveAction;
import app.railway.control.BlockCondition;
import app.railway.control.BlockDirection;
import app.railway.control.BlockEvent;
import app.railway.control.BlockLink;
import accessory.BlockManager;
import app.railway.control.BlockOption;
import app.railway.control.BlockPermission;
import app.railway.control.BlockProperty;
import app.railway.control.BlockSelection;
import app.railway.control.BlockSideInfo;
import app.railway.control.BlockSideOption;
import app.railway.control.BlockType;
import app.railway.control.BoosterLimits;
import app.railway.control.BoosterOption;
import app.railway.control.BoosterProperty;
import app.railway.control.BoosterType;
import app.railway.control.CarFunctionAction;
import accessory.CarManager;
import app.railway.control.CarOccupancy;
import app.railway.control.CarOption;
import app.railway.control.CarPermissionAction;
import accessory.CarPosition;
import app.railway.control.CarProperty;
import app.railway.control.CarRouteAction;
import app.railway.control.CarRouteItem;
import app.railway.control.CarRouteItemOption;
import accessory.PlatformItems;
import app.railway.control.CarRouteOption;
import app.railway.control.CarRouteProperty;
import app.railway.control.CarShuntAction;
import app.railway.control.CarTimeSlot;
import app.railway.control.CarTimeSlots;
import app.railway.control.CenterMeasurement;
import app.railway.control.Clock;
import app.railway.control.ConditionGroup;
import app.railway.control.ConditionType;
import app.railway.control.ConfigurationCommand;
import app.railway.control.ConfigurationCommandType;
import app.railway.control.ConfigurationEntry;
import app.railway.control.ConfigurationValueType;
import app.railway.control.ConnectionSide;
import app.railway.control.ConnectionType;
import app.railway.control.ControlMode;
import app.railway.control.ControlType;
import app.railway.control.Coordinate;
import app.railway.control.CrossingPoint;
import app.railway.control.CrossingState;
import app.railway.control.CrossingType;
import app.railway.control.CurrentLimit;
import app.railway.control.CurrentLimits;
import app.railway.control.CurrentType;
import app.railway.control.CurrentValue;
import app.railway.control.DecouplerType;
import app.railway.control.DelayTimes;
import app.railway.control.DeviceMeasurement;
import app.railway.control.DeviceNode;
import app.railway.control.DeviceNodeType;
import app.railway.control.Direction;
import app.railway.control.DirectionChange;
import app.railway.control.DuoMeasurement;
import app.railway.control.FeedbackComparison;
import app.railway.control.FeedbackCondition;
import accessory.FeedbackManager;
import app.railway.control.FeedbackOffset;
import app.railway.control.FeedbackOffsets;
import app.railway.control.FeedbackPosition;
import app.railway.control.FeedbackProperty;
import app.railway.control.FeedbackState;
import app.railway.control.FeedbackType;
import app.adapter.FloatValue;
import app.railway.control.Fuel;
import app.railway.control.FuelCondition;
import app.railway.control.FuelRange;
import app.railway.control.FunctionCatalog;
import app.railway.control.FunctionChanges;
import app.railway.control.FunctionCommand;
import app.railway.control.FunctionMode;
import app.railway.control.FunctionRange;
import app.railway.control.FunctionSwitch;
import app.railway.control.IntersectionAction;
import app.railway.control.IntersectionLane;
import app.railway.control.IntersectionLanes;
import app.railway.control.IntersectionOption;
import app.railway.control.IntersectionProperty;
import app.railway.control.IntersectionState;
import app.railway.control.InterfaceOption;
import app.railway.control.ItemCategory;
import app.layout.xml.ItemLookup;
import app.railway.control.ItemManager;
import app.railway.control.LaneActiveAction;
import app.railway.control.LaneCondition;
import app.railway.control.LaneDirection;
import app.railway.control.LaneLink;
import app.railway.control.LaneOption;
import app.railway.control.LanePermission;
import app.railway.control.LaneProperty;
import app.railway.control.LaneSideInfo;
import app.railway.control.LaneSpeed;
import app.railway.control.LaneSpeedAction;
import app.railway.control.LaneType;
import app.railway.control.LightState;
import app.railway.control.LightType;
import app.railway.control.LimitValue;
import app.railway.control.LimitValueType;
import app.railway.control.LocomotiveFunctionAction;
import app.railway.control.LocomotiveOption;
import app.railway.control.LocomotiveProperty;
import app.railway.control.LocomotiveShuntAction;
import app.railway.control.LocomotiveType;
import app.railway.control.LogicalOperator;
import app.railway.control.Maintenance;
import app.railway.control.ManagedItem;
import app.booster.Measurement;
import app.railway.control.MeasurementDevice;
import app.railway.control.MeasurementDeviceType;
import app.railway.control.MeasurementDevices;
import app.railway.control.MeasurementType;
import app.railway.control.NamedItem;
import app.railway.control.NodeTarget;
import app.railway.control.NodeTargetLookup;
import app.railway.control.NodeTargetRegistry;
import app.railway.control.Occupancy;
import app.railway.control.OutputState;
import app.railway.control.Permission;
import app.railway.control.PlacementType;
import app.railway.control.Polarity;
import app.control.PowerState;
import app.railway.control.Preference;
import app.railway.control.RelayFactory;
import app.railway.control.RelayMapping;
import app.railway.control.RelayState;
import app.railway.control.RelayStateValue;
import app.railway.control.RelayType;
import app.railway.control.ReservationSettings;
import app.railway.control.RouteCommand;
import app.railway.control.RunDirection;
import app.railway.control.ShuntSetting;
import app.railway.control.ShuntType;
import app.railway.control.Side;
import app.railway.control.SideOffsets;
import app.railway.control.SideType;
import app.railway.control.SignalAspect;
import app.railway.control.SignalKind;
import app.railway.control.SignalState;
import app.railway.control.SignalType;
import app.railway.control.SoundType;
import app.railway.control.SpeedLimits;
import app.railway.control.SpeedProfile;
import app.railway.control.SpeedStep;
import app.railway.control.SpeedSteps;
import app.railway.control.StateFeedback;
import app.railway.control.StateLength;
import app.railway.control.StateMapping;
import app.railway.control.StateMappingEntry;
import app.railway.control.StationBlock;
import app.railway.control.StationBlocks;
import app.railway.control.StationProperty;
import app.railway.control.StationType;
import app.railway.control.SystemAction;
import app.railway.control.SystemSound;
import app.railway.control.TimeCondition;
import app.railway.control.TimeConfig;
import app.railway.control.TimeOfDay;
import app.railway.control.TimedValue;
import app.railway.control.TrackPosition;
import app.railway.control.TrackReference;
import app.railway.control.TrackRouteOption;
import app.railway.control.TrackRouteProperty;
import app.railway.control.TrainFunctionAction;
import accessory.TrainManager;
import app.railway.control.TrainOption;
import app.railway.control.TrainPermissionAction;
import app.railway.control.TrainPlacement;
import app.railway.control.TrainPlacements;
import app.railway.control.TrainProperty;
import app.railway.control.TrainRouteAction;
import app.railway.control.TrainRouteItem;
import app.railway.control.TrainRouteItemOption;
import app.railway.control.TrainRouteManager;
import app.railway.control.TrainRouteOption;
import app.railway.control.TrainRouteProperty;
import app.railway.control.TrainShuntAction;
import app.railway.control.TrainTimeSlot;
import app.railway.control.TrainTimeSlots;
import app.railway.control.TrainTypeEntry;
import app.railway.control.TrainTypeOption;
import app.railway.control.TrainTypeProperty;
import app.railway.control.TransferTableConnection;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.railway.control.Turntable;
import app.railway.control.TurntableConnection;
import app.railway.control.TurntableDecoder;
import app.railway.control.VehicleFunction;
import app.railway.control.VehicleKind;
import app.railway.control.VehicleOccupancy;
import app.railway.control.Wagon;
import app.railway.control.WagonFunctionAction;
import app.railway.control.WagonOption;
import app.railway.control.WagonProperty;
import app.railway.control.WagonShuntAction;
import app.railway.control.WagonType;
import train.net.protocol.AccessoryProtocol;
import train.net.protocol.AnalogDecoder;
import train.net.protocol.DccDecoder;
import train.net.protocol.Decoder;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.FmzDecoder;
import train.net.protocol.GenericDecoder;
import train.net.protocol.MccDecoder;
import train.net.protocol.MfxDecoder;
import train.net.protocol.MotorolaDecoder;
import train.net.protocol.MultiDecoder;
import train.net.protocol.Selectrix2Decoder;
import train.net.protocol.SelectrixDecoder;
import train.net.protocol.WagonDecoder;
import c.a.m.e.node.BlockNode;
import c.a.m.e.node.CrossingNode;
import app.railway.control.LaneNode;
import c.a.m.e.node.Node;
import app.railway.control.NodeBase;
import app.railway.control.RelayNode;
import c.a.m.e.node.TransferTableNode;
import c.a.m.e.node.TurnoutNode;
import c.a.m.e.node.TurntableNode;
import app.railway.control.LogMessage;
import app.railway.control.RouteItemMode;
import app.flow.path.RouteState;
import app.railway.control.RouteTarget;
import app.railway.control.CarLocation;
import app.railway.control.CarLocations;
import app.railway.control.CompositionGap;
import app.railway.control.CompositionPart;
import app.railway.control.CompositionPartType;
import app.railway.control.LocomotivePart;
import app.railway.control.TrainFunction;
import app.railway.control.TrainFunctions;
import app.railway.control.WagonPart;
import app.control.ControlInterface;
import app.railway.model.device.InterfaceProperty;
import app.control.InterfaceSlot;
import app.railway.model.device.InterfaceSpecifics;
import app.control.DeviceType;
import app.railway.model.device.data.Channel;
import app.railway.model.device.data.DeviceCurve;
import app.railway.model.device.data.DeviceCurves;
import app.railway.model.device.data.DeviceData;
import app.railway.model.device.data.DeviceNodes;
import app.railway.model.device.data.DeviceRecord;
import app.railway.model.device.data.ValuePoint;
import app.railway.control.Gauge;
import app.railway.control.MeasureUnit;
import app.railway.model.unit.Transform;
import app.discovery.HostAddress;
import app.discovery.ServiceInfo;
import app.util.DaySet;
import app.map.layer.ItemList;
import app.util.KeyValue;
import app.util.MapFactory;
import app.util.StatusMessage;
import app.util.ValueType;

import accessory.BaseController;
import accessory.TrainConsist;
import app.cache.AbstractImageLoader;
import app.discovery.PeerInfo;
import app.flow.path.RouteOrder;
import app.io.BinaryReader;
import app.io.Location;
import app.railway.control.AccessoryController;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.Block2;
import app.railway.control.Block3;
import app.railway.control.BlockStateSet;
import app.railway.control.CarRoute2;
import app.railway.control.Configuration2;
import app.railway.control.ControlState;
import app.railway.control.Controller;
import app.railway.control.ElementId;
import app.railway.control.FeedbackSet;
import app.railway.control.FeedbackSet2;
import app.railway.control.ImageFile;
import app.railway.control.IndexedTable;
import app.railway.control.ItemFilter;
import app.railway.control.ItemKind;
import app.railway.control.LayoutItem;
import app.railway.control.LedColor;
import app.railway.control.LengthLimits;
import app.railway.control.Locomotive2;
import app.railway.control.Mappings;
import app.railway.control.Measurable;
import app.railway.control.PermissionSet;
import app.railway.control.Platform;
import app.railway.control.PortTable;
import app.railway.control.RollingStock;
import app.railway.control.Route;
import app.railway.control.RouteChain;
import app.railway.control.RouteType2;
import app.railway.control.Segment;
import app.railway.control.Signal2;
import app.railway.control.Signal3;
import app.railway.control.SignalChain;
import app.railway.control.SignalDelay;
import app.railway.control.SignalHandler;
import app.railway.control.SpeedType2;
import app.railway.control.StatePair;
import app.railway.control.StateValue;
import app.railway.control.StationTrainTypes;
import app.railway.control.StepPlan;
import app.railway.control.Target;
import app.railway.control.TaskHolder;
import app.railway.control.TrackBlock;
import app.railway.control.TrackElement;
import app.railway.control.TrackRoute;
import app.railway.control.Train;
import app.railway.control.TrainRoute2;
import app.railway.control.Trajectory;
import app.railway.control.TurntableTrack;
import app.railway.control.Typed;
import app.railway.control.Vehicle;
import app.railway.control.Vehicle2;
import app.railway.control.WaitingChance;
import app.util.EnumBitSet;
import app.util.IntValued;
import app.util.NamedValue;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.f_2;

public final class Source {

    private static Logger logger = Logger.getLogger(Source.class.getName());

    private BinaryReader reader;
    private final BaseController context;
    private final AbstractImageLoader<?> resolver;

    private final Map<Class<?>, ValueReader> valueReaders;

    /**
     * The reader stays null until open is called, and every read method needs it. The value
     * readers are registered once, here.
     */
    public Source(BaseController context, AbstractImageLoader<?> resolver) {
        this.context = context;
        this.resolver = resolver;
        this.valueReaders = MapFactory.create();
        registerValueReaders();
    }

    private ValuePoint readDecoderConfig() {
        final int stepCount = readCount();
        final float typeFactor = readFloat();
        return new ValuePoint(stepCount, typeFactor);
    }

    private Color readDirection() {
        int rgba = readInt();
        return Color.of(rgba);
    }

    /**
     * A format id and a count come before the name and tagged-value pairs; the channel list
     * follows the pairs. A duplicate name keeps the last value, because Map.put replaces.
     */
    private DeviceRecord readFunctionMap() {
        final ElementId format = readId();
        final int count = readCount();
        final Map<String, Object> array = MapFactory.create(count);
        for (int i = 0; i < count; i++) {
            final String name = readString();
            final Object value = readValue();
            array.put(name, value);
        }
        return DeviceRecord.of(format, array, readChannelInfos());
    }

    /**
     * A format id, then count value points, each made of a count and a float.
     */
    private DeviceCurve readSpeedSteps() {
        final ElementId format = readId();
        final int count = readCount();
        final ValuePoint[] array = new ValuePoint[count];
        for (int i = 0; i < count; i++) {
            array[i] = readDecoderConfig();
        }
        return DeviceCurve.of(format, array);
    }

    private FeedbackOffset readFeedbackCondition() {
        final FeedbackType state = (FeedbackType) readEnum((IntValued) FeedbackType.OTHER);
        final float min = readFloatValue();
        final float max = readFloatValue();
        return FeedbackOffset.of(state, min, max);
    }

    private FeedbackPosition readFeedbackRef() {
        return FeedbackPosition.of(readItem(context.getFeedbacks()), readFloatValue());
    }

    private DeviceNode readTrainRoute() {
        final DeviceNodeType type = (DeviceNodeType) readEnum((IntValued) DeviceNodeType.UNKNOWN);
        final ElementId id = readId();
        final int totalCount = readCount();
        final int loadCount = readCount();
        return new DeviceNode(type, id, totalCount, loadCount, readString(), readString());
    }

    private IntersectionLane readBlockLink() {
        return IntersectionLane.of(readItem(context.getLanes()), readLinkTarget());
    }

    private LaneLink readRouteLink() {
        return LaneLink.of(readItem(context.getLanes()), readLinkTarget());
    }

    /**
     * Zero and one entries take shortcuts. Null entries are dropped, and ItemList.of with the fill
     * index keeps only the filled prefix. Example: count 3 with a null middle entry gives a list
     * of two.
     */
    private ItemList<LaneLink> readRouteLinks() {
        final int count = readCount();
        switch (count) {
            case 0:
                return ItemList.empty();
            case 1:
                final LaneLink value_0 = readRouteLink();
                if (value_0 == null) {
                    return ItemList.empty();
                }
                return ItemList.of(value_0);
            default:
                final LaneLink[] elements = new LaneLink[count];
                int index = 0;
                for (int i = 0; i < count; i++) {
                    final LaneLink value = readRouteLink();
                    if (value != null) {
                        elements[index++] = value;
                    }
                }
                return ItemList.of(elements, 0, index);
        }
    }

    private LanePermission readTrackPermission() {
        return LanePermission.of(readItem(context.getLanes()), readLinkTarget());
    }

    /**
     * The value type selects the payload. VOID and any other unhandled type read nothing more and
     * return null; readKeyValues keeps such nulls in its array.
     */
    private KeyValue readKeyValue() {
        final String key = readString();
        final ValueType valueType = (ValueType) readEnum((IntValued) ValueType.VOID);
        switch (valueType) {
            case BOOL: {
                final boolean value = readBoolean();
                return KeyValue.of(key, Boolean.valueOf(value));
            }
            case INTEGER: {
                final int value = readInt();
                return KeyValue.of(key, value);
            }
            case FLOAT: {
                final float value = readFloat();
                return KeyValue.of(key, value);
            }
            case STRING: {
                return KeyValue.of(key, readString());
            }
            default: {
                return null;
            }
        }
    }

    private ItemList<KeyValue> readKeyValues() {
        final int count = readCount();
        switch (count) {
            case 0:
                return ItemList.empty();
            default:
                final KeyValue[] values = new KeyValue[count];
                for (int i = 0; i < count; i++) {
                    values[i] = readKeyValue();
                }
                return ItemList.of(values);
        }
    }

    private ShuntSetting readShuntConfig() {
        final ShuntType shuntType = (ShuntType) readEnum((IntValued) ShuntType.NONE);
        final float shuntFactor = readFloat();
        return ShuntSetting.of(shuntType, shuntFactor);
    }

    private ItemList<String> readStrings() {
        final int count = readCount();
        if (count == 0) {
            return ItemList.empty();
        }
        final String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = readString();
        }
        return ItemList.of(values);
    }

    // The leading byte tells the type of the value that follows
    private Object readValue() {
        final byte type = readByte();
        // The tags map to boxed Byte, Short, Integer, Long, Float, Double, String and Version. Any
        // other tag returns null, with only the tag byte consumed.
        switch (type) {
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
            default:
                return null;
        }
    }

    private CurrentLimit readCurve() {
        final CurrentType currentType = (CurrentType) readEnum((IntValued) CurrentType.NONE);
        final float current = readFloat();
        final int count = readCount();
        final LimitValue[] values = new LimitValue[count];
        for (int i = 0; i < count; i++) {
            final LimitValueType valueType = (LimitValueType) readEnum((IntValued) LimitValueType.NONE);
            final float value = readFloat();
            values[i] = new LimitValue(valueType, value);
        }
        return CurrentLimit.of(currentType, current, values);
    }

    /**
     * Signals store two enums: the signal kind, then a state from that kind's own state enum.
     * Lights, turntables and transfer tables store a plain int. Every other type stores an enum of
     * its type's state class, read with a null fallback.
     */
    private AccessoryState readState(AccessoryType itemType) {
        switch (itemType) {
            case SIGNAL: {
                final SignalKind signalCategory = (SignalKind) readEnumOrNull(SignalKind.class);
                return (SignalState) readEnumOrNull(signalCategory.getStateType());
            }
            case LIGHT:
                return LightState.of(readInt());
            case TURNTABLE:
                return StateValue.of(readInt());
            case TRANSFER_TABLE:
                return StateValue.of(readInt());
            default:
                return (AccessoryState) readEnumOrNull(itemType.getStateType());
        }
    }

    /**
     * A null or empty reference gives null. When a registry is given, it is used instead of the
     * lookup; the lookup is used only when there is no registry. readBlock and readLane register
     * newly created items in that registry.
     */
    private <G extends NodeTarget> G readNodeTarget(NodeTargetRegistry<G> registry, NodeTargetLookup<G> filter) {
        String ref = readString();
        if (ref == null || ref.isEmpty()) {
            return null;
        }
        if (registry == null) {
            return (G) filter.get(ref);
        }
        return registry.get(ref);
    }

    /**
     * All fields are read before the catalog lookup, so an unknown function name yields null
     * without losing position. readFunctionRanges drops such nulls.
     */
    private FunctionRange readFunctionRange(FunctionCatalog catalog) {
        final String functionName = readString();
        final FunctionSwitch set = (FunctionSwitch) readEnum((IntValued) FunctionSwitch.TOGGLE);
        final int start = readIntValue();
        final int count = readIntValue();
        final VehicleFunction function = catalog.find(functionName);
        return function == null ? null : FunctionRange.of(function, set, start, count);
    }

    /**
     * Reads a count and then that many nodes. Any node may be null when its kind is CLEAR_ALL.
     */
    private <G extends NodeTarget> ItemList<Node> readNodes(NodeTargetRegistry<G> container, NodeTargetLookup<G> filter) throws IOException {
        final int childCount = readCount();
        final Node[] children = new Node[childCount];
        for (int i = 0; i < childCount; i++) {
            children[i] = readNode(container, filter);
        }
        return ItemList.of(children);
    }

    /**
     * Nulls from unknown functions are skipped, and the list is trimmed to the filled part.
     */
    private ItemList<FunctionRange> readFunctionRanges(FunctionCatalog catalog) {
        final int size = readCount();
        if (size == 0) {
            return ItemList.empty();
        }
        final FunctionRange[] values = new FunctionRange[size];
        int index = 0;
        for (int i = 0; i < size; i++) {
            final FunctionRange value = readFunctionRange(catalog);
            if (value != null) {
                values[index++] = value;
            }
        }
        return ItemList.of(values, 0, index);
    }

    /**
     * Works like readFunctionRange but without a count, and with ON as the fallback switch.
     */
    private FunctionCommand readFunctionCommand(FunctionCatalog catalog) {
        final String functionName = readString();
        final FunctionSwitch set = (FunctionSwitch) readEnum((IntValued) FunctionSwitch.ON);
        final int start = readIntValue();
        final VehicleFunction function = catalog.find(functionName);
        return function == null ? null : FunctionCommand.of(function, set, start);
    }

    /**
     * Codes the reader cannot map give null rather than a default.
     */
    private Enum readEnumOrNull(Class enumType) {
        return reader.readEnumOr(enumType, null);
    }

    /**
     * Reads one change value, of the type the change declares, starting at the current stream
     * position.
     */
    interface ValueReader {
        Object read(Typed change) throws IOException;
    }

    /**
     * readChange matches each key here by exact class, after its enum and managed-item checks. A
     * value type without an entry here makes readChange log and return null.
     */
    private void registerValueReaders() {
        valueReaders.put(Integer.class, new CountSupplier(this));
        valueReaders.put(Float.class, new FloatProvider(this));
        valueReaders.put(Double.class, new DoubleGetter(this));
        valueReaders.put(Boolean.class, new BooleanGetter(this));
        valueReaders.put(String.class, new TextSupplier(this));
        valueReaders.put(EnumBitSet.class, new Resolver(this));
        valueReaders.put(ElementId.class, new ElementIdProvider(this));
        valueReaders.put(StatusMessage.class, new StatusMessageReader(this));
        valueReaders.put(FilePath.class, new FilePathReader(this));
        valueReaders.put(InterfaceSlot.class, new InterfaceSlotGetter(this));
        valueReaders.put(DeviceNodes.class, new DeviceNodesReader(this));
        valueReaders.put(DeviceData.class, new DeviceDataReader(this));
        valueReaders.put(DeviceCurves.class, new DeviceCurvesReader(this));
        valueReaders.put(InterfaceSpecifics.class, new ModelSupplier(this));
        valueReaders.put(MeasurementDevices.class, new SettingsSupplier(this));
        valueReaders.put(Decoder.class, new DeviceSupplier(this));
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
        valueReaders.put(AddressPart.class, new AddressPartReader(this));

        valueReaders.put(AddressChain.class, new AddressChainReader(this));
        valueReaders.put(AccessoryState.class, new StationGetter(this));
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
        valueReaders.put(TrainConsist.class, new CompositionReader(this));
        valueReaders.put(TrainFunctions.class, new FunctionSetGetter(this));
        valueReaders.put(SignalChain.class, new SignalChainGetter(this));
        valueReaders.put(RouteChain.class, new RouteChainGetter(this));
        valueReaders.put(WaitingChance.class, new WaitingChanceGetter(this));
        valueReaders.put(StationTrainTypes.class, new StationTrainTypesGetter(this));
        valueReaders.put(StationBlocks.class, new StationBlocksGetter(this));
        valueReaders.put(IntersectionLanes.class, new IntersectionLanesGetter(this));
        valueReaders.put(MeasureUnit.class, new MeasureUnitReader(this));
        valueReaders.put(Transform.class, new ViewSupplier(this));
        valueReaders.put(SignalHandler.class, new BusSupplier(this));
        valueReaders.put(ActionItems.class, new BoardSupplier(this));
        valueReaders.put(nl.gallafen.communication.serial.m.class, new SerialPortSupplier(this));
        valueReaders.put(HostAddress.class, new HandlerSupplier(this));
    }

    /**
     * Ints are read until a zero, and each nonzero int wraps the rest of the chain. Example: 4,7,0
     * gives VehicleOccupancy.of(4, VehicleOccupancy.of(7, null)). A leading zero returns null.
     */
    private VehicleOccupancy readRouteTarget() {
        final int type = readInt();
        if (type == 0) {
            return null;
        }
        return VehicleOccupancy.of(type, readRouteTarget());
    }

    private BlockLink readTrackRouteEntry() {
        return BlockLink.of(readItem(context.getBlocks()), readLinkTarget());
    }

    /**
     * A zero count returns the shared EMPTY without touching the car manager.
     */
    public CarTimeSlots readSpans() {
        int count = readCount();
        if (count == 0) {
            return CarTimeSlots.EMPTY;
        }
        CarManager ranges = context.getCars();
        CarTimeSlot[] values = new CarTimeSlot[count];
        for (int i = 0; i < count; i++) {
            values[i] = readSpan(ranges);
        }
        return CarTimeSlots.of(values);
    }

    /**
     * This has the same layout and the same null handling as readRouteLinks, but for block links.
     */
    private ItemList<BlockLink> readTrackRouteEntries() {
        final int count = readCount();
        switch (count) {
            case 0:
                return ItemList.empty();
            case 1:
                final BlockLink value_0 = readTrackRouteEntry();
                if (value_0 == null) {
                    return ItemList.empty();
                }
                return ItemList.of(value_0);
            default:
                final BlockLink[] elements = new BlockLink[count];
                int index = 0;
                for (int i = 0; i < count; i++) {
                    final BlockLink value = readTrackRouteEntry();
                    if (value != null) {
                        elements[index++] = value;
                    }
                }
                return ItemList.of(elements, 0, index);
        }
    }

    private BlockPermission readColorChoice() {
        return BlockPermission.of(readItem(context.getBlocks()), readLinkTarget());
    }

    /**
     * A fixed header is followed by two counted arrays: float values first, then colours read
     * through readDirection.
     */
    private Channel readChannelInfo() {
        final int index = readCount();
        final CurrentType type = (CurrentType) readEnum((IntValued) CurrentType.NONE);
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
        final Color[] colors = new Color[colorCount];
        for (int i = 0; i < colorCount; i++) {
            colors[i] = readDirection();
        }

        return new Channel(index, type, name, group, pixels, min, max, vMid, values, colors);
    }

    private ItemList<Channel> readChannelInfos() {
        final int count = readCount();
        if (count == 0) {
            return ItemList.empty();
        }
        final Channel[] values = new Channel[count];
        for (int i = 0; i < count; i++) {
            values[i] = readChannelInfo();
        }
        return ItemList.of(values);
    }

    public int readIntValue() {
        return reader.readInt();
    }

    public final char[] readChars() {
        return reader.readCharArray();
    }

    /**
     * All five header fields are read for every protocol, so the record layout does not depend on
     * the protocol; each decoder uses only the fields it needs. The flags value is an unsigned
     * byte: Motorola reads it as a format code, Selectrix as two bits. Example: flags 3 sets both
     * Selectrix options, flags 2 only the second.
     */
    public Decoder readDecoderAddress() {
        Decoder address;
        final DecoderProtocol protocol = reader.readEnum(DecoderProtocol.class);
        final int stepCount = readIntValue2();
        final int functionCount = readCount();
        final boolean cruiseControl = readBoolean();
        final int flags = readUnsignedByte();
        switch (protocol) {
            case MOTOROLA: {
                address = MotorolaDecoder.of(MotorolaDecoder.Format.fromCode(flags));
                break;
            }
            case DCC: {
                address = DccDecoder.of(stepCount);
                break;
            }
            case SELECTRIX: {
                address = SelectrixDecoder.of((flags & 1) != 0, (flags & 2) != 0);
                break;
            }
            case SELECTRIX2: {
                address = Selectrix2Decoder.of(stepCount);
                break;
            }
            case FMZ: {
                address = FmzDecoder.create();
                break;
            }
            case MFX: {
                address = MfxDecoder.of(functionCount);
                break;
            }
            case MCC: {
                address = MccDecoder.of(stepCount);
                break;
            }
            case MULTI: {
                address = MultiDecoder.of(stepCount);
                break;
            }
            case ANALOG: {
                address = AnalogDecoder.of(stepCount, functionCount);
                break;
            }
            default: {
                address = GenericDecoder.of(stepCount, functionCount);
                // An unknown protocol still gets a generic decoder built from the step and
                // function counts; the warning is only logged.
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
     * and return ConditionGroup.DEFAULT.
     */
    public SignalHandler readCondition() {
        final ConditionType type = (ConditionType) readEnum((IntValued) ConditionType.NONE);
        switch (type) {
            case OPERATOR: {
                final LogicalOperator type_0 = (LogicalOperator) readEnum((IntValued) LogicalOperator.OR);
                final int count = readCount();
                final SignalHandler[] conditions = new SignalHandler[count];
                for (int i = 0; i < count; i++) {
                    conditions[i] = readCondition();
                }
                return ConditionGroup.of(type_0, conditions);
            }
            case TIME: {
                // Time conditions are bound to the layout's clock at load time.
                final Clock timeSource = context.getTime().getClock();
                final TimeOfDay time = readTimestamp();
                return new TimeCondition(timeSource, time);
            }
            case FEEDBACK: {
                final RollingStock feedback = readItem(context.getFeedbacks());
                // The state enum comes first, then an unsigned byte; both feed the comparison.
                final FeedbackComparison comparison = FeedbackComparison.of((FeedbackState) readEnum((IntValued) FeedbackState.ON), readUnsignedByte());
                return new FeedbackCondition(feedback, comparison);
            }
            // TrackElement, signal and relay conditions share one layout: an accessory name followed by
            // a typed state.
            case TURNOUT:
            case SIGNAL:
            case RELAY: {
                final Controller connectedState = (Controller) readItem((ItemManager) context.getAccessories());
                final AccessoryState mapping = readState();
                return new AccessoryCondition(connectedState, mapping);
            }
            case BLOCK: {
                final Segment train = (Segment) readItem((ItemManager) context.getTrains());
                final Vehicle2 trainType = readItem(context.getTrainTypes());
                final Block block = readItem(context.getBlocks());
                final Side side = readLinkTarget();
                final BlockEvent position = (BlockEvent) readEnum((IntValued) BlockEvent.ENTER);
                return new BlockCondition(train, trainType, block, side, position);
            }
            case LANE: {
                final TrackBlock car = (TrackBlock) readItem((ItemManager) context.getCars());
                final CarPosition position = readEnum(CarPosition.class);
                final Target lane = readItem(context.getLanes());
                final Side side = readLinkTarget();
                final BlockEvent valueState = (BlockEvent) readEnum((IntValued) BlockEvent.ENTER);
                return new LaneCondition(car, position, lane, side, valueState);
            }
            case FUEL: {
                final CarManager fuelTimer = context.getCars();
                final TrackBlock car = (TrackBlock) readItem((ItemManager) context.getCars());
                final CarPosition position = readEnum(CarPosition.class);
                final FuelRange range = new FuelRange(readByte());
                return new FuelCondition(fuelTimer, car, position, range);
            }
        }
        return ConditionGroup.DEFAULT;
    }

    /**
     * Skips padding after the string, unlike readString; use it only where the stream is padded.
     */
    public String readStringValue() {
        String value = reader.readString();
        reader.skipPadding();
        return value;
    }

    public TrackPosition readTrackPosition() {
        final TrackReference reference = (TrackReference) readEnum((IntValued) TrackReference.MAIN);
        return TrackPosition.of(reference, readCount());
    }

    public HostAddress readHostPort() {
        final String host = readString();
        // The port is a signed 16-bit value, so ports above 32767 arrive negative; 50000 reads as
        // -15536.
        final short port = readShort();
        final String path = readString();
        return HostAddress.of(host, port, path);
    }

    public ConfigurationCommand readConfigurationCommand() {
        final ConfigurationCommandType type = (ConfigurationCommandType) readEnum((IntValued) ConfigurationCommandType.WRITE_BYTE);
        return ConfigurationCommand.of(type, readUnsignedByte());
    }

    public ServiceInfo readServiceInfo() {
        final String host = readString();
        final String user = readString();
        final ItemList<String> ids = readStrings();
        return ServiceInfo.of(host, user, ids);
    }

    public ItemList<ServiceInfo> readServiceInfos() {
        final int count = readCount();
        if (count == 0) {
            return ItemList.empty();
        }
        if (count == 1) {
            return ItemList.of(readServiceInfo());
        }
        final ServiceInfo[] values = new ServiceInfo[count];
        for (int i = 0; i < count; i++) {
            values[i] = readServiceInfo();
        }
        return ItemList.of(values);
    }

    public ConnectionSide readAccessoryState3() {
        return (ConnectionSide) reader.readIntValued(ConnectionSide.BOTH);
    }

    public ControlMode readControlMode() {
        return (ControlMode) reader.readIntValued(ControlMode.SEMI);
    }

    public StreamTag readBlockRef() {
        // The byte is masked to 0..255 before the code lookup.
        return StreamTag.fromCode(readByte() & 0xFF);
    }

    /**
     * The offset is always read. If the accessory is missing or is not a crossing, the result is
     * null.
     */
    public CrossingPoint readCrossingPoint() {
        final Controller state = (Controller) readItem((ItemManager) context.getAccessories());
        final float startOffset = readFloatValue();
        if (state instanceof Measurable) {
            return CrossingPoint.of((Measurable) state, startOffset);
        }
        return null;
    }

    public NodeType readItemKey() {
        // The byte is masked to 0..255 before the code lookup, so codes above 127 stay positive.
        return NodeType.fromCode(readByte() & 0xFF);
    }

    public Configuration2 readConfiguration() {
        final int entryCount = readCount();
        if (entryCount == 0) {
            return Configuration2.EMPTY;
        }
        final ConfigurationEntry[] array = new ConfigurationEntry[entryCount];
        // For each entry the stream order is index, value, type, name, which differs from the
        // constructor's argument order.
        for (int i = 0; i < entryCount; i++) {
            final int index = readCount();
            final short value = readShort();
            final ConfigurationValueType type = readEnum(ConfigurationValueType.DEFAULT);
            final String name = readString();
            array[i] = new ConfigurationEntry(index, type, name, value);
        }
        return Configuration2.of(array);
    }

    public nl.gallafen.communication.serial.i readPortInfo() {
        final nl.gallafen.communication.serial.l technology = (nl.gallafen.communication.serial.l) readEnum((IntValued) nl.gallafen.communication.serial.l.UNKNOWN);
        final String path = readString();
        final String name = readString();
        final String driver = readString();
        final String id = readString();
        final boolean usb = readBoolean();
        return new nl.gallafen.communication.serial.i(technology, path, name, driver, id, usb);
    }

    /**
     * Uses readCount rather than readInt; callers pick whichever matches the stored field.
     */
    public int readIntValue2() {
        return reader.readSize();
    }

    public ItemList<nl.gallafen.communication.serial.i> readPortInfos() {
        final int count = readCount();
        if (count == 0) {
            return ItemList.empty();
        }
        if (count == 1) {
            return ItemList.of(readPortInfo());
        }
        final nl.gallafen.communication.serial.i[] values = new nl.gallafen.communication.serial.i[count];
        for (int i = 0; i < count; i++) {
            values[i] = readPortInfo();
        }
        return ItemList.of(values);
    }

    public SignalDelay readSignalDelay() {
        final float onDelay = readFloatValue2();
        final float offDelay = readFloatValue2();
        return SignalDelay.of(onDelay, offDelay);
    }

    public StatusMessage readStatusMessage() {
        final byte code = readByte();
        final String content = readString();
        return StatusMessage.of(code, content);
    }

    public final float readFloat() {
        return reader.readFloat();
    }

    public Direction readDirectionOrNone() {
        return (Direction) reader.readIntValued(Direction.NONE);
    }

    public float readFloatSample() {
        return reader.readFloat();
    }

    public Preference readChangeChance() {
        final byte value = readByte();
        final boolean isNext = readBoolean();
        return Preference.of(value, isNext);
    }

    /**
     * NamedValue bits: 1 means start free, 2 end free, 4 speed limit; other bits are ignored. Example: 5
     * sets start free and speed limit. The free-route state follows only when the boolean after
     * the flags is true.
     */
    public ReservationSettings readReservation() {
        final int timeout = readCount();
        final int flags = readUnsignedByte();
        final boolean isStartsFree = (flags & 1) != 0;
        final boolean isEndFree = (flags & 2) != 0;
        final boolean hasSpeedLimit = (flags & 4) != 0;
        final boolean hasFreeRoute = readBoolean();
        final AccessoryState freeRoute = hasFreeRoute ? readState() : null;
        return ReservationSettings.of(timeout, isStartsFree, isEndFree, hasSpeedLimit, freeRoute);
    }

    public final double readDouble() {
        return reader.readDouble();
    }

    public Location readLocation() {
        final FilePath folder = readPath();
        final String path = readString();
        return Location.of(folder, path);
    }

    public FloatValue readScaled() {
        final float value = readFloat();
        return new ScaledValue(this, value);
    }

    public BitVector readBitVector() {
        final int count = readCount();
        if (count == 0) {
            return BitVector.EMPTY;
        }
        final long[] values = new long[count];
        for (int i = 0; i < count; i++) {
            values[i] = readUnsignedLong();
        }
        return BitVector.of(values);
    }

    /**
     * Same layout as readItemFilter: flag, then count. A set flag with no entries gives
     * PermissionSet.ALL.
     */
    public PermissionSet readPermissionSet() {
        final boolean allHaveConstraints = readBoolean();
        final int count = readCount();
        if (count == 0 && allHaveConstraints) {
            return PermissionSet.ALL;
        }
        final LanePermission[] values = new LanePermission[count];
        for (int i = 0; i < count; i++) {
            values[i] = readTrackPermission();
        }
        return PermissionSet.of(allHaveConstraints, values);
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
                final int end = readIntValue2();
                return StepPlan.of(start, end);
        }
        return StepPlan.NONE;
    }

    public DelayTimes readDelayTimes() {
        final int switchTime = readIntValue();
        final int hysteresisTime = readIntValue();
        return DelayTimes.of(switchTime, hysteresisTime);
    }

    public LogMessage readLogMessage() {
        final LogMessage.Level type = (LogMessage.Level) readEnum((IntValued) LogMessage.Level.INFO);
        final String message = reader.readString();
        return LogMessage.of(type, message);
    }

    public float readFloatValue() {
        return readFloat();
    }

    public Occupancy readOccupancy() {
        // The kind code is passed on as a signed byte. Kinds other than CAR and VEHICLE read
        // nothing more and yield Occupancy.none().
        switch (Occupancy.Kind.fromCode(readByte())) {
            case CAR: {
                final String carId = readString();
                final TrackBlock car = context.getCars().get(carId);
                // This flag follows the car name; true selects the reversed occupancy.
                if (readBoolean()) {
                    return CarOccupancy.ofReversed(car);
                } else {
                    return CarOccupancy.of(car);
                }
            }
            // There is no break here: a null chain falls through to the default and ends as
            // Occupancy.none().
            case VEHICLE:
                Occupancy state2 = readRouteTarget();
                if (state2 != null) {
                    return state2;
                }
            default:
                break;
        }
        return Occupancy.none();
    }

    public RouteState readRouteState() {
        return (RouteState) reader.readIntValued(RouteState.NONE);
    }

    /**
     * Zero gives the shared EMPTY, and a single entry is wrapped directly; larger counts go
     * through an array.
     */
    public FeedbackOffsets readFeedbackOffsets() {
        final int size = readCount();
        if (size == 0) {
            return FeedbackOffsets.EMPTY;
        }
        if (size == 1) {
            return FeedbackOffsets.of(readFeedbackCondition());
        }
        final FeedbackOffset[] values = new FeedbackOffset[size];
        for (int i = 0; i < size; i++) {
            values[i] = readFeedbackCondition();
        }
        return FeedbackOffsets.of(values);
    }

    public final int readInt() {
        return reader.readInt();
    }

    public nl.gallafen.communication.serial.m readSerialSettings() {
        // Arguments are evaluated left to right: a string, the enum, an int, then four unsigned
        // bytes. Reordering the arguments would change the stream order.
        return nl.gallafen.communication.serial.m.a(readString(),
                (nl.gallafen.communication.serial.l) readEnum((IntValued) nl.gallafen.communication.serial.l.UNKNOWN),
                nl.gallafen.communication.serial.c_2.a(readInt()), f_2.a(readUnsignedByte()),
                nl.gallafen.communication.serial.p.a(readUnsignedByte()),
                nl.gallafen.communication.serial.h.a(readUnsignedByte()),
                nl.gallafen.communication.serial.g.a(readUnsignedByte()));
    }

    public final short readShort() {
        return reader.readShort();
    }

    public FeedbackSet readFeedbackSet() {
        final int count = readCount();
        if (count == 0) {
            return FeedbackSet.EMPTY;
        }
        ItemList states;
        if (count == 1) {
            states = ItemList.of(readFeedbackRef());
        } else {
            final FeedbackPosition[] values = new FeedbackPosition[count];
            for (int i = 0; i < count; i++) {
                values[i] = readFeedbackRef();
            }
            states = ItemList.of(values);
        }
        return FeedbackSet.of(states);
    }

    public TimedValue readTimedValue() {
        final int timeWindow = readCount();
        final long referenceValue = readUnsignedLong();
        return TimedValue.of(timeWindow, referenceValue);
    }

    /**
     * A float code that matches no unit falls back to DEFAULT.
     */
    public MeasureUnit readMeasureUnit() {
        final MeasureUnit measure = MeasureUnit.fromValue(reader.readFloat());
        return measure == null ? MeasureUnit.DEFAULT : measure;
    }

    protected StatePair readSignalDisplay() {
        final SignalAspect signalState1 = (SignalAspect) readEnum((IntValued) SignalAspect.OFF);
        final SignalAspect signalState2 = (SignalAspect) readEnum((IntValued) SignalAspect.OFF);
        return StatePair.of(signalState1, signalState2);
    }

    /**
     * Each entry is a feedback name followed by a boolean.
     */
    public BlockStateSet readBlockStates() {
        final FeedbackManager feedbacks = context.getFeedbacks();
        final int blockCount = readCount();
        if (blockCount == 0) {
            return BlockStateSet.EMPTY;
        }
        final StateFeedback[] values = new StateFeedback[blockCount];
        for (int i = 0; i < blockCount; i++) {
            values[i] = StateFeedback.of(readItem(feedbacks), readBoolean());
        }
        return BlockStateSet.of(values);
    }

    public Transform readTransform() {
        // Six floats are read in argument order; Java's left-to-right evaluation fixes the stream
        // order.
        return Transform.of(readFloatSample(), readFloatSample(), readFloatSample(), readFloatSample(),
                readFloatSample(), readFloatSample());
    }

    /**
     * Four unsigned bytes follow the block link, each in the range 0 to 255. In the last byte,
     * bits 0 and 1 become the two booleans. Example: 3 sets both, 2 sets only the second.
     */
    public StationBlock readStationBlock() {
        final BlockLink blockRange = readTrackRouteEntry();
        final int validFrom = readUnsignedByte();
        final int validTill = readUnsignedByte();
        final int time = readUnsignedByte();
        final int keepOpen = readUnsignedByte();
        return StationBlock.of(blockRange, validFrom, validTill, time, (keepOpen & 1) != 0, (keepOpen & 2) != 0);
    }

    public ItemList<FileEntry> readFileEntries() {
        final int count = reader.readSize();
        if (count == 0) {
            return ItemList.empty();
        }
        final FileEntry[] values = new FileEntry[count];
        for (int i = 0; i < count; i++) {
            values[i] = reader.readLocation();
        }
        return ItemList.of(values);
    }

    /**
     * A zero count returns null, not an empty profile.
     */
    public SpeedProfile readSpeedProfile() {
        final int count = readCount();
        if (count == 0) {
            return null;
        }
        final float[] intervals = new float[count];
        for (int i = 0; i < count; i++) {
            intervals[i] = readFloatSample();
        }
        return SpeedProfile.of(intervals);
    }

    /**
     * Null entries are skipped, and the filled length is passed along.
     */
    public StationTrainTypes readTrainTypes() {
        final int count = readCount();
        if (count == 0) {
            return StationTrainTypes.EMPTY;
        }
        final TrainTypeEntry[] values = new TrainTypeEntry[count];
        int type = 0;
        for (int i = 0; i < count; i++) {
            final TrainTypeEntry value = readTrainType();
            if (value != null) {
                values[type++] = value;
            }
        }
        return StationTrainTypes.of(values, type);
    }

    /**
     * There is no zero shortcut: a zero count builds an empty array.
     */
    public StationBlocks readStationBlocks() {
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
     * result of the deeper read as the first argument to FilePath.of. Example: "c","b","a",""
     * builds FilePath.of(FilePath.of(FilePath.of(null,"a"),"b"),"c"). The recursion goes as deep
     * as there are components.
     */
    public FilePath readPath() {
        final String name = readString();
        if (name == null || name.isEmpty()) {
            return null;
        }
        // The name is read before the recursive call, so it belongs to this level and not to the
        // deeper one.
        return FilePath.of(readPath(), name);
    }

    public TypedPath readTypedPath() {
        return TypedPath.of((FileType) readEnum((IntValued) FileType.UNKNOWN), readPath());
    }

    public TypedPaths readPathSet() {
        final int count = reader.readSize();
        if (count == 0) {
            return TypedPaths.EMPTY;
        }
        final TypedPath[] values = new TypedPath[count];
        for (int i = 0; i < count; i++) {
            values[i] = readTypedPath();
        }
        return TypedPaths.of(values);
    }

    public Fuel readFuel() {
        final int initial = readInt();
        final int tank = readInt();
        final byte consume = readByte();
        final boolean empty = readBoolean();
        return Fuel.of(initial, tank, consume, empty);
    }

    public TrainTypeEntry readTrainType() {
        return TrainTypeEntry.of(readItem(context.getTrainTypes()), readBlockOrder(), readChangeChance());
    }

    public final String readString() {
        return reader.readString();
    }

    /**
     * Makes the same reader call as readLong, with no masking, so the full 64-bit value is
     * returned.
     */
    public final long readUnsignedLong() {
        return reader.readLong();
    }

    public long readLong() {
        return reader.readLong();
    }

    /**
     * Everything up to the timeout is read before the interface is created or updated. The serial
     * or network settings, the specifics and the measurement devices come after those properties
     * in the stream. If the streamed type differs from an existing interface's type, it is only
     * logged, and the interface keeps its type.
     */
    public ControlInterface readControlInterface(ControlInterface controlInterface, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(InterfaceOption.class);
        final boolean online = readBoolean();
        final DeviceType type = readEnum(DeviceType.DEMO);
        final EnumBitSet controlTypes = readEnumBitSet2(ControlType.class);
        final AccessoryProtocol protocol = (AccessoryProtocol) readEnum((IntValued) AccessoryProtocol.DEFAULT);
        final int timeout = readCount();
        final DelayTimes delayTimes = readDelayTimes();

        final DeviceNodes nodes = readNodeList();
        final DeviceData group = readModuleGroup();
        final ImageFile image = readImage();
        final int time = readInt();
        if (controlInterface == null) {
            controlInterface = context.getInterfaces().create(name, shortName, type, online);
        } else {
            controlInterface.set(InterfaceProperty.DESCRIPTION, shortName);
            controlInterface.set(InterfaceProperty.ACTIVE, online);
            if (type != controlInterface.getType()) {
                logger.severe("Interface type does not match streamed type");
            }
        }
        controlInterface.set(InterfaceProperty.COMMENT, comment);
        controlInterface.set(InterfaceProperty.ID, id);
        controlInterface.set(InterfaceProperty.OPTIONS, flags);
        controlInterface.set(InterfaceProperty.CONTROL_TYPES, controlTypes);
        controlInterface.set(InterfaceProperty.ACCESSORY_PROTOCOL, protocol);
        controlInterface.set(InterfaceProperty.SWITCH_TIME, timeout);
        controlInterface.set(InterfaceProperty.FEEDBACK_DELAY, delayTimes);
        controlInterface.set(InterfaceProperty.IMAGE, image);
        controlInterface.set(InterfaceProperty.NODES, nodes);
        controlInterface.set(InterfaceProperty.DEVICE_DATA, group);
        controlInterface.set(InterfaceProperty.TIMEOUT, time);
        // Only serial and network types carry connection settings; other types read nothing here.
        if (type.isSerial()) {
            final Object data = readSerialSettings();
            controlInterface.set(InterfaceProperty.SERIAL, data);
        } else if (type.isNetwork()) {
            final Object data = readHostPort();
            controlInterface.set(InterfaceProperty.NETWORK, data);
        }

        final InterfaceSpecifics specifics = readSpecifics();
        final MeasurementDevices list = readMeasurementDevices();
        controlInterface.set(InterfaceProperty.SPECIFICS, specifics);
        controlInterface.set(InterfaceProperty.MEASUREMENT_DEVICES, list);
        return controlInterface;
    }

    /**
     * The feedback type is passed at creation, or set on an existing feedback.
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
            rollingStock = context.getFeedbacks().create(name, shortName, type);
        } else {
            rollingStock.set(FeedbackProperty.DESCRIPTION, shortName);
            rollingStock.set(FeedbackProperty.TYPE, type);
        }
        rollingStock.set(FeedbackProperty.COMMENT, comment);
        rollingStock.set(FeedbackProperty.ID, id);
        rollingStock.set(FeedbackProperty.OPTIONS, flags);
        rollingStock.set(FeedbackProperty.INTERFACE, slot);
        rollingStock.set(FeedbackProperty.ADDRESS, address);
        rollingStock.set(FeedbackProperty.LENGTH, length);
        rollingStock.set(FeedbackProperty.DELAY, delayTimes);
        return rollingStock;
    }

    /**
     * The train is created or updated only after every field below has been read. Routes come last
     * in the stream.
     */
    public Segment readSegment(Segment segment, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(TrainOption.class);
        final boolean isOnline = readBoolean();
        final Vehicle2 type = readItem(context.getTrainTypes());
        final float length = readFloatValue();
        final Gauge gaugeType = readEnum(Gauge.N);
        final Side cabin = (Side) readEnum((Enum) Side.NONE);
        final float maxSpeed = readFloatSample();
        final FeedbackOffsets feedbackOffsets = readFeedbackOffsets();
        final ItemFilter restrictions = readItemFilter();
        final TrainFunctions functionSet = readFunctionSet();
        final TrainConsist consist = readTrainConsist();
        final SignalChain route = readSignalChain();

        if (segment == null) {
            segment = context.getTrains().create(name, shortName, isOnline);
        } else {
            segment.set(TrainProperty.DESCRIPTION, shortName);
            segment.set(TrainProperty.ACTIVE, isOnline);
        }
        segment.set(TrainProperty.COMMENT, comment);
        segment.set(TrainProperty.ID, id);
        segment.set(TrainProperty.OPTIONS, flags);
        segment.set(TrainProperty.TYPE, type);
        segment.set(TrainProperty.GAUGE, gaugeType);
        segment.set(TrainProperty.CABIN, cabin);
        segment.set(TrainProperty.LENGTH, length);
        segment.set(TrainProperty.MAX_SPEED, maxSpeed);
        segment.set(TrainProperty.FEEDBACK_OFFSETS, feedbackOffsets);
        segment.set(TrainProperty.PERMISSIONS, restrictions);
        segment.set(TrainProperty.FUNCTIONS, functionSet);
        segment.set(TrainProperty.COMPOSITION, consist);
        segment.set(TrainProperty.ROUTES, route);
        return segment;
    }

    public Platform readPlatform(Platform platform, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(CarRouteOption.class);
        final boolean isOnline = readBoolean();
        final int delay = readInt();
        final CarRoute2 items = readCarRoutes();

        if (platform == null) {
            platform = context.getCarRoutes().create(name, shortName, isOnline);
        } else {
            platform.set(CarRouteProperty.DESCRIPTION, shortName);
            platform.set(CarRouteProperty.ACTIVE, isOnline);
        }
        platform.set(CarRouteProperty.COMMENT, comment);
        platform.set(CarRouteProperty.ID, id);
        platform.set(CarRouteProperty.OPTIONS, flags);
        platform.set(CarRouteProperty.REPEAT_COUNT, delay);
        platform.set(CarRouteProperty.ITEMS, items);
        return platform;
    }

    /**
     * The parameter named context is the node registry and shadows the field. BaseController managers are
     * reached through this.context.
     */
    public Block readBlock(Block block, String name, NodeTargetRegistry<Block> context) throws IOException {
        final AccessoryManager accessories = this.context.getAccessories();
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(BlockOption.class);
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
        final TaskHolder relay = (TaskHolder) readItem((ItemManager) accessories);
        final Block2 booster = readItem(this.context.getBoosters());
        final Train station = readItem(this.context.getStations());
        final CrossingPoint crossing = readCrossingPoint();
        final FeedbackSet feedbacks = readFeedbackSet();
        // Both side infos are read before the block exists. A new block is registered only after
        // that, so nodes in its own sides resolve against what the registry held before.
        final BlockSideInfo previousSide = readBlockSideInfo(context);
        final BlockSideInfo nextSide = readBlockSideInfo(context);
        final float shuntDistance = readFloatValue();

        if (block == null) {
            block = this.context.getBlocks().create(name, shortName);
            // Only a newly created block is registered; an existing block passed in is not
            // registered again.
            if (context != null) {
                context.register(block);
            }
        } else {
            block.set(BlockProperty.DESCRIPTION, shortName);
        }
        block.set(BlockProperty.COMMENT, comment);
        block.set(BlockProperty.ID, id);
        block.set(BlockProperty.OPTIONS, flags);
        block.set(BlockProperty.INTERFACE, slot);
        block.set(BlockProperty.ADDRESS, address);
        block.set(BlockProperty.TYPE, type);
        block.set(BlockProperty.DIRECTION, direction);
        block.set(BlockProperty.ACTIVE, isOnline);
        block.set(BlockProperty.GAUGE, gaugeType);
        block.set(BlockProperty.LENGTH, length);
        block.set(BlockProperty.MARGIN, margin);
        block.set(BlockProperty.SLOPE, slope);
        block.set(BlockProperty.POLARITY, polarity);
        block.set(BlockProperty.BOOSTER, booster);
        block.set(BlockProperty.RELAY, relay);
        block.set(BlockProperty.STATION, station);
        block.set(BlockProperty.CROSSING, crossing);
        block.set(BlockProperty.FEEDBACKS, feedbacks);
        block.set(BlockProperty.PREV_SIDE_INFO, previousSide);
        block.set(BlockProperty.NEXT_SIDE_INFO, nextSide);
        block.set(BlockProperty.SHUNT_DISTANCE, shuntDistance);
        return block;
    }

    /**
     * The threshold count is read before the blocks and train types but set last.
     */
    public Train readTrain(Train train, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(TrainOption.class);
        final StationType type = readEnum(StationType.OTHER);
        final RouteOrder selectionType = readEnum(RouteOrder.ORDER);
        final int count = readInt();
        final StationBlocks stations = readStationBlocks();
        final StationTrainTypes trainTypes = readTrainTypes();

        if (train == null) {
            train = context.getStations().create(name, shortName, type);
        } else {
            train.set(StationProperty.DESCRIPTION, shortName);
            train.set(StationProperty.TYPE, type);
        }
        train.set(StationProperty.COMMENT, comment);
        train.set(StationProperty.ID, id);
        train.set(StationProperty.OPTIONS, flags);
        train.set(StationProperty.SELECTION, selectionType);
        train.set(StationProperty.BLOCKS, stations);
        train.set(StationProperty.TRAIN_TYPES, trainTypes);
        train.set(StationProperty.THRESHOLD, count);

        return train;
    }

    /**
     * The stream order is start, stop, car, while CarTimeSlot.of takes start, car, stop.
     */
    public CarTimeSlot readSpan(CarManager span) {
        final long start = readLong();
        final long stop = readLong();
        final TrackBlock accessory = (TrackBlock) readItem((ItemManager) span);
        return CarTimeSlot.of(start, accessory, stop);
    }

    public Vehicle readVehicle(Vehicle vehicle, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(TrainRouteOption.class);
        final boolean isOnline = readBoolean();
        final RouteType2 type = readEnum(RouteType2.DEFAULT);
        final int repeat = readInt();
        final int drivingStart = readInt();
        final int drivingEnd = readInt();
        final DirectionChange brakeTime = readEnum(DirectionChange.DEPENDENT);
        final TrainRoute2 directionChange = readDirectionChange();

        if (vehicle == null) {
            vehicle = context.getTrainRoutes().create(name, shortName, isOnline);
        } else {
            vehicle.set(TrainRouteProperty.DESCRIPTION, shortName);
            vehicle.set(TrainRouteProperty.ACTIVE, isOnline);
        }
        vehicle.set(TrainRouteProperty.COMMENT, comment);
        vehicle.set(TrainRouteProperty.ID, id);
        vehicle.set(TrainRouteProperty.OPTIONS, flags);
        vehicle.set(TrainRouteProperty.TYPE, type);
        vehicle.set(TrainRouteProperty.REPEAT_COUNT, repeat);
        vehicle.set(TrainRouteProperty.RESERVATION_COUNT, drivingStart);
        vehicle.set(TrainRouteProperty.RESERVED_START_COUNT, drivingEnd);
        vehicle.set(TrainRouteProperty.DIRECTION_CHANGE, brakeTime);
        vehicle.set(TrainRouteProperty.ITEMS, directionChange);
        return vehicle;
    }

    /**
     * The state comes first, then a count of relay entries. Without a factory, each entry is a
     * relay name looked up among the accessories. With a factory, each name and state value go to
     * the factory, with the relay type taken from the value: on/off values ask for ON_OFF, all
     * others for A_B.
     */
    public RelayMapping readRelayStateEntry(RelayFactory container) {
        final AccessoryState mapping = readState();
        final int entryCount = readCount();
        final RelayState[] values = new RelayState[entryCount];

        if (container == null) {
            final AccessoryManager accessories = context.getAccessories();
            for (int i = 0; i < entryCount; i++) {
                final TaskHolder relay = (TaskHolder) readItem((ItemManager) accessories);
                final RelayStateValue stateType = readEnum(RelayStateValue.class);
                values[i] = new RelayState(relay, stateType);
            }
        } else {
            for (int i = 0; i < entryCount; i++) {
                final String connectedFeedback = readString();
                final RelayStateValue stateType = readEnum(RelayStateValue.class);
                final RelayType relayType = stateType.isOnOff() ? RelayType.ON_OFF : RelayType.A_B;
                final TaskHolder relay = container.getRelay(connectedFeedback, relayType);
                values[i] = new RelayState(relay, stateType);
            }
        }
        return RelayMapping.of(mapping, values);
    }

    /**
     * The decoder kind and configuration come before the online flag. The owning train is read
     * last.
     */
    public Wagon readWagon(Wagon wagon, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(WagonOption.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final Address address = readAddress();
        final WagonDecoder decoderType = readEnum(WagonDecoder.NONE);
        final Configuration2 configuration = readConfiguration();

        final boolean isOnline = readBoolean();
        final WagonType type = readEnum(WagonType.UNKNOWN);
        final float length = readFloatValue();
        final Gauge gaugeType = readEnum(Gauge.N);
        final Side cabin = (Side) readEnum((Enum) Side.BOTH);
        final float maxSpeed = readFloatSample();
        final FeedbackOffsets feedbackOffsets = readFeedbackOffsets();
        final ItemFilter restrictions = readItemFilter();
        final IndexedTable functionsInfo = readFunctionsInfo(VehicleKind.WAGON);
        final ImageFile image = readImage();
        final Segment train = (Segment) readItem((ItemManager) this.context.getTrains());

        if (wagon == null) {
            wagon = this.context.getWagons().create(name, shortName, isOnline);
        } else {
            wagon.set(WagonProperty.DESCRIPTION, shortName);
            wagon.set(WagonProperty.ACTIVE, isOnline);
        }
        wagon.set(WagonProperty.COMMENT, comment);
        wagon.set(WagonProperty.ID, id);
        wagon.set(WagonProperty.OPTIONS, flags);
        wagon.set(WagonProperty.TYPE, type);
        wagon.set(WagonProperty.LENGTH, length);
        wagon.set(WagonProperty.GAUGE, gaugeType);
        wagon.set(WagonProperty.CABIN, cabin);
        wagon.set(WagonProperty.FEEDBACK_OFFSETS, feedbackOffsets);
        wagon.set(WagonProperty.MAX_SPEED, maxSpeed);
        wagon.set(WagonProperty.DECODER, decoderType);
        wagon.set(WagonProperty.CONFIGURATION, configuration);
        wagon.set(WagonProperty.INTERFACE, slot);
        wagon.set(WagonProperty.ADDRESS, address);
        wagon.set(WagonProperty.FUNCTIONS_INFO, functionsInfo);
        wagon.set(WagonProperty.PERMISSIONS, restrictions);
        wagon.set(WagonProperty.IMAGE, image);
        wagon.set(WagonProperty.TRAIN, train);
        return wagon;
    }

    public ControlState readControlState(ControlState state, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(IntersectionOption.class);
        final ItemKind type = readEnum(ItemKind.OTHER);
        final IntersectionLanes laneList = readIntersectionLanes();
        final int switchTime = readInt();

        if (state == null) {
            state = context.getIntersections().create(name, shortName, type);
        } else {
            state.set(IntersectionProperty.DESCRIPTION, shortName);
            state.set(IntersectionProperty.TYPE, type);
        }
        state.set(IntersectionProperty.COMMENT, comment);
        state.set(IntersectionProperty.OPTIONS, flags);
        state.set(IntersectionProperty.ID, id);
        state.set(IntersectionProperty.LANES, laneList);
        state.set(IntersectionProperty.TRANSITION_TIME, switchTime);
        return state;
    }

    /**
     * When the accessory passed in is non-null, it must be of the streamed type, because each
     * branch casts it. The common fields come first. Then an unsigned-byte type code selects the
     * type-specific layout; the common properties are applied after the switch.
     */
    public Controller readAccessory(Controller accessory, String name, RelayFactory relays) {
        final AccessoryManager source = context.getAccessories();
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(AccessoryOption.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final AddressChain address = readAddressChain();
        final AccessoryProtocol decoderType = (AccessoryProtocol) readEnum((IntValued) AccessoryProtocol.DEFAULT);
        final AccessoryDeviceType outputDevice = (AccessoryDeviceType) readEnum((IntValued) AccessoryDeviceType.DEFAULT);
        final Configuration2 configuration = readConfiguration();
        final int switchTime = readIntValue();
        final int stateDelay = readIntValue();
        final AccessoryType accessoryType = AccessoryType.fromCode(readUnsignedByte());
        switch (accessoryType) {
            case TURNOUT: {
                final TrackElement turnout = (TrackElement) accessory;
                final TurnoutType turnoutController = readEnum(TurnoutType.NONE);
                final LengthLimits lengthLimits = readLengthLimits();
                final SpeedType2 speedType = readEnum(SpeedType2.STANDARD);
                final TurnoutState initialState = (TurnoutState) readState();
                final StateMapping stateMapping = readStateMapping();
                final BlockStateSet feedback = readBlockStates();
                // The occupancy feedbacks are a list of feedback names read through readList.
                final FeedbackSet2 occupancyFeedbacks = FeedbackSet2.of(readList(this.context.getFeedbacks()));
                final Mappings relays_0 = readRelayMappings(relays);

                if (turnout == null) {
                    accessory = source.create(name, shortName, initialState, turnoutController);
                } else {
                    turnout.set(AccessoryProperty.DESCRIPTION, shortName);
                    turnout.set(AccessoryProperty.INITIAL_STATE, initialState);
                }
                accessory.set(AccessoryProperty.STATE_MAPPING, stateMapping);
                accessory.set(AccessoryProperty.LENGTH, lengthLimits);
                accessory.set(AccessoryProperty.TURNOUT_SPEED_TYPE, speedType);
                accessory.set(AccessoryProperty.STATE_FEEDBACKS, feedback);
                accessory.set(AccessoryProperty.OCCUPANCY_FEEDBACKS, occupancyFeedbacks);
                accessory.set(AccessoryProperty.RELAY_MAPPINGS, relays_0);
                break;
            }
            case SIGNAL: {
                final Signal3 signal = (Signal3) accessory;
                final SignalType type = readEnum(SignalType.GENERAL);
                final SignalState initialState = (SignalState) readState();
                final StateMapping stateMapping = readStateMapping();
                final RollingStock feedback = readItem(this.context.getFeedbacks());
                final StatePair display = readSignalDisplay();

                if (signal == null) {
                    accessory = source.create(name, shortName, initialState, type);
                } else {
                    signal.set(AccessoryProperty.DESCRIPTION, shortName);
                    signal.set(AccessoryProperty.INITIAL_STATE, initialState);
                }
                accessory.set(AccessoryProperty.STATE_MAPPING, stateMapping);
                accessory.set(AccessoryProperty.END_STATE_FEEDBACK, feedback);
                accessory.set(AccessoryProperty.SIGNAL_DISPLAY, display);
                break;
            }
            case DECOUPLER: {
                final LayoutItem decoupler = (LayoutItem) accessory;
                final DecouplerType type = readEnum(DecouplerType.NONE);
                final StateMapping stateMapping = readStateMapping();

                if (decoupler == null) {
                    accessory = source.create(name, shortName, type);
                } else {
                    decoupler.set(AccessoryProperty.DESCRIPTION, shortName);
                    decoupler.set(AccessoryProperty.DECOUPLER_TYPE, type);
                }
                accessory.set(AccessoryProperty.STATE_MAPPING, stateMapping);
                break;
            }
            case RELAY: {
                final TaskHolder relay = (TaskHolder) accessory;
                final RelayType type = readEnum(RelayType.NONE);
                final RelayStateValue initialState = (RelayStateValue) readState();
                final StateMapping stateMapping = readStateMapping();

                if (relay == null) {
                    accessory = source.create(name, shortName, initialState, type);
                    // A newly created relay is added to the factory, so relay mappings read later
                    // in the same load can obtain it by name.
                    if (relays != null) {
                        relays.add(accessory);
                    }
                } else {
                    relay.set(AccessoryProperty.DESCRIPTION, shortName);
                    relay.set(AccessoryProperty.RELAY_TYPE, type);
                    relay.set(AccessoryProperty.INITIAL_STATE, initialState);
                }
                accessory.set(AccessoryProperty.STATE_MAPPING, stateMapping);
                break;
            }
            case LIGHT: {
                final Signal2 light = (Signal2) accessory;
                final LightType type = readEnum(LightType.NONE);
                final LedColor color = readEnum(LedColor.YELLOW);
                final LightState initialState = (LightState) readState();
                final ConnectionSide state = (ConnectionSide) readEnum((IntValued) Signal2.DEFAULT_CONNECTION);

                if (light == null) {
                    accessory = source.create(name, shortName, initialState, type);
                } else {
                    light.set(AccessoryProperty.DESCRIPTION, shortName);
                    light.set(AccessoryProperty.INITIAL_STATE, initialState);
                    light.set(AccessoryProperty.LIGHT_TYPE, type);
                }
                accessory.set(AccessoryProperty.COLOR, color);
                accessory.set(AccessoryProperty.CONNECTED_STATE, state);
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
                    accessory = source.create(name, shortName, type);
                } else {
                    sound.set(AccessoryProperty.DESCRIPTION, shortName);
                    sound.set(AccessoryProperty.SOUND_TYPE, type);
                }
                accessory.set(AccessoryProperty.STATE_MAPPING, stateMapping);
                accessory.set(AccessoryProperty.DURATION, duration);
                accessory.set(AccessoryProperty.VOLUME, volume);
                accessory.set(AccessoryProperty.BALANCE, balance);
                accessory.set(AccessoryProperty.PATH, path);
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
                    accessory = source.create(name, shortName, initialState, type);
                } else {
                    crossing.set(AccessoryProperty.DESCRIPTION, shortName);
                    crossing.set(AccessoryProperty.RELAY_TYPE, type);
                    crossing.set(AccessoryProperty.INITIAL_STATE, initialState);
                }
                accessory.set(AccessoryProperty.STATE_MAPPING, stateMapping);
                accessory.set(AccessoryProperty.LENGTH, lengthLimits);
                accessory.set(AccessoryProperty.RESERVATION_LIMIT, blockLimit);
                break;
            }
            case TURNTABLE: {
                final Turntable turntable = (Turntable) accessory;
                final TurntableDecoder type = readEnum(TurntableDecoder.UNKNOWN);
                final StateValue initialState = (StateValue) readState();
                final int stepDelay = readIntValue();
                final TurntableTrack connections = readTurntableConnections();
                final RollingStock feedback = readItem(context.getFeedbacks());

                if (turntable == null) {
                    accessory = source.create(name, shortName, initialState, type);
                } else {
                    turntable.set(AccessoryProperty.TURNTABLE_DECODER, type);
                    turntable.set(AccessoryProperty.INITIAL_STATE, initialState);
                }
                accessory.set(AccessoryProperty.STEP_DELAY, stepDelay);
                accessory.set(AccessoryProperty.TURNTABLE_CONNECTIONS, connections);
                accessory.set(AccessoryProperty.END_STATE_FEEDBACK, feedback);
                break;
            }
            case TRANSFER_TABLE: {
                final AccessoryController transferTable = (AccessoryController) accessory;
                final StateValue state = (StateValue) readState();
                final ConnectionSide connectedState = readAccessoryState3();
                final PortTable connections = readTransferTableConnections();

                if (transferTable == null) {
                    accessory = source.create(name, shortName, state);
                } else {
                    transferTable.set(AccessoryProperty.INITIAL_STATE, state);
                }
                accessory.set(AccessoryProperty.CONNECTED_STATE, connectedState);
                accessory.set(AccessoryProperty.TRANSFER_TABLE_CONNECTIONS, connections);
                break;
            }
            // This is only logged: no type-specific fields are read, and the common properties
            // below go to the accessory that was passed in.
            default:
                logger.severe("Unknown accessory type");
        }
        accessory.set(AccessoryProperty.COMMENT, comment);
        accessory.set(AccessoryProperty.ID, id);
        accessory.set(AccessoryProperty.OPTIONS, flags);
        accessory.set(AccessoryProperty.INTERFACE, slot);
        accessory.set(AccessoryProperty.OUTPUT_DEVICE, outputDevice);
        accessory.set(AccessoryProperty.PROTOCOL, decoderType);
        accessory.set(AccessoryProperty.CONFIGURATION, configuration);
        accessory.set(AccessoryProperty.ADDRESS, address);
        accessory.set(AccessoryProperty.SWITCH_TIME, switchTime);
        accessory.set(AccessoryProperty.STATE_DELAY, stateDelay);
        return accessory;
    }

    public Controller readAccessoryTarget(AccessoryManager accessories) {
        // The read order is address number, connection side, output device, interface slot,
        // matching the argument order.
        return accessories.find(AddressPart.of(readAddressNumber(), readAccessoryState3()),
                (AccessoryDeviceType) readEnum((IntValued) AccessoryDeviceType.DEFAULT), readInterfaceSlot());
    }

    public Block2 readBooster(Block2 booster, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(BoosterOption.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final Address address = readAddress();
        final BoosterType type = readEnum(BoosterType.OTHER);
        final TaskHolder relay = (TaskHolder) readItem((ItemManager) this.context.getAccessories());
        final RollingStock feedback = readItem(this.context.getFeedbacks());
        final BoosterLimits limits = readBoosterLimits();

        if (booster == null) {
            booster = this.context.getBoosters().create(name, shortName);
        } else {
            booster.set(BoosterProperty.DESCRIPTION, shortName);
        }
        booster.set(BoosterProperty.COMMENT, comment);
        booster.set(BoosterProperty.ID, id);
        booster.set(BoosterProperty.OPTIONS, flags);
        booster.set(BoosterProperty.ID, id);
        booster.set(BoosterProperty.INTERFACE, slot);
        booster.set(BoosterProperty.ADDRESS, address);
        booster.set(BoosterProperty.TYPE, type);
        booster.set(BoosterProperty.RELAY, relay);
        booster.set(BoosterProperty.FEEDBACK, feedback);
        booster.set(BoosterProperty.LIMITS, limits);
        return booster;
    }

    public BoosterLimits readBoosterLimits() {
        final int count = readCount();
        final CurrentLimit[] values = new CurrentLimit[count];
        for (int i = 0; i < count; i++) {
            values[i] = readCurve();
        }
        return BoosterLimits.of(values);
    }

    /**
     * The step count comes before the connection count. Each connection is a position count and a
     * connection type.
     */
    protected TurntableTrack readTurntableConnections() {
        final int steps = readCount();
        final int pinCount = readCount();
        final TurntableConnection[] pinList = new TurntableConnection[pinCount];
        for (int i = 0; i < pinCount; i++) {
            final int position = readCount();
            final ConnectionType state = (ConnectionType) readEnum((IntValued) ConnectionType.NONE);
            pinList[i] = TurntableConnection.of(position, state);
        }
        return new TurntableTrack(steps, ItemList.of(pinList));
    }

    public TrainTimeSlots readTrackItemSet() {
        final int count = readCount();
        if (count == 0) {
            return TrainTimeSlots.EMPTY;
        }
        final TrainManager blocks = this.context.getTrains();
        final TrainTimeSlot[] array = new TrainTimeSlot[count];
        for (int i = 0; i < count; i++) {
            array[i] = readOccupancy2(blocks);
        }
        return TrainTimeSlots.of(array);
    }

    /**
     * The layout matches readSpan, with a run direction after the train.
     */
    public TrainTimeSlot readOccupancy2(TrainManager blocks) {
        final long start = readLong();
        final long stop = readLong();
        final Segment train = (Segment) readItem((ItemManager) blocks);
        final RunDirection dir = (RunDirection) readEnum((IntValued) RunDirection.DEFAULT);
        return TrainTimeSlot.of(start, train, stop, dir);
    }

    /**
     * A zero count gives an empty list, and a single entry is read directly. For more entries,
     * ItemList.of receives the count and a PageLoader bound to this source and the manager.
     */
    public <T extends ManagedItem<?, ?>> ItemList<T> readList(ItemManager<T, ?> container) {
        final int count = readCount();
        if (count == 0) {
            return ItemList.empty();
        }
        if (count == 1) {
            return ItemList.of(readItem(container));
        }
        return ItemList.of(new PageLoader(this, container), count);
    }

    /**
     * Every field is read before creation. The direction is used only when a new locomotive is
     * created. setSteps takes the start step and the speed factor together.
     */
    public Locomotive2 readLocomotive(Locomotive2 locomotive, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(LocomotiveOption.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final Address address = readAddress();
        final Decoder decoder = readDecoderAddress();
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
        final IndexedTable info = readFunctionsInfo(VehicleKind.LOCOMOTIVE);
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
        final Segment train = (Segment) this.readItem((ItemManager) this.context.getTrains());

        if (locomotive == null) {
            locomotive = this.context.getLocomotives().create(name, shortName, type, isOnline, direction);
        } else {
            locomotive.set(LocomotiveProperty.DESCRIPTION, shortName);
            locomotive.set(LocomotiveProperty.TYPE, type);
            locomotive.set(LocomotiveProperty.ACTIVE, isOnline);
        }
        locomotive.set(LocomotiveProperty.COMMENT, comment);
        locomotive.set(LocomotiveProperty.ID, id);
        locomotive.set(LocomotiveProperty.OPTIONS, flags);
        locomotive.set(LocomotiveProperty.ID, id);
        locomotive.set(LocomotiveProperty.INTERFACE, slot);
        locomotive.set(LocomotiveProperty.ADDRESS, address);
        locomotive.set(LocomotiveProperty.GAUGE, scale);
        locomotive.set(LocomotiveProperty.CABIN, cabin);
        locomotive.set(LocomotiveProperty.LENGTH, length);
        locomotive.set(LocomotiveProperty.POLARITY, polarity);
        locomotive.set(LocomotiveProperty.DELAY, delay);
        locomotive.set(LocomotiveProperty.ACCELERATION, acceleration);
        locomotive.set(LocomotiveProperty.DECELERATION, deceleration);
        locomotive.set(LocomotiveProperty.DECODER, decoder);
        locomotive.set(LocomotiveProperty.CONFIGURATION, configuration);
        locomotive.set(LocomotiveProperty.KICKSTART, kickstart);
        locomotive.set(LocomotiveProperty.FEEDBACK_OFFSETS, feedbackOffsets);
        locomotive.setSteps(startStep, speedFactor);
        locomotive.set(LocomotiveProperty.FUNCTIONS_INFO, info);
        locomotive.set(LocomotiveProperty.SPEED_INFO, speedInfo);
        locomotive.set(LocomotiveProperty.SPEED_INFO_BACKWARDS, speedBackInfo);
        locomotive.set(LocomotiveProperty.MAX_SPEED, maxSpeed);
        locomotive.set(LocomotiveProperty.MAX_SPEED_BACKWARDS, maxSpeedBack);
        locomotive.set(LocomotiveProperty.PERMISSIONS, conditions);
        locomotive.set(LocomotiveProperty.MAINTENANCE, maintenance);
        locomotive.set(LocomotiveProperty.FUEL, fuel);
        locomotive.set(LocomotiveProperty.IMAGE, image);
        locomotive.set(LocomotiveProperty.TRAIN, train);
        return locomotive;
    }

    public TrainPlacement readTrainPlacement(TrainManager segmentContext) {
        final Segment train = (Segment) readItem((ItemManager) segmentContext);
        final PlacementType type = (PlacementType) readEnum((IntValued) PlacementType.UNKNOWN);
        final Side side = readLinkTarget();
        final double position = readDouble();
        final RollingStock feedback = readItem(context.getFeedbacks());
        final TrackRoute items = readAccessoryStateItems();
        // All fields are read before this check, so the next placement starts at the right place
        // even when the train is absent or unknown.
        if (train == null) {
            return null;
        }
        return TrainPlacement.of(train, type, side, position, feedback, items);
    }

    /**
     * All four fields are read before the null check, so the next entry starts at the right place.
     * A null id gives null.
     */
    public VehicleFunction readFunction(FunctionCatalog catalog) {
        final String carId = readString();
        final String formatKey = readString();
        final boolean synchronize = readBoolean();
        final int index = readCount();

        if (carId == null) {
            return null;
        }
        return catalog.get(carId).create(formatKey, synchronize, index);
    }

    public Mappings readRelayMappings(RelayFactory container) {
        final int count = this.readCount();
        if (count == 0) {
            return Mappings.EMPTY;
        }
        final RelayMapping[] mappings = new RelayMapping[count];
        for (int i = 0; i < count; i++) {
            mappings[i] = readRelayStateEntry(container);
        }
        return Mappings.of(mappings);
    }

    public TimeConfig readTimeConfig() {
        // A count, then two ints, in argument order.
        return TimeConfig.of(readCount(), readInt(), readInt());
    }

    public BlockSelection readBlockReservation() {
        final BlockManager reservation = context.getBlocks();
        // One block name, then two lists of block names.
        return BlockSelection.of(readItem(reservation), readList(reservation), readList(reservation));
    }

    /**
     * The accessory type enum comes before the state and falls back to UNKNOWN.
     */
    public AccessoryState readState() {
        final AccessoryType accessoryType = (AccessoryType) readEnum((IntValued) AccessoryType.UNKNOWN);
        return this.readState(accessoryType);
    }

    /**
     * The accessory type heads the mapping. Each entry holds a state, a serviced flag and a
     * counted list of output states, each stored as a count.
     */
    public StateMapping readStateMapping() {
        final AccessoryType accessoryType = (AccessoryType) readEnum((IntValued) AccessoryType.UNKNOWN);
        final int stateCount = this.readCount();
        final StateMappingEntry[] states = new StateMappingEntry[stateCount];
        for (int i = 0; i < stateCount; ++i) {
            final AccessoryState item = this.readState();
            final boolean asServiced = this.readBoolean();
            final int outputStateCount = this.readCount();
            final OutputState[] outputStates = new OutputState[outputStateCount];
            for (int j = 0; j < outputStateCount; ++j) {
                outputStates[j] = OutputState.of(this.readCount());
            }
            states[i] = new StateMappingEntry(item, asServiced, outputStates);
        }
        return StateMapping.of(accessoryType, states);
    }

    /**
     * Drops the reader without closing it; open must be called again before the next read.
     */
    public void reset() {
        this.reader = null;
    }

    /**
     * Replaces any current reader; the previous one is not closed here.
     */
    public void open(InputSource source) {
        reader = new BinaryReader(source.getStream());
    }

    /**
     * Requires a prior open; after reset the reader is null.
     */
    public void close() throws IOException {
        reader.close();
    }

    BaseController getLayout() {
        return context;
    }

    /**
     * The given value is passed to the reader as the fallback.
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

    public final <T extends NamedValue<T>> EnumBitSet<T> readEnumBitSet2(Class<?> optionType) {
        return reader.readOptions(optionType);
    }

    /**
     * Makes the same reader call as readEnumBitSet2; the two differ only in the bound on the
     * option type.
     */
    public final <T extends NamedValue<T>> EnumBitSet<T> readEnumBitSet(Class<?> optionType) {
        return reader.readOptions(optionType);
    }

    /**
     * Dispatch order is enums first, then managed items, then the registered value readers. Enums
     * use a null fallback. When change is null or no branch fits, the method logs and returns null
     * without reading anything from the stream.
     */
    public Object readChange(Typed change) throws IOException {
        if (change == null) {
            logger.severe("Item change unknown");
            return null;
        }
        final Class<Enum> enumClass = Enum.class;
        final Class valueType = change.getValueType();
        if (enumClass.isAssignableFrom(valueType)) {
            return readEnumOrNull(valueType);
        }
        if (ManagedItem.class.isAssignableFrom(valueType)) {
            ItemManager manager;
            // Most kinds match by exact class. Controller and Block2 also match subclasses, so
            // every specific accessory type resolves through the accessory manager. The first
            // branch that matches wins.
            if (valueType == RollingStock.class) {
                manager = context.getFeedbacks();
            } else if (Controller.class.isAssignableFrom(valueType)) {
                manager = context.getAccessories();
            } else if (valueType == Block3.class) {
                manager = context.getTrackRoutes();
            } else if (Block2.class.isAssignableFrom(valueType)) {
                manager = context.getBoosters();
            } else if (valueType == Route.class) {
                manager = context.getActions();
            } else if (valueType == Block.class) {
                manager = context.getBlocks();
            } else if (valueType == Train.class) {
                manager = context.getStations();
            } else if (valueType == Target.class) {
                manager = context.getLanes();
            } else if (valueType == ControlState.class) {
                manager = context.getIntersections();
            } else if (valueType == Locomotive2.class) {
                manager = context.getLocomotives();
            } else if (valueType == Wagon.class) {
                manager = context.getWagons();
            } else if (valueType == Segment.class) {
                manager = context.getTrains();
            } else if (valueType == Vehicle2.class) {
                manager = context.getTrainTypes();
            } else if (valueType == Vehicle.class) {
                manager = context.getTrainRoutes();
            } else if (valueType == TrackBlock.class) {
                manager = context.getCars();
            } else if (valueType == Platform.class) {
                manager = context.getCarRoutes();
            } else if (valueType == ControlInterface.class) {
                manager = context.getInterfaces();
            } else {
                logger.severe("Cannot read control item value");
                return null;
            }
            return readItem(manager);
        }
        // The reader is looked up by exact class, so a subtype of a registered type finds no
        // reader.
        final ValueReader valueReader = valueReaders.get(valueType);
        if (valueReader != null) {
            return valueReader.read(change);
        }
        logger.severe("Cannot read change value");
        return null;
    }

    /**
     * A false flag means no value follows. Otherwise the resolver is given the key and the
     * underlying reader, and it reads the value itself.
     */
    public Object readResolved(String key) {
        if (readBoolean()) {
            return resolver.resolve(key, reader);
        }
        return null;
    }

    public <T extends ManagedItem<?, ?>> T readItem(ItemManager<T, ?> manager) {
        final String name = readString();
        return name != null ? (T) manager.get(name) : null;
    }

    /**
     * The first byte selects the node kind. TrackElement, turntable and transfer table nodes carry a
     * counted list of child nodes. TaskHolder and crossing nodes carry exactly one child. Block and
     * lane nodes have no children. CLEAR_ALL yields null, which also ends a relay or crossing
     * chain. Any other kind throws IOException.
     */
    public <G extends NodeTarget> Node readNode(NodeTargetRegistry<G> registry, NodeTargetLookup<G> lookup) throws IOException {
        final NodeType nodeType = readItemKey();
        NodeBase node;
        switch (nodeType) {
            case BLOCK:
                node = BlockNode.of((Block) readNodeTarget(registry, lookup), readLinkTarget());
                break;
            case LANE:
                node = LaneNode.of((Target) readNodeTarget(registry, lookup), readLinkTarget());
                break;
            case ACCESSORY: {
                final AccessoryManager accessories = context.getAccessories();
                final AccessoryType type = (AccessoryType) readEnum((IntValued) AccessoryType.UNKNOWN);
                if (type == AccessoryType.TURNOUT) {
                    final TrackElement turnout = (TrackElement) readItem((ItemManager) accessories);
                    // The turnout state here is a plain count, not an AccessoryState.
                    final int state = readCount();
                    final ItemList children = readNodes(registry, lookup);
                    node = new TurnoutNode(turnout, state, children);
                    break;
                }
                if (type == AccessoryType.RELAY) {
                    // TaskHolder and crossing nodes store their state before the item name. TrackElement and
                    // table nodes store the name first. The reads must keep this order.
                    final RelayStateValue state = (RelayStateValue) readState(type);
                    final TaskHolder relay = (TaskHolder) readItem((ItemManager) accessories);
                    final Node child = readNode(registry, lookup);
                    node = new RelayNode(relay, state, child);
                    break;
                }
                if (type == AccessoryType.CROSSING) {
                    final CrossingState state = (CrossingState) readState(type);
                    final Measurable crossing = (Measurable) readItem((ItemManager) accessories);
                    final Node child = readNode(registry, lookup);
                    node = new CrossingNode(crossing, state, child);
                    break;
                }
                if (type == AccessoryType.TURNTABLE) {
                    final Turntable turntable = (Turntable) readItem((ItemManager) accessories);
                    final Side side = readLinkTarget();
                    final int state = readCount();
                    final ItemList children = readNodes(registry, lookup);
                    node = new TurntableNode(turntable, side, state, children);
                    break;
                }
                // Any accessory type other than the five handled here aborts the read with
                // IOException.
                if (type != AccessoryType.TRANSFER_TABLE) {
                    throw new IOException("Unexpected accessory type of node");
                }
                final AccessoryController transferTable = (AccessoryController) readItem((ItemManager) accessories);
                final Side side = readLinkTarget();
                final int state = readCount();
                final ItemList children = readNodes(registry, lookup);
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
     * The read order differs from the constructor's argument order: the boolean comes right after
     * the first feedback. The option bits come from one unsigned byte. The node tree is read last
     * and resolves blocks through the registry or, without one, through the layout's block
     * manager.
     */
    public BlockSideInfo readBlockSideInfo(NodeTargetRegistry<Block> registry) throws IOException {
        final FeedbackManager feedbacks = context.getFeedbacks();
        final AccessoryManager accessories = context.getAccessories();
        final RollingStock feedback = readItem(feedbacks);
        final boolean flag = readBoolean();
        final RollingStock firstFeedback = readItem(feedbacks);
        final float firstOffset = readFloatValue();
        final RollingStock secondFeedback = readItem(feedbacks);
        final float secondOffset = readFloatValue();
        final Signal3 signal1 = (Signal3) readItem((ItemManager) accessories);
        final Signal3 signal2 = (Signal3) readItem((ItemManager) accessories);
        final Signal3 signal3 = (Signal3) readItem((ItemManager) accessories);
        final Signal3 signal4 = (Signal3) readItem((ItemManager) accessories);
        final EnumBitSet options = EnumBitSet.of(readUnsignedByte(), BlockSideOption.class);
        final float distance1 = readFloatValue();
        final float distance2 = readFloatValue();
        final SideOffsets offsets = readSideOffsets();
        final SpeedLimits speedLimits = readSpeedLimits();
        final Node node = readNode(registry, context.getBlocks());
        return new BlockSideInfo(feedback, firstFeedback, secondFeedback, flag, firstOffset, secondOffset,
                signal1, signal2, signal3, signal4, distance1, distance2, offsets, speedLimits, options, node);
    }

    /**
     * The side type code is a signed byte. The boolean comes before the signal in the stream but
     * after it in the constructor. The node tree is read last and resolves through the lane
     * manager when no registry is given.
     */
    public LaneSideInfo readLaneSideInfo(NodeTargetRegistry<Target> registry) throws IOException {
        final AccessoryManager accessories = context.getAccessories();
        final SideType type = SideType.fromCode(readByte());
        final float first = readFloatValue();
        final float second = readFloatValue();
        final float third = readFloatValue();
        final boolean flag = readBoolean();
        final Signal3 signal = (Signal3) readItem((ItemManager) accessories);
        final SpeedSteps speedSteps = readLaneSpeedSteps();
        final Node node = readNode(registry, context.getLanes());
        return new LaneSideInfo(type, first, second, third, signal, flag, speedSteps, node);
    }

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
            trainType = context.getTrainTypes().create(name, shortName, isOnline);
        } else {
            trainType.set(TrainTypeProperty.DESCRIPTION, shortName);
            trainType.set(TrainTypeProperty.ACTIVE, isOnline);
        }
        trainType.set(TrainTypeProperty.COMMENT, comment);
        trainType.set(TrainTypeProperty.ID, id);
        trainType.set(TrainTypeProperty.OPTIONS, flags);
        trainType.set(TrainTypeProperty.MAX_SPEED, maxSpeed);
        trainType.set(TrainTypeProperty.RESERVATION_COUNT, reservationCount);
        trainType.set(TrainTypeProperty.PERMISSIONS, permissions);
        return trainType;
    }

    public Route readAction(Route action, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(ActionOption.class);
        final boolean isOnline = readBoolean();
        final SignalHandler condition = readCondition();
        final ActionItems items = readActionItems();
        if (action == null) {
            action = this.context.getActions().create(name, shortName, isOnline);
        } else {
            action.set(ActionProperty.DESCRIPTION, shortName);
            action.set(ActionProperty.ACTIVE, isOnline);
        }
        action.set(ActionProperty.COMMENT, comment);
        action.set(ActionProperty.ID, id);
        action.set(ActionProperty.OPTIONS, flags);
        action.set(ActionProperty.CONDITION, condition);
        action.set(ActionProperty.ITEMS, items);
        return action;
    }

    /**
     * The catalog depends on the vehicle kind. Entries for which readFunction returns null stay in
     * the array as nulls.
     */
    public IndexedTable readFunctionsInfo(VehicleKind kind) {
        final int count = readCount();
        if (count == 0) {
            return IndexedTable.EMPTY;
        }
        final FunctionCatalog catalog = FunctionCatalog.forKind(kind);
        final VehicleFunction[] functions = new VehicleFunction[count];
        for (int i = 0; i < count; i++) {
            functions[i] = readFunction(catalog);
        }
        return IndexedTable.of(functions);
    }

    public Target readLane(Target lane, String name, NodeTargetRegistry<Target> registry) throws IOException {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(LaneOption.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final boolean isOnline = readBoolean();
        final LaneType type = readEnum(LaneType.NONE);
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
            lane = context.getLanes().create(name, shortName);
            // As with blocks, only a newly created lane is registered, and only after both side
            // infos have been read.
            if (registry != null) {
                registry.register(lane);
            }
        } else {
            lane.set(LaneProperty.DESCRIPTION, shortName);
        }
        lane.set(LaneProperty.COMMENT, comment);
        lane.set(LaneProperty.ID, id);
        lane.set(LaneProperty.OPTIONS, flags);
        lane.set(LaneProperty.INTERFACE, slot);
        lane.set(LaneProperty.TYPE, type);
        lane.set(LaneProperty.ACTIVE, isOnline);
        lane.set(LaneProperty.LENGTH, length);
        lane.set(LaneProperty.DIRECTION, direction);
        lane.set(LaneProperty.MAX_COUNT, maxCount);
        lane.set(LaneProperty.WEIGHT, weight);
        lane.set(LaneProperty.WAIT, wait);
        lane.set(LaneProperty.FEEDBACKS, feedbacks);
        lane.set(LaneProperty.PREV_SIDE_INFO, previousSide);
        lane.set(LaneProperty.NEXT_SIDE_INFO, nextSide);
        lane.set(LaneProperty.DYNAMIC_SPEED, dynamicSpeed);
        return lane;
    }

    /**
     * The profile count is read right after the length but set near the end.
     */
    public TrackBlock readCar(TrackBlock car, String name) {
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(CarOption.class);
        final InterfaceSlot slot = readInterfaceSlot();
        final Address address = readAddress();
        final Decoder decoder = readDecoderAddress();
        final Configuration2 configuration = readConfiguration();
        final boolean isOnline = readBoolean();
        final CarPosition type = readEnum(CarPosition.DEFAULT);
        final float length = readFloatValue();
        final int profile = readCount();
        final SignalDelay delay = readSignalDelay();
        final FeedbackOffsets feedbackOffsets = readFeedbackOffsets();
        final IndexedTable functionsInfo = readFunctionsInfo(VehicleKind.CAR);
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
            car = context.getCars().create(name, shortName, type, isOnline);
        } else {
            car.set(CarProperty.DESCRIPTION, shortName);
            car.set(CarProperty.TYPE, type);
            car.set(CarProperty.ACTIVE, isOnline);
        }
        car.set(CarProperty.COMMENT, comment);
        car.set(CarProperty.ID, id);
        car.set(CarProperty.OPTIONS, flags);
        car.set(CarProperty.INTERFACE, slot);
        car.set(CarProperty.ADDRESS, address);
        car.set(CarProperty.DECODER, decoder);
        car.set(CarProperty.CONFIGURATION, configuration);
        car.set(CarProperty.LENGTH, length);
        car.set(CarProperty.DELAY, delay);
        car.set(CarProperty.FEEDBACK_OFFSETS, feedbackOffsets);
        car.set(CarProperty.ACCELERATION, acceleration);
        car.set(CarProperty.DECELERATION, deceleration);
        car.set(CarProperty.FUNCTIONS_INFO, functionsInfo);
        car.set(CarProperty.SPEED_INFO, speedInfo);
        car.set(CarProperty.MAX_SPEED, maxSpeed);
        car.set(CarProperty.PERMISSIONS, permissions);
        car.set(CarProperty.MAINTENANCE, maintenance);
        car.set(CarProperty.FUEL, fuel);
        car.set(CarProperty.IMAGE, image);
        car.set(CarProperty.PROFILE, profile);
        car.set(CarProperty.ROUTES, routes);
        return car;
    }

    public Block3 readTrackRoute(Block3 route, String name) {
        final FeedbackManager feedbacks = context.getFeedbacks();
        final String shortName = readString();
        final String comment = readString();
        final ElementId id = readId();
        final EnumBitSet flags = readEnumBitSet(TrackRouteOption.class);
        final int rhythm = readIntValue();
        final RollingStock activateFeedback = readItem(feedbacks);
        final RollingStock releaseFeedback = readItem(feedbacks);
        final TrackRoute items = readAccessoryStateItems();
        if (route == null) {
            route = context.getTrackRoutes().create(name, shortName);
        } else {
            route.set(TrackRouteProperty.DESCRIPTION, shortName);
        }
        route.set(TrackRouteProperty.COMMENT, comment);
        route.set(TrackRouteProperty.ID, id);
        route.set(TrackRouteProperty.OPTIONS, flags);
        route.set(TrackRouteProperty.RHYTHM, rhythm);
        route.set(TrackRouteProperty.ACTIVATE_FEEDBACK, activateFeedback);
        route.set(TrackRouteProperty.RELEASE_FEEDBACK, releaseFeedback);
        route.set(TrackRouteProperty.ITEMS, items);
        return route;
    }

    public int readIntValue3() {
        return reader.readSize();
    }

    public float readFloatValue2() {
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

    /**
     * The mask removes the sign, giving a range of 0 to 255. A stored 0xFF gives 255, not -1.
     */
    public final int readUnsignedByte() {
        return reader.readByte() & 0xff;
    }

    public final byte[] readBytes() {
        return reader.readBytes();
    }

    public Version readVersion() {
        return reader.readColor();
    }

    public PeerInfo readNetworkInfo() {
        return reader.readEntry();
    }

    public int readAddressNumber() {
        return reader.readInt();
    }

    public Side readLinkTarget() {
        return (Side) reader.readIntValued(Side.NONE);
    }

    // The low nibble of the header holds the id data, the high bit tells whether a number follows
    public ElementId readId() {
        final byte header = reader.readByte();
        // Arguments are evaluated left to right, so the id data comes before the optional number.
        // Example: header 0x83 passes 3 to readIdData and, because bit 7 is set, reads a count as
        // the number. Header 0x05 passes 5, and the number is -1. Bits 4 to 6 take no part.
        return ElementId.of(reader.readLongN(header & 0xf), (header & 0x80) != 0 ? readCount() : -1);
    }

    /**
     * Java evaluates arguments left to right, so the stream holds the day set first, then the two
     * counts in the order TimeOfDay.of takes them.
     */
    public TimeOfDay readTimestamp() {
        return TimeOfDay.of(DaySet.of(readCount()), readCount(), readCount());
    }

    public AddressPart readAddressPart() {
        return AddressPart.of(readAddressNumber(), readAccessoryState3());
    }

    /**
     * Parts are read until one reports empty; that empty part ends the chain and is not kept. If
     * the very first part is empty, the result is null rather than an empty chain.
     */
    public AddressChain readAddressChain() {
        final AddressPart part = readAddressPart();
        if (part.isEmpty()) {
            return null;
        }
        return AddressChain.of(part, readAddressChain());
    }

    /**
     * The address is a run of counts ended by a zero, and each nonzero count heads one link.
     * Example: 5,12,0 gives Address.of(5, Address.of(12, Address.EMPTY)). A leading zero gives
     * Address.EMPTY, never null.
     */
    public Address readAddress() {
        final int count = readCount();
        if (count == 0) {
            return Address.EMPTY;
        }
        return Address.of(count, readAddress());
    }

    /**
     * The base length always comes first. A zero count returns a value holding only the length.
     */
    public LengthLimits readLengthLimits() {
        final float length = reader.readFloat();
        final int count = reader.readSize();
        if (count == 0) {
            return LengthLimits.of(length);
        }
        final StateLength[] values = new StateLength[count];
        for (int i = 0; i < count; i++) {
            final AccessoryState state = readState();
            final float value = readFloat();
            values[i] = new StateLength(state, value);
        }
        return LengthLimits.of(length, values);
    }

    /**
     * Each entry's name, state and delay are read before the lookup, so an unknown accessory is
     * logged and skipped without losing position. The result holds only the entries that were
     * found.
     */
    public TrackRoute readAccessoryStateItems() {
        final int count = readCount();
        final ItemLookup accessories = context.getAccessories();
        if (count == 0) {
            return TrackRoute.EMPTY;
        }
        final AccessoryStateItem[] items = new AccessoryStateItem[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            final String name = readString();
            final AccessoryState state = readState();
            final int delay = readIntValue();
            final Controller accessory = (Controller) accessories.get(name);
            if (accessory != null) {
                items[index++] = new AccessoryStateItem(accessory, state, delay);
            } else {
                logger.warning("Could not find accessory item: " + name);
            }
        }
        return TrackRoute.of(ItemList.of(items, 0, index));
    }

    /**
     * A zero count gives a group with only a name. Otherwise each record is read with
     * readFunctionMap.
     */
    public DeviceData readModuleGroup() {
        final String name = readString();
        final int count = readCount();
        if (count == 0) {
            return DeviceData.of(name);
        }
        final DeviceRecord[] records = new DeviceRecord[count];
        for (int i = 0; i < count; i++) {
            records[i] = readFunctionMap();
        }
        return DeviceData.of(name, records);
    }

    public DeviceCurves readDeviceCurves() {
        final String name = readString();
        final int count = readCount();
        if (count == 0) {
            return DeviceCurves.of(name);
        }
        final DeviceCurve[] curves = new DeviceCurve[count];
        for (int i = 0; i < count; i++) {
            curves[i] = readSpeedSteps();
        }
        return DeviceCurves.of(name, curves);
    }

    /**
     * Every part starts with its type byte and a direction, gaps included. A locomotive part also
     * carries a leading flag; when several are flagged, the last one wins. Any type other than
     * locomotive or wagon is read as a gap: a float and two booleans. Every branch stores a part,
     * so the list always holds count entries.
     */
    public TrainConsist readTrainConsist() {
        final int count = readCount();
        if (count == 0) {
            return TrainConsist.EMPTY;
        }
        final CompositionPart[] parts = new CompositionPart[count];
        LocomotivePart leading = null;
        int index = 0;
        for (int i = 0; i < count; i++) {
            final CompositionPartType type = CompositionPartType.fromCode(readByte());
            final Direction direction = readDirectionOrNone();
            switch (type) {
                case LOCOMOTIVE: {
                    final LocomotivePart part = LocomotivePart.of(readItem(context.getLocomotives()), direction);
                    if (readBoolean()) {
                        leading = part;
                    }
                    parts[index++] = part;
                    break;
                }
                case WAGON: {
                    final WagonPart part = WagonPart.of(readItem(context.getWagons()), direction);
                    parts[index++] = part;
                    break;
                }
                default:
                    // Argument order reads the float first, then the two booleans.
                    parts[index++] = CompositionGap.of(readFloatValue(), readBoolean(), readBoolean());
                    break;
            }
        }
        return TrainConsist.of(ItemList.of(parts, 0, index), leading);
    }

    public InterfaceSpecifics readSpecifics() {
        return InterfaceSpecifics.of(readKeyValues());
    }

    /**
     * A null name returns null without touching the interface manager.
     */
    public ControlInterface readInterface() {
        final String name = readString();
        if (name == null) {
            return null;
        }
        return context.getInterfaces().get(name);
    }

    public TrainFunctions readFunctionSet() {
        final int count = readCount();
        if (count == 0) {
            return TrainFunctions.EMPTY;
        }
        final FunctionCatalog catalog = FunctionCatalog.forTrains();
        final TrainFunction[] functions = new TrainFunction[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            final String name = readString();
            final FunctionMode mode = readEnum(FunctionMode.ROUTE);
            final int value = readIntValue();
            final VehicleFunction function = catalog.find(name);
            if (function != null) {
                functions[index++] = TrainFunction.of(function, mode, value);
            }
        }
        return TrainFunctions.of(ItemList.of(functions, 0, index));
    }

    /**
     * The delay comes first for every item type. Controller actions are dropped when the accessory
     * is unknown; function actions are dropped when the function is not in the catalog. Shunt,
     * route, permission, active, speed, intersection and system actions are built even when the
     * target is null. Unhandled types return null after reading only the delay and the type.
     */
    public ActionItem readActionItem() {
        final int delay = readIntValue();
        final ActionItemType type = (ActionItemType) readEnum((IntValued) ActionItemType.SYSTEM);
        switch (type) {
            case TURNOUT_STATE:
            case SIGNAL_STATE:
            case DECOUPLER_STATE:
            case RELAY_STATE:
            case LIGHT_STATE:
            case SOUND_STATE:
            case CROSSING_STATE: {
                final Controller accessory = (Controller) readItem((ItemManager) context.getAccessories());
                final AccessoryState state = readState();
                if (accessory != null) {
                    return new AccessoryStateAction(accessory, state, delay);
                }
                break;
            }
            case TRAIN_FUNCTION: {
                final Segment train = (Segment) readItem((ItemManager) context.getTrains());
                final FunctionCommand command = readFunctionCommand(FunctionCatalog.forTrains());
                if (command != null) {
                    return new TrainFunctionAction(train, command, delay);
                }
                break;
            }
            case LOCOMOTIVE_FUNCTION: {
                final Locomotive2 locomotive = readItem(context.getLocomotives());
                final FunctionCommand command = readFunctionCommand(FunctionCatalog.forKind(VehicleKind.LOCOMOTIVE));
                if (command != null) {
                    return new LocomotiveFunctionAction(locomotive, command, delay);
                }
                break;
            }
            case WAGON_FUNCTION: {
                final Wagon wagon = readItem(context.getWagons());
                final FunctionCommand command = readFunctionCommand(FunctionCatalog.forKind(VehicleKind.WAGON));
                if (command != null) {
                    return new WagonFunctionAction(wagon, command, delay);
                }
                break;
            }
            case CAR_FUNCTION: {
                final TrackBlock car = (TrackBlock) readItem((ItemManager) context.getCars());
                final FunctionCommand command = readFunctionCommand(FunctionCatalog.forKind(VehicleKind.CAR));
                if (command != null) {
                    return new CarFunctionAction(car, command, delay);
                }
                break;
            }
            case TRAIN_SHUNT: {
                final Segment train = (Segment) readItem((ItemManager) context.getTrains());
                final ShuntSetting shunt = readShuntConfig();
                return new TrainShuntAction(train, shunt, delay);
            }
            case LOCOMOTIVE_SHUNT: {
                final Locomotive2 locomotive = readItem(context.getLocomotives());
                final ShuntSetting shunt = readShuntConfig();
                return new LocomotiveShuntAction(locomotive, shunt, delay);
            }
            case WAGON_SHUNT: {
                final Wagon wagon = readItem(context.getWagons());
                final ShuntSetting shunt = readShuntConfig();
                return new WagonShuntAction(wagon, shunt, delay);
            }
            case CAR_SHUNT: {
                final TrackBlock car = (TrackBlock) readItem((ItemManager) context.getCars());
                final ShuntSetting shunt = readShuntConfig();
                return new CarShuntAction(car, shunt, delay);
            }
            case TRAIN_ROUTE: {
                final Segment train = (Segment) readItem((ItemManager) context.getTrains());
                final Vehicle2 trainType = readItem(context.getTrainTypes());
                final Vehicle route = readItem(context.getTrainRoutes());
                final RouteCommand command = (RouteCommand) readEnum((IntValued) RouteCommand.START);
                return new TrainRouteAction(train, trainType, route, command, delay);
            }
            case CAR_ROUTE: {
                final TrackBlock car = (TrackBlock) readItem((ItemManager) context.getCars());
                final Platform route = readItem(context.getCarRoutes());
                final RouteCommand command = (RouteCommand) readEnum((IntValued) RouteCommand.START);
                return new CarRouteAction(car, route, command, delay);
            }
            case TRAIN_PERMISSION: {
                final Segment train = (Segment) readItem((ItemManager) context.getTrains());
                final Block block = readItem(context.getBlocks());
                final Permission permission = (Permission) readEnum((IntValued) Permission.ALLOW);
                return new TrainPermissionAction(train, block, permission, delay);
            }
            case CAR_PERMISSION: {
                final TrackBlock car = (TrackBlock) readItem((ItemManager) context.getCars());
                final Target lane = readItem(context.getLanes());
                final Permission permission = (Permission) readEnum((IntValued) Permission.ALLOW);
                return new CarPermissionAction(car, lane, permission, delay);
            }
            case BLOCK_ACTIVE: {
                final Block block = readItem(context.getBlocks());
                final ActiveState state = ActiveState.of(readBoolean());
                return new BlockActiveAction(block, state, delay);
            }
            case LANE_ACTIVE: {
                final Target lane = readItem(context.getLanes());
                final ActiveState state = ActiveState.of(readBoolean());
                return new LaneActiveAction(lane, state, delay);
            }
            case LANE_SPEED: {
                final Target lane = readItem(context.getLanes());
                final LaneSpeed speed = LaneSpeed.of(readFloat());
                return new LaneSpeedAction(lane, speed, delay);
            }
            case INTERSECTION_STATE: {
                final ControlState intersection = readItem(context.getIntersections());
                final IntersectionState state = (IntersectionState) readEnum((IntValued) IntersectionState.UNKNOWN);
                return new IntersectionAction(intersection, state, delay);
            }
            case SYSTEM: {
                final SystemSound sound = (SystemSound) readEnum((IntValued) SystemSound.BEEP);
                return new SystemAction(context, sound, delay);
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Target kinds: 0 is one block link, 1 a list of block links, 2 a station; any other code
     * gives no target. The remaining fields are read in every case. An unhandled kind then makes
     * the item null, which readDirectionChange drops.
     */
    public TrainRouteItem readTrainRouteItem() {
        final byte targetType = readByte();
        RouteTarget target;
        if (targetType == 0) {
            target = RouteTarget.of(readTrackRouteEntry());
        } else if (targetType == 1) {
            target = RouteTarget.of(readTrackRouteEntries());
        } else if (targetType == 2) {
            target = RouteTarget.ofStation(readItem(context.getStations()));
        } else {
            target = null;
        }
        final RouteItemMode mode = readEnum(RouteItemMode.NONE);
        final RouteOrder selection = readEnum(RouteOrder.ORDER);
        final EnumBitSet options = readEnumBitSet(TrainRouteItemOption.class);
        final WaitingChance wait = readBlockOrder();
        final FunctionChanges changes = readFunctionChanges();
        if (target == null) {
            return null;
        }
        return TrainRouteItem.of(target, mode, selection, options, wait, changes);
    }

    /**
     * Null items are skipped; readActionItem shows when they occur.
     */
    public ActionItems readActionItems() {
        final int count = readCount();
        if (count == 0) {
            return ActionItems.EMPTY;
        }
        final ActionItem[] items = new ActionItem[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            final ActionItem item = readActionItem();
            if (item != null) {
                items[index++] = item;
            }
        }
        return ActionItems.of(ItemList.of(items, 0, index));
    }

    public DeviceNodes readNodeList() {
        final int count = readCount();
        if (count == 0) {
            return DeviceNodes.EMPTY;
        }
        final DeviceNode[] nodes = new DeviceNode[count];
        for (int i = 0; i < count; i++) {
            nodes[i] = readTrainRoute();
        }
        return DeviceNodes.of(nodes);
    }

    /**
     * Null items, which come from unhandled target kinds, are skipped.
     */
    public TrainRoute2 readDirectionChange() {
        final int count = readCount();
        if (count == 0) {
            return TrainRoute2.EMPTY;
        }
        final TrainRouteItem[] items = new TrainRouteItem[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            final TrainRouteItem item = readTrainRouteItem();
            if (item != null) {
                items[index++] = item;
            }
        }
        return TrainRoute2.of(items, index);
    }

    /**
     * Zero means no interface slot, and nothing more is read. A nonzero count is itself the slot
     * number and is followed by the control type.
     */
    public InterfaceSlot readInterfaceSlot() {
        final int count = readCount();
        if (count == 0) {
            return null;
        }
        final ControlType type = (ControlType) readEnum((IntValued) ControlType.VEHICLES);
        return context.getInterfaces().getSlot(type, count);
    }

    /**
     * A zero count does not mean no routes: exactly one route name follows instead. A nonzero
     * count is followed by that many names and then a further count, which goes first into
     * SignalChain.of. Example: 0,"A" gives one route; 2,"A","B",1 gives two routes and the value
     * 1.
     */
    public SignalChain readSignalChain() {
        final TrainRouteManager routes = context.getTrainRoutes();
        final int count = readCount();
        if (count == 0) {
            return SignalChain.of(readItem(routes));
        }
        final Vehicle[] values = new Vehicle[count];
        for (int i = 0; i < count; i++) {
            values[i] = readItem(routes);
        }
        return SignalChain.of(readCount(), values);
    }

    public FunctionChanges readFunctionChanges() {
        final FunctionCatalog catalog = FunctionCatalog.forTrains();
        // Three lists of function ranges, in the order FunctionChanges.of takes them.
        return FunctionChanges.of(readFunctionRanges(catalog), readFunctionRanges(catalog), readFunctionRanges(catalog));
    }

    public IntersectionLanes readIntersectionLanes() {
        final int count = readCount();
        if (count == 0) {
            return IntersectionLanes.EMPTY;
        }
        final IntersectionLane[] lanes = new IntersectionLane[count];
        for (int i = 0; i < count; i++) {
            lanes[i] = readBlockLink();
        }
        return IntersectionLanes.of(lanes);
    }

    /**
     * Steps come first, then the connection count. Each connection is a count, a side and a
     * feedback name, read in argument order.
     */
    protected PortTable readTransferTableConnections() {
        final int steps = readCount();
        final int connectionCount = readCount();
        final FeedbackManager feedbacks = context.getFeedbacks();
        final TransferTableConnection[] connections = new TransferTableConnection[connectionCount];
        for (int i = 0; i < connectionCount; i++) {
            connections[i] = TransferTableConnection.of(readCount(), readLinkTarget(), readItem(feedbacks));
        }
        return PortTable.of(steps, ItemList.of(connections));
    }

    /**
     * The flag comes before the count. A set flag with no entries collapses to the shared ALL
     * instance. Every other combination builds a new set, including a clear flag with no entries.
     */
    public ItemFilter readItemFilter() {
        final boolean allowAll = readBoolean();
        final int count = readCount();
        if (count == 0 && allowAll) {
            return ItemFilter.ALL;
        }
        final BlockPermission[] values = new BlockPermission[count];
        for (int i = 0; i < count; i++) {
            values[i] = readColorChoice();
        }
        return ItemFilter.of(allowAll, values);
    }

    /**
     * The location is read first. After it come a flag and, only when the flag is set, a value the
     * resolver reads, keyed by the location's name. Without a resolved value the image holds only
     * the location.
     */
    public ImageFile readImage() {
        final Location location = readLocation();
        final Object value = readResolved(location.getName());
        return value != null ? ImageFile.of(location, value) : ImageFile.of(location);
    }

    public SideOffsets readSideOffsets() {
        if (readBoolean()) {
            return SideOffsets.of(readFloatValue(), readFloatValue(), readFloatValue());
        }
        return null;
    }

    public CarLocation readCarLocation() {
        return CarLocation.of((TrackBlock) readItem((ItemManager) context.getCars()), readItem(context.getFeedbacks()), readDouble());
    }

    /**
     * A category that is not referable returns null without reading a name. A referable category
     * not mapped below returns null after its name has been consumed. A null name also gives null.
     */
    public NamedItem readItemReference() {
        final ItemCategory category = (ItemCategory) readEnum((IntValued) ItemCategory.UNKNOWN);
        final boolean referable = category.isReferable();
        NamedItem none = null;
        if (!referable) {
            return null;
        }
        final String name = readString();
        if (name == null) {
            return null;
        }
        ItemLookup lookup;
        switch (category) {
            case FEEDBACK:
                lookup = context.getFeedbacks();
                break;
            case ACCESSORY:
                lookup = context.getAccessories();
                break;
            case TRACK_ROUTE:
                lookup = context.getTrackRoutes();
                break;
            case BOOSTER:
                lookup = context.getBoosters();
                break;
            case ACTION:
                lookup = context.getActions();
                break;
            case TRAIN:
                lookup = context.getTrains();
                break;
            case LOCOMOTIVE:
                lookup = context.getLocomotives();
                break;
            case WAGON:
                lookup = context.getWagons();
                break;
            case TRAIN_TYPE:
                lookup = context.getTrainTypes();
                break;
            case TRAIN_ROUTE:
                lookup = context.getTrainRoutes();
                break;
            case BLOCK:
                lookup = context.getBlocks();
                break;
            case STATION:
                lookup = context.getStations();
                break;
            case CAR:
                lookup = context.getCars();
                break;
            case CAR_ROUTE:
                lookup = context.getCarRoutes();
                break;
            case LANE:
                lookup = context.getLanes();
                break;
            case INTERSECTION:
                lookup = context.getIntersections();
                break;
            case INTERFACE:
                lookup = context.getInterfaces();
                break;
            default:
                lookup = null;
                break;
        }
        return lookup != null ? lookup.get(name) : none;
    }

    public SpeedLimits readSpeedLimits() {
        // Five floats, in argument order.
        return SpeedLimits.of(readFloatSample(), readFloatSample(), readFloatSample(), readFloatSample(), readFloatSample());
    }

    /**
     * The side comes before the count and is kept even when there are no locations.
     */
    public CarLocations readCarLocations() {
        final Side side = readLinkTarget();
        final int count = readCount();
        if (count == 0) {
            return CarLocations.of(side);
        }
        final CarLocation[] locations = new CarLocation[count];
        for (int i = 0; i < count; i++) {
            locations[i] = readCarLocation();
        }
        return CarLocations.of(side, locations);
    }

    /**
     * Both counts are always read. With no placements, a negative selection gives INVALID and any
     * other gives EMPTY. A single placement ignores the selection. With several placements every
     * entry is still read, and any missing train makes the whole set INVALID.
     */
    public TrainPlacements readTrainPlacements() {
        final int count = readCount();
        final int selected = readCount();
        if (count == 0) {
            return selected < 0 ? TrainPlacements.INVALID : TrainPlacements.EMPTY;
        }
        final TrainManager trains = context.getTrains();
        if (count == 1) {
            final TrainPlacement placement = readTrainPlacement(trains);
            if (placement == null) {
                return TrainPlacements.INVALID;
            }
            return TrainPlacements.of(placement);
        }
        final TrainPlacement[] placements = new TrainPlacement[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            final TrainPlacement placement = readTrainPlacement(trains);
            if (placement != null) {
                placements[index++] = placement;
            }
        }
        if (index != count) {
            return TrainPlacements.INVALID;
        }
        return TrainPlacements.of(selected, placements);
    }

    public SpeedSteps readLaneSpeedSteps() {
        final int count = readCount();
        if (count == 0) {
            return SpeedSteps.EMPTY;
        }
        final SpeedStep[] steps = new SpeedStep[count];
        for (int i = 0; i < count; i++) {
            steps[i] = SpeedStep.of(readFloatValue(), readFloatSample());
        }
        return SpeedSteps.of(steps);
    }

    /**
     * The count is a single unsigned byte, so there are at most 255 limits, unlike the other
     * lists.
     */
    public CurrentLimits readCurrentLimits() {
        final int count = readUnsignedByte();
        if (count == 0) {
            return CurrentLimits.EMPTY;
        }
        final CurrentValue[] values = new CurrentValue[count];
        for (int i = 0; i < count; i++) {
            final CurrentType type = (CurrentType) readEnum((IntValued) CurrentType.NONE);
            final float value = readFloat();
            values[i] = new CurrentValue(type, value);
        }
        return CurrentLimits.of(values);
    }

    /**
     * A zero type byte means no wait, and nothing else follows. Any other value is followed by two
     * floats.
     */
    public WaitingChance readBlockOrder() {
        final byte type = readByte();
        if (type == 0) {
            return WaitingChance.NONE;
        }
        return WaitingChance.of(type, readFloatValue2(), readFloatValue2());
    }

    public Coordinate readCoordinate() {
        // Two doubles, then a long, in argument order.
        return Coordinate.of(reader.readDouble(), reader.readDouble(), reader.readLong());
    }

    public PowerState readPowerState() {
        return (PowerState) reader.readIntValued(PowerState.ON);
    }

    public CarRouteItem readCarRouteItem() {
        // Arguments are evaluated left to right: links, mode, selection, options, wait.
        return CarRouteItem.of(readRouteLinks(), readEnum(RouteItemMode.NONE), readEnum(RouteOrder.ORDER),
                readEnumBitSet(CarRouteItemOption.class), readBlockOrder());
    }

    /**
     * Null items are skipped, and the fill index is passed as the length.
     */
    public CarRoute2 readCarRoutes() {
        final int count = readCount();
        if (count == 0) {
            return CarRoute2.EMPTY;
        }
        final CarRouteItem[] items = new CarRouteItem[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            final CarRouteItem item = readCarRouteItem();
            if (item != null) {
                items[index++] = item;
            }
        }
        return CarRoute2.of(items, index);
    }

    public MeasurementDevices readMeasurementDevices() {
        final int count = readCount();
        if (count == 0) {
            return MeasurementDevices.EMPTY;
        }
        final MeasurementDevice[] devices = new MeasurementDevice[count];
        for (int i = 0; i < count; i++) {
            final MeasurementDeviceType type = (MeasurementDeviceType) readEnum((IntValued) MeasurementDeviceType.NONE);
            final String name = readString();
            final int channel = readInt();
            devices[i] = new MeasurementDevice(type, channel, name);
        }
        return MeasurementDevices.of(devices);
    }

    /**
     * Same layout as readSignalChain. A zero count is followed by one route name; a nonzero count
     * is followed by that many names and a trailing count.
     */
    public RouteChain readCarRouteList() {
        final PlatformItems routes = context.getCarRoutes();
        final int count = readCount();
        if (count == 0) {
            return RouteChain.of(readItem(routes));
        }
        final Platform[] values = new Platform[count];
        for (int i = 0; i < count; i++) {
            values[i] = readItem(routes);
        }
        return RouteChain.of(readCount(), values);
    }

    /**
     * DEVICE reads an interface name, then a channel. DUO reads two feedback names and two floats.
     * CENTER reads three names and two floats. Any other type returns DuoMeasurement.NONE without
     * further reads.
     */
    public Measurement readMeasurement() {
        final MeasurementType type = (MeasurementType) readEnum((IntValued) MeasurementType.DEVICE);
        Measurement measurement;
        switch (type) {
            case DEVICE: {
                final ControlInterface device = readItem(getLayout().getInterfaces());
                final int channel = readInt();
                measurement = new DeviceMeasurement(channel, device);
                break;
            }
            case DUO: {
                final FeedbackManager feedbacks = getLayout().getFeedbacks();
                measurement = DuoMeasurement.of(readItem(feedbacks), readItem(feedbacks), readFloat(), readFloat());
                break;
            }
            case CENTER: {
                final FeedbackManager feedbacks = getLayout().getFeedbacks();
                measurement = CenterMeasurement.of(readItem(feedbacks), readItem(feedbacks), readItem(feedbacks),
                        readFloat(), readFloat());
                break;
            }
            default:
                measurement = DuoMeasurement.NONE;
                break;
        }
        return measurement;
    }
}
