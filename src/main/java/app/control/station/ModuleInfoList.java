/*
 * Immutable list of a station's systems, used to pick the module that serves a function group.
 * EMPTY stands for no modules, and of gives EMPTY for null.
 */
package app.control.station;

import app.util.ImmutableList2;

import java.util.Iterator;

/**
 * The known systems (modules) of a DSI2 command station.
 */
public final class ModuleInfoList implements Iterable<ModuleInfo> {

	public static final ModuleInfoList EMPTY = new ModuleInfoList(ImmutableList2.empty());

	private final ImmutableList2<ModuleInfo> modules;

	private ModuleInfoList(ImmutableList2<ModuleInfo> modules) {
		this.modules = modules;
	}

	public static ModuleInfoList of(ModuleInfo module) {
		return module != null ? new ModuleInfoList(ImmutableList2.of(module)) : EMPTY;
	}

	public static ModuleInfoList ofRange(ModuleInfo[] modules, int start, int count) {
		return new ModuleInfoList(ImmutableList2.copyOfRange(modules, start, count));
	}

	public int size() {
		return modules.size();
	}

	/** The first module serving the group; with a system id above 0 only that system counts. */
	public ModuleInfo findModule(FunctionGroup group, int systemId) {
		for (ModuleInfo module : modules) {
			// Searched in list order. System id 0 returns the first module with the group; id 3
			// returns only the module with id 3, or null.
			if (module.hasGroup(group) && (systemId <= 0 || module.getBaseAddress() == systemId)) {
				return module;
			}
		}
		return null;
	}

	@Override
	public Iterator<ModuleInfo> iterator() {
		return modules.iterator();
	}
}
