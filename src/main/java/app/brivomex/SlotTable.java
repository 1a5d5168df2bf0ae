package app.brivomex;

import app.control.IndexedCache;

/**
 * Tabel van alle bekende slots van de basisprint.
 */
public final class SlotTable extends IndexedCache<SlotInfo> {

    public SlotTable(int size) {
    	super(new SlotInfo[size]);
    }
    
    
    // ======================================================================
	// Methods
	
	/**
	 * Pas de status van een slot aan. Als de nieuwe status al bekend is, dan wordt er
	 * niets op aangepast.
	 * @param index nummer van het slot
	 * @param newStatus nieuwe status
	 * @return resultaat van het opslaan als de status veranderd is, anders <tt>null</tt>
	 */
	public synchronized SlotInfo updateSlot(int index, SlotStatus newStatus) {
		// synchronized keeps read and store together; a slot with no entry yet is never created
		// here.
		SlotInfo old = getAt(index);
		if (old == null) {
			return null;
		}
		
		SlotInfo updated = old.withStatus(newStatus);
		// Identity comparison works because withStatus returns the same instance when nothing
		// changes.
		return updated != old ? put(updated) : null;
	}
	
	@Override
    public String toString() {
	    return dump("Slot");
	}
	
}
