/*
 * Describes one device with a fixed set of channels and keeps the most recent raw value of each
 * channel in a concurrent map keyed by ChannelInfo. The create factory builds the configuration
 * map, setChannelValue records readings, and getValues returns them in the same order as the
 * channels.
 */
package app.control.modules;

import app.device.model.ChannelInfo;
import app.device.model.ChannelValue;
import app.device.model.ModuleDescriptor;
import app.project.Version;
import app.railway.control.ElementId;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.MapFactory;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/** Device whose latest channel values are kept in a single map. */
public final class CanChannelDevice extends ModuleDescriptor {
    private static Logger LOG = Logger.getLogger(CanChannelDevice.class.getName());

    private final Map<ChannelInfo, Number> channelValues = new ConcurrentHashMap<>();
    private final StationType central;

    private CanChannelDevice(ElementId id, StationType central, Map<String, Object> deviceConfig, Collection<ChannelInfo> channels) {
        super(id, deviceConfig, channels);
        this.central = central;
    }

    /**
     * Strips the article from the end of the name, so "Box 60116" with article "60116" becomes
     * "Box", and stores the serial with a leading "#", so 42 becomes "#42".
     */
    public static CanChannelDevice create(ElementId id, StationType central, int serial, String article, String name, String description, Version version, Collection<ChannelInfo> channels) {
        Map<String, Object> config = MapFactory.newHashMap(5);
        config.put("name", name.endsWith(article) ? name.replace(article, "").trim() : name);
        config.put("description", description);
        config.put("serial", "#" + serial);
        config.put("article", article);
        config.put("version", version);
        return new CanChannelDevice(id, central, config, channels);
    }

    /**
     * Linear scan that returns the first channel with this id, or null if there is none.
     */
    public ChannelInfo findChannel(int id) {
        for (ChannelInfo info : getChannels()) {
            if (info.getId() == id) return info;
        }
        return null;
    }

    public ChannelInfo setChannelValue(int channelId, int rawValue, ChannelInfo lastInfo) {
        // Reusing lastInfo when its id matches skips the scan for repeated updates of one channel.
        ChannelInfo info = lastInfo != null && lastInfo.getId() == channelId ? lastInfo : findChannel(channelId);
        if (info == null) {
            LOG.warning("Could not find channel " + channelId + " for device " + getType());
            return null;
        }
        channelValues.put(info, rawValue);
        return info;
    }

    /**
     * Channels that have never received a value are left out, so the list can be shorter than the
     * channel set.
     */
    public ImmutableList2<ChannelValue> getValues() {
        Collection<ChannelInfo> infos = getChannels();
        if (infos.isEmpty()) return ImmutableList2.empty();
        DequeList<ChannelValue> result = DequeList.withCapacity(infos.size());
        for (ChannelInfo info : infos) {
            Number value = channelValues.get(info);
            if (value != null) {
                int val = value.intValue();
                result.add(new ChannelValue(info.getId(), val));
            }
        }
        return ImmutableList2.copyOf(result);
    }

    public StationType getCentral() {
        return central;
    }
}
