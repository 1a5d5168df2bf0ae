package app.device.model;

import app.railway.control.ElementId;
import app.util.ImmutableList2;
import app.util.KeyIndex;

import java.util.Collection;

/**
 * Information on a named group of modules, indexed by module type.
 *
 */
public final class ModuleGroup {

    /**
     * Empty devices
     */
    private static final ImmutableList2<ModuleDescriptor> emptyModules = ImmutableList2.empty();

    /**
     * The empty device group
     */
    public static final ModuleGroup EMPTY = new ModuleGroup("", emptyModules);

    /**
     * The device group name
     */
    private final String name;

    /**
     * The index list
     */
    private final KeyIndex<ElementId, ModuleDescriptor> moduleByType;

    /**
     * Creates a new device group
     *
     * @param name    the name
     * @param devices the devices to store
     */
    private ModuleGroup(String name, ImmutableList2<ModuleDescriptor> devices) {
        this.name = name;
        // The index is built once and serves both getModule and getModules.
        this.moduleByType = KeyIndex.build(devices, new DeviceProjection(this));
    }

    /**
     * Creates a new device group without modules
     *
     * @param name the name
     * @return the information, or the empty group if the name is {@code null} or empty
     */
    public static ModuleGroup create(String name) {
        // A null or empty name returns the shared EMPTY; any other name gets a new group with no
        // modules. EMPTY relies on emptyModules being declared above it, because static fields
        // initialize in order.
        return name == null || name.isEmpty() ? EMPTY : new ModuleGroup(name, emptyModules);
    }

    /**
     * Creates a new device group
     *
     * @param name    the name
     * @param devices the devices to store
     * @return the information
     */
    public static ModuleGroup createFrom(String name, Collection<? extends ModuleDescriptor> devices) {
        // Never returns EMPTY, even when the name and the collection are both empty.
        return new ModuleGroup(name, ImmutableList2.copyOf(devices));
    }

    /**
     * Creates a new device group
     *
     * @param name    the name
     * @param devices the devices to store
     * @return the information
     */
    public static ModuleGroup createWith(String name, ModuleDescriptor... devices) {
        // Never returns EMPTY, even when the name is empty and no devices are given.
        return new ModuleGroup(name, ImmutableList2.of(devices));
    }

    /**
     * Returns information about a module.
     *
     * @param moduleId the module ID
     * @return the descriptor for the module
     */
    public ModuleDescriptor getModule(ElementId moduleId) {
        // Looks up by module type, not by name.
        return moduleByType.get(moduleId);
    }

    /**
     * Returns information about all modules that are part of this group.
     *
     * @return the descriptors about all modules
     */
    public ImmutableList2<ModuleDescriptor> getModules() {
        return moduleByType.values();
    }

    /**
     * Returns the device group name.
     *
     * @return the device group name
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

}
