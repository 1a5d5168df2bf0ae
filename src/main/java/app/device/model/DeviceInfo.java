package app.device.model;

import app.railway.control.ElementId;
import app.util.ImmutableList2;

import java.util.Collection;

/**
 * Information about measurements of one device instance.
 */
public final class DeviceInfo {

    /**
     * The device type
     */
    private final ElementId type;

    /**
     * The list of channel values
     */
    private ImmutableList2<ChannelValue> channels;

    /**
     * Creates a new measurement info
     *
     * @param type  the device type
     * @param nodes the channel values to report
     */
    private DeviceInfo(ElementId type, ImmutableList2<ChannelValue> nodes) {
        // channels is assigned only here, so the list never changes after construction even though
        // the field is not final.
        this.type = type;
        this.channels = nodes;
    }

    /**
     * Creates a new measurement info
     *
     * @param type the device type
     * @param data the data to report
     * @return the information
     */
    public static DeviceInfo create(ElementId type, Collection<ChannelValue> data) {
        // create takes a collection and createWith takes varargs. Both end in an ImmutableList2
        // through the same private constructor.
        ImmutableList2<ChannelValue> nodes = ImmutableList2.copyOf(data);
        return new DeviceInfo(type, nodes);
    }

    /**
     * Creates a new measurement info
     *
     * @param type the device type
     * @param data the data to report
     * @return the information
     */
    public static DeviceInfo createWith(ElementId type, ChannelValue... data) {
        ImmutableList2<ChannelValue> nodes = ImmutableList2.of(data);
        return new DeviceInfo(type, nodes);
    }

    /**
     * Returns the type ID.
     *
     * @return the type ID
     */
    public ElementId getType() {
        return type;
    }

    /**
     * Returns the list of channel values.
     *
     * @return the list of channel values
     */
    public ImmutableList2<ChannelValue> getChannels() {
        return channels;
    }

    @Override
    public String toString() {
        return "Device " + type + " = " + channels;
    }

}
