/*
 * Adapts a Source to ValueReader: read returns the IndexedTable from readFunctionsInfo, keyed by
 * the item's vehicle type.
 */
package app.adapter;

import app.railway.control.TypedItem;
import app.railway.control.VehicleType;
import app.railway.control.Typed;
import app.railway.control.IndexedTable;

class IndexedTableProvider implements Source.ValueReader {
    final Source target;

    IndexedTableProvider(Source target) {
        this.target = target;
    }

    @Override
    public IndexedTable read(Typed item) {
        // Any item that is not a TypedItem, including null, is read with VehicleType.UNKNOWN.
        VehicleType vehicleType = VehicleType.UNKNOWN;
        if (item instanceof TypedItem)
            vehicleType = ((TypedItem) item).getType();
        return this.target.readFunctionsInfo(vehicleType);
    }
}
