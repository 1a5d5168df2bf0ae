/*
 * Adapts an ItemWriter to ValueWriter: each value is cast to ModuleGroup and passed to
 * writeModuleGroup.
 */
package app.adapter;

import app.device.model.ModuleGroup;

class ModuleGroupSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    ModuleGroupSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeModuleGroup((ModuleGroup)value);
    }
}
