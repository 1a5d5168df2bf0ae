package app.brivomex;

import app.control.AddressedItem;

/**
 * Informatie over de inhoud van een slot van de basisprint.
 */
public final class SlotInfo extends AddressedItem<SlotInfo> {
	
	// ======================================================================
	// Instance variables
	private final SlotStatus status;
	private final long timestamp;
	
	
	// ======================================================================
	// Constructors
	
	/**
	 * Maak de informatie van een slot.
	 * @param slot nummer van het slot
	 * @param address huidige adres in het slot
	 * @param status huidige status van het slot.
	 */
	public SlotInfo(int slot, int address, SlotStatus status) {
		super(slot, address);
		this.status = status;
		// Set on each construction, so withStatus gives a changed slot a fresh time while an
		// unchanged one keeps its old time.
		this.timestamp = System.currentTimeMillis();
	}
	
	
	// ======================================================================
	// Methods

	/**
	 * Creeer een nieuwe status gebaseerd op de bestaande status, maar dan met een andere
	 * status.
	 * @param newStatus nieuwe status
	 * @return nieuwe status info, als nodig, anders gehele zelfde status
	 */
	public SlotInfo withStatus(SlotStatus newStatus) {
		// Returns this same instance when the status is unchanged; SlotTable compares by identity
		// to skip a store.
		return (this.status == newStatus) ? this : new SlotInfo(getNumber(), getAddress(), newStatus);
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public boolean isActive() {
		// status is not checked for null, so isActive and isInUse need a non-null status.
		return status.isActive();
	}
	
	public boolean isInUse() {
		return status.isInUse();
	}

	// ======================================================================
	// Methods

	@Override
    public String toString() {
		return describe("Slot") + ", status=" + status;
	}
		
}
