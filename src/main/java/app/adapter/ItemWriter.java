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
import app.railway.control.TrackElement;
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
import app.core.model.control.SerialInterface;
import app.control.Specifics;
import app.device.model.ChannelInfo;
import app.device.model.ChannelValue;
import app.device.model.DeviceGroup;
import app.core.model.control.device.DeviceInfo;
import app.device.model.ModuleDescriptor;
import app.device.model.ModuleGroup;
import app.device.model.NodeList;
import app.railway.control.AccessoryState3;
import app.railway.control.ActionItems;
import app.map.layer.ActionStep;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.AspectEntry;
import app.railway.control.Attribute2;
import app.railway.control.BitVector;
import app.railway.control.Block;
import app.railway.control.BlockSideInfo;
import app.railway.control.BoosterLimits;
import app.railway.control.Caption;
import app.railway.control.CarOccupant;
import app.railway.control.CarRoute2;
import app.railway.control.CarRouteItem;
import app.railway.control.CenterFeedback;
import app.railway.control.CrossingAccessory;
import app.railway.control.CrossingPoint;
import app.railway.control.DecoderFeatures;
import app.railway.control.DecoderInfo;
import app.railway.control.DecouplerAccessory;
import app.railway.control.DelayTimes;
import app.railway.control.Descriptor;
import app.railway.control.DeviceFeedback;
import app.railway.control.Dimensions;
import app.railway.control.Direction;
import app.railway.control.DuoFeedback;
import app.railway.control.ElementId;
import app.railway.control.EnumMap2;
import app.railway.control.FeedbackEntry;
import app.railway.control.FeedbackOffsets;
import app.railway.control.FeedbackSet;
import app.railway.control.FeedbackSet2;
import accessory.DelegatingListener;
import app.railway.control.FeedbackSourceType;
import app.railway.control.Fuel;
import app.railway.control.FunctionAssignment;
import app.railway.control.FunctionEvent;
import app.railway.control.FunctionType;
import app.railway.control.GroupEntry;
import app.railway.control.GroupSet;
import app.railway.control.IdentityRef;
import app.railway.control.ImageFile;
import app.railway.control.IndexedTable;
import app.railway.control.IntRange;
import app.railway.control.ItemDirection;
import app.railway.control.ItemFilter;
import app.railway.control.ItemSelection;
import app.railway.control.ItemStatePair;
import app.railway.control.ItemStateSet;
import app.railway.control.LabelEntry;
import app.railway.control.LabelTable;
import app.railway.control.LaneSideInfo;
import app.railway.control.LightAccessory;
import app.railway.control.LightMode;
import app.railway.control.LimitLevel;
import app.railway.control.Maintenance;
import app.railway.control.Mapping;
import app.railway.control.MappingEntry;
import app.railway.control.Mappings;
import app.railway.control.MeasureLimit;
import app.railway.control.MeasuredValue;
import app.railway.control.NamedItem;
import app.railway.control.Occupancy;
import app.railway.control.OccupancyRule;
import app.railway.control.OccupantInfo;
import app.railway.control.OutputPort;
import app.railway.control.OutputRef;
import app.railway.control.PeriodicValue;
import app.railway.control.PermissionSet;
import app.railway.control.PositionOffset;
import app.railway.control.PowerReading;
import app.control.PowerState;
import app.railway.control.RelayAccessory;
import app.railway.control.ReportState;
import app.railway.control.Reservation;
import app.railway.control.RouteChain;
import app.railway.control.RouteElement;
import app.railway.control.RouteElementList;
import app.railway.control.RouteItem;
import app.railway.control.RouteItemEntry;
import app.railway.control.ScheduleEntry;
import app.railway.control.ScheduleTable;
import app.map.layer.ScheduleTask;
import app.railway.control.ScheduledValue;
import app.railway.control.SelectedItem;
import app.railway.control.SettingKey;
import app.railway.control.SignalAccessory;
import app.railway.control.SignalChain;
import app.railway.control.SignalDelay;
import app.railway.control.SignalSpec;
import app.railway.control.SignalState;
import app.railway.control.SoundAccessory;
import app.railway.control.SpeedLimitEntry;
import app.railway.control.SpeedLimits;
import app.railway.control.SpeedLimits2;
import app.railway.control.SpeedProfile;
import app.railway.control.SpeedSteps;
import app.railway.control.StateMapping;
import app.railway.control.StateMappingEntry;
import app.railway.control.StatePair;
import app.railway.control.StateValue;
import app.railway.control.StationBlocks;
import app.railway.control.StationTrack;
import app.railway.control.StationTrainType;
import app.railway.control.StationTrainTypes2;
import app.railway.control.StepPlan;
import app.railway.control.SwitchMode;
import app.railway.control.SwitchingAccessory;
import app.railway.control.TargetItem;
import app.railway.control.TimeCondition;
import app.railway.control.TimeRange;
import app.railway.control.TimedStepPlan;
import app.railway.control.TrackConnection;
import app.railway.control.TrackPosition2;
import app.railway.control.TransferTableAccessory;
import app.railway.control.TurnoutAccessory;
import app.railway.control.TurntableAccessory;
import app.railway.control.TurntableTrack;
import app.railway.control.TypedCount;
import app.railway.control.UsageLimit;
import app.railway.control.ValueTable;
import app.railway.control.VehicleChain;
import app.railway.control.Wagon;
import app.railway.control.WaitingChance;
import app.railway.control.ChanceEntry;
import app.railway.control.ChangeChance;
import app.railway.control.ConsistGap;
import app.railway.control.ConsistMember;
import app.railway.control.ConsistMemberType;
import app.railway.control.Coupling;
import app.railway.control.CouplingSet;
import app.railway.control.LocomotiveMember;
import app.railway.control.StationTrainTypes;
import app.railway.control.WagonMember;
import train.net.protocol.DecoderAddress;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.SelectrixAddress;
import c.a.m.e.node.Node;
import c.a.m.e.node.TransferTableNode;
import c.a.m.e.node.TurnoutNode;
import c.a.m.e.node.TurntableNode;
import app.railway.control.MultiTarget;
import app.railway.control.RouteTarget;
import app.railway.control.SingleTarget;
import app.railway.control.StationTarget;
import app.railway.control.TargetFilter;
import app.core.model.view.DisplayMode;
import app.core.model.view.ViewInsets;
import app.discovery.HostPort;
import app.discovery.ServiceInfo;
import app.util.EnumBitSet;
import app.util.HttpStatus;
import app.util.ImmutableList2;
import app.util.MapFactory;
import app.util.Setting;
import app.util.ValueType;
import app.project.Version;
import nl.gallafen.communication.serial.SerialPortInfo;
import nl.gallafen.communication.serial.SerialSettings;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import app.railway.control.IdentityKey;
import app.railway.control.ActionType;
import app.railway.control.AccessoryStateAction;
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

/**
 * Writes data to a packet
 *
 */
public final class ItemWriter extends PacketWriter {
    private static Logger log = Logger.getLogger(ItemWriter.class.getName());

    /**
     * Writes a value of a registered type
     */
    interface ValueWriter {
        /**
         * Receives a value of the class this writer was registered under in valueWriters.
         */
        void write(Object value);
    }

    private final AbstractImageLoader<?> connection;

    /**
     * Holds the last value written by writeChange for each name. isChanged compares against it and
     * getChanges returns it until clearChanges empties it.
     */
    private final Map<String, Object> changes;

    /**
     * When false, isChanged always returns false, so writeImage never sends image data.
     */
    private final boolean changedOnly;

    private final Map<Class<?>, ValueWriter> valueWriters;

    public ItemWriter(int initialCapacity, AbstractImageLoader<?> connection, boolean changedOnly) {
        super(initialCapacity);

        this.connection = connection;
        this.changes = MapFactory.newHashMap();
        this.changedOnly = changedOnly;
        this.valueWriters = MapFactory.newHashMap();

        // Handlers receive this writer, so registration runs after all fields are assigned and the
        // map exists.
        registerValueWriters();

    }

    private void writeColor(Color2 color) {
        writeInt(color.getArgb());
    }

    /**
     * Both counts are read once before writing. Sub-channels recurse, each with its own value and
     * sub-channel lists.
     */
    private void writeChannelInfo(ChannelInfo channel) {
        writeVarInt(channel.getId());
        writeParam(channel.getKind());
        writeText(channel.getLabel());
        writeText(channel.getUnit());
        writeVarInt(channel.getDecimals());
        writeFloat(channel.getMinValue());
        writeFloat(channel.getMaxValue());
        writeFloat(channel.getOrigin());

        final int valueCount = channel.getValueCount(), subCount = channel.getSubChannelCount();
        writeVarInt(valueCount);
        for (int i = 0; i < valueCount; i++) {
            writeFloat(channel.getValue(i));
        }

        writeVarInt(subCount);
        for (int i = 0; i < subCount; i++) {
            writeChannelInfo(channel.getSubChannel(i));
        }
    }

    private void writeChannelValue(ChannelValue value) {
        writeVarInt(value.getChannel());
        writeFloat(value.getValue());
    }

    private void writePositionOffset(PositionOffset offset) {
        writeParam(offset.getType());
        writeLength(offset.getFront());
        writeLength(offset.getRear());
    }

    private void writeDescriptorItem(Descriptor descriptor) {
        writeParam(descriptor.getType());
        writeByte(descriptor.getId());
        writeVarInt(descriptor.getMajor());
        writeVarInt(descriptor.getMinor());
        writeText(descriptor.getName());
        writeText(descriptor.getDescription());
    }

    /**
     * The count is followed by each node, and each node is followed by its own chain.
     */
    private void writeNodes(MessageCategory category, Collection<Node> items) {
        writeVarInt(items.size());
        for (Node item : items) {
            writeNode(category, item);
        }
    }

    private void writeScheduled(ScheduledValue value) {
        writeParam(value.getKind());
        // Mended: the factor is a float (Source.readShuntConfig reads readFloat), was cut to a byte.
        writeFloat(value.getAmount());
    }

    private void writeFunctionEvent(FunctionEvent item) {
        writeText(item.getName());
        writeParam(item.getState());
        writeIntValue(item.getIndex());
    }

    private void writeSetting(Setting value) {
        final ValueType type = value.getType();
        writeText(value.getName());
        writeParam(type);
        // The type is always written. A value follows only for the four listed types; any other
        // type writes nothing after it.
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

    /**
     * A 0 byte precedes the name; writeStateValue uses this form for every type except LIGHT,
     * TURNTABLE and TRANSFER_TABLE.
     */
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
        // The name always comes first, then the type code: 10 String, 20 Version, 1 Byte, 2 Short,
        // 3 Integer, 4 Long, 5 Float, 6 Double, each followed by the value. String and Version are
        // checked before Number. Other Number types, and any other class, fall through to the
        // final 0.
        writeText(name);
        byte type = 0;
        if (value != null) {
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
                    writeUnsignedShort(number.shortValue());
                    return;

                }
            }
        }
        writeByte(type);
    }

    private void writeProperties(Collection<Setting> items) {
        final int size = items.size();
        writeVarInt(size);
        if (size > 0) {
            for (Setting item : items) {
                writeSetting(item);
            }
        }
    }

    /**
     * The map is keyed by exact class. A second put with the same class replaces the earlier
     * handler.
     */
    private void registerValueWriters() {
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
        valueWriters.put(SignalSpec.class, new SignalSpecHandler(this));
        valueWriters.put(DecoderAddress.class, new ProtocolAddressSink(this));

        valueWriters.put(GroupSet.class, new GroupSetHandler(this));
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
        valueWriters.put(SpeedLimits2.class, new SpeedLimits2Handler(this));
        valueWriters.put(Address2.class, new Address2Handler(this));
        valueWriters.put(AddressChain.class, new AddressChainHandler(this));
        valueWriters.put(StateValue.class, new StateValueHandler(this));
        valueWriters.put(StateMapping.class, new StateMappingHandler(this));
        valueWriters.put(Mappings.class, new MappingsHandler(this));
        valueWriters.put(StatePair.class, new StatePairHandler(this));
        valueWriters.put(TurntableTrack.class, new TurntableTrackHandler(this));
        valueWriters.put(RouteItem.class, new RouteItemHandler(this));
        valueWriters.put(DelayTimes.class, new DelayTimesHandler(this));
        valueWriters.put(BlockStateSet.class, new BlockStateSetHandler(this));
        valueWriters.put(FeedbackSet2.class, new ResultHandler(this));
        valueWriters.put(SpeedLimits.class, new SpeedLimitsHandler(this));
        valueWriters.put(RouteElementList.class, new RouteElementListHandler(this));
        valueWriters.put(Occupancy.class, new OccupancyHandler(this));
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
        valueWriters.put(StationTrainTypes2.class, new StationTrainTypes2Handler(this));
        valueWriters.put(StationBlocks.class, new StationBlocksSink(this));
        valueWriters.put(EnumMap2.class, new EnumMap2Handler(this));
        valueWriters.put(DisplayMode.class, new DisplaySink(this));
        valueWriters.put(ViewInsets.class, new OutlineSink(this));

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
        // The id is written as an int, then the state as a parameter; writeAddress2 and the chain
        // terminators use this pair.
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
        writeText(value.getHost());
        writeProperties(value.getProperties());
        writeText(value.getPort());
    }

    /**
     * Writes a service description consisting of a name, type and list of methods that it supports
     * 
     * @param item
     *            service information
     */
    public void writeServiceInfo(ServiceInfo item) {
        writeText(item.getName());
        writeText(item.getType());
        Collection<String> methods = item.getMethods();
        writeVarInt(methods.size());
        for (String method : methods) {
            writeText(method);
        }
    }

    public void writePathSet(PathSet value) {
        writeVarInt(value.size());
        for (TypedPath item : value) {
            writeParam(item.getType());
            writeLocationRef(item.getPath());
        }
    }

    /**
     * Writes an interface device
     * 
     * @param value
     *            device to write
     */
    public void writeInterfaceItem(ControlInterface value) {
        final DeviceType type = value.getType();
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeBoolean(value.isEnabled());
        writeParam(type);
        writeEnumSet(value.getControlTypes());
        writeParam(value.getAccessoryProtocol());
        writeVarInt(value.getSwitchTime());
        writeFloat(value.getFeedbackDelay());

        writeNodeList(value.getNodes());
        writeImage(value.getImage());
        writeLong(value.getTimeout());
        writeInt(value.getPollInterval());

        // Network is checked first, and a port is written only for network or serial types. The
        // casts require the matching concrete class.
        if (type.isNetwork()) {
            writeString(((SerialConnection) value).getPort());

        } else if (type.isSerial()) {
            writeString(((SerialInterface) value).getPort());
        }
        writeSpecifics(value.getSettings());
        writeDeviceGroup(value.getMeasurementDevices());
    }

    /**
     * Writes an interface
     * 
     * @param value
     *            value to write
     */
    public void writeInterfaceSlot(InterfaceSlot value) {
        // Null writes only a 0 slot, with no type after it.
        if (value == null) {
            writeVarInt(0);
        } else {
            writeVarInt(value.getSlot());
            writeParam(value.getType());
        }
    }

    public void writeSpecifics(Specifics value) {
        writeProperties(value.getEntries());
    }

    protected void writeDeviceInfo(DeviceInfo value) {
        Collection<ChannelValue> values = value.getValues();
        writeColor(value.getColor());
        writeVarInt(values.size());
        for (ChannelValue item : values) {
            writeChannelValue(item);
        }
    }

    protected void writeModuleGroup(ModuleGroup value) {
        Collection<ModuleDescriptor> modules = value.getModules();
        writeText(value.getName());
        writeVarInt(modules.size());
        for (ModuleDescriptor module : modules) {
            writeModuleDescriptor(module);
        }
    }

    protected void writeModuleDescriptor(ModuleDescriptor value) {
        AbstractSet<String> names = value.getPropertyNames();
        Collection<ChannelInfo> channels = value.getChannels();
        writeDescriptorItem(value.getDescriptor());
        writeVarInt(names.size());
        for (String name : names) {
            writeProperty(name, value.getProperty(name));
        }
        writeVarInt(channels.size());
        for (ChannelInfo channel : channels) {
            writeChannelInfo(channel);
        }
    }

    public void writeDeviceGroup(DeviceGroup value) {
        Collection<DeviceInfo> devices = value.getDevices();
        writeText(value.getName());
        writeVarInt(devices.size());
        for (DeviceInfo device : devices) {
            writeDeviceInfo(device);
        }
    }

    protected void writeNodeList(NodeList value) {
        writeVarInt(value.size());
        for (Descriptor item : value) {
            writeDescriptorItem(item);
        }
    }

    public void writeActionItems(ActionItems value) {
        writeVarInt(value.getItems().size());
        for (IdentityKey item : value) {
            writeActionStep(item);
        }
    }

    /**
     * The fields in the order Source.readRollingStock reads them (mended: the writer wrote fields
     * the reader does not read, in another order).
     */
    public void writeFeedback(RollingStock value) {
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
        List<TrackConnection> connections = value.getConnections();
        // The track count is written independently of the number of connections listed after it.
        writeVarInt(value.getTrackCount());
        writeVarInt(connections.size());
        for (TrackConnection connection : connections) {
            writeVarInt(connection.getIndex());
            writeParam(connection.getDirection());
        }
    }

    public void writeRouteElements(RouteElementList value) {
        writeVarInt(value.size());
        for (RouteElement element : value) {
            // The element's name is read directly rather than through writeNamedItem, so every
            // element must be non-null here.
            writeText(element.getElement().getName());
            writeBoolean(element.isLocked());
            writeIntValue(element.getDelay());
        }
    }

    /**
     * Writes a crossing point; a missing point is written as no item at an unknown position
     * 
     * @param value
     *            value to write, may be null
     */
    public void writeCrossingPoint(CrossingPoint value) {
        float position;
        if (value != null) {
            writeNamedItem(value.getItem());
            position = value.getPosition();
        } else {
            writeNamedItem(null);
            // NaN marks the unknown position. A reader has to test for it with isNaN, since NaN
            // never compares equal to itself.
            position = Float.NaN;
        }
        writeLength(position);
    }

    public void writeDelayTimes(DelayTimes value) {
        writeIntValue(value.getOnDelay());
        writeIntValue(value.getOffDelay());
    }

    /**
     * The first byte holds the size, with 0x80 added when an index follows; an unset id is a
     * single 0 byte. For example, size 12 with index 3 writes byte 0x8C, 12 bits, then varint 3. A
     * size of 0x80 or more would set the marker bit on its own.
     */
    public void writeElementId(ElementId value) {
        if (value.isSet()) {
            int size = value.getSize();
            if (value.hasIndex()) {
                // the high bit of the size marks a following index
                writeByte(size | 0x80);
                writeBits(value.getBits(), size);
                writeVarInt(value.getIndex());
            } else {
                writeByte(size);
                writeBits(value.getBits(), size);
            }
        } else {
            writeByte(0);
        }
    }

    /**
     * Only positive numbers are written, because 0 ends the list; a null address writes just the
     * terminator. For example, numbers 5, 0, 7 along the chain write 5, 7, 0.
     */
    public void writeAddress(Address value) {
        // every positive part of the chain, terminated by 0
        for (Address item = value; item != null; item = item.getNext()) {
            int number = item.getNumber();
            if (number > 0) {
                writeVarInt(number);
            }
        }
        writeVarInt(0);
    }

    public void writeTrain(Segment value) {
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeBoolean(value.isEnabled());
        writeNamedItem(value.getType());
        writeLength(value.getLength());
        writeFloat(value.getMaxSpeed());
        writeEnum(value.getCategory());
        writeInt(value.getWeight());
        writeBoolean(value.isShuntable());
        writeString(value.getIconName());
        writeBoolean(value.isAutomatic());
        writeBoolean(value.isReversible());
        writeFloat(value.getMaxLoad());
    }

    public void writeCarRoute(Platform value) {
        // The fields in the order Source.readPlatform reads them (mended: other fields were written).
        writeText((String) value.getValue(PropertyKey.DESCRIPTION));
        writeText((String) value.getValue(PropertyKey.COMMENT));
        writeElementId((ElementId) value.getValue(PropertyKey.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(PropertyKey.OPTIONS));
        writeBoolean((Boolean) value.getValue(PropertyKey.ACTIVE));
        writeInt((Integer) value.getValue(PropertyKey.REPEAT_COUNT));
        writeCarRoute2((CarRoute2) value.getValue(PropertyKey.ITEMS));
    }

    public void writeCarRouteMarkers(GroupSet value) {
        writeVarInt(value.getCount());
        for (GroupEntry entry : value) {
            writeVarInt(entry.getId());
            writeUnsignedShort(entry.getMask());
            writeParam(entry.getType());
            writeText(entry.getLabel());
        }
    }

    /**
     * The kind code byte comes first. A null occupant is written as NONE, which has no payload.
     */
    public void writeOccupancy(OccupantInfo value) {
        OccupantInfo.Kind kind;
        if (value != null) {
            kind = value.getKind();
        } else {
            kind = OccupantInfo.Kind.NONE;
        }
        writeByte(kind.getCode());
        switch (kind) {
        case VEHICLE:
            // Non-zero numbers are written and a 0 ends the list. A VEHICLE occupant that is not a
            // VehicleChain writes only the 0. For example, numbers 12, 0, 40 write 12, 40, 0.
            if (value instanceof VehicleChain) {
                for (VehicleChain link = (VehicleChain) value; link != null; link = link.getNext()) {
                    int number = link.getNumber();
                    if (number != 0) {
                        writeInt(number);
                    }
                }
            }
            writeInt(0);
            break;
        case CAR:
            if (value instanceof CarOccupant) {
                CarOccupant car = (CarOccupant) value;
                writeText(car.getName());
                writeBoolean(car.isReversed());
                break;
            }
            // Keeps the CAR payload shape of one text and one flag when the occupant is not a
            // CarOccupant.
            writeText((String) null);
            writeBoolean(false);
            break;
        default:
            break;
        }
    }

    public void writeNamedItem(NamedItem value) {
        writeText(value != null ? value.getName() : null);
    }

    public void writeIdentity(IdentityRef value) {
        writeNamedItem(value.getItem());
        writeText(value.getPrimaryKey());
        writeText(value.getSecondaryKey());
    }

    public void writeBlock(Block value) {
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeBoolean(value.isOn());
        writeAddress(value.getAddress());
        writeBoolean(value.isReserved());
        writeBoolean(value.isEnabled());
        writeParam(value.getType());
        writePositionOffset(value.getOffset());
        writeFloat(value.getMaxSpeed());
        writeLength(value.getLength());
        writeText(value.getSignalName());
        writeBoolean(value.isElectrified());
        writeNamedItem(value.getController());
        writeNamedItem(value.getEntrySignal());
        writeNamedItem(value.getExitSignal());
        writeBoolean(value.isHidden());
        writeBoolean(value.isOneWay());
        writeFloat(value.getMinSpeed());
        writeFloat(value.getMaxLength());
        writeText(value.getNotes());
    }

    public void writeCarRouteItem(CarRouteItem value) {
        writeInt(value.getIndex());
        writeNamedItem(value.getItem());
        writeBoolean(value.isStop());
        writeText(value.getNote());
        writeFloat(value.getSpeed());
    }

    public void writeItemState(ItemStatePair<?, ?> value) {
        writeNamedItem(value.getItem());
        writeParam(value.getState());
    }

    public void writeLightMode(LightMode value) {
        writeByte(value.getValue());
    }

    public void writeFeedbackOffsets(FeedbackOffsets value) {
        final int size = value.size();
        writeVarInt(size);

        for (int i = 0; i < size; i++) {
            writeFloat(value.get(i));
        }

    }

    public void writeItemStates(ItemStateSet<?, ?> value) {
        writeBoolean(value.isExclusive());
        writeVarInt(value.size());
        for (Object item : value) {
            writeItemState((ItemStatePair<?, ?>) item);
        }
    }

    public void writeLaneSideInfo(LaneSideInfo value) {
        writeByte(value.getSide().getCode());
        writeText(value.getEntryText());
        writeText(value.getExitText());
        writeText(value.getSignalText());
        writeBoolean(value.isOneWay());
        writeNamedItem(value.getSignal());
        writeBoolean(value.isStopAllowed());
        writeNodes(MessageCategory.LANE, value.getNodes());
    }

    public void writeSignalDelay(SignalDelay value) {
        writeDelay(value.getApproachDelay());
        writeDelay(value.getReleaseDelay());
    }

    public void writeCarRoute2(CarRoute2 value) {
        writeVarInt(value.size());
        for (CarRouteItem item : value) {
            writeCarRouteItem(item);
        }
    }

    public void writeSwitchMode(SwitchMode value) {
        writeByte(value.getValue());
    }

    public void writeSpeedProfile(SpeedProfile value) {
        int i = 0;
        int count;
        // A null profile is written as count 0, and the loop then never touches the value.
        if (value != null) {
            count = value.size();
        } else {
            count = 0;
        }
        writeVarInt(count);
        for (; i < count; i++) {
            writeInt(value.get(i));
        }
    }

    public void writeDirection(Direction value) {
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
        // For an empty chain the count 0 is followed by the current route's name, or null.
        // Otherwise the names follow, then the index of the current route, found by identity. The
        // index is -1 when the current route is not one of the listed instances. For example,
        // routes A, B, C with current B write 3, A, B, C, 1.
        Platform current = value.getCurrent();
        Collection<Platform> routes = value.getRoutes();
        int size = routes.size();
        writeVarInt(size);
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

    public void writeLabelTable(LabelTable value) {
        Collection<LabelEntry> entries = value.getEntries();
        writeVarInt(entries.size());
        for (LabelEntry entry : entries) {
            writeText(entry.getLabel());
            writeInt(entry.getValue());
        }
    }

    /**
     * DEVICE ends with its channel and writes no position. DUO and CENTER share the position float
     * written after the switch. Any other type writes only the type.
     */
    public void writeFeedbackSource(DelegatingListener value) {
        FeedbackSourceType type = value.getSourceType();
        writeParam(type);
        float position;
        switch (type) {
        case DEVICE: {
            DeviceFeedback device = (DeviceFeedback) value;
            writeNamedItem(device.getDevice());
            writeInt(device.getChannel());
            return;
        }
        case DUO: {
            DuoFeedback duo = (DuoFeedback) value;
            writeNamedItem(duo.getFirst());
            writeNamedItem(duo.getSecond());
            writeBoolean(duo.isCrossed());
            position = duo.getPosition();
            break;
        }
        case CENTER: {
            CenterFeedback center = (CenterFeedback) value;
            writeNamedItem(center.getCenter());
            writeNamedItem(center.getFirst());
            writeNamedItem(center.getSecond());
            writeBoolean(center.isCrossed());
            position = center.getPosition();
            break;
        }
        default:
            return;
        }
        writeFloat(position);
    }

    public void writeTargetItem(TargetItem value) {
        writeNamedItem(value.getItem());
        writeParam(value.getSide());
    }

    public void writeFeedbackSet(FeedbackSet value) {
        // The count comes from getCount while the entries are iterated separately, so the reader
        // expects them to agree.
        writeVarInt(value.getCount());
        for (FeedbackEntry entry : value.getEntries()) {
            writeNamedItem(entry.getFeedback());
            writeText(entry.getLabel());
        }
    }

    public void writeStation(Train value) {
        // The fields in the order Source.readTrain reads them (mended: other fields were written).
        writeText((String) value.getValue(StationProperty.DESCRIPTION));
        writeText((String) value.getValue(StationProperty.COMMENT));
        writeElementId((ElementId) value.getValue(StationProperty.ID));
        writeEnumSet((EnumBitSet<?>) value.getValue(StationProperty.OPTIONS));
        writeEnum((Enum<?>) value.getValue(StationProperty.TYPE));
        writeEnum((Enum<?>) value.getValue(StationProperty.SELECTION));
        writeInt((Integer) value.getValue(StationProperty.THRESHOLD));
        writeStationBlocks((StationBlocks) value.getValue(StationProperty.BLOCKS));
        writeStationTrainTypes((StationTrainTypes) value.getValue(StationProperty.TRAIN_TYPES));
    }

    public void writeUsageLimit(UsageLimit value) {
        writeVarInt(value.getCount());
        writeBoolean(value.isEnabled());
    }

    public void writeStationTrack(StationTrack value) {
        writeNamedItem(value.getBlock());
        writeNamedItem(value.getSignal());
        writeFloat(value.getStopPosition());
        writeFloat(value.getLength());
        // bit 0: platform, bit 1: through track
        int flags;
        if (value.hasPlatform()) {
            flags = 1;
        } else {
            flags = 0;
        }
        // For example, platform and through track give 3; through track alone gives 2.
        writeByte(value.isThroughTrack() ? flags | 2 : flags);
    }

    public void writeScheduleTable(ScheduleTable value) {
        writeVarInt(value.getCount());
        Iterator<ScheduleEntry> iterator = value.iterator();
        while (iterator.hasNext()) {
            writeNamedItem(iterator.next());
        }
    }

    public void writeStationBlocks(StationBlocks value) {
        writeVarInt(value.size());
        for (StationTrack track : value) {
            writeStationTrack(track);
        }
    }

    public void writeTrainRoute(Vehicle value) {
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeBoolean(value.isEnabled());
        writeParam(value.getType());
        writeInt(value.getPriority());
        writeInt(value.getMaxTrainLength());
        writeInt(value.getWaitTime());
        writeBoolean(value.isReversible());
        writeActionItems(value.getActions());
    }

    public void writeMapping(Mapping value) {
        writeNamedItem(value.getItem());
        writeVarInt(value.getCount());
        for (MappingEntry entry : value) {
            writeNamedItem(entry.getTarget());
            writeText(entry.getLabel());
        }
    }

    public void writeMappings(Mappings value) {
        int size = value.size();
        writeVarInt(size);
        if (size > 0) {
            for (Mapping mapping : value) {
                writeMapping(mapping);
            }
        }
    }

    public void writeWagon(Wagon value) {
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeBoolean(value.isOn());
        writeAddress(value.getAddress());
        writeDecoderAddress(value.getDecoder());
        writeBoolean(value.isSoundEnabled());
        writeBoolean(value.isEnabled());
        writeParam(value.getWagonType());
        writeLength(value.getLength());
        writeFloat(value.getMaxSpeed());
        writeEnum(value.getCategory());
        writeInt(value.getWeight());
        writeBoolean(value.isShuntable());
        writeString(value.getIconName());
        writeBoolean(value.hasLights());
        writeLong(value.getTimeout());
        writeNamedItem(value.getHomeStation());
    }

    public void writeMeasureLimit(MeasureLimit value) {
        writeParam(value.getMeasure());
        writeBoolean(value.isEnabled());
        writeVarInt(value.getCount());
        for (LimitLevel level : value) {
            writeParam(level.getLevel());
            writeFloat(level.getThreshold());
        }
    }

    /**
     * Writes a list of block items
     * 
     * @param value
     *            value to write
     */
    public void writeBlockState(BlockStateSet value) {
        int size = value.size();
        writeVarInt(size);
        if (size > 0) {
            for (BlockState entry : value) {
                writeNamedItem(entry.getBlock());
                writeBoolean(entry.getState());
            }
        }
    }

    public void writeDecoderFeatures(DecoderFeatures value) {
        // bit 0: sound, bit 1: lights, bit 2: smoke
        int flags;
        if (value.hasSound()) {
            flags = 1;
        } else {
            flags = 0;
        }
        if (value.hasLights()) {
            flags |= 2;
        }
        int allFlags = value.hasSmoke() ? flags | 4 : flags;
        // For example, sound and smoke without lights give 5.
        writeVarInt(value.getFunctionCount());
        writeByte(allFlags);
        // The boolean tells the reader whether a version follows.
        if (!value.hasVersion()) {
            writeBoolean(false);
            return;
        }
        writeBoolean(true);
        writeVersion(value.getVersion());
    }

    public void writeStationTrainType(StationTrainType value) {
        writeNamedItem(value.getTrainType());
        writeBoolean(value.isAllowed());
        writeBoolean(value.isPreferred());
    }

    public void writeStationTrainTypes2(StationTrainTypes2 value) {
        writeVarInt(value.size());
        for (StationTrainType type : value) {
            writeStationTrainType(type);
        }
    }

    public void writeOccupancyRule(OccupancyRule value) {
        // target kind: 0 single item, 1 list of items, 2 station
        RouteTarget target = value.getTarget();
        // A target of any other kind writes neither tag nor item before the remaining fields.
        if (target instanceof SingleTarget) {
            TargetItem item = ((SingleTarget) target).getItem();
            writeByte(0);
            writeTargetItem(item);
        } else if (target instanceof MultiTarget) {
            ImmutableList2<TargetItem> items = ((MultiTarget) target).getItems();
            writeByte(1);
            writeTargetItems(items);
        } else if (target instanceof StationTarget) {
            Train station = ((StationTarget) target).getStation();
            writeByte(2);
            writeNamedItem(station);
        }
        writeBoolean(value.isEnabled());
        writeFloat(value.getDistance());
        writeText(value.getName());
        writeBoolean(value.isExclusive());
        writeBoolean(value.isReversed());
    }

    public void writeDecoderAddress(DecoderAddress value) {
        DecoderProtocol protocol = value.getProtocol();
        writeEnum(protocol);
        writeCount(value.getNumber());
        writeLevel(value.getIndex());
        writeBoolean(value.isLongAddress());
        // The trailing info byte depends on the protocol. Motorola writes the decoder type code,
        // using C90's code when the value is not a MotorolaAddress. Selectrix sets bit 0 for
        // bidirectional and bit 1 for long mode: bidirectional long gives 3, one-directional long
        // gives 2. A Selectrix value that is not a SelectrixAddress, and every other protocol,
        // write 0.
        int flags = 1;
        int info = 0;
        switch (protocol) {
        case MOTOROLA:
            info = (value instanceof MotorolaAddress ? ((MotorolaAddress) value).getType()
                    : MotorolaAddress.DecoderType.C90).getCode();
            break;
        case SELECTRIX:
            if (value instanceof SelectrixAddress) {
                SelectrixAddress address = (SelectrixAddress) value;
                if (!address.isBidirectional()) {
                    flags = 0;
                }
                info = address.isLongMode() ? flags | 2 : flags;
            }
            break;
        default:
            break;
        }
        writeByte(info);
    }

    public void writeIntersection(ControlState value) {
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeParam(value.getType());
        writeBoolean(value.isPriority());
        writeInt(value.getClearTime());
    }

    public void writeCoupling(Coupling value) {
        writeNamedItem(value.getFirst());
        writeNamedItem(value.getSecond());
        writeBoolean(value.isCoupled());
    }

    public void writeCouplingSet(CouplingSet value) {
        writeParam(value.getType());
        writeVarInt(value.getCount());
        Iterator<Coupling> iterator = value.getCouplings().iterator();
        while (iterator.hasNext()) {
            writeCoupling(iterator.next());
        }
    }

    /**
     * Each member starts with its type code and reversed flag, followed by type-specific fields. A
     * member whose class does not match its type writes only those two fields.
     */
    public void writeStationTrainTypes(StationTrainTypes value) {
        writeVarInt(value.size());
        for (ConsistMember member : value) {
            ConsistMemberType type = member.getType();
            writeByte(type.getCode());
            writeBoolean(member.isReversed());
            boolean leading = true;
            switch (type) {
            case LOCOMOTIVE:
                if (member instanceof LocomotiveMember) {
                    LocomotiveMember locomotive = (LocomotiveMember) member;
                    writeNamedItem(locomotive.getLocomotive());
                    // The leader is compared by identity, so an equal but different instance is
                    // written as not leading.
                    if (locomotive != value.getLeader()) {
                        leading = false;
                    }
                    writeBoolean(leading);
                }
                break;
            case WAGON:
                if (member instanceof WagonMember) {
                    writeNamedItem(((WagonMember) member).getWagon());
                }
                break;
            default:
                if (member instanceof ConsistGap) {
                    ConsistGap gap = (ConsistGap) member;
                    writeLength(gap.getLength());
                    writeBoolean(gap.isCoupled());
                    writeFloat(gap.getSpacing());
                }
                break;
            }
        }
    }

    public void writeChangeChance(ChangeChance value) {
        writeVarInt(value.size());
        for (ChanceEntry entry : value) {
            writeText(entry.getName());
            writeFloat(entry.getChance());
            writeIntValue(entry.getInterval());
        }
    }

    /**
     * Every accessory starts with the common header, its addresses and switch settings, then the
     * kind byte that tells the reader which fields follow. The casts below require the concrete
     * class to match getAccessoryType, or a ClassCastException is thrown.
     */
    public void writeAccessory(Controller value) {
        ItemType kind = value.getAccessoryType();
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeBoolean(value.isOn());
        writeAddressChain(value.getAddresses());
        writeParam(value.getProtocol());
        writeParam(value.getSwitchMode());
        writeBoolean(value.isFeedbackEnabled());
        writeIntValue(value.getSwitchTime());
        writeIntValue(value.getDelay());
        writeByte(kind.getValue());
        SwitchingAccessory switching;
        switch (kind) {
        case TURNOUT: {
            TurnoutAccessory turnout = (TurnoutAccessory) value;
            writeBoolean(turnout.isThreeWay());
            writeFloat(turnout.getLength());
            writeFloat(turnout.getAngle());
            writeBoolean(turnout.isMomentary());
            writeBoolean(turnout.isReported());
            writeBoolean(turnout.isCurved());
            writeText(turnout.getDisplay().getLabel());
            writeBoolean(turnout.isSpring());
            return;
        }
        case SIGNAL: {
            SignalAccessory signal = (SignalAccessory) value;
            writeBoolean(signal.isDistant());
            writeBoolean(signal.isMomentary());
            writeBoolean(signal.isReported());
            writeNamedItem(signal.getBlock());
            writeBoolean(signal.isDark());
            return;
        }
        case DECOUPLER: {
            DecouplerAccessory decoupler = (DecouplerAccessory) value;
            switching = decoupler;
            writeBoolean(decoupler.isPulsed());
            break;
        }
        case RELAY: {
            RelayAccessory relay = (RelayAccessory) value;
            switching = relay;
            writeBoolean(relay.isLatching());
            writeBoolean(switching.isMomentary());
            break;
        }
        case LIGHT: {
            LightAccessory light = (LightAccessory) value;
            writeBoolean(light.isDimmable());
            writeBoolean(light.isFlashing());
            writeBoolean(light.isMomentary());
            writeParam(light.getColor());
            return;
        }
        case SOUND: {
            SoundAccessory sound = (SoundAccessory) value;
            writeBoolean(sound.isLooping());
            writeBoolean(sound.isReported());
            writeVarInt(sound.getDuration());
            writeFloat(sound.getVolume());
            writeBoolean(sound.isRandom());
            writeString(sound.getPath());
            return;
        }
        case CROSSING: {
            CrossingAccessory crossing = (CrossingAccessory) value;
            writeBoolean(crossing.hasBarriers());
            writeFloat(crossing.getLength());
            writeBoolean(crossing.isMomentary());
            writeBoolean(crossing.isReported());
            writeVarInt(crossing.getClosingTime());
            return;
        }
        case TURNTABLE: {
            TurntableAccessory turntable = (TurntableAccessory) value;
            writeBoolean(turntable.isRotating());
            writeBoolean(turntable.isMomentary());
            writeIntValue(turntable.getTrackCount());
            writeBoolean(turntable.isReversible());
            writeNamedItem(turntable.getBlock());
            return;
        }
        case TRANSFER_TABLE: {
            TransferTableAccessory table = (TransferTableAccessory) value;
            writeBoolean(table.isMomentary());
            writeParam(table.getOrientation());
            writeBoolean(table.isReversible());
            return;
        }
        default:
            // An unknown kind writes nothing after the kind byte.
            log.severe("Unknown accessory type");
            return;
        }
        // Only DECOUPLER and RELAY leave the switch with break, so only they end with the reported
        // flag. Every other kind returns after its own fields.
        writeBoolean(switching.isReported());
    }

    /**
     * The type is always first. OPERATOR recurses, so each nested condition carries its own type.
     * The fields follow in the order Source.readCondition reads them. (Mended: time, block, lane
     * and fuel conditions were written with other fields than the reader reads.)
     */
    public void writeCondition(SignalHandler value) {
        Category type = value.getCategory();
        writeParam(type);
        switch (type) {
        case OPERATOR: {
            BoolOperator operator = (BoolOperator) value;
            Collection<SignalHandler> conditions = operator.getOperands();
            writeParam(operator.getMode());
            writeVarInt(conditions.size());
            for (SignalHandler condition : conditions) {
                writeCondition(condition);
            }
            return;
        }
        case TIME: {
            Timestamp time = ((TimeCondition) value).getTime();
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
            writeByte(state.getValue());
            return;
        }
        case TURNOUT:
        case SIGNAL:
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
            writeByte(fuel.threshold().getPercent());
            return;
        }
        default:
            return;
        }
    }

    public void writeSpeedSteps(SpeedSteps value) {
        writeFloat(value.getMin());
        writeFloat(value.getMax());
        writeFloat(value.getStep());
    }

    public void writeWaitingChance(WaitingChance value) {
        // A disabled chance is a single 0 byte, with no delays after it.
        if (value.isEnabled()) {
            writeByte(value.getChance());
            writeDelay(value.getMinDelay());
            writeDelay(value.getMaxDelay());
        } else {
            writeByte(0);
        }
    }

    public void setSubtype(MessageSubtype value) {
        writeByte(value.getCode());
    }

    public void setCategory(MessageCategory value) {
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
        // null node is CLEAR_ALL. (Mended: nodes were written as a chain of branch indexes, which
        // the reader does not read.)
        if (node == null) {
            setCategory(MessageCategory.CLEAR_ALL);
        } else if (node instanceof GroupNode) {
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
            writeNodes(category, turnout.getChildren());
        } else if (node instanceof BlockNode) {
            BlockNode relay = (BlockNode) node;
            setCategory(MessageCategory.ACCESSORY);
            writeParam(ItemType.RELAY);
            writeStateOf(ItemType.RELAY, relay.getBlockState());
            writeNamedItem(relay.getBlock());
            writeNode(category, relay.getNextNode());
        } else if (node instanceof CrossingNode) {
            CrossingNode crossing = (CrossingNode) node;
            setCategory(MessageCategory.ACCESSORY);
            writeParam(ItemType.CROSSING);
            writeStateOf(ItemType.CROSSING, crossing.getCrossing());
            writeNamedItem(crossing.getBus());
            writeNode(category, crossing.getNextNode());
        } else if (node instanceof TurntableNode || node instanceof TransferTableNode) {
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
        // The category must match the item's class. On a mismatch only a warning is logged and
        // nothing is written for the item. Categories not listed return without writing or
        // logging.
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
        default:
            return;
        }
        log.warning("Cannot write item '" + item.getName() + message);
    }

    public void writeAddress2(Address2 value) {
        writeInterfaceSlotLink(value.getNumber(), value.getSide());
    }

    public void writeItemDirection(ItemDirection value) {
        writeNamedItem(value.getItem());
        writeParam(value.getDirection());
    }

    public void writeDimensions(Dimensions value) {
        writeFloat(value.getLength());
        writeFloat(value.getWidth());
        writeFloat(value.getHeight());
    }

    public void writeOccupancyRules(Occupancy value) {
        writeVarInt(value.size());
        for (OccupancyRule rule : value) {
            writeOccupancyRule(rule);
        }
    }

    public void writeTargetFilter(TargetFilter value) {
        writeParam(value.getType());
        writeText(value.getPattern());
    }

    /**
     * Each link is written as an int number and a side. The (0, NONE) pair ends the list, and a
     * null chain writes only that pair.
     */
    public void writeAddressChain(AddressChain value) {
        for (AddressChain item = value; item != null; item = item.getNext()) {
            writeAddress2(item.getAddress());
        }
        // terminator
        writeInterfaceSlotLink(0, AccessoryState3.NONE);
    }

    public void writeCaption(Caption value) {
        // A caption writes 3 followed by three texts; null writes only 0.
        if (value != null) {
            writeByte(3);
            writeText(value.getTitle());
            writeText(value.getSubtitle());
            writeText(value.getFooter());
        } else {
            writeByte(0);
        }
    }

    public void writeFuel(Fuel value) {
        writeInt(value.getCapacity());
        writeInt(value.getLevel());
        writeBoolean(value.isEnabled());
        writeFloat(value.getConsumption());
    }

    public void writeEnumMap2(EnumMap2 value) {
        writeVarInt(value.size());
        for (ItemDirection item : value) {
            writeItemDirection(item);
        }
    }

    public void writeLocomotive(Locomotive2 value) {
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        Address address = value.getAddress();
        writeBoolean(value.isOn());
        // The address is fetched above but written after the on flag, keeping the field order.
        writeAddress(address);
        writeDecoderAddress(value.getDecoder());
        writeBoolean(value.isSoundEnabled());
        writeBoolean(value.isReserved());
        writeBoolean(value.isEnabled());
        writeParam(value.getLocomotiveType());
        writeLength(value.getLength());
        writeFloat(value.getMaxSpeed());
        writeEnum(value.getCategory());
        writeBoolean(value.isInverted());
        writeBoolean(value.isShuntable());
        writeLevel(value.getSpeedSteps());
        writeBoolean(value.hasLights());
        writeCount(value.getFunctionCount());
        writeFloat(value.getAcceleration());
        writeInt(value.getMass());
        writeFuel(value.getFuel());
        writeMaintenance(value.getMaintenance());
        // Forward always comes before backward, both for the speed profiles and for the max speed
        // steps.
        writeSpeedProfile(value.getSpeedProfile(Direction.FORWARD));
        writeSpeedProfile(value.getSpeedProfile(Direction.BACKWARD));
        writeInt(value.getMaxSpeedStep(Direction.FORWARD));
        writeInt(value.getMaxSpeedStep(Direction.BACKWARD));
        writeString(value.getIconName());
        writeDimensions(value.getDimensions());
        writeDecoderFeatures(value.getDecoderFeatures());
        writeLong(value.getTimeout());
        writeNamedItem(value.getHomeStation());
    }

    public void writeBlockSideInfo(BlockSideInfo value) {
        writeNamedItem(value.getBlock());
        writeBoolean(value.isEntry());
        writeNamedItem(value.getSignal());
        writeText(value.getSignalState());
        writeNamedItem(value.getDistantSignal());
        writeText(value.getDistantSignalState());
        writeNamedItem(value.getStopFeedback());
        writeNamedItem(value.getBrakeFeedback());
        writeNamedItem(value.getEnterFeedback());
        writeNamedItem(value.getReleaseFeedback());
        writeBoolean(value.getMarker().isVisible());
        writeText(value.getArrivalText());
        writeText(value.getDepartureText());
        writeFloat(value.getStopOffset());
        writeFloat(value.getBrakeOffset());
        writeNodes(MessageCategory.BLOCK, value.getNodes());
    }

    /**
     * Writes the routes of a chain followed by the index of the current route, or only the current route if the
     * chain is empty
     * 
     * @param value
     *            value to write
     */
    public void writeSignalChain(SignalChain value) {
        // Same layout as writeRouteChain, for train routes.
        Vehicle current = value.getCurrent();
        Collection<Vehicle> routes = value.getRoutes();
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
        writeInt(value.getShuntSpeed());
        writeInt(value.getSlowSpeed());
        writeInt(value.getMediumSpeed());
        writeInt(value.getFastSpeed());
        writeInt(value.getMaxSpeed());
    }

    public final void writeTypedCount(TypedCount value) {
        writeParam(value.getType());
        writeVarInt(value.getCount());
    }

    public void writeSpeedLimits2(SpeedLimits2 value) {
        Collection<SpeedLimitEntry> entries = value.getEntries();
        writeBoolean(value.isEnabled());
        writeVarInt(entries.size());
        for (SpeedLimitEntry entry : entries) {
            writeFloat(entry.getPosition());
            writeFloat(entry.getSpeed());
        }
    }

    public void writeBoosterLimits(BoosterLimits value) {
        Collection<MeasureLimit> limits = value.getLimits();
        writeVarInt(limits.size());
        for (MeasureLimit limit : limits) {
            writeMeasureLimit(limit);
        }
    }

    public void writeTrainType(Vehicle2 value) {
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeBoolean(value.isEnabled());
        writeInt(value.getWeight());
        writeInt(value.getMaxTrainLength());
        writeString(value.getIconName());
    }

    public void writeScheduleTask(ScheduleTask value) {
        writeNamedItem(value.getTrain());
        writeParam(value.getAction());
        writeBoolean(value.isRepeating());
        writeFloat(value.getTime());
        writeNamedItem(value.getTarget());
        writeBoolean(value.isEnabled());
    }

    public void writeMeasuredValue(MeasuredValue value) {
        writeParam(value.getMeasure());
        writeFloat(value.getValue());
    }

    public void writeTimeRange(TimeRange value) {
        writeLong(value.getStart());
        writeLong(value.getEnd());
    }

    public void writeTypedValue(SettingKey key, Object value) {
        // The value is written according to the type declared by the key, not its runtime class.
        // The key goes first so the reader knows which type follows.
        Class<?> type = key.getValueType();
        writeEnum(key);
        writeValue(type, value);
    }

    public void writeDecoderInfo(DecoderInfo value) {
        int versionCode;
        // A missing decoder info keeps the same layout: two null texts, false, then version 0.
        if (value != null) {
            writeText(value.getManufacturer());
            writeText(value.getModel());
            writeBoolean(value.isSoundDecoder());
            versionCode = value.getVersionCode();
        } else {
            writeText((String) null);
            writeText((String) null);
            versionCode = 0;
            writeBoolean(false);
        }
        writeVarInt(versionCode);
    }

    public void writeValueTable(ValueTable value) {
        int count = value.getCount();
        writeVarInt(count);
        writeVarInt(value.getColumns());
        for (int i = 0; i < count; i++) {
            writeFloat(value.get(i));
        }
    }

    /**
     * Writes the location of an image file and, if it changed, its data
     * 
     * @param value
     *            value to write
     */
    public void writeImage(ImageFile value) {
        Location location = value.getLocation();
        writeLocationRef(location);
        String key = location.getKey();
        Object data = value.getData();
        // Data goes out only when it is non-null and isChanged agrees. In every other case
        // writeChange writes a false flag, so a writer built with changedOnly false sends only the
        // location and never the image data.
        writeChange(key, data == null || !isChanged(key, data) ? null : data);
    }

    public void writeMaintenance(Maintenance value) {
        writeInt(0);
        writeInt(value.getInterval());
    }

    public void writeBooster(Block2 value) {
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeBoolean(value.isOn());
        writeAddress(value.getAddress());
        writeParam(value.getType());
        writeNamedItem(value.getController());
        writeNamedItem(value.getPowerFeedback());
        writeFloat(value.getMaxCurrent());
    }

    public void writeAction(Route value) {
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeBoolean(value.isEnabled());
        writeCondition(value.getCondition());
        writeActionItems(value.getActions());
    }

    public void writeIndexedTable(IndexedTable value) {
        // the table holds one more entry than its last index
        int count = value.getLastIndex() + 1;
        writeVarInt(count);
        for (int i = 0; i < count; i++) {
            writeFloat(value.get(i));
        }
    }

    public void writeStepPlan(StepPlan value) {
        // 1 tags a TimedStepPlan, followed by its interval and step count. Any other plan,
        // including null, is written as 0 alone.
        if (value instanceof TimedStepPlan) {
            TimedStepPlan plan = (TimedStepPlan) value;
            writeByte(1);
            writeIntValue(plan.getInterval());
            writeCount(plan.getStepCount());
        } else {
            writeByte(0);
        }
    }

    public void writeItemSelection(ItemSelection value) {
        writeVarInt(value.getCount());
        Iterator<SelectedItem> iterator = value.iterator();
        while (iterator.hasNext()) {
            writeNamedItem(iterator.next());
        }
    }

    public void writeStateValue(StateValue value) {
        ItemType type = value.getType();
        writeParam(type);
        writeStateOf(type, value);
    }

    /**
     * The state without its type, as Source.readState(ItemType) reads it: a signal writes its
     * signal kind and then the aspect, lights and tables their int value, the others their enum.
     * (Mended: signals wrote a flashing flag and no kind, which the reader does not read.)
     */
    private void writeStateOf(ItemType type, StateValue value) {
        switch (type) {
        case SIGNAL: {
            Class<?> aspects = ((Enum<?>) value).getDeclaringClass();
            Signal kind = null;
            for (Signal signal : Signal.values()) {
                if (signal.getStateClass() == aspects) {
                    kind = signal;
                    break;
                }
            }
            writeEnum(kind);
            writeEnum((Enum<?>) value);
            break;
        }
        case LIGHT:
        case TURNTABLE:
        case TRANSFER_TABLE:
            writeInt(value.getValue());
            break;
        default:
            writeEnum((Enum<?>) value);
            break;
        }
    }

    public void writeBitVector(BitVector value) {
        int i = 0;
        int count;
        // A null vector is written as count 0, and the loop then never touches the value.
        if (value != null) {
            count = value.size();
        } else {
            count = 0;
        }
        writeVarInt(count);
        for (; i < count; i++) {
            writeBoolean(value.get(i));
        }
    }

    void writeStatePair(StatePair value) {
        writeParam(value.getFirst());
        writeParam(value.getSecond());
    }

    public void writePowerState(PowerState value) {
        writeByte(value.getValue());
    }

    public void writePowerReading(PowerReading value) {
        // Compared by identity with the EMPTY constant. Any other reading, even one with all
        // values zero, is written with all three measurements.
        if (value == PowerReading.EMPTY) {
            writeByte(0);
            return;
        }
        // number of measurements that follow
        writeByte(3);
        writeParam(MeasureUnit.VOLTAGE);
        writeFloat(value.getVoltage());
        writeParam(MeasureUnit.CURRENT);
        writeFloat(value.getCurrent());
        writeParam(MeasureUnit.TEMPERATURE);
        writeFloat(value.getTemperature());
    }

    public void writeReservation(Reservation<?> value) {
        // A missing reservation keeps the same number of fields: two zero times, no owner, and a 0
        // byte where the state goes.
        if (value != null) {
            writeLong(value.getStart());
            writeLong(value.getEnd());
            writeNamedItem(value.getOwner());
            writeParam(value.getState());
        } else {
            writeLong(0L);
            writeLong(0L);
            writeNamedItem(null);
            writeByte(0);
        }
    }

    void writeRouteItem(RouteItem value) {
        List<RouteItemEntry> entries = value.getEntries();
        writeVarInt(value.getIndex());
        writeVarInt(entries.size());
        for (RouteItemEntry entry : entries) {
            writeVarInt(entry.getPosition());
            writeParam(entry.getDirection());
            writeNamedItem(entry.getItem());
        }
    }

    public void writeSignalSpec(SignalSpec value) {
        int size = value.size();
        writeVarInt(size);
        if (size > 0) {
            for (AspectEntry entry : value) {
                writeParam(entry.getAspect());
                writeText(entry.getLabel());
                writeInt(entry.getValue());
            }
        }
    }

    public void writeReportState(ReportState value) {
        writeByte(value.getValue());
    }

    public void writeLane(Target value) {
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeBoolean(value.isOn());
        writeBoolean(value.isEnabled());
        writeParam(value.getType());
        writeLength(value.getLength());
        writePositionOffset(value.getOffset());
        writeVarInt(value.getLaneCount());
        writeVarInt(value.getPriority());
        writeBoolean(value.isParkingAllowed());
        writeBoolean(value.isOneWay());
        writeFloat(value.getMinSpeed());
        writeFloat(value.getMaxLength());
        writeBoolean(value.isHidden());
    }

    public void writeStateMapping(StateMapping value) {
        writeParam(value.getType());
        // The entry count and each entry's output count come from getCount, separate from the
        // iterated collections, so the reader expects them to agree.
        writeVarInt(value.getCount());
        for (StateMappingEntry entry : value.getEntries()) {
            writeStateValue(entry.getState());
            writeBoolean(entry.isDefault());
            writeVarInt(entry.getCount());
            Iterator<OutputRef> iterator = entry.getOutputs().iterator();
            while (iterator.hasNext()) {
                writeVarInt(iterator.next().getNumber());
            }
        }
    }

    public final void writePeriodicValue(PeriodicValue value) {
        IntRange range = value.getRange();
        writeVarInt(value.getPeriod());
        writeInt(range.getStart());
        writeInt(range.getEnd());
    }

    public void writeCar(TrackBlock value) {
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeBoolean(value.isOn());
        writeAddress(value.getAddress());
        writeDecoderAddress(value.getDecoder());
        writeBoolean(value.isSoundEnabled());
        writeBoolean(value.isEnabled());
        writeParam(value.getCarType());
        writeLength(value.getLength());
        writeVarInt(value.getAxleCount());
        writeBoolean(value.isInverted());
        writeBoolean(value.isShuntable());
        writeBoolean(value.hasLights());
        writeFuel(value.getFuel());
        writeMaintenance(value.getMaintenance());
        writeBoolean(value.isLoaded());
        writeInt(value.getWeight());
        writeString(value.getIconName());
        writeDimensions(value.getDimensions());
        writeDecoderFeatures(value.getDecoderFeatures());
        writeLong(value.getTimeout());
        writeFloat(value.getMaxLoad());
    }

    public void writeOutputPort(OutputPort value) {
        writeVarInt(value.getModule().getNumber());
        writeVarInt(value.getPort());
        writeVarInt(value.getPin());
    }

    public void writeTrackRoute(Block3 value) {
        writeText(value.getComment2());
        writeText(value.getComment());
        writeElementId(value.getNumber());
        writeText(value.getDescriptionText());
        writeIntValue(value.getPriority());
        writeNamedItem(value.getStart());
        writeNamedItem(value.getEnd());
        writeActionItems(value.getActions());
    }

    /**
     * The delay and the type always come first; then the fields in the order
     * Source.readActionItem reads them for that type. (Mended: the route, permission and
     * accessory steps were written in another order and with fields the reader does not read.)
     */
    public void writeActionStep(IdentityKey step) {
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
        case CROSSING_STATE: {
            AccessoryStateAction accessoryStep = (AccessoryStateAction) step;
            writeNamedItem(accessoryStep.getTarget());
            writeStateValue(accessoryStep.getState());
            return;
        }
        case TRAIN_FUNCTION:
        case LOCOMOTIVE_FUNCTION:
        case WAGON_FUNCTION:
        case CAR_FUNCTION: {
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
            writeFloat(speedStep.getLock().getValue());
            return;
        }
        case BLOCK_ACTIVE:
        case LANE_ACTIVE: {
            StatefulItem<?> activationStep = (StatefulItem<?>) step;
            writeNamedItem(activationStep.getTarget());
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
            writeParam(((Request) step).getHandler());
            return;
        default:
            return;
        }
    }

    public void writeTrackPosition(TrackPosition2 value) {
        writeNamedItem(value.getTrack());
        writeParam(value.getSide());
    }

    public void writeDisplayMode(DisplayMode value) {
        writeByte(value.getCode());
    }

    public void writeViewInsets(ViewInsets value) {
        writeInt(value.getLeft());
        writeInt(value.getTop());
        writeInt(value.getRight());
        writeInt(value.getBottom());
        writeInt(value.getWidth());
        writeInt(value.getHeight());
    }

    public void writeFunctionAssignments(ImmutableList2<FunctionAssignment> value) {
        writeVarInt(value.size());
        for (FunctionAssignment assignment : value) {
            String label = assignment.getFunction().getLabel();
            FunctionType type = assignment.getType();
            writeText(label);
            writeParam(type);
            writeIntValue(assignment.getIndex());
            writeIntValue(assignment.getDuration());
        }
    }

    public void writeHttpStatus(HttpStatus value) {
        writeBoolean(value.isSuccess());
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
        // Enums and Attribute2 types are matched by assignability before the map lookup, so any of
        // their subtypes is handled here.
        if (Enum.class.isAssignableFrom(type)) {
            writeEnum((Enum<?>) value);
        } else if (Attribute2.class.isAssignableFrom(type)) {
            writeNamedItem((Attribute2<?, ?>) value);
        } else {
            // The lookup matches the exact class only. For a subclass of a registered type no
            // writer is found, so the log branch runs and no bytes are written for the value.
            ValueWriter writer = valueWriters.get(type);
            if (writer != null) {
                writer.write(value);
            } else {
                log.severe("Cannot write change value");
            }
        }
    }

    /**
     * A property change: the property as an enum, then its value written by the property's value
     * type; Source reads it with readEnum(Class) and readChange(property).
     */
    public void writeProperty(Typed property, Object value) {
        writeEnum((Enum<?>) property);
        writeValue(property.getValueType(), value);
    }

    public void writeTargetItems(Collection<TargetItem> items) {
        writeVarInt(items.size());
        for (TargetItem item : items) {
            writeTargetItem(item);
        }
    }

    public void writeSerialPortInfo(SerialPortInfo value) {
        writeParam(value.getKind());
        writeText(value.getName());
        writeText(value.getDescription());
        writeText(value.getManufacturer());
        writeText(value.getSerialNumber());
        writeBoolean(value.isAvailable());
    }

    public void writeSerialSettings(SerialSettings value) {
        writeText(value.getPortName());
        writeParam(value.getType());
        writeInt(value.getBaudRate().getValue());
        writeByte(value.getDataBits().getValue());
        writeByte(value.getStopBits().getValue());
        writeByte(value.getParity().getValue());
        writeByte(value.getFlowControl().getValue());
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
        // Only true in changed-only mode; otherwise every call returns false. The comparison is
        // against the last value stored by writeChange under the same name, so a name never
        // written counts as changed. The value must not be null because equals is called on it.
        return changedOnly && !value.equals(changes.get(name));
    }

    public void writeLength(float value) {
        writeFloat(value);
    }

    /**
     * Writes the name of the interface, or null if there is none
     * 
     * @param value
     *            value to write
     */
    public void writeInterfaceNameOf(ControlInterface value) {
        writeText(value != null ? value.getName() : null);
    }

    /**
     * Writes the accessory's address
     * 
     * @param value
     *            value to write
     */
    public void writeAccessoryAddress(Controller value) {
        // Only the first address of the chain is written. A missing chain writes (0, BOTH), which
        // differs from the (0, NONE) terminator used by writeAddressChain.
        final AddressChain addressChain = value.getAddresses();
        if (addressChain != null) {
            writeAddress2(addressChain.getAddress());

        } else {
            writeInterfaceSlotLink(0, AccessoryState3.BOTH);
        }
        writeParam(value.getSwitchMode());
        writeBoolean(value.isOn());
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
        // The flag must come before the payload so the reader knows whether a value follows; a
        // null value writes only false. The value is cached after the connection has written it,
        // so a later isChanged with an equal value returns false, and getChanges returns it.
        if (value != null) {
            writeBoolean(true);
            // The connection writes the value's bytes into this writer, between the flag and
            // whatever the caller writes next.
            this.connection.writeBuffer(this, value);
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
        writeVarInt(size);
        if (size > 0) {
            for (Attribute2<?, ?> item : items) {
                writeNamedItem(item);
            }
        }
    }

    public void writeSpeed(float value) {
        writeFloat(value);
    }

    /**
     * Writes a track and track position pair
     * 
     * @param items
     *            items to write
     */
    public void writeTrackPositionList(Collection<TrackPosition2> items) {
        writeVarInt(items.size());
        for (TrackPosition2 item : items) {
            writeTrackPosition(item);
        }

    }

    public void writeDelay(float value) {
        writeFloat(value);
    }

    /**
     * Clears the cached changes
     * 
     */
    public void clearChanges() {
        // After clearing, isChanged treats every value as changed again, and getChanges returns an
        // empty list.
        changes.clear();
    }

    /**
     * Writes an integer value
     * 
     * @param value
     *            value to write
     */
    public void writeInteger(int value) {
        writeInt(value);
    }

    /**
     * Gets the cached changes as image files
     */
    public ImmutableList2<ImageFile> getChanges() {
        ImmutableList2<ImageFile> ret;
        if (changes.isEmpty()) {
            ret = ImmutableList2.empty();
        } else {
            ImageFile[] data = new ImageFile[changes.size()];
            int index = 0;
            // The list follows the map's iteration order, not the order in which the changes were
            // written.
            for (Map.Entry<String, Object> item : changes.entrySet()) {
                final Location keyFile = Location.ofName(item.getKey());
                ImageFile image = ImageFile.fromSource(keyFile, item.getValue());
                data[index++] = image;
            }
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
        writeVarInt(value);
    }

    /**
     * Creates a message from the data written so far
     * 
     * @return message
     */
    public Message createEncoder() {
        // Holds every byte written so far.
        return new Message(this.toByteArray());
    }

    /**
     * Writes an integer value
     * 
     * @param value
     *            value to write
     */
    public void writeIntValue(int value) {
        writeInt(value);
    }
}
