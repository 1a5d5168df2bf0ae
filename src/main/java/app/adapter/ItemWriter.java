/*
 * Serialises the railway model into a binary packet, building on the primitive writes of
 * PacketWriter (text, varint, fixed int, float, enum, param, byte) to lay out each model type
 * field by field. writeItem picks the layout for a whole item by its message category. The
 * per-type methods call one another down through nested lists, node trees, conditions and action
 * steps. writeValue and writeProperty(Typed, Object) write single property changes through a table
 * of value writers that the constructor fills. Image data goes through writeChange, which hands it
 * to the loader and caches it by name so that isChanged can skip unchanged data; clearChanges
 * resets that cache and getChanges reads it.
 */
package app.adapter;

import app.railway.control.SignalHandler;
import app.railway.control.BlockState;
import app.railway.control.BlockStateSet;
import app.railway.control.Typed;
import app.railway.control.Block2;
import app.railway.control.Block3;
import app.railway.control.ControlState;
import app.railway.control.Controller;
import app.railway.control.Locomotive2;
import app.railway.control.Platform;
import app.railway.control.RollingStock;
import app.railway.control.Segment;
import app.railway.control.TrackBlock;
import app.railway.control.Train;
import app.railway.control.Vehicle;
import app.railway.control.Vehicle2;
import app.railway.control.ItemType;
import app.railway.control.MeasureUnit;
import app.railway.control.Route;
import app.railway.control.Target;
import app.cache.AbstractImageLoader;
import app.drawing.Color2;
import app.io.ChainedPath;
import app.io.Location;
import app.io.PacketWriter;
import app.io.PathSet;
import app.io.TypedPath;
import app.control.ControlInterface;
import app.control.DeviceType;
import app.control.InterfaceSlot;
import app.control.SerialConnection;
import app.control.Specifics;
import app.device.model.ChannelInfo;
import app.device.model.ChannelValue;
import app.device.model.DeviceGroup;
import app.device.model.ModuleDescriptor;
import app.device.model.ModuleGroup;
import app.device.model.NodeList;
import app.railway.control.AccessoryState3;
import app.railway.control.ActionItems;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.Attribute2;
import app.railway.control.BitVector;
import app.railway.control.Block;
import app.railway.control.BlockSideInfo;
import app.railway.control.BoosterLimits;
import app.railway.control.CarRoute2;
import app.railway.control.CarRouteItem;
import app.railway.control.CenterFeedback;
import app.railway.control.CrossingPoint;
import app.railway.control.DelayTimes;
import app.railway.control.Descriptor;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.FeedbackOffsets;
import app.railway.control.FeedbackSet;
import app.railway.control.FeedbackSet2;
import accessory.DelegatingListener;
import app.railway.control.Fuel;
import app.railway.control.FunctionEvent;
import app.railway.control.GroupSet;
import app.railway.control.ImageFile;
import app.railway.control.IndexedTable;
import app.railway.control.ItemFilter;
import app.railway.control.LaneSideInfo;
import app.railway.control.Maintenance;
import app.railway.control.Mappings;
import app.railway.control.NamedItem;
import app.railway.control.Occupancy;
import app.railway.control.PermissionSet;
import app.railway.control.PositionOffset;
import app.railway.control.PowerReading;
import app.control.PowerState;
import app.railway.control.Reservation;
import app.railway.control.RouteChain;
import app.railway.control.RouteItem;
import app.railway.control.ScheduledValue;
import app.railway.control.SignalChain;
import app.railway.control.SignalDelay;
import app.railway.control.SignalSpec;
import app.railway.control.SpeedLimits;
import app.railway.control.SpeedProfile;
import app.railway.control.StateMapping;
import app.railway.control.StatePair;
import app.railway.control.StateValue;
import app.railway.control.StationBlocks;
import app.railway.control.StepPlan;
import app.railway.control.TimeCondition;
import app.railway.control.TimeRange;
import app.railway.control.TrackPosition2;
import app.railway.control.TurntableTrack;
import app.railway.control.Wagon;
import app.railway.control.WaitingChance;
import app.railway.control.ChangeChance;
import app.railway.control.StationTrainTypes;
import nl.gallafen.communication.serial.PortInfo;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.SelectrixAddress;
import c.a.m.e.node.Node;
import c.a.m.e.node.TransferTableNode;
import c.a.m.e.node.TurnoutNode;
import c.a.m.e.node.TurntableNode;
import app.discovery.HostPort;
import app.discovery.ServiceInfo;
import app.util.EnumBitSet;
import app.util.HttpStatus;
import app.util.ImmutableList2;
import app.util.MapFactory;
import app.util.Setting;
import app.util.ValueType;
import app.project.Version;
import nl.gallafen.communication.serial.SerialSettings;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import app.railway.control.IdentityKey;
import app.railway.control.ActionType;
import app.railway.control.IndexedAccessory;
import app.railway.control.DetailedSegment;
import app.railway.control.PlacedItem;
import app.railway.control.TrainRoute;
import app.railway.control.BaseFeedback;
import app.railway.control.LaneSpeedItem;
import app.railway.control.StatefulItem;
import app.railway.control.IntersectionStateSegment;
import app.railway.control.Request;
import app.railway.control.Category;
import app.railway.control.BoolOperator;
import app.railway.control.Timestamp;
import app.railway.control.Feedback;
import app.railway.control.Change;
import app.railway.control.AccessoryTarget;
import app.railway.control.BlockController;
import app.railway.control.CarLane;
import app.railway.control.FuelRouteFilter;
import c.a.m.e.node.GroupNode;
import c.a.m.e.node.GroupSegment;
import c.a.m.e.node.BlockNode;
import c.a.m.e.node.CrossingNode;
import c.a.m.e.node.DirectedNode;
import app.railway.control.Signal;
import app.railway.control.ColorChoice;
import app.railway.control.TrackPermission;
import app.railway.control.IntersectionLanes;
import app.railway.control.Intersection;
import app.railway.control.DeviceList;
import app.railway.control.DeviceEntry;
import app.railway.control.Configuration2;
import app.railway.control.ItemKey;
import accessory.FunctionSet;
import accessory.FunctionEntry;
import accessory.TrainConsist;
import accessory.LocomotiveItem;
import accessory.WagonRef;
import accessory.TrainItem;
import accessory.WagonInfo;
import app.railway.control.TrainRoute2;
import app.flow.path.RouteSequence;
import app.flow.path.SingleBlock;
import app.flow.path.BlockList;
import app.flow.path.StationSet;
import app.railway.control.DirectedElement;
import app.railway.control.TransitionRules;
import app.railway.control.RouteLink;
import app.railway.control.TrackRoute;
import app.railway.control.PendingAction;
import app.railway.control.PortTable;
import app.railway.control.Connection;
import app.railway.control.LengthLimits;
import app.railway.control.StateLength;
import app.railway.control.ItemProperty;
import app.railway.control.PropertyKey2;
import app.railway.control.PropertyKey;
import app.railway.control.StationProperty;
import app.railway.control.TrainProperty;
import app.railway.control.WagonProperty;
import app.railway.control.SignalProperty;
import app.railway.control.AccessoryProperty;
import app.railway.control.Attribute;
import app.railway.control.BlockProperty;
import app.railway.control.CarProperty;
import app.railway.control.ItemProperty2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.ElementAttribute;
import app.railway.control.SegmentProperty;
import app.railway.control.LayoutProperty;
import app.control.Property;
import app.util.IntValued;
import app.railway.control.Connection2;
import app.railway.control.BlockPosition;
import app.railway.control.StationBlock;
import app.railway.control.RelayState2;
import app.railway.control.TaskLink;
import app.railway.control.TrainType;
import app.railway.control.ValueLimits;
import app.railway.control.Car;
import app.railway.control.MassSimulation;
import app.railway.control.PinGroup;
import app.railway.control.OutputValue;
import app.railway.control.LaneSpeeds;
import app.railway.control.SpeedPoint;
import app.railway.control.Platform2;
import app.railway.control.CarRoute;
import train.net.protocol.Protocol;
import app.railway.control.CarTarget;
import app.railway.control.LocationRef;
import app.railway.control.Scale;
import app.railway.control.TrainSpeeds;
import app.railway.control.BlockResolver;
import app.railway.control.SpeedMeasurementType;
import app.railway.control.FeedbackDuo;
import app.railway.control.DeviceInfo;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.railway.control.TrackPosition;
import app.railway.control.TimedValue;
import app.railway.control.ConfigurationCommand;
import app.railway.control.TimeConfig;
import app.flow.path.RouteMessage;
import app.railway.control.Position;
import accessory.CarList;
import accessory.CarPosition;
import app.railway.control.Occupancy2;
import app.railway.control.Span;
import app.io.FileEntry;
import app.railway.control.BlockReservation;
import app.railway.control.SpanSet;
import app.railway.control.TrackItemSet;

/**
 * Writes data to a packet
 *
 */
public final class ItemWriter extends PacketWriter {
    /**
     * Shared by every instance; writeItem logs a warning through it for an item that does not fit
     * its category, and writeValue logs a severe entry when no writer is registered for a type.
     */
    private static Logger log = Logger.getLogger(ItemWriter.class.getName());

    /**
     * Writes a value of a registered type
     */
    interface ValueWriter {
        /**
         * Receives the value as a plain Object; writeValue picks the implementation by the
         * declared value type, so each implementation must accept values of the type it is
         * registered under.
         */
        void write(Object value);
    }

    /**
     * The loader that writeChange passes each non-null change value to, together with this writer;
     * getConnection exposes the same instance.
     */
    private final AbstractImageLoader<?> connection;

    /**
     * Cache from a name to the last value that writeChange wrote under it. isChanged compares new
     * values against it and getChanges turns its entries into image files; it only shrinks through
     * clearChanges.
     */
    private final Map<String, Object> changes;

    /**
     * When false, isChanged always answers false, so writeImage never sends image data and writes
     * only the location and a false flag.
     */
    private final boolean changedOnly;

    /**
     * Maps an exact value class to its writer; registerValueWriters fills it once and only
     * writeValue reads it.
     */
    private final Map<Class<?>, ValueWriter> valueWriters;

    public ItemWriter(int initialCapacity, AbstractImageLoader<?> connection, boolean changedOnly) {
        // The capacity only sizes the underlying buffer. Both maps are created before
        // registerValueWriters runs, because it fills valueWriters and builds each writer with a
        // reference to this instance.
        super(initialCapacity);

        this.connection = connection;
        this.changes = MapFactory.newHashMap();
        this.changedOnly = changedOnly;
        this.valueWriters = MapFactory.newHashMap();

        // Must stay after the valueWriters assignment; called earlier, it would find the map still
        // null.
        registerValueWriters();

    }

    private void writeColor(Color2 color) {
        // A colour is one fixed int of packed ARGB; opaque red, for example, is 0xFFFF0000.
        writeInt(color.getArgb());
    }

    private void writeChannelInfo(ChannelInfo channel) {
        writeVarInt(channel.getId());
        writeParam(channel.getKind());
        writeText(channel.getLabel());
        writeText(channel.getUnit());
        writeVarInt(channel.getDecimals());
        writeFloat(channel.getMinValue());
        writeFloat(channel.getMaxValue());
        writeFloat(channel.getOrigin());

        // Both counts are read once before their loops and written as the list lengths. A channel
        // with 2 values and no sub-channels writes 2, two floats, then 0.
        final int valueCount = channel.getValueCount(), subCount = channel.getSubChannelCount();
        writeVarInt(valueCount);
        for (int i = 0; i < valueCount; i++) {
            writeFloat(channel.getValue(i));
        }

        writeVarInt(subCount);
        for (int i = 0; i < subCount; i++) {
            // The sub-channels are colours (Source.readChannelInfo reads Color2 values).
            writeColor(channel.getSubChannel(i));
        }
    }

    private void writeChannelValue(ChannelValue value) {
        // A channel number as a varint, then its reading as a float; writeDeviceInfo writes one of
        // these for each channel.
        writeVarInt(value.getChannel());
        writeFloat(value.getValue());
    }

    private void writePositionOffset(PositionOffset offset) {
        writeParam(offset.getType());
        writeLength(offset.getFront());
        writeLength(offset.getRear());
    }

    private void writeDescriptorItem(Descriptor descriptor) {
        // Source.readTrainRoute (a node descriptor); the id is an ElementId.
        writeParam(descriptor.getType());
        writeElementId(descriptor.getId());
        writeVarInt(descriptor.getMajor());
        writeVarInt(descriptor.getMinor());
        writeText(descriptor.getName());
        writeText(descriptor.getDescription());
    }

    private void writeNodes(MessageCategory category, Collection<Node> items) {
        // A count, then each node through writeNode with the same category. A child can be a
        // turnout or table node that recurses further, and a null child writes the CLEAR_ALL
        // marker.
        writeVarInt(items.size());
        for (Node item : items) {
            writeNode(category, item);
        }
    }

    private void writeScheduled(ScheduledValue value) {
        writeParam(value.getKind());
        // The factor is a float (Source.readShuntConfig reads readFloat).
        writeFloat(value.getAmount());
    }

    private void writeFunctionEvent(FunctionEvent item) {
        // Name, then state, then the index as a fixed int through writeIntValue rather than a
        // varint.
        writeText(item.getName());
        writeParam(item.getState());
        writeIntValue(item.getIndex());
    }

    private void writeSetting(Setting value) {
        // The type is read once and used for both the type param and the payload choice, so the
        // payload always matches the written type.
        final ValueType type = value.getType();
        writeText(value.getName());
        writeParam(type);
        // BOOL writes a boolean, INTEGER a fixed int, FLOAT a float and STRING text. Any other
        // type writes no payload, so only the name and type mark such a setting.
        switch (type) {
        case BOOL:
            writeBoolean(value.asBoolean());
            break;
        case INTEGER:
            writeInt(value.asInt());
            break;
        case FLOAT:
            writeFloat(value.asFloat());
            break;
        case STRING:
            writeText(value.asString());
            break;
        default:
            break;

        }
    }

    private void writeName(StateValue item) {
        writeByte(0);
        writeString(item.name());
    }

    /**
     * Writes a named value preceded by a code for its type; 0 is written for null or an unsupported type
     * 
     * @param name
     *            name value to write
     * @param value
     *            value to write
     */
    private void writeProperty(String name, Object value) {
        // Type codes in use: 1 Byte, 2 Short, 3 Integer, 4 Long, 5 Float, 6 Double, 10 String, 20
        // Version. Each supported branch writes its code and payload and returns at once, so the
        // trailing writeByte only runs for code 0.
        writeText(name);
        byte type = 0;
        if (value != null) {
            // String and Version are tested before Number. A value of any other class, such as a
            // Boolean or a BigDecimal, passes every test and gets code 0 with no payload, the same
            // as null.
            if (value instanceof String) {
                type = 10;
                writeByte(type);
                writeText((String) value);
                return;
            } else if (value instanceof Version) {
                type = 20;
                writeByte(type);
                writeVersion((Version) value);
                return;
            }

            else if (value instanceof Number) {
                Number number = (Number) value;
                if (value instanceof Integer) {
                    type = 3;
                    writeByte(type);
                    writeInt(number.intValue());
                    return;

                } else if (value instanceof Long) {
                    type = 4;
                    writeByte(type);
                    writeLong(number.longValue());
                    return;

                } else if (value instanceof Float) {
                    type = 5;
                    writeByte(type);
                    writeFloat(number.floatValue());
                    return;

                } else if (value instanceof Double) {
                    type = 6;
                    writeByte(type);
                    writeDouble(number.doubleValue());
                    return;
                } else if (value instanceof Byte) {
                    type = 1;
                    writeByte(type);
                    writeByte(number.byteValue());
                    return;
                } else if (value instanceof Short) {
                    type = 2;
                    writeByte(type);
                    // A Short is widened to an int for writeUnsignedShort, unlike the ports in
                    // writeHostPort, which use writeShort.
                    writeUnsignedShort(number.shortValue());
                    return;

                }
            }
        }
        // Reached only for null and unsupported values; type is still 0 here because every
        // supported branch returned.
        writeByte(type);
    }

    private void writeProperties(Collection<Setting> items) {
        // A count, then each setting in the name, type and payload layout of writeSetting; an
        // empty collection writes only 0.
        final int size = items.size();
        writeVarInt(size);
        if (size > 0) {
            for (Setting item : items) {
                writeSetting(item);
            }
        }
    }

    private void registerValueWriters() {
        // Keys must be the exact classes that writeValue receives, because the lookup there is a
        // plain map get, and a subclass of a registered type finds no writer. Enum and Attribute2
        // types need no entry, because writeValue handles them before the lookup.
        valueWriters.put(Integer.class, new IntWriter(this));
        valueWriters.put(Float.class, new FloatHandler(this));
        valueWriters.put(Double.class, new DoubleHandler(this));
        valueWriters.put(Boolean.class, new BooleanConsumer(this));
        valueWriters.put(String.class, new StringSink(this));
        valueWriters.put(EnumBitSet.class, new EnumBitSetWriter(this));
        valueWriters.put(ElementId.class, new ElementIdWriter(this));
        valueWriters.put(HttpStatus.class, new HttpStatusWriter(this));
        valueWriters.put(ChainedPath.class, new ChainedPathWriter(this));
        valueWriters.put(InterfaceSlot.class, new InterfaceSlotSink(this));
        valueWriters.put(NodeList.class, new NodeListSink(this));
        valueWriters.put(ModuleGroup.class, new ModuleGroupSink(this));
        valueWriters.put(DeviceGroup.class, new DeviceGroupSink(this));

        valueWriters.put(Specifics.class, new SpecificsSink(this));
        valueWriters.put(LengthLimits.class, new LengthLimitsHandler(this));
        // This is the protocol-package decoder address, a different class from the railway-control
        // Address registered further down, so each needs its own key.
        valueWriters.put(train.net.protocol.Address.class, new ProtocolAddressSink(this));

        valueWriters.put(Configuration2.class, new ConfigurationWriter(this));
        valueWriters.put(ImageFile.class, new ImageFileWriter(this));

        valueWriters.put(BoosterLimits.class, new BoosterLimitsWriter(this));
        valueWriters.put(FeedbackOffsets.class, new FeedbackOffsetsWriter(this));
        valueWriters.put(SignalDelay.class, new SignalDelayWriter(this));
        valueWriters.put(Fuel.class, new FuelWriter(this));
        valueWriters.put(Maintenance.class, new MaintenanceWriter(this));
        valueWriters.put(StepPlan.class, new StepPlanHandler(this));
        valueWriters.put(SpeedProfile.class, new SpeedProfileHandler(this));
        valueWriters.put(IndexedTable.class, new IndexedTableHandler(this));
        valueWriters.put(BitVector.class, new BitVectorHandler(this));
        valueWriters.put(Address.class, new AddressHandler(this));
        valueWriters.put(DeviceList.class, new DeviceListSink(this));
        valueWriters.put(Address2.class, new Address2Handler(this));
        valueWriters.put(AddressChain.class, new AddressChainHandler(this));
        valueWriters.put(StateValue.class, new StateValueHandler(this));
        valueWriters.put(StateMapping.class, new StateMappingHandler(this));
        valueWriters.put(Mappings.class, new MappingsHandler(this));
        valueWriters.put(StatePair.class, new StatePairHandler(this));
        valueWriters.put(TurntableTrack.class, new TurntableTrackHandler(this));
        valueWriters.put(TrainRoute2.class, new TrainRoute2Handler(this));
        valueWriters.put(DelayTimes.class, new DelayTimesHandler(this));
        valueWriters.put(BlockStateSet.class, new BlockStateSetHandler(this));
        // The key decides which values this handler receives: FeedbackSet2 values are sent to
        // ResultHandler, whatever its name suggests.
        valueWriters.put(FeedbackSet2.class, new ResultHandler(this));
        valueWriters.put(SpeedLimits.class, new SpeedLimitsHandler(this));
        valueWriters.put(PortTable.class, new PortTableHandler(this));
        valueWriters.put(TrackRoute.class, new TrackRouteHandler(this));
        valueWriters.put(CarRoute2.class, new CarRoute2Handler(this));
        valueWriters.put(FeedbackSet.class, new FeedbackSetHandler(this));
        valueWriters.put(LaneSideInfo.class, new LaneSideInfoConsumer(this));
        valueWriters.put(BlockSideInfo.class, new BlockSideInfoConsumer(this));
        valueWriters.put(ItemFilter.class, new ItemFilterConsumer(this));
        valueWriters.put(PermissionSet.class, new PermissionSetConsumer(this));
        valueWriters.put(CrossingPoint.class, new CrossingPointConsumer(this));

        valueWriters.put(StationTrainTypes.class, new StationTrainTypesSink(this));

        valueWriters.put(ChangeChance.class, new ChangeChanceHandler(this));
        valueWriters.put(SignalChain.class, new SignalChainConsumer(this));

        valueWriters.put(RouteChain.class, new RouteChainSink(this));
        valueWriters.put(WaitingChance.class, new WaitingChanceSink(this));
        valueWriters.put(TrainConsist.class, new TrainConsistConsumer(this));
        valueWriters.put(FunctionSet.class, new FunctionSetConsumer(this));
        valueWriters.put(StationBlocks.class, new StationBlocksSink(this));
        valueWriters.put(IntersectionLanes.class, new IntersectionLanesSink(this));
        valueWriters.put(Scale.class, new DisplaySink(this));
        valueWriters.put(TrainSpeeds.class, new OutlineSink(this));

        valueWriters.put(SignalHandler.class, new SignalHandlerSink(this));
        valueWriters.put(ActionItems.class, new ActionItemsSink(this));
        valueWriters.put(SerialSettings.class, new SerialSettingsSink(this));
        valueWriters.put(HostPort.class, new HostPortSink(this));
    }

    /**
     * Writes a composed value
     * 
     * @param locoId
     *            identifier
     * @param value
     *            the type of index value to write
     */
    public void writeInterfaceSlotLink(int locoId, AccessoryState3 value) {
        // A fixed int id, then the state as a param. writeAddressChain uses the pair (0, NONE) as
        // its end marker, and writeAddress2 reuses this layout for each link.
        writeInteger(locoId);
        writeParam(value);
    }

    /**
     * Writes a host/port pair
     * 
     * @param value
     *            value to write
     */
    public void writeHostPort(HostPort value) {
        // Source.readHostPort: host, port as a short, path suffix.
        writeText(value.getHost());
        writeShort(value.getPort());
        writeText(value.getSuffix());
    }

    /**
     * Writes a service description consisting of a name, type and list of methods that it supports
     * 
     * @param item
     *            service information
     */
    public void writeServiceInfo(ServiceInfo item) {
        // Name and type, then a counted list of method names. The count and the loop use the same
        // collection, so they agree.
        writeText(item.getName());
        writeText(item.getType());
        Collection<String> methods = item.getMethods();
        writeVarInt(methods.size());
        for (String method : methods) {
            writeText(method);
        }
    }

    public void writePathSet(PathSet value) {
        // A count, then each path's type param followed by its chained path, written from the leaf
        // up to the end marker.
        writeVarInt(value.size());
        for (TypedPath item : value) {
            writeParam(item.getType());
            writeChainedPath(item.getPath());
        }
    }

    /**
     * Writes an interface device
     * 
     * @param value
     *            device to write
     */
    public void writeInterfaceItem(ControlInterface value) {
        // The fields in the order Source.readControlInterface reads them.
        writeText((String) value.getValue(Property.DESCRIPTION));
        // Every getValue result is cast to the type its write expects. ACTIVE, SWITCH_TIME and
        // TIMEOUT are unboxed from Boolean or Integer, so they must be set or a
        // NullPointerException is thrown.
        writeText((String) value.getValue(Property.COMMENT));
        writeElementId((ElementId) value.getValue(Property.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(Property.OPTIONS));
        writeBoolean((Boolean) value.getValue(Property.ACTIVE));
        writeParam(value.getType());
        writeEnumSet((EnumBitSet<?>) value.getValue(Property.CONTROL_TYPES));
        writeParam((IntValued<?>) value.getValue(Property.ACCESSORY_PROTOCOL));
        writeVarInt((Integer) value.getValue(Property.SWITCH_TIME));
        writeDelayTimes((DelayTimes) value.getValue(Property.FEEDBACK_DELAY));
        writeNodeList((NodeList) value.getValue(Property.NODES));
        writeModuleGroup((ModuleGroup) value.getValue(Property.DEVICE_DATA));
        writeImage((ImageFile) value.getValue(Property.IMAGE));
        writeInt((Integer) value.getValue(Property.TIMEOUT));
        // Only serial and network types carry connection settings.
        if (value.getType().isSerial()) {
            writeSerialSettings((SerialSettings) value.getValue(Property.SERIAL));
        } else if (value.getType().isNetwork()) {
            writeHostPort((HostPort) value.getValue(Property.NETWORK));
        }
        // Specifics and measurement devices follow whichever branch ran above. An interface type
        // that is neither serial nor network writes nothing between TIMEOUT and the specifics.
        writeSpecifics((Specifics) value.getValue(Property.SPECIFICS));
        writeDeviceList((DeviceList) value.getValue(Property.MEASUREMENT_DEVICES));
    }

    /**
     * Writes an interface
     * 
     * @param value
     *            value to write
     */
    public void writeInterfaceSlot(InterfaceSlot value) {
        // A null slot writes a single 0 and no type param. A present slot writes its number, then
        // its type.
        if (value == null) {
            writeVarInt(0);
        } else {
            writeVarInt(value.getSlot());
            writeParam(value.getType());
        }
    }

    public void writeSpecifics(Specifics value) {
        // The entries use the settings layout of writeProperties: a count, then a name, type and
        // typed payload for each.
        writeProperties(value.getEntries());
    }

    protected void writeDeviceInfo(app.device.model.DeviceInfo value) {
        // Source.readSpeedSteps: the format id, then the channel values.
        Collection<ChannelValue> values = value.getChannels();
        // The format id goes first as an ElementId, then the counted channel values in collection
        // order.
        writeElementId(value.getType());
        writeVarInt(values.size());
        for (ChannelValue item : values) {
            writeChannelValue(item);
        }
    }

    protected void writeModuleGroup(ModuleGroup value) {
        // Name, count, then each module descriptor in collection order; an empty group writes the
        // name and 0.
        Collection<ModuleDescriptor> modules = value.getModules();
        writeText(value.getName());
        writeVarInt(modules.size());
        for (ModuleDescriptor module : modules) {
            writeModuleDescriptor(module);
        }
    }

    protected void writeModuleDescriptor(ModuleDescriptor value) {
        // Source.readFunctionMap: the type id, the properties, the channels.
        Collection<String> names = value.getPropertyKeys();
        Collection<ChannelInfo> channels = value.getChannels();
        writeElementId(value.getType());
        writeVarInt(names.size());
        for (String name : names) {
            // Each property value goes through the type-coded writeProperty(String, Object), so a
            // value of an unsupported class still writes its name followed by code 0.
            writeProperty(name, value.getProperty(name));
        }
        writeVarInt(channels.size());
        for (ChannelInfo channel : channels) {
            writeChannelInfo(channel);
        }
    }

    public void writeDeviceGroup(DeviceGroup value) {
        // Name, count, then each device through writeDeviceInfo: its type id followed by its
        // counted channel values.
        Collection<app.device.model.DeviceInfo> devices = value.getDevices();
        writeText(value.getName());
        writeVarInt(devices.size());
        for (app.device.model.DeviceInfo device : devices) {
            writeDeviceInfo(device);
        }
    }

    protected void writeNodeList(NodeList value) {
        // A count from size(), then each descriptor as type, id, major, minor, name and
        // description.
        writeVarInt(value.size());
        for (Descriptor item : value) {
            writeDescriptorItem(item);
        }
    }

    public void writeActionItems(ActionItems value) {
        // The count comes from getItems() while the loop iterates the ActionItems itself. Both
        // must walk the same steps for the count to match the steps that follow.
        writeVarInt(value.getItems().size());
        for (IdentityKey item : value) {
            writeActionStep(item);
        }
    }

    /**
     * The fields in the order Source.readRollingStock reads them.
     */
    public void writeFeedback(RollingStock value) {
        // The casts assume each property holds the listed type. LENGTH is unboxed from Float and
        // must not be null; TYPE goes through writeParam as an IntValued.
        writeText((String) value.getValue(ItemProperty.DESCRIPTION));
        writeText((String) value.getValue(ItemProperty.COMMENT));
        writeElementId((ElementId) value.getValue(ItemProperty.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(ItemProperty.OPTIONS));
        writeInterfaceSlot((InterfaceSlot) value.getValue(ItemProperty.INTERFACE));
        writeAddress((Address) value.getValue(ItemProperty.ADDRESS));
        writeParam((IntValued<?>) value.getValue(ItemProperty.TYPE));
        writeFloat((Float) value.getValue(ItemProperty.LENGTH));
        writeDelayTimes((DelayTimes) value.getValue(ItemProperty.DELAY));
    }

    void writeTurntableTrack(TurntableTrack value) {
        // Source.readTurntableConnections: the step count, a count, then step and direction per
        // connection.
        ImmutableList2<Connection2> connections = value.getConnections();
        // The step count is written before the connection count. For example, a table of 24 steps
        // with two connections writes 24, 2, then a step and direction for each connection.
        writeVarInt(value.getSlotCount());
        writeVarInt(connections.size());
        for (Connection2 connection : connections) {
            writeVarInt(connection.getStep());
            writeParam(connection.getDirection());
        }
    }


    /**
     * Writes a crossing point; a missing point is written as no item at an unknown position
     * 
     * @param value
     *            value to write, may be null
     */
    public void writeCrossingPoint(CrossingPoint value) {
        // Both branches end by writing a length, so the record always ends with a float. NaN marks
        // the position of a missing point, and the name is written as null.
        float position;
        if (value != null) {
            writeNamedItem(value.getElement());
            position = value.getPosition();
        } else {
            writeNamedItem(null);
            position = Float.NaN;
        }
        writeLength(position);
    }

    public void writeDelayTimes(DelayTimes value) {
        // On time, then off time, each as a fixed int through writeIntValue.
        writeIntValue(value.getOnTime());
        writeIntValue(value.getOffTime());
    }

    public void writeElementId(ElementId value) {
        // Source.readId: a header (byte count, bit 7 = an index follows), the bytes, the index.
        long bits = value.getValue();
        // Counts the significant bytes by shifting right 8 bits at a time, unsigned, until nothing
        // is left. 0x1234 gives 2 and 0 gives 0. Any negative value gives 8, because its top bit
        // only clears after eight shifts.
        int size = 0;
        for (long rest = bits; rest != 0; rest >>>= 8) {
            size++;
        }
        // The header byte holds the byte count, plus 0x80 when an index follows. 0x1234 with an
        // index gives 0x82, without one 0x02.
        writeByte(value.hasIndex() ? size | 0x80 : size);
        // Passes the value and the counted size to writeBits, so only the significant bytes are
        // written.
        writeBits(bits, size);
        if (value.hasIndex()) {
            writeVarInt(value.getIndex());
        }
    }

    public void writeAddress(Address value) {
        // Walks the chain through getNext, writing only numbers above 0, then a 0 terminator. A
        // chain 3, 0, 7 writes 3, 7, 0, and a null address writes only the 0. Leaving out zero and
        // negative numbers keeps 0 free as the terminator.
        for (Address item = value; item != null; item = item.getNext()) {
            int number = item.getValue();
            if (number > 0) {
                writeVarInt(number);
            }
        }
        writeVarInt(0);
    }

    public void writeTrain(Segment value) {
        // The fields in the order Source.readSegment reads them.
        writeText((String) value.getValue(PropertyKey2.DESCRIPTION));
        // The casts assume each property's stored type. ACTIVE, LENGTH and MAX_SPEED are unboxed
        // and must be set, and TYPE is written by name only through writeNamedItem.
        writeText((String) value.getValue(PropertyKey2.COMMENT));
        writeElementId((ElementId) value.getValue(PropertyKey2.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(PropertyKey2.OPTIONS));
        writeBoolean((Boolean) value.getValue(PropertyKey2.ACTIVE));
        writeNamedItem((NamedItem) value.getValue(PropertyKey2.TYPE));
        writeFloat((Float) value.getValue(PropertyKey2.LENGTH));
        writeEnum((Enum<?>) value.getValue(PropertyKey2.GAUGE));
        writeEnum((Enum<?>) value.getValue(PropertyKey2.CABIN));
        writeFloat((Float) value.getValue(PropertyKey2.MAX_SPEED));
        writeFeedbackOffsets((FeedbackOffsets) value.getValue(PropertyKey2.FEEDBACK_OFFSETS));
        writeItemFilter((ItemFilter) value.getValue(PropertyKey2.PERMISSIONS));
        writeFunctionSet((FunctionSet) value.getValue(PropertyKey2.FUNCTIONS));
        writeTrainConsist((TrainConsist) value.getValue(PropertyKey2.COMPOSITION));
        writeSignalChain((SignalChain) value.getValue(PropertyKey2.ROUTES));
    }

    public void writeCarRoute(Platform value) {
        // The fields in the order Source.readPlatform reads them.
        writeText((String) value.getValue(PropertyKey.DESCRIPTION));
        // REPEAT_COUNT is unboxed from Integer into a fixed int, so it must be set. ITEMS must
        // hold a CarRoute2, written as a counted list of car route items.
        writeText((String) value.getValue(PropertyKey.COMMENT));
        writeElementId((ElementId) value.getValue(PropertyKey.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(PropertyKey.OPTIONS));
        writeBoolean((Boolean) value.getValue(PropertyKey.ACTIVE));
        writeInt((Integer) value.getValue(PropertyKey.REPEAT_COUNT));
        writeCarRoute2((CarRoute2) value.getValue(PropertyKey.ITEMS));
    }



    public void writeNamedItem(NamedItem value) {
        // Other items are referenced by name only. A null item passes null on to writeText, which
        // decides how the absence is encoded. Almost every reference to another item in this class
        // goes through here.
        writeText(value != null ? value.getName() : null);
    }


    public void writeBlock(Block value) {
        // The fields in the order Source.readBlock reads them.
        writeText((String) value.getValue(ElementAttribute.DESCRIPTION));
        // The casts assume each property's stored type. ACTIVE, LENGTH, MARGIN, SLOPE and
        // SHUNT_DISTANCE are unboxed and must be set. RELAY, BOOSTER and STATION are written by
        // name only.
        writeText((String) value.getValue(ElementAttribute.COMMENT));
        writeElementId((ElementId) value.getValue(ElementAttribute.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(ElementAttribute.OPTIONS));
        writeInterfaceSlot((InterfaceSlot) value.getValue(ElementAttribute.INTERFACE));
        writeAddress((Address) value.getValue(ElementAttribute.ADDRESS));
        writeEnum((Enum<?>) value.getValue(ElementAttribute.POLARITY));
        writeBoolean((Boolean) value.getValue(ElementAttribute.ACTIVE));
        writeEnum((Enum<?>) value.getValue(ElementAttribute.TYPE));
        writeEnum((Enum<?>) value.getValue(ElementAttribute.DIRECTION));
        writeEnum((Enum<?>) value.getValue(ElementAttribute.GAUGE));
        writeFloat((Float) value.getValue(ElementAttribute.LENGTH));
        writeFloat((Float) value.getValue(ElementAttribute.MARGIN));
        writeFloat((Float) value.getValue(ElementAttribute.SLOPE));
        writeNamedItem((NamedItem) value.getValue(ElementAttribute.RELAY));
        writeNamedItem((NamedItem) value.getValue(ElementAttribute.BOOSTER));
        writeNamedItem((NamedItem) value.getValue(ElementAttribute.STATION));
        // The crossing may be absent; writeCrossingPoint then writes a null name and a NaN
        // position.
        writeCrossingPoint((CrossingPoint) value.getValue(ElementAttribute.CROSSING));
        writeFeedbackSet((FeedbackSet) value.getValue(ElementAttribute.FEEDBACKS));
        // The previous and next sides share one layout, and each carries its own node tree written
        // with the BLOCK category.
        writeBlockSideInfo((BlockSideInfo) value.getValue(ElementAttribute.PREV_SIDE_INFO));
        writeBlockSideInfo((BlockSideInfo) value.getValue(ElementAttribute.NEXT_SIDE_INFO));
        writeFloat((Float) value.getValue(ElementAttribute.SHUNT_DISTANCE));
    }

    public void writeCarRouteItem(CarRoute value) {
        // Source.readCarRouteItem: the lane links, marker, order, car types and wait.
        ImmutableList2<TrackPosition2> entries = value.getEntries();
        // The entries are written as a count followed by a track name and mode for each, the same
        // layout as writeTrackPositionList.
        writeVarInt(entries.size());
        for (TrackPosition2 entry : entries) {
            writeTrackPosition(entry);
        }
        writeEnum(value.getGraph());
        writeEnum(value.getTiming());
        writeEnumSet(value.getRouteType());
        writeWaitingChance(value.getRouteInfo());
    }



    public void writeFeedbackOffsets(FeedbackOffsets value) {
        // Source.readFeedbackOffsets: a count, then type, front and rear per offset.
        final int size = value.size();
        // The count is taken from size() and the offsets by index, so get(i) must cover 0 to size
        // - 1.
        writeVarInt(size);
        for (int i = 0; i < size; i++) {
            PositionOffset offset = value.get(i);
            writeParam(offset.getType());
            writeFloat(offset.getFront());
            writeFloat(offset.getRear());
        }
    }


    public void writeLaneSideInfo(LaneSideInfo value) {
        // The fields in the order Source.readLaneSideInfo reads them.
        writeByte(value.getType().getCode());
        // After the type code byte come the width and both offsets as floats, the flag, and the
        // neighbour by name.
        writeFloat(value.getWidth());
        writeFloat(value.getOffsetA());
        writeFloat(value.getOffsetB());
        writeBoolean(value.isFlagged());
        writeNamedItem(value.getNeighbour());
        writeSpeedSteps(value.getOffsets());
        // The node tree comes last, with LANE as its category; a null node writes the CLEAR_ALL
        // marker.
        writeNode(MessageCategory.LANE, value.getNode());
    }

    public void writeSignalDelay(SignalDelay value) {
        // Forward delay, then backward delay, each a float through writeDelay.
        writeDelay(value.getForward());
        writeDelay(value.getBackward());
    }

    public void writeCarRoute2(CarRoute2 value) {
        // A count from size(), then each car route: its entries, graph, timing, route type and
        // waiting chance.
        writeVarInt(value.size());
        for (CarRoute item : value) {
            writeCarRouteItem(item);
        }
    }


    public void writeSpeedProfile(SpeedProfile value) {
        // Source.readSpeedProfile: a count (0 = no profile), then one float per step.
        int count = value != null ? value.length() : 0;
        // A null profile writes only 0, the same as a profile with no steps, and then nothing
        // follows.
        writeVarInt(count);
        for (int i = 0; i < count; i++) {
            writeFloat(value.speedAt(i));
        }
    }

    public void writeDirection(Direction value) {
        // One byte holding the direction's value, also used for consist elements and a
        // locomotive's initial direction.
        writeByte(value.getValue());
    }

    /**
     * Writes the routes of a chain followed by the index of the current route, or only the current route if the
     * chain is empty
     * 
     * @param value
     *            value to write
     */
    public void writeRouteChain(RouteChain value) {
        // Membership is tested by identity (==). If the primary route is not among the extras, the
        // index written is -1. For example, extras A, B, C with primary B write 3, A, B, C, 1.
        Platform current = value.getPrimary();
        Collection<Platform> routes = value.getExtras();
        int size = routes.size();
        writeVarInt(size);
        // With no extras, the primary alone follows the 0 and no index is written, so the layout
        // depends on the count.
        if (size == 0) {
            writeNamedItem(current);
            return;
        }
        int index = 0;
        int currentIndex = -1;
        for (Platform route : routes) {
            writeNamedItem(route);
            if (route == current) {
                currentIndex = index;
            }
            index++;
        }
        writeVarInt(currentIndex);
    }


    public void writeFeedbackSource(BlockResolver value) {
        // Source.readMeasurement (the measurement the model keeps, a BlockResolver): the
        // kind, then a device and channel, two feedbacks and the two sizes, or three feedbacks
        // and the two offsets.
        SpeedMeasurementType type = value.getPath();
        // Every kind writes its type first. A kind other than DEVICE, DUO or CENTER writes nothing
        // after it.
        writeParam(type);
        switch (type) {
        case DEVICE: {
            // The kind decides the cast, so a value whose path is DEVICE must be a DeviceInfo or a
            // ClassCastException is thrown; the same holds for DUO and CENTER.
            DeviceInfo device = (DeviceInfo) value;
            writeNamedItem(device.getDevice());
            writeInt(device.getAddress());
            return;
        }
        case DUO: {
            FeedbackDuo duo = (FeedbackDuo) value;
            writeNamedItem(duo.getFirst());
            writeNamedItem(duo.getSecond());
            writeFloat(duo.getWidth());
            writeFloat(duo.getHeight());
            return;
        }
        case CENTER: {
            CenterFeedback center = (CenterFeedback) value;
            writeNamedItem(center.getFirst());
            writeNamedItem(center.getSecond());
            writeNamedItem(center.getThird());
            writeFloat(center.getOffsetX());
            writeFloat(center.getOffsetY());
            return;
        }
        default:
            return;
        }
    }


    public void writeFeedbackSet(FeedbackSet value) {
        // Source.readFeedbackSet: a count, then feedback and position per entry.
        writeVarInt(value.size());
        // The count comes from size() and the entries from getItems(); both must describe the same
        // list for a reader to stay in step.
        for (BlockPosition entry : value.getItems()) {
            writeNamedItem(entry.getBlock());
            writeFloat(entry.getPosition());
        }
    }

    public void writeStation(Train value) {
        // The fields in the order Source.readTrain reads them.
        writeText((String) value.getValue(StationProperty.DESCRIPTION));
        // The casts assume each property's stored type. THRESHOLD is unboxed from Integer into a
        // fixed int, so it must be set.
        writeText((String) value.getValue(StationProperty.COMMENT));
        writeElementId((ElementId) value.getValue(StationProperty.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(StationProperty.OPTIONS));
        writeEnum((Enum<?>) value.getValue(StationProperty.TYPE));
        writeEnum((Enum<?>) value.getValue(StationProperty.SELECTION));
        writeInt((Integer) value.getValue(StationProperty.THRESHOLD));
        writeStationBlocks((StationBlocks) value.getValue(StationProperty.BLOCKS));
        writeStationTrainTypes((StationTrainTypes) value.getValue(StationProperty.TRAIN_TYPES));
    }




    public void writeStationBlocks(StationBlocks value) {
        // Source.readStationBlocks: a count, then each station block.
        writeVarInt(value.size());
        for (StationBlock block : value) {
            writeDirectedElement(block.getElement());
            // Tracks, shuttle and passenger counts each go through writeByte, so each must fit in
            // one byte.
            writeByte(block.getTracks());
            writeByte(block.getShuttle());
            writeByte(block.getPassengers());
            // Two flags share one byte: 1 for reserved and 2 for enabled. A block that is reserved
            // and enabled writes 3, one that is only enabled writes 2.
            writeByte((block.isReserved() ? 1 : 0) | (block.isEnabled() ? 2 : 0));
        }
    }

    public void writeTrainRoute(Vehicle value) {
        // The fields in the order Source.readVehicle reads them.
        writeText((String) value.getValue(TrainProperty.DESCRIPTION));
        // REPEAT_COUNT, RESERVATION_COUNT and RESERVED_START_COUNT are fixed ints unboxed from
        // Integer, so none of them may be null.
        writeText((String) value.getValue(TrainProperty.COMMENT));
        writeElementId((ElementId) value.getValue(TrainProperty.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(TrainProperty.OPTIONS));
        writeBoolean((Boolean) value.getValue(TrainProperty.ACTIVE));
        writeEnum((Enum<?>) value.getValue(TrainProperty.TYPE));
        writeInt((Integer) value.getValue(TrainProperty.REPEAT_COUNT));
        writeInt((Integer) value.getValue(TrainProperty.RESERVATION_COUNT));
        writeInt((Integer) value.getValue(TrainProperty.RESERVED_START_COUNT));
        writeEnum((Enum<?>) value.getValue(TrainProperty.DIRECTION_CHANGE));
        writeTrainRoute2((TrainRoute2) value.getValue(TrainProperty.ITEMS));
    }


    public void writeMappings(Mappings value) {
        // Source.readRelayMappings: a count, then per mapping its state and its relays with the
        // relay state.
        writeVarInt(value.size());
        // For each mapping, its state is written with its type, then its relay links.
        for (RelayState2 mapping : value) {
            writeStateValue(mapping.getState());
            // The relay count comes from the mapping's size() before its links are iterated; each
            // link writes a holder name and a target enum.
            writeVarInt(mapping.size());
            for (TaskLink link : mapping) {
                writeNamedItem(link.getHolder());
                writeEnum(link.getTarget());
            }
        }
    }

    public void writeWagon(Wagon value) {
        // The fields in the order Source.readWagon reads them.
        writeText((String) value.getValue(WagonProperty.DESCRIPTION));
        // The casts assume each property's stored type. ACTIVE, LENGTH and MAX_SPEED are unboxed
        // and must be set. TRAIN is written by name only.
        writeText((String) value.getValue(WagonProperty.COMMENT));
        writeElementId((ElementId) value.getValue(WagonProperty.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(WagonProperty.OPTIONS));
        writeInterfaceSlot((InterfaceSlot) value.getValue(WagonProperty.INTERFACE));
        writeAddress((Address) value.getValue(WagonProperty.ADDRESS));
        // The decoder address is the protocol-package Address, written with its protocol, number,
        // flag and protocol bits by writeDecoderAddress.
        writeDecoderAddress((train.net.protocol.Address) value.getValue(WagonProperty.DECODER));
        writeConfiguration((Configuration2) value.getValue(WagonProperty.CONFIGURATION));
        writeBoolean((Boolean) value.getValue(WagonProperty.ACTIVE));
        writeEnum((Enum<?>) value.getValue(WagonProperty.TYPE));
        writeFloat((Float) value.getValue(WagonProperty.LENGTH));
        writeEnum((Enum<?>) value.getValue(WagonProperty.GAUGE));
        writeEnum((Enum<?>) value.getValue(WagonProperty.CABIN));
        writeFloat((Float) value.getValue(WagonProperty.MAX_SPEED));
        writeFeedbackOffsets((FeedbackOffsets) value.getValue(WagonProperty.FEEDBACK_OFFSETS));
        writeItemFilter((ItemFilter) value.getValue(WagonProperty.PERMISSIONS));
        writeIndexedTable((IndexedTable) value.getValue(WagonProperty.FUNCTIONS_INFO));
        writeImage((ImageFile) value.getValue(WagonProperty.IMAGE));
        writeNamedItem((NamedItem) value.getValue(WagonProperty.TRAIN));
    }


    /**
     * Writes a list of block items
     * 
     * @param value
     *            value to write
     */
    public void writeBlockState(BlockStateSet value) {
        // Each entry is the block's name followed by its boolean state. An empty set writes only
        // 0.
        int size = value.size();
        writeVarInt(size);
        if (size > 0) {
            for (BlockState entry : value) {
                writeNamedItem(entry.getBlock());
                writeBoolean(entry.getState());
            }
        }
    }





    public void writeDecoderAddress(train.net.protocol.Address value) {
        // Source.readDecoderAddress (the model's decoder address): the protocol, the
        // number and the flag the protocol's factory takes, the flag marker, then the protocol
        // bits (Motorola type code; Selectrix 1 = SUSI, 2 = AD).
        Protocol protocol = value.getProtocol();
        writeEnum(protocol);
        // The number and the flag both go through writeCount, then hasFlag as a boolean. The flag
        // value is written even when hasFlag is false.
        writeCount(value.getNumber());
        writeCount(value.getFlag());
        writeBoolean(value.hasFlag());
        // info stays 0 for other protocols, and for an address whose class does not match its
        // protocol, so exactly one info byte is always written.
        int info = 0;
        switch (protocol) {
        case MOTOROLA:
            if (value instanceof MotorolaAddress) {
                info = ((MotorolaAddress) value).getType().getCode();
            }
            break;
        case SELECTRIX:
            if (value instanceof SelectrixAddress) {
                SelectrixAddress address = (SelectrixAddress) value;
                // SUSI sets bit 1 and AD sets bit 2; an address with both writes 3.
                info = (address.isSusi() ? 1 : 0) | (address.isAd() ? 2 : 0);
            }
            break;
        default:
            break;
        }
        writeByte(info);
    }

    public void writeIntersection(ControlState value) {
        // The fields in the order Source.readControlState reads them.
        writeText((String) value.getValue(SignalProperty.DESCRIPTION));
        // The casts assume each property's stored type. TRANSITION_TIME is unboxed from Integer
        // and must be set.
        writeText((String) value.getValue(SignalProperty.COMMENT));
        writeElementId((ElementId) value.getValue(SignalProperty.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(SignalProperty.OPTIONS));
        writeEnum((Enum<?>) value.getValue(SignalProperty.TYPE));
        writeIntersectionLanes((IntersectionLanes) value.getValue(SignalProperty.LANES));
        writeInt((Integer) value.getValue(SignalProperty.TRANSITION_TIME));
    }



    public void writeStationTrainTypes(StationTrainTypes value) {
        // Source.readTrainTypes: a count, then train type, wait and change chance.
        writeVarInt(value.size());
        // Each train type is written by name, then its waiting chance, then its change chance.
        for (TrainType type : value) {
            writeNamedItem(type.getTypeKey());
            writeWaitingChance(type.getMode());
            writeChangeChance(type.getFlags());
        }
    }

    public void writeChangeChance(ChangeChance value) {
        // Source.readChangeChance: the percentage as a byte, then the inverted flag.
        writeByte(value.getPercent());
        // The percent must fit in one byte, as writeByte takes it directly.
        writeBoolean(value.isInverted());
    }

    public void writeAccessory(Controller value) {
        // The fields in the order Source.readAccessory reads them: the common fields, the
        // accessory type, then the fields of that type.
        writeText((String) value.getValue(LayoutProperty.DESCRIPTION));
        // Common fields come first for every accessory. ADDRESS holds an AddressChain, so it is
        // written as a list of slot links ending in (0, NONE).
        writeText((String) value.getValue(LayoutProperty.COMMENT));
        writeElementId((ElementId) value.getValue(LayoutProperty.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(LayoutProperty.OPTIONS));
        writeInterfaceSlot((InterfaceSlot) value.getValue(LayoutProperty.INTERFACE));
        writeAddressChain((AddressChain) value.getValue(LayoutProperty.ADDRESS));
        writeParam((IntValued<?>) value.getValue(LayoutProperty.PROTOCOL));
        writeParam((IntValued<?>) value.getValue(LayoutProperty.OUTPUT_DEVICE));
        writeConfiguration((Configuration2) value.getValue(LayoutProperty.CONFIGURATION));
        writeInt((Integer) value.getValue(LayoutProperty.SWITCH_TIME));
        writeInt((Integer) value.getValue(LayoutProperty.STATE_DELAY));
        // The item type decides which group of fields follows; its value goes out as one byte
        // through writeByte.
        ItemType type = value.getItemType();
        writeByte(type.getValue());
        // A type not handled below writes nothing past the type byte.
        switch (type) {
        case TURNOUT:
            writeEnum((Enum<?>) value.getValue(LayoutProperty.TURNOUT_TYPE));
            writeLengthLimits((LengthLimits) value.getValue(LayoutProperty.LENGTH));
            writeEnum((Enum<?>) value.getValue(LayoutProperty.TURNOUT_SPEED_TYPE));
            writeStateValue((StateValue) value.getValue(LayoutProperty.INITIAL_STATE));
            writeStateMapping((StateMapping) value.getValue(LayoutProperty.STATE_MAPPING));
            writeBlockState((BlockStateSet) value.getValue(LayoutProperty.STATE_FEEDBACKS));
            // The occupancy feedbacks are written as a counted list of names through writeItems.
            writeItems(((FeedbackSet2) value.getValue(LayoutProperty.OCCUPANCY_FEEDBACKS)).getItems());
            writeMappings((Mappings) value.getValue(LayoutProperty.RELAY_MAPPINGS));
            break;
        case SIGNAL:
            writeEnum((Enum<?>) value.getValue(LayoutProperty.SIGNAL_TYPE));
            writeStateValue((StateValue) value.getValue(LayoutProperty.INITIAL_STATE));
            writeStateMapping((StateMapping) value.getValue(LayoutProperty.STATE_MAPPING));
            writeNamedItem((NamedItem) value.getValue(LayoutProperty.END_STATE_FEEDBACK));
            writeStatePair((StatePair) value.getValue(LayoutProperty.SIGNAL_DISPLAY));
            break;
        case DECOUPLER:
            writeEnum((Enum<?>) value.getValue(LayoutProperty.DECOUPLER_TYPE));
            writeStateMapping((StateMapping) value.getValue(LayoutProperty.STATE_MAPPING));
            break;
        case RELAY:
            writeEnum((Enum<?>) value.getValue(LayoutProperty.RELAY_TYPE));
            writeStateValue((StateValue) value.getValue(LayoutProperty.INITIAL_STATE));
            writeStateMapping((StateMapping) value.getValue(LayoutProperty.STATE_MAPPING));
            break;
        case LIGHT:
            writeEnum((Enum<?>) value.getValue(LayoutProperty.LIGHT_TYPE));
            writeEnum((Enum<?>) value.getValue(LayoutProperty.COLOR));
            writeStateValue((StateValue) value.getValue(LayoutProperty.INITIAL_STATE));
            writeParam((IntValued<?>) value.getValue(LayoutProperty.CONNECTED_STATE));
            break;
        case SOUND:
            writeEnum((Enum<?>) value.getValue(LayoutProperty.SOUND_TYPE));
            writeStateMapping((StateMapping) value.getValue(LayoutProperty.STATE_MAPPING));
            writeVarInt((Integer) value.getValue(LayoutProperty.DURATION));
            writeFloat((Float) value.getValue(LayoutProperty.VOLUME));
            writeFloat((Float) value.getValue(LayoutProperty.BALANCE));
            // The sound file is written as a location: its folder path, then its file name.
            writeLocation((Location) value.getValue(LayoutProperty.PATH));
            break;
        case CROSSING:
            writeEnum((Enum<?>) value.getValue(LayoutProperty.CROSSING_TYPE));
            writeLengthLimits((LengthLimits) value.getValue(LayoutProperty.LENGTH));
            writeStateValue((StateValue) value.getValue(LayoutProperty.INITIAL_STATE));
            writeStateMapping((StateMapping) value.getValue(LayoutProperty.STATE_MAPPING));
            writeVarInt((Integer) value.getValue(LayoutProperty.RESERVATION_LIMIT));
            break;
        case TURNTABLE:
            writeEnum((Enum<?>) value.getValue(LayoutProperty.TURNTABLE_DECODER));
            writeStateValue((StateValue) value.getValue(LayoutProperty.INITIAL_STATE));
            writeInt((Integer) value.getValue(LayoutProperty.STEP_DELAY));
            writeTurntableTrack((TurntableTrack) value.getValue(LayoutProperty.TURNTABLE_CONNECTIONS));
            writeNamedItem((NamedItem) value.getValue(LayoutProperty.END_STATE_FEEDBACK));
            break;
        case TRANSFER_TABLE:
            writeStateValue((StateValue) value.getValue(LayoutProperty.INITIAL_STATE));
            writeParam((IntValued<?>) value.getValue(LayoutProperty.CONNECTED_STATE));
            writePortTable((PortTable) value.getValue(LayoutProperty.TRANSFER_TABLE_CONNECTIONS));
            break;
        default:
            break;
        }
    }

    /**
     * The type is always first. OPERATOR recurses, so each nested condition carries its own type.
     * The fields follow in the order Source.readCondition reads them.
     */
    public void writeCondition(SignalHandler value) {
        // The category decides the concrete class cast in each case, so a value whose class does
        // not fit its category throws a ClassCastException.
        Category type = value.getCategory();
        writeParam(type);
        switch (type) {
        case OPERATOR: {
            BoolOperator operator = (BoolOperator) value;
            Collection<SignalHandler> conditions = operator.getOperands();
            writeParam(operator.getMode());
            writeVarInt(conditions.size());
            for (SignalHandler condition : conditions) {
                // The recursion depth equals the nesting depth of the operator tree, and each
                // operand writes its own category first.
                writeCondition(condition);
            }
            return;
        }
        case TIME: {
            Timestamp time = ((TimeCondition) value).getTime();
            // The day is written as its bit pattern, then the hour and the minute, all as varints.
            writeVarInt(time.getDay().getBits());
            writeVarInt(time.getHour());
            writeVarInt(time.getMinute());
            return;
        }
        case FEEDBACK: {
            Feedback feedback = (Feedback) value;
            Change state = feedback.getChange();
            writeNamedItem(feedback.getTarget());
            writeParam(state.getType());
            // The change value is written as a single byte after its type param.
            writeByte(state.getValue());
            return;
        }
        case TURNOUT:
        case SIGNAL:
        // Turnout, signal and relay conditions share one layout: the target name, then the full
        // state with its own type.
        case RELAY: {
            AccessoryTarget accessory = (AccessoryTarget) value;
            writeNamedItem(accessory.getTarget());
            writeStateValue(accessory.getState());
            return;
        }
        case BLOCK: {
            BlockController block = (BlockController) value;
            writeNamedItem(block.getTarget());
            writeNamedItem(block.getTrainType());
            writeNamedItem(block.getElement());
            writeParam(block.getMode());
            writeParam(block.getType());
            return;
        }
        case LANE: {
            CarLane lane = (CarLane) value;
            writeNamedItem(lane.getTarget());
            writeEnum(lane.getAction());
            writeNamedItem(lane.getElement());
            writeParam(lane.getMode());
            writeParam(lane.getType());
            return;
        }
        case FUEL: {
            FuelRouteFilter fuel = (FuelRouteFilter) value;
            writeNamedItem(fuel.getTarget());
            writeEnum(fuel.owner());
            // The fuel threshold is written as its percent in one byte.
            writeByte(fuel.threshold().getPercent());
            return;
        }
        // Other categories write only the category param.
        default:
            return;
        }
    }

    public void writeSpeedSteps(LaneSpeeds value) {
        // Source.readLaneSpeedSteps: a count, then position and speed per point.
        ImmutableList2<SpeedPoint> points = value.getPoints();
        // The count comes from the points list itself, so the count and the pairs after it always
        // agree.
        writeVarInt(points.size());
        for (SpeedPoint point : points) {
            writeFloat(point.getPosition());
            writeFloat(point.getMaxSpeed());
        }
    }

    public void writeWaitingChance(WaitingChance value) {
        // A disabled chance writes a single 0 byte. An enabled one writes its percent byte, then
        // the minimum and maximum seconds as floats. For example, enabled at 50 % with 10 to 30 s
        // writes 50, 10.0, 30.0.
        if (value.isEnabled()) {
            writeByte(value.getChancePercent());
            writeDelay(value.getMinSeconds());
            writeDelay(value.getMaxSeconds());
        } else {
            writeByte(0);
        }
    }

    public void setSubtype(MessageSubtype value) {
        // Despite the name, this writes the code byte at once, so it must be called at the place
        // in the stream where the subtype belongs.
        writeByte(value.getCode());
    }

    public void setCategory(MessageCategory value) {
        // Writes the category's code byte at once; writeNode uses it to tag each node with its
        // kind.
        writeByte(value.getCode());
    }

    /**
     * Writes a route node and the nodes that follow it
     * 
     * @param category
     *            category written for item nodes
     * @param node
     *            node to write, null writes a clear marker
     */
    public void writeNode(MessageCategory category, Node node) {
        // The node kind first, then the fields Source.readNode reads for it; turnout and table
        // nodes carry a counted list of child nodes, relay and crossing nodes one child node, a
        // null node is CLEAR_ALL.
        if (node == null) {
            // A null node, including the missing next node of a relay or crossing, ends that
            // branch with CLEAR_ALL. A node of any class not matched below writes nothing at all,
            // not even a category.
            setCategory(MessageCategory.CLEAR_ALL);
        } else if (node instanceof GroupNode) {
            // Group nodes are leaves: a category, the content name and the side, with no children.
            setCategory(MessageCategory.BLOCK);
            writeNamedItem(((GroupNode) node).getContent());
            writeParam(((GroupNode) node).getSide());
        } else if (node instanceof GroupSegment) {
            setCategory(MessageCategory.LANE);
            writeNamedItem(((GroupSegment) node).getContent());
            writeParam(((GroupSegment) node).getSide());
        } else if (node instanceof TurnoutNode) {
            TurnoutNode turnout = (TurnoutNode) node;
            setCategory(MessageCategory.ACCESSORY);
            writeParam(ItemType.TURNOUT);
            writeNamedItem(turnout.getObject());
            writeVarInt(turnout.getOffset());
            // Children are written as a counted list, each one recursing through writeNode with
            // the same category.
            writeNodes(category, turnout.getChildren());
        } else if (node instanceof BlockNode) {
            BlockNode relay = (BlockNode) node;
            setCategory(MessageCategory.ACCESSORY);
            writeParam(ItemType.RELAY);
            // The state is written without its type, because the RELAY param just before it
            // already gives the type.
            writeStateOf(ItemType.RELAY, relay.getBlockState());
            writeNamedItem(relay.getBlock());
            // The next node follows directly, without a count. The recursion ends at a null next
            // node or at a leaf.
            writeNode(category, relay.getNextNode());
        } else if (node instanceof CrossingNode) {
            CrossingNode crossing = (CrossingNode) node;
            setCategory(MessageCategory.ACCESSORY);
            writeParam(ItemType.CROSSING);
            writeStateOf(ItemType.CROSSING, crossing.getCrossing());
            writeNamedItem(crossing.getBus());
            writeNode(category, crossing.getNextNode());
        } else if (node instanceof TurntableNode || node instanceof TransferTableNode) {
            // Turntable and transfer table nodes share one layout and differ only in the item type
            // param written next.
            DirectedNode<?> table = (DirectedNode<?>) node;
            setCategory(MessageCategory.ACCESSORY);
            writeParam(node instanceof TurntableNode ? ItemType.TURNTABLE : ItemType.TRANSFER_TABLE);
            writeNamedItem(table.getObject());
            writeParam(table.getDirection());
            writeVarInt(table.getOffset());
            writeNodes(category, table.getChildren());
        }
    }

    /**
     * Writes an item of the given category, or logs a warning if the item does not belong to it
     * 
     * @param category
     *            category of the item
     * @param item
     *            item to write
     */
    public void writeItem(MessageCategory category, Attribute2<?, ?> item) {
        // message is set only on the mismatch paths. Every match writes the item and returns, so
        // the warning below is reached only when the item's class does not fit the category.
        String message;
        switch (category) {
        case LOCOMOTIVE:
            if (item instanceof Locomotive2) {
                writeLocomotive((Locomotive2) item);
                return;
            }
            message = " as a loc.";
            break;
        case CAR:
            if (item instanceof TrackBlock) {
                writeCar((TrackBlock) item);
                return;
            }
            message = " as a car.";
            break;
        case ACCESSORY:
            if (item instanceof Controller) {
                writeAccessory((Controller) item);
                return;
            }
            message = " as an accessory.";
            break;
        case FEEDBACK:
            if (item instanceof RollingStock) {
                writeFeedback((RollingStock) item);
                return;
            }
            message = " as a feedback.";
            break;
        case LANE:
            if (item instanceof Target) {
                writeLane((Target) item);
                return;
            }
            message = " as a lane.";
            break;
        case INTERSECTION:
            if (item instanceof ControlState) {
                writeIntersection((ControlState) item);
                return;
            }
            message = " as an intersection.";
            break;
        case BLOCK:
            if (item instanceof Block) {
                writeBlock((Block) item);
                return;
            }
            message = " as a block.";
            break;
        case STATION:
            if (item instanceof Train) {
                writeStation((Train) item);
                return;
            }
            message = " as a station.";
            break;
        case TRACK_ROUTE:
            if (item instanceof Block3) {
                writeTrackRoute((Block3) item);
                return;
            }
            message = " as a track route.";
            break;
        case WAGON:
            if (item instanceof Wagon) {
                writeWagon((Wagon) item);
                return;
            }
            message = " as a wagon.";
            break;
        case TRAIN:
            if (item instanceof Segment) {
                writeTrain((Segment) item);
                return;
            }
            message = " as a train.";
            break;
        case TRAIN_TYPE:
            if (item instanceof Vehicle2) {
                writeTrainType((Vehicle2) item);
                return;
            }
            message = " as a train type.";
            break;
        case TRAIN_ROUTE:
            if (item instanceof Vehicle) {
                writeTrainRoute((Vehicle) item);
                return;
            }
            message = " as a train route.";
            break;
        case CAR_ROUTE:
            if (item instanceof Platform) {
                writeCarRoute((Platform) item);
                return;
            }
            message = " as a car route.";
            break;
        case BOOSTER:
            if (item instanceof Block2) {
                writeBooster((Block2) item);
                return;
            }
            message = " as a booster.";
            break;
        case ACTION:
            if (item instanceof Route) {
                writeAction((Route) item);
                return;
            }
            message = " as an action item.";
            break;
        case INTERFACE:
            if (item instanceof ControlInterface) {
                writeInterfaceItem((ControlInterface) item);
                return;
            }
            message = " as an interface item.";
            break;
        // Categories without an item layout return quietly, writing and logging nothing.
        default:
            return;
        }
        // A mismatched item adds no bytes, so the stream holds only what the caller wrote before
        // this call.
        log.warning("Cannot write item '" + item.getName() + message);
    }

    public void writeAddress2(Address2 value) {
        // Reuses the slot-link layout: the number as a fixed int and the direction as the state
        // param.
        writeInterfaceSlotLink(value.getNumber(), value.getDirection());
    }



    public void writeOccupancyRules(Occupancy value) {
        // Source.readOccupancy: the kind; a car writes its name and the flag, a vehicle its
        // encoded location chain ended by 0.
        Occupancy.Kind kind = value.getKind();
        // The code byte always comes first. A value that is neither a CarTarget nor a LocationRef
        // writes only this byte.
        writeByte(kind.getCode());
        if (value instanceof CarTarget) {
            writeText(((CarTarget) value).getCarName());
            writeBoolean(((CarTarget) value).isIgnored());
        } else if (value instanceof LocationRef) {
            for (LocationRef ref = (LocationRef) value; ref != null; ref = ref.getNext()) {
                // Each link writes its encode() value as a fixed int, and the final 0 ends the
                // chain.
                writeInt(ref.encode());
            }
            writeInt(0);
        }
    }


    public void writeAddressChain(AddressChain value) {
        // Walks the chain through getNext, writing each address as a slot link, then writes the
        // end link (0, NONE). A null chain writes only the end link.
        for (AddressChain item = value; item != null; item = item.getNext()) {
            writeAddress2(item.getAddress());
        }
        writeInterfaceSlotLink(0, AccessoryState3.NONE);
    }


    public void writeFuel(Fuel value) {
        // Source.readFuel: start, period, level byte, measured flag.
        writeInt(value.getStart());
        // Start and period are fixed ints, the level is one byte and the measured flag a boolean.
        writeInt(value.getPeriod());
        writeByte(value.getLevel());
        writeBoolean(value.isMeasured());
    }


    public void writeLocomotive(Locomotive2 value) {
        // The fields in the order Source.readLocomotive reads them.
        writeText((String) value.getValue(LocomotiveProperty.DESCRIPTION));
        // The casts assume each property's stored type. ACTIVE, LENGTH, KICKSTART and both maximum
        // speeds are unboxed and must be set.
        writeText((String) value.getValue(LocomotiveProperty.COMMENT));
        writeElementId((ElementId) value.getValue(LocomotiveProperty.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(LocomotiveProperty.OPTIONS));
        writeInterfaceSlot((InterfaceSlot) value.getValue(LocomotiveProperty.INTERFACE));
        writeAddress((Address) value.getValue(LocomotiveProperty.ADDRESS));
        writeDecoderAddress((train.net.protocol.Address) value.getValue(LocomotiveProperty.DECODER));
        writeConfiguration((Configuration2) value.getValue(LocomotiveProperty.CONFIGURATION));
        writeEnum((Enum<?>) value.getValue(LocomotiveProperty.POLARITY));
        writeBoolean((Boolean) value.getValue(LocomotiveProperty.ACTIVE));
        writeEnum((Enum<?>) value.getValue(LocomotiveProperty.TYPE));
        writeFloat((Float) value.getValue(LocomotiveProperty.LENGTH));
        writeEnum((Enum<?>) value.getValue(LocomotiveProperty.GAUGE));
        writeEnum((Enum<?>) value.getValue(LocomotiveProperty.CABIN));
        writeSignalDelay((SignalDelay) value.getValue(LocomotiveProperty.DELAY));
        writeFeedbackOffsets((FeedbackOffsets) value.getValue(LocomotiveProperty.FEEDBACK_OFFSETS));
        // NOTE the model keeps no speed factor or start step (Locomotive2 lacks setSteps/getters):
        // 0 is written for both until it does.
        writeVarInt(0);
        writeIndexedTable((IndexedTable) value.getValue(LocomotiveProperty.FUNCTIONS_INFO));
        writeVarInt(0);
        // The initial direction comes from a getter, not the property map, and is written as one
        // byte.
        writeDirection(value.getInitialDirection());
        // KICKSTART is unboxed from Integer into a fixed int.
        writeInt((Integer) value.getValue(LocomotiveProperty.KICKSTART));
        // Acceleration is written before deceleration, each tagged by writeStepPlan.
        writeStepPlan((StepPlan) value.getValue(LocomotiveProperty.ACCELERATION));
        writeStepPlan((StepPlan) value.getValue(LocomotiveProperty.DECELERATION));
        // The forward profile is written before the backward one; a missing profile writes only 0.
        writeSpeedProfile((SpeedProfile) value.getValue(LocomotiveProperty.SPEED_INFO));
        writeSpeedProfile((SpeedProfile) value.getValue(LocomotiveProperty.SPEED_INFO_BACKWARDS));
        writeFloat((Float) value.getValue(LocomotiveProperty.MAX_SPEED));
        writeFloat((Float) value.getValue(LocomotiveProperty.MAX_SPEED_BACKWARDS));
        writeItemFilter((ItemFilter) value.getValue(LocomotiveProperty.PERMISSIONS));
        writeMaintenance((Maintenance) value.getValue(LocomotiveProperty.MAINTENANCE));
        writeFuel((Fuel) value.getValue(LocomotiveProperty.FUEL));
        writeImage((ImageFile) value.getValue(LocomotiveProperty.IMAGE));
        writeNamedItem((NamedItem) value.getValue(LocomotiveProperty.TRAIN));
    }

    public void writeBlockSideInfo(BlockSideInfo value) {
        // Source.readBlockSideInfo: the front feedback, the
        // trailing flag, exit and side feedbacks with their offsets, four signals, the state bits,
        // two distances, the side offsets, the speed limits and the node tree.
        writeNamedItem(value.getFrontBlock());
        // The trailing flag sits between the front block and the exit block, and each block is
        // followed by its offset float.
        writeBoolean(value.isTrailing());
        writeNamedItem(value.getExitBlock());
        writeFloat(value.getFrontOffset());
        writeNamedItem(value.getSideBlock());
        writeFloat(value.getBackOffset());
        writeNamedItem(value.getFrontSensor());
        writeNamedItem(value.getExitSensor());
        writeNamedItem(value.getSideSensor());
        writeNamedItem(value.getBackSensor());
        // The states are written as their bit mask in one byte.
        writeByte(value.getStates().getMask());
        writeFloat(value.getFrontDistance());
        writeFloat(value.getBackDistance());
        writeSideOffsets(value.getEntryInfo());
        writeSpeedLimits(value.getPlacement());
        // BLOCK is the category for the side's node tree, as LANE is for lanes.
        writeNode(MessageCategory.BLOCK, value.getNode());
    }

    /**
     * Writes the routes of a chain followed by the index of the current route, or only the current route if the
     * chain is empty
     * 
     * @param value
     *            value to write
     */
    public void writeSignalChain(SignalChain value) {
        // Source.readSignalChain: a count; none writes the primary route alone, otherwise the
        // routes and the index of the primary one.
        Vehicle current = value.getPrimary();
        // Same layout as writeRouteChain, with Vehicle routes matched by identity and -1 when the
        // primary is not among the extras. For example, extras A, B with primary A write 2, A, B,
        // 0.
        Collection<Vehicle> routes = value.getExtras();
        int size = routes.size();
        writeVarInt(size);
        if (size == 0) {
            writeNamedItem(current);
            return;
        }
        int index = 0;
        int currentIndex = -1;
        for (Vehicle route : routes) {
            writeNamedItem(route);
            if (route == current) {
                currentIndex = index;
            }
            index++;
        }
        writeVarInt(currentIndex);
    }

    public void writeSpeedLimits(SpeedLimits value) {
        // Source.readSpeedLimits: five floats in SpeedLimits.of order.
        writeFloat(value.getMaximum());
        // Each limit is a float, so all five are always present.
        writeFloat(value.getExpectedStop());
        writeFloat(value.getRestricted());
        writeFloat(value.getBrake());
        writeFloat(value.getShunt());
    }



    public void writeBoosterLimits(BoosterLimits value) {
        // Source.readBoosterLimits: a count, then per limit set its unit, minimum and levels.
        Collection<ValueLimits> limits = value.getLimits();
        // The outer count comes from getLimits(). Each limit then writes its type, minimum and a
        // counted list of levels.
        writeVarInt(limits.size());
        for (ValueLimits limit : limits) {
            writeParam(limit.getType());
            writeFloat(limit.getMinimum());
            writeVarInt(limit.size());
            // Levels are read by index up to limit.size(), the same number that was just written
            // as the count; each level writes its quality param and its value.
            for (int i = 0; i < limit.size(); i++) {
                writeParam(limit.get(i).getQuality());
                writeFloat(limit.get(i).getValue());
            }
        }
    }

    public void writeTrainType(Vehicle2 value) {
        // The fields in the order Source.readTrainTypeItem reads them.
        writeText((String) value.getValue(Attribute.DESCRIPTION));
        // The casts assume each property's stored type. ACTIVE, MAX_SPEED and RESERVATION_COUNT
        // are unboxed and must be set.
        writeText((String) value.getValue(Attribute.COMMENT));
        writeElementId((ElementId) value.getValue(Attribute.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(Attribute.OPTIONS));
        writeBoolean((Boolean) value.getValue(Attribute.ACTIVE));
        writeFloat((Float) value.getValue(Attribute.MAX_SPEED));
        writeInt((Integer) value.getValue(Attribute.RESERVATION_COUNT));
        writeItemFilter((ItemFilter) value.getValue(Attribute.PERMISSIONS));
    }



    public void writeTimeRange(TimeRange value) {
        // Start, then end, each as a long.
        writeLong(value.getStart());
        writeLong(value.getEnd());
    }




    /**
     * Writes the location of an image file and, if it changed, its data
     * 
     * @param value
     *            value to write
     */
    public void writeImage(ImageFile value) {
        // The location is always written, whether or not data follows it.
        Location location = value.getSource();
        writeLocation(location);
        // The location's key names the cache entry that isChanged and writeChange use for this
        // image.
        String key = location.getKey();
        Object data = value.getValue();
        // Data is written only when it is present and changed. With changedOnly true and nothing
        // cached, the first call writes true plus the data and caches it, and a second call with
        // equal data writes only false. With changedOnly false, only false is ever written.
        writeChange(key, data == null || !isChanged(key, data) ? null : data);
    }

    public void writeMaintenance(Maintenance value) {
        // Source.readMaintenance: a service mileage the model does not keep (0), then the period.
        writeInt(0);
        // The period is written as a fixed int from getValue().
        writeInt(value.getValue());
    }

    public void writeBooster(Block2 value) {
        // The fields in the order Source.readBooster reads them.
        writeText((String) value.getValue(AccessoryProperty.DESCRIPTION));
        // The casts assume each property's stored type. RELAY and FEEDBACK are written by name,
        // and LIMITS as counted limit sets.
        writeText((String) value.getValue(AccessoryProperty.COMMENT));
        writeElementId((ElementId) value.getValue(AccessoryProperty.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(AccessoryProperty.OPTIONS));
        writeInterfaceSlot((InterfaceSlot) value.getValue(AccessoryProperty.INTERFACE));
        writeAddress((Address) value.getValue(AccessoryProperty.ADDRESS));
        writeEnum((Enum<?>) value.getValue(AccessoryProperty.TYPE));
        writeNamedItem((NamedItem) value.getValue(AccessoryProperty.RELAY));
        writeNamedItem((NamedItem) value.getValue(AccessoryProperty.FEEDBACK));
        writeBoosterLimits((BoosterLimits) value.getValue(AccessoryProperty.LIMITS));
    }

    public void writeAction(Route value) {
        // The fields in the order Source.readAction reads them.
        writeText((String) value.getValue(BlockProperty.DESCRIPTION));
        // ACTIVE is unboxed and must be set. CONDITION must hold a SignalHandler, because
        // writeCondition calls getCategory on it at once.
        writeText((String) value.getValue(BlockProperty.COMMENT));
        writeElementId((ElementId) value.getValue(BlockProperty.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(BlockProperty.OPTIONS));
        writeBoolean((Boolean) value.getValue(BlockProperty.ACTIVE));
        writeCondition((SignalHandler) value.getValue(BlockProperty.CONDITION));
        writeActionItems((ActionItems) value.getValue(BlockProperty.ITEMS));
    }

    public void writeIndexedTable(IndexedTable value) {
        // Source.readFunctionsInfo: a count, then per index the function's name, display name,
        // reversed flag and index; an empty index writes no name.
        int count = value.lastIndex() + 1;
        // lastIndex() + 1 entries cover indices 0 to lastIndex, so a table whose lastIndex is -1
        // writes a count of 0. A gap writes a null name, a null display name, false and 0, which
        // keeps each position equal to its index.
        writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Car function = value.get(i);
            writeText(function != null ? function.getName() : null);
            writeText(function != null ? function.getDisplayName() : null);
            writeBoolean(function != null && function.isReversed());
            writeVarInt(function != null ? function.getIndex() : 0);
        }
    }

    public void writeStepPlan(StepPlan value) {
        // 1 tags a simulated plan (Source.readStepPlan: StepPlan.create(mass, step)), followed by
        // its mass and step. Any other plan, including null, is written as 0 alone.
        if (value instanceof MassSimulation) {
            // The instanceof test is false for null, so a missing plan takes the 0 branch.
            MassSimulation plan = (MassSimulation) value;
            writeByte(1);
            // The mass is a fixed int and the step a varint through writeCount.
            writeIntValue(plan.getMass());
            writeCount(plan.getStep());
        } else {
            writeByte(0);
        }
    }


    public void writeStateValue(StateValue value) {
        // The state's own item type goes first, then the state body from writeStateOf. writeNode
        // writes the body alone, because it writes the type itself.
        ItemType type = value.getType();
        writeParam(type);
        writeStateOf(type, value);
    }

    /**
     * The state without its type, as Source.readState(ItemType) reads it: a signal writes its
     * signal kind and then the aspect, lights and tables their int value, the others their enum.
     */
    private void writeStateOf(ItemType type, StateValue value) {
        // The item type passed in, not the state itself, selects the layout, so callers must pass
        // the type that matches the state.
        switch (type) {
        case SIGNAL: {
            // The signal kind is found by matching the aspect enum's declaring class against each
            // Signal's state class; the first match wins.
            Class<?> aspects = ((Enum<?>) value).getDeclaringClass();
            Signal kind = null;
            for (Signal signal : Signal.values()) {
                if (signal.getStateClass() == aspects) {
                    kind = signal;
                    break;
                }
            }
            // If no Signal has this state class, kind stays null and is passed to writeEnum as
            // null.
            writeEnum(kind);
            writeEnum((Enum<?>) value);
            break;
        }
        case LIGHT:
        case TURNTABLE:
        case TRANSFER_TABLE:
            // These three types carry a numeric state, written as a fixed int from getValue()
            // rather than as an enum.
            writeInt(value.getValue());
            break;
        default:
            // Every other type casts the state to Enum, so its state must be an enum constant.
            writeEnum((Enum<?>) value);
            break;
        }
    }

    public void writeBitVector(BitVector value) {
        // Source.readBitVector: a word count, then the words.
        int count = value != null ? value.wordCount() : 0;
        // A null vector writes 0 words, the same as an empty one; each word is a long.
        writeVarInt(count);
        for (int i = 0; i < count; i++) {
            writeLong(value.getWord(i));
        }
    }

    void writeStatePair(StatePair value) {
        // Current state, then expected state, each through writeParam.
        writeParam(value.getCurrent());
        writeParam(value.getExpected());
    }

    public void writePowerState(PowerState value) {
        // One byte holding the power state's value.
        writeByte(value.getValue());
    }

    public void writePowerReading(PowerReading value) {
        // EMPTY is matched by identity and writes a single 0 with no readings.
        if (value == PowerReading.EMPTY) {
            writeByte(0);
            return;
        }
        // number of measurements that follow
        writeByte(3);
        // Each reading is its unit followed by its float, always in the order voltage, current,
        // temperature.
        writeParam(MeasureUnit.VOLTAGE);
        writeFloat(value.getVoltage());
        writeParam(MeasureUnit.CURRENT);
        writeFloat(value.getCurrent());
        writeParam(MeasureUnit.TEMPERATURE);
        writeFloat(value.getTemperature());
    }

    public void writeReservation(Reservation value) {
        // Source.readReservation: the count, the flag bits (1 occupied, 2 control, 4 shunt), then
        // whether a state follows and the state.
        writeCount(value.getCount());
        // For example, a reservation that is occupied and shunting writes 1 | 4 = 5.
        writeByte((value.isOccupied() ? 1 : 0) | (value.isControl() ? 2 : 0) | (value.isShunt() ? 4 : 0));
        writeBoolean(value.hasState());
        // The state, when present, carries its own item type through writeStateValue.
        if (value.hasState()) {
            writeStateValue(value.getState());
        }
    }




    public void writeLane(Target value) {
        // The fields in the order Source.readLane reads them.
        writeText((String) value.getValue(SegmentProperty.DESCRIPTION));
        // The casts assume each property's stored type. ACTIVE, LENGTH, MAX_COUNT and WEIGHT are
        // unboxed and must be set; MAX_COUNT and WEIGHT are varints.
        writeText((String) value.getValue(SegmentProperty.COMMENT));
        writeElementId((ElementId) value.getValue(SegmentProperty.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(SegmentProperty.OPTIONS));
        writeInterfaceSlot((InterfaceSlot) value.getValue(SegmentProperty.INTERFACE));
        writeBoolean((Boolean) value.getValue(SegmentProperty.ACTIVE));
        writeParam((IntValued<?>) value.getValue(SegmentProperty.TYPE));
        writeFloat((Float) value.getValue(SegmentProperty.LENGTH));
        writeEnum((Enum<?>) value.getValue(SegmentProperty.DIRECTION));
        writeVarInt((Integer) value.getValue(SegmentProperty.MAX_COUNT));
        writeVarInt((Integer) value.getValue(SegmentProperty.WEIGHT));
        writeWaitingChance((WaitingChance) value.getValue(SegmentProperty.WAIT));
        writeFeedbackSet((FeedbackSet) value.getValue(SegmentProperty.FEEDBACKS));
        writeLaneSideInfo((LaneSideInfo) value.getValue(SegmentProperty.PREV_SIDE_INFO));
        writeLaneSideInfo((LaneSideInfo) value.getValue(SegmentProperty.NEXT_SIDE_INFO));
        // The speed comes from getSpeed(), not the property map, and ends the lane record.
        writeFloat(value.getSpeed());
    }

    public void writeStateMapping(StateMapping value) {
        // Context, a count, then for each pin group its profile state with type, a positive flag
        // and a counted list of pin values as varints. For example, one group with pins 2 and 5
        // writes 1, the state, the flag, 2, 2, 5.
        writeParam(value.getContext());
        writeVarInt(value.size());
        for (PinGroup entry : value.getStates()) {
            writeStateValue(entry.getProfile());
            writeBoolean(entry.isPositive());
            writeVarInt(entry.size());
            for (OutputValue output : entry.getPins()) {
                writeVarInt(output.getValue());
            }
        }
    }


    public void writeCar(TrackBlock value) {
        // The fields in the order Source.readCar reads them.
        writeText((String) value.getValue(CarProperty.DESCRIPTION));
        // The casts assume each property's stored type. ACTIVE, LENGTH, PROFILE and MAX_SPEED are
        // unboxed and must be set; PROFILE is a varint.
        writeText((String) value.getValue(CarProperty.COMMENT));
        writeElementId((ElementId) value.getValue(CarProperty.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(CarProperty.OPTIONS));
        writeInterfaceSlot((InterfaceSlot) value.getValue(CarProperty.INTERFACE));
        writeAddress((Address) value.getValue(CarProperty.ADDRESS));
        writeDecoderAddress((train.net.protocol.Address) value.getValue(CarProperty.DECODER));
        writeConfiguration((Configuration2) value.getValue(CarProperty.CONFIGURATION));
        writeBoolean((Boolean) value.getValue(CarProperty.ACTIVE));
        writeEnum((Enum<?>) value.getValue(CarProperty.TYPE));
        writeFloat((Float) value.getValue(CarProperty.LENGTH));
        writeVarInt((Integer) value.getValue(CarProperty.PROFILE));
        writeSignalDelay((SignalDelay) value.getValue(CarProperty.DELAY));
        writeFeedbackOffsets((FeedbackOffsets) value.getValue(CarProperty.FEEDBACK_OFFSETS));
        writeIndexedTable((IndexedTable) value.getValue(CarProperty.FUNCTIONS_INFO));
        writeStepPlan((StepPlan) value.getValue(CarProperty.ACCELERATION));
        writeStepPlan((StepPlan) value.getValue(CarProperty.DECELERATION));
        writeSpeedProfile((SpeedProfile) value.getValue(CarProperty.SPEED_INFO));
        writeFloat((Float) value.getValue(CarProperty.MAX_SPEED));
        // Cars use writePermissionSet where locomotives and trains use writeItemFilter; both write
        // a forbidden flag and a counted list of group and side pairs.
        writePermissionSet((PermissionSet) value.getValue(CarProperty.PERMISSIONS));
        writeMaintenance((Maintenance) value.getValue(CarProperty.MAINTENANCE));
        writeFuel((Fuel) value.getValue(CarProperty.FUEL));
        writeImage((ImageFile) value.getValue(CarProperty.IMAGE));
        // ROUTES must hold a RouteChain, whose primary and extras writeRouteChain reads.
        writeRouteChain((RouteChain) value.getValue(CarProperty.ROUTES));
    }


    public void writeTrackRoute(Block3 value) {
        // The fields in the order Source.readTrackRoute reads them.
        writeText((String) value.getValue(ItemProperty2.DESCRIPTION));
        // RHYTHM is unboxed from Integer into a fixed int. The activate and release feedbacks are
        // written by name.
        writeText((String) value.getValue(ItemProperty2.COMMENT));
        writeElementId((ElementId) value.getValue(ItemProperty2.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(ItemProperty2.OPTIONS));
        writeInt((Integer) value.getValue(ItemProperty2.RHYTHM));
        writeNamedItem((NamedItem) value.getValue(ItemProperty2.ACTIVATE_FEEDBACK));
        writeNamedItem((NamedItem) value.getValue(ItemProperty2.RELEASE_FEEDBACK));
        // ITEMS holds a TrackRoute, written as counted entries of accessory name, state and delay.
        writeTrackRouteSet((TrackRoute) value.getValue(ItemProperty2.ITEMS));
    }

    /**
     * The delay and the type always come first; then the fields in the order
     * Source.readActionItem reads them for that type.
     */
    public void writeActionStep(IdentityKey step) {
        // The id from getId() goes out first as a fixed int, then the type param; each case below
        // then writes the fields for that type.
        ActionType type = step.getType();
        writeIntValue(step.getId());
        writeParam(type);
        switch (type) {
        case TURNOUT_STATE:
        case SIGNAL_STATE:
        case DECOUPLER_STATE:
        case RELAY_STATE:
        case LIGHT_STATE:
        case SOUND_STATE:
        case CROSSING_STATE:
            // For the accessory types, the target and state are written only when the step is an
            // IndexedAccessory. Any other step of these types writes just the id and the type.
            if (step instanceof IndexedAccessory) {
                IndexedAccessory accessoryStep = (IndexedAccessory) step;
                writeNamedItem(accessoryStep.getTarget());
                writeStateValue(accessoryStep.getAccessoryState());
            }
            return;
        case TRAIN_FUNCTION:
        case LOCOMOTIVE_FUNCTION:
        case WAGON_FUNCTION:
        case CAR_FUNCTION: {
            // The cases from here cast without a check, so a step whose class does not fit its
            // type throws a ClassCastException.
            DetailedSegment<?> functionStep = (DetailedSegment<?>) step;
            writeNamedItem(functionStep.getTarget());
            writeFunctionEvent(functionStep.getDetail());
            return;
        }
        case TRAIN_SHUNT:
        case LOCOMOTIVE_SHUNT:
        case WAGON_SHUNT:
        case CAR_SHUNT: {
            PlacedItem<?> shuntStep = (PlacedItem<?>) step;
            writeNamedItem(shuntStep.getTarget());
            writeScheduled(shuntStep.getPosition());
            return;
        }
        case TRAIN_ROUTE: {
            TrainRoute trainRouteStep = (TrainRoute) step;
            writeNamedItem(trainRouteStep.getTarget());
            writeNamedItem(trainRouteStep.getConditions());
            writeNamedItem(trainRouteStep.getLinked());
            writeParam(trainRouteStep.getKind());
            return;
        }
        case CAR_ROUTE: {
            CarRouteItem carRouteStep = (CarRouteItem) step;
            writeNamedItem(carRouteStep.getTarget());
            writeNamedItem(carRouteStep.getLinked());
            writeParam(carRouteStep.getKind());
            return;
        }
        case TRAIN_PERMISSION:
        case CAR_PERMISSION: {
            BaseFeedback<?, ?> permissionStep = (BaseFeedback<?, ?>) step;
            writeNamedItem(permissionStep.getTarget());
            writeNamedItem(permissionStep.getGroup());
            writeParam(permissionStep.getKind());
            return;
        }
        case LANE_SPEED: {
            LaneSpeedItem speedStep = (LaneSpeedItem) step;
            writeNamedItem(speedStep.getTarget());
            // The lane speed is written as a float taken from the step's lock value.
            writeFloat(speedStep.getLock().getValue());
            return;
        }
        case BLOCK_ACTIVE:
        case LANE_ACTIVE: {
            StatefulItem<?> activationStep = (StatefulItem<?>) step;
            writeNamedItem(activationStep.getTarget());
            // Activation is written as the boolean isActive() of the step's state.
            writeBoolean(activationStep.getState().isActive());
            return;
        }
        case INTERSECTION_STATE: {
            IntersectionStateSegment intersectionStep = (IntersectionStateSegment) step;
            writeNamedItem(intersectionStep.getTarget());
            writeParam(intersectionStep.getState());
            return;
        }
        case SYSTEM:
            // A system step writes only its handler after the id and the type.
            writeParam(((Request) step).getHandler());
            return;
        // Unlisted types write only the id and the type.
        default:
            return;
        }
    }

    public void writeTrackPosition(TrackPosition2 value) {
        // Track name, then mode; car route items and writeTrackPositionList use this layout for
        // each entry.
        writeNamedItem(value.getTrack());
        writeParam(value.getMode());
    }




    public void writeHttpStatus(HttpStatus value) {
        // Source.readStatusMessage: the code as a byte, then the message.
        writeByte(value.getCode());
        writeText(value.getMessage());
    }

    /**
     * Writes a value of the given type with the writer registered for it
     * 
     * @param type
     *            type of the value
     * @param value
     *            value to write
     */
    public void writeValue(Class<?> type, Object value) {
        // Enum and Attribute2 types are handled before the table, so any enum goes through
        // writeEnum and any item is written by name only.
        if (Enum.class.isAssignableFrom(type)) {
            writeEnum((Enum<?>) value);
        } else if (Attribute2.class.isAssignableFrom(type)) {
            writeNamedItem((Attribute2<?, ?>) value);
        } else {
            // The lookup uses the exact class, so a declared type that is only a subclass of a
            // registered class gets no writer.
            ValueWriter writer = valueWriters.get(type);
            if (writer != null) {
                writer.write(value);
            } else {
                // When no writer exists, nothing is written for the value and only the severe log
                // entry records it.
                log.severe("Cannot write change value");
            }
        }
    }

    /**
     * A property change: the property as an enum, then its value written by the property's value
     * type; Source reads it with readEnum(Class) and readChange(property).
     */
    public void writeProperty(Typed property, Object value) {
        // The property must be an enum. Its getValueType() decides how writeValue writes the
        // value; an Integer-typed property, for example, goes through the writer registered for
        // Integer.
        writeEnum((Enum<?>) property);
        writeValue(property.getValueType(), value);
    }


    public void writeSerialPortInfo(PortInfo value) {
        // Type, then name, description, address and serial number as texts, then the USB flag.
        writeParam(value.getType());
        writeText(value.getName());
        writeText(value.getDescription());
        writeText(value.getAddress());
        writeText(value.getSerialNumber());
        writeBoolean(value.isUsb());
    }

    public void writeSerialSettings(SerialSettings value) {
        // Port name and type come first. The baud rate code is a fixed int, and data bits, stop
        // bits, parity and flow control are one code byte each.
        writeText(value.getPortName());
        writeParam(value.getType());
        writeInt(value.getBaudRate().getCode());
        writeByte(value.getDataBits().getCode());
        writeByte(value.getStopBits().getCode());
        writeByte(value.getParity().getCode());
        writeByte(value.getFlowControl().getCode());
    }

    /**
     * Tells whether a value has to be written as a change: only when writing changes and the value differs from the
     * one cached under the name
     * 
     * @param name
     *            name of the value
     * @param value
     *            value to check, not null
     * @return whether the value is written
     */
    public boolean isChanged(String name, Object value) {
        // For a name with nothing cached, the map gives null, equals returns false and the value
        // counts as changed.
        return changedOnly && !value.equals(changes.get(name));
    }

    public void writeLength(float value) {
        // A length is a plain float; writeCrossingPoint passes NaN here for an unknown position.
        writeFloat(value);
    }

    /**
     * Writes the name of the interface, or null if there is none
     * 
     * @param value
     *            value to write
     */
    public void writeInterfaceNameOf(ControlInterface value) {
        // Only the interface's name is written, so it refers to the interface the same way
        // writeNamedItem refers to items.
        writeText(value != null ? value.getName() : null);
    }


    /**
     * Writes a value item
     * 
     * @param name
     *            name to change
     * @param value
     *            value to change
     */
    public void writeChange(String name, Object value) {
        // The boolean comes first, so whether data follows is known before it starts. A null value
        // writes only false and leaves the cache unchanged.
        if (value != null) {
            writeBoolean(true);
            // The loader receives this writer and the value. The cache is updated only after the
            // call returns, so if it throws, the previous cached value stays in place.
            this.connection.writeBuffer(this, value);
            // Caching the value lets later isChanged calls on the same name skip equal data.
            this.changes.put(name, value);
        } else {
            writeBoolean(false);
        }
    }

    /**
     * Writes the names of a collection of items
     * 
     * @param items
     *            items to write
     */
    public void writeItems(Collection<? extends Attribute2<?, ?>> items) {
        final int size = items.size();
        // A count, then each item's name; an empty collection writes only 0.
        writeVarInt(size);
        if (size > 0) {
            for (Attribute2<?, ?> item : items) {
                writeNamedItem(item);
            }
        }
    }

    public void writeSpeed(float value) {
        // A speed is a plain float.
        writeFloat(value);
    }

    /**
     * Writes a track and track position pair
     * 
     * @param items
     *            items to write
     */
    public void writeTrackPositionList(Collection<TrackPosition2> items) {
        // A count, then the track name and mode of each position.
        writeVarInt(items.size());
        for (TrackPosition2 item : items) {
            writeTrackPosition(item);
        }

    }

    public void writeDelay(float value) {
        // A delay is a plain float; signal delays and waiting times use it.
        writeFloat(value);
    }

    /**
     * Clears the cached changes
     * 
     */
    public void clearChanges() {
        // After clearing, every value counts as changed again at its next isChanged check while
        // changedOnly is set.
        changes.clear();
    }

    /**
     * Writes an integer value
     * 
     * @param value
     *            value to write
     */
    public void writeInteger(int value) {
        // A fixed-size int, unlike writeCount and writeLevel, which write varints.
        writeInt(value);
    }

    /**
     * Gets the cached changes as image files
     */
    public ImmutableList2<ImageFile> getChanges() {
        ImmutableList2<ImageFile> ret;
        // An empty cache gives the shared empty list without building an array.
        if (changes.isEmpty()) {
            ret = ImmutableList2.empty();
        } else {
            ImageFile[] data = new ImageFile[changes.size()];
            int index = 0;
            for (Map.Entry<String, Object> item : changes.entrySet()) {
                // Each cached name becomes a location through Location.ofName, and its cached
                // value becomes the image's data.
                final Location keyFile = Location.ofName(item.getKey());
                ImageFile image = ImageFile.create(keyFile, item.getValue());
                data[index++] = image;
            }
            // index ends equal to the array length, so the copy covers the whole array.
            ret = ImmutableList2.copyOfRange(data, 0, index);
        }
        return ret;
    }

    /**
     * Writes a counter
     * 
     * @param value
     *            value to write
     */
    public void writeCount(int value) {
        // A counter is a varint; the decoder address and step plans use it for their small
        // numbers.
        writeVarInt(value);
    }

    /**
     * Gets the connection used to write change values
     * 
     * @return the connection
     */
    public AbstractImageLoader<?> getConnection() {
        return connection;
    }

    /**
     * Writes a level
     * 
     * @param value
     *            value to write
     */
    public void writeLevel(int value) {
        // A level is a varint.
        writeVarInt(value);
    }

    /**
     * Creates a message from the data written so far
     * 
     * @return message
     */
    public Message createEncoder() {
        // Wraps the bytes written so far, as returned by toByteArray, in a Message.
        return new Message(this.toByteArray());
    }

    /**
     * Writes an integer value
     * 
     * @param value
     *            value to write
     */
    public void writeIntValue(int value) {
        // A fixed-size int, as used for delay times, function indices and plan masses.
        writeInt(value);
    }

    /** Source.readMeasureUnit: the scale factor. */
    public void writeScale(Scale value) {
        writeFloat(value.getFactor());
    }

    /** Source.readTransform: the six speeds in TrainSpeeds.of order. */
    public void writeTrainSpeeds(TrainSpeeds value) {
        writeFloat(value.max());
        writeFloat(value.expectedStop());
        writeFloat(value.restricted());
        writeFloat(value.brake());
        writeFloat(value.station());
        writeFloat(value.shunt());
    }

    // Value writers the decoder (Source) reads back with its reader of the same value kind; each
    // writes the fields in the reader's order.

    /** Source.readItemFilter: the forbidden flag, a count, then block and side per entry. */
    public void writeItemFilter(ItemFilter value) {
        writeBoolean(value.isForbidden());
        writeVarInt(value.size());
        for (ColorChoice choice : value) {
            writeNamedItem(choice.getGroup());
            writeParam(choice.getSide());
        }
    }

    /** Source.readPermissionSet: the forbidden flag, a count, then lane and side per entry. */
    public void writePermissionSet(PermissionSet value) {
        writeBoolean(value.isForbidden());
        writeVarInt(value.size());
        for (TrackPermission permission : value) {
            writeNamedItem(permission.getGroup());
            writeParam(permission.getSide());
        }
    }

    /** Source.readIntersectionLanes: a count, then lane and side per entry. */
    public void writeIntersectionLanes(IntersectionLanes value) {
        writeVarInt(value.size());
        for (Intersection lane : value.getLanes()) {
            writeNamedItem(lane.getLane());
            writeParam(lane.getSide());
        }
    }

    /** Source.readMeasurementDevices: a count, then kind, name and channel per device. */
    public void writeDeviceList(DeviceList value) {
        writeVarInt(value.size());
        for (DeviceEntry device : value) {
            writeParam(device.getKind());
            writeText(device.getName());
            writeInt(device.getAddress());
        }
    }

    /** Source.readConfiguration: a count, then order, value, type and label per entry. */
    public void writeConfiguration(Configuration2 value) {
        writeVarInt(value.size());
        for (ItemKey key : value) {
            writeVarInt(key.getOrder());
            writeShort(key.getIndex());
            writeParam(key.getType());
            writeText(key.getLabel());
        }
    }

    /** Source.readFunctionSet: a count, then function name, action and duration per entry. */
    public void writeFunctionSet(FunctionSet value) {
        // The function is referenced by name through getFunction(); the action is an enum and the
        // duration a fixed int.
        ImmutableList2<FunctionEntry> entries = value.getEntries();
        writeVarInt(entries.size());
        for (FunctionEntry entry : entries) {
            writeText(entry.getFunction().getName());
            writeEnum(entry.getAction());
            writeInt(entry.getDuration());
        }
    }

    /**
     * Source.readTrainConsist: a count, then per element its kind code and direction; a
     * locomotive adds its name and whether it leads, a wagon its name, a gap its length and two
     * flags.
     */
    public void writeTrainConsist(TrainConsist value) {
        // The element count comes from getElements(), and each element writes its kind code and
        // direction before its own fields.
        ImmutableList2<WagonInfo> elements = value.getElements();
        LocomotiveItem lead = value.getLead();
        writeVarInt(elements.size());
        for (WagonInfo element : elements) {
            accessory.Category type = element.getType();
            writeByte(type.getCode());
            writeDirection(element.getDirection());
            if (element instanceof LocomotiveItem) {
                writeNamedItem(((LocomotiveItem) element).getEngine());
                // The lead flag compares by identity, so only the element returned by getLead() is
                // marked true.
                writeBoolean(element == lead);
            } else if (element instanceof WagonRef) {
                writeNamedItem(((WagonRef) element).getVehicle());
            } else {
                // Any element that is neither a LocomotiveItem nor a WagonRef is cast to TrainItem
                // and written as a gap with its length and two flags.
                TrainItem gap = (TrainItem) element;
                writeFloat(gap.getLength());
                writeBoolean(gap.isControl());
                writeBoolean(gap.isDetected());
            }
        }
    }

    /** Source.readDirectionChange: a count, then each route item. */
    public void writeTrainRoute2(TrainRoute2 value) {
        // A count from size(), then each route item with its target kind byte first.
        writeVarInt(value.size());
        for (RouteItem item : value) {
            writeTrainRouteItem(item);
        }
    }

    /**
     * Source.readTrainRouteItem: the target kind (0 one block, 1 blocks, 2 station) and target,
     * then marker, order, flags, wait and function changes.
     */
    public void writeTrainRouteItem(RouteItem value) {
        RouteSequence route = value.getRoute();
        if (route instanceof SingleBlock) {
            writeByte(0);
            writeDirectedElement(((SingleBlock) route).getBlock());
        } else if (route instanceof BlockList) {
            writeByte(1);
            // A block list writes a count, then each block with its direction.
            ImmutableList2<DirectedElement> blocks = ((BlockList) route).getBlockList();
            writeVarInt(blocks.size());
            for (DirectedElement block : blocks) {
                writeDirectedElement(block);
            }
        } else {
            // Any route that is neither a SingleBlock nor a BlockList is cast to StationSet and
            // written by its station's name.
            writeByte(2);
            writeNamedItem(((StationSet) route).getStation());
        }
        writeEnum(value.getGraph());
        writeEnum(value.getOrder());
        writeEnumSet(value.getTypeFilter());
        writeWaitingChance(value.getOptions());
        writeTransitionRules(value.getAlignment());
    }

    /** Source.readTrackRouteEntry: block and side. */
    public void writeDirectedElement(DirectedElement value) {
        writeNamedItem(value.getElement());
        writeParam(value.getDirection());
    }

    /** Source.readFunctionChanges: the enter, wait and leave rules. */
    public void writeTransitionRules(TransitionRules value) {
        // The three rule lists are written in a fixed order, each with its own count.
        writeRouteLinks(value.getEnterRules());
        writeRouteLinks(value.getWaitRules());
        writeRouteLinks(value.getLeaveRules());
    }

    /** Source.readFunctionRanges: a count, then function name, state, delay and priority. */
    private void writeRouteLinks(ImmutableList2<RouteLink> links) {
        // Delay and priority are fixed ints, written after the source function name and the target
        // param.
        writeVarInt(links.size());
        for (RouteLink link : links) {
            writeText(link.getSource().getName());
            writeParam(link.getTarget());
            writeInt(link.getDelay());
            writeInt(link.getPriority());
        }
    }

    /** Source.readAccessoryStateItems: a count, then accessory name, state and delay. */
    public void writeTrackRouteSet(TrackRoute value) {
        // Each entry writes the track's name, its state with type, then the delay as a fixed int.
        writeVarInt(value.size());
        for (PendingAction item : value) {
            writeText(item.getTrack().getName());
            writeStateValue(item.getState());
            writeInt(item.getDelay());
        }
    }

    /** Source.readTransferTableConnections: steps, a count, then step, side and feedback. */
    public void writePortTable(PortTable value) {
        ImmutableList2<Connection> connections = value.getSlots();
        // capacity() is written first as the number of steps, separate from the count of
        // connections actually present.
        writeVarInt(value.capacity());
        writeVarInt(connections.size());
        for (Connection connection : connections) {
            writeVarInt(connection.getStep());
            writeParam(connection.getSide());
            writeNamedItem(connection.getTarget());
        }
    }

    /** Source.readLengthLimits: the default length, a count, then state and length. */
    public void writeLengthLimits(LengthLimits value) {
        // The default length comes first, then each state with its type followed by its length
        // float.
        ImmutableList2<StateLength> states = value.getStates();
        writeFloat(value.getDefaultLength());
        writeVarInt(states.size());
        for (StateLength state : states) {
            writeStateValue(state.getState());
            writeFloat(state.getLength());
        }
    }

    /** Source.readPath: the names from the leaf up, ended by an empty name. */
    public void writeChainedPath(ChainedPath value) {
        // For example, a path ROOT → img → a.png writes "a.png", "img", then the end marker. ROOT
        // or null writes only the end marker.
        for (ChainedPath path = value; path != null && path != ChainedPath.ROOT; path = path.getParent()) {
            writeText(path.getName());
        }
        writeText("");
    }

    /**
     * Source.readLocation: the folder path, then the file name; a location outside the project
     * root has no folder and its plain name.
     */
    public void writeLocation(Location value) {
        // The path's own node is the file: its parent chain is the folder and its name the file
        // name. For example, ROOT → img → a.png writes "img", the end marker, then "a.png".
        ChainedPath path = value.getPath();
        if (path == null || path == ChainedPath.ROOT) {
            writeChainedPath(null);
            writeText(value.getName());
        } else {
            // The folder path starts at the parent, so the file's own name is not repeated inside
            // it.
            writeChainedPath(path.getParent());
            writeText(path.getName());
        }
    }

    /** Source.readSideOffsets: a presence flag, then start, length and centre. */
    public void writeSideOffsets(Platform2 value) {
        writeBoolean(value != null);
        if (value != null) {
            writeFloat(value.getStart());
            writeFloat(value.getLength());
            writeFloat(value.getCenter());
        }
    }

    /**
     * Source.readTrainPlacements: the count, the index of the active train (negative for a
     * zombie sequence), then each placement.
     */
    public void writeTrainSequence(TrainSequence value) {
        int count = value.getCount();
        writeVarInt(count);
        // Zombie takes precedence over free: a zombie writes -1, a free sequence 0, and otherwise
        // the active train's index, for example 2 for the third train.
        writeVarInt(value.isZombie() ? -1 : value.isFree() ? 0 : value.indexOfActiveTrain());
        for (int i = 0; i < count; i++) {
            writeTrainTarget(value.getTrain(i));
        }
    }

    /** Source.readTrainPlacement: train, mode, side, position, feedback and track route. */
    public void writeTrainTarget(TrainTarget value) {
        // The position is a double, the only double in the placement; the options reuse the layout
        // of writeTrackRouteSet.
        writeNamedItem(value.getTrain());
        writeParam(value.getMode());
        writeParam(value.getLocation());
        writeDouble(value.getPosition());
        writeNamedItem(value.getReference());
        writeTrackRouteSet(value.getOptions());
    }

    /** Source.readTrackPosition: the track type, then the index. */
    public void writeTrackPosition(TrackPosition value) {
        writeParam(value.getType());
        writeVarInt(value.getIndex());
    }

    /** Source.readTimedValue: the value, then the time stamp. */
    public void writeTimedValue(TimedValue value) {
        // The value is a varint and the time stamp a long.
        writeVarInt(value.getValue());
        writeLong(value.getTimestamp());
    }

    /** Source.readConfigurationCommand: the operation, then the value byte. */
    public void writeConfigurationCommand(ConfigurationCommand value) {
        // The value is written as its unsigned form in one byte.
        writeParam(value.getAction());
        writeByte(value.getUnsignedValue());
    }

    /** Source.readTimeConfig: the factor, then start and end of the range. */
    public void writeTimeConfig(TimeConfig value) {
        // The factor is a varint; the start and end of the range are fixed ints.
        writeVarInt(value.getFactor());
        writeInt(value.getRange().getStart());
        writeInt(value.getRange().getEnd());
    }

    /** Source.readLogMessage: the severity, then the text. */
    public void writeRouteMessage(RouteMessage value) {
        writeParam(value.getSeverity());
        writeText(value.getText());
    }

    /** Source.readCoordinate: position, distance and time. */
    public void writePosition(Position value) {
        // Position and distance are doubles and the time is a long.
        writeDouble(value.getPosition());
        writeDouble(value.getDistance());
        writeLong(value.getTime());
    }

    /** Source.readCarLocations: the side, a count, then car, feedback and position per car. */
    public void writeCarList(CarList value) {
        ImmutableList2<CarPosition> items = value.getItems();
        // The direction comes before the count, so it is written even for an empty list.
        writeParam(value.getDirection());
        writeVarInt(items.size());
        for (CarPosition item : items) {
            writeNamedItem(item.getCar());
            writeNamedItem(item.getFeedback());
            writeDouble(item.getPosition());
        }
    }

    /** Source.readOccupancy2: start, elapsed time, train and start mode. */
    public void writeOccupancy2(Occupancy2 value) {
        // Total and elapsed time are longs, then the item's name and the status param.
        writeLong(value.getTotal());
        writeLong(value.getElapsed());
        writeNamedItem(value.getItem());
        writeParam(value.getStatus());
    }

    /** Source.readSpan: start, elapsed time and car. */
    public void writeSpan(Span value) {
        // Total and elapsed time are longs, followed by the item's name.
        writeLong(value.getTotal());
        writeLong(value.getElapsed());
        writeNamedItem(value.getItem());
    }

    /** BinaryReader.readLocation (Source.readFileEntries): path, flags, size and modification time. */
    public void writeFileEntry(FileEntry value) {
        // The flags are written as an enum set between the name and the two longs for size and
        // modification time.
        writeText(value.getName());
        writeEnumSet(value.getFlags());
        writeLong(value.getSize());
        writeLong(value.getModified());
    }

    /** Source.readBlockReservation: the block, then the blocks released and the blocks reserved. */
    public void writeBlockReservation(BlockReservation value) {
        // The released and the reserved blocks are each a counted list of names written through
        // writeItems.
        writeNamedItem(value.getControl());
        writeItems(value.getRelease());
        writeItems(value.getReserved());
    }

    /** Source.readSpans: a count, then each span. */
    public void writeSpanSet(SpanSet value) {
        // count() gives the number of spans, and each span then writes its total, elapsed time and
        // item.
        writeVarInt(value.count());
        for (Span span : value) {
            writeSpan(span);
        }
    }

    /** Source.readTrackItemSet: a count, then each train occupancy. */
    public void writeTrackItemSet(TrackItemSet value) {
        // count() gives the number of occupancies, and each one writes its total, elapsed time,
        // item and status.
        writeVarInt(value.count());
        for (Occupancy2 item : value) {
            writeOccupancy2(item);
        }
    }
}
