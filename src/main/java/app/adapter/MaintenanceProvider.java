/*
 * Adapts a Source to ValueReader: read ignores the given item and returns the Maintenance from
 * readMaintenance.
 */
package app.adapter;

import app.railway.control.Maintenance;
import app.railway.control.Typed;

class MaintenanceProvider implements Source.ValueReader {
    final Source target;

    MaintenanceProvider(Source target) {
        this.target = target;
    }

    @Override
    public Maintenance read(Typed item) {
        return this.target.readMaintenance();
    }
}
