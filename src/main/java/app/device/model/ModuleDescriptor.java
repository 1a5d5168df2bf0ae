package app.device.model;

import app.railway.control.ElementId;
import app.util.ImmutableList2;
import app.util.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * Information about a module: its type, its properties and its measurement channels.
 *
 */
public class ModuleDescriptor {

    /**
     * The module type
     */
    private final ElementId type;

    /**
     * The list of keys
     */
    private final ImmutableSet<String> propertyKeys;

    /**
     * The property map
     */
    private final Map<String, Object> properties;

    /**
     * The list of channel info
     */
    private final ImmutableList2<ChannelInfo> channels;

    /**
     * Creates a new measurement info
     *
     * @param type       the device type
     * @param properties the connection settings
     * @param channels   a list of measurement channels
     */
    @SuppressWarnings("unchecked")
    protected ModuleDescriptor(ElementId type, Map<String, Object> properties, Collection<ChannelInfo> channels) {
        // A null properties map throws NullPointerException at keySet().
        this.type = type;
        this.propertyKeys = ImmutableSet.copyOfCollection(properties.keySet());
        // The map is kept by reference, so changes the caller makes later are visible through
        // getProperty.
        this.properties = properties;
        this.channels = ImmutableList2.copyOf(channels);
    }

    /**
     * Creates a new measurement info
     *
     * @param type       the device type
     * @param properties the connection settings
     * @param channels   a list of measurement channels
     * @return the information
     */
    public static ModuleDescriptor create(ElementId type, Map<String, Object> properties,
                                          Collection<ChannelInfo> channels) {
        // Same as the constructor. Subclasses use the protected constructor directly.
        return new ModuleDescriptor(type, properties, channels);
    }

    /**
     * Returns all channel info objects.
     *
     * @return the channel info objects
     */
    public final ImmutableList2<ChannelInfo> getChannels() {
        return channels;
    }

    /**
     * Returns the property value for the given key.
     *
     * @param key the property key to resolve
     * @return the value or {@code null} if not found
     */
    public final Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Returns the type.
     *
     * @return the type
     */
    public final ElementId getType() {
        return type;
    }

    /**
     * Returns the display name of the module.
     *
     * @return the display name of the module
     */
    public final String getName() {
        Object name = this.getProperty("name");
        // A missing name gives an empty string; a non-string value is shown through toString().
        return name == null ? "" : name.toString();
    }

    /**
     * Returns the list of settings keys.
     *
     * @return the settings
     */
    public final ImmutableSet<String> getPropertyKeys() {
        return propertyKeys;
    }

}
