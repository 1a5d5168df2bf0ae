/*
 * Each constant pairs a configuration key with a short code. The code is fixed in the constructor
 * and returned by getCode. The shown codes are all distinct, so a code maps back to exactly one
 * constant.
 */
package app.control;

/**
 * Configuration keys with their short codes.
 *
 */
public enum ConfigKey {
	EVENT_INTERVAL("EIV"),
	TRANSMISSION_INTERVAL("TIV"),
	CHANNEL_INTERVAL("CIV"),
	IDLE_INTERVAL("IIV"),
	LONG_ADDRESS_OFFSET("LAO"),
	NEW_FUNCTIONS("NFC"),
	IMPORT_LOCS("ILO"),
	RESET_LOC_DIRECTION("RLD"),
	LOC_POLLING_INTERVAL("LPI"),
	NEW_MFX_COUNTER("NMC"),
	PROTOCOLS("PRC"),
	RESET_LOCS("RLO"),
	ACCESSORY_BUS("ABU"),
	ACCESSORY_OFFSET("AOF"),
	INVERT_ACCESSORY_OUTPUT("IAO"),
	SWITCH_ACKNOWLEDGEMENT("SAC"),
	MAXIMUM_QUEUE_COUNT("MQC"),
	POLARITY_OFFSET("POF"),
	RESET_ACCESSORIES("RAC"),
	SWITCH_ON_ADDRESS("SOA"),
	FEEDBACK_BUS("FBU"),
	BASE_MODULE("BMD"),
	S88_MODULE_COUNT("SMC"),
	CAN_FEEDBACK_ID("CFI"),
	RAILCOM_POLARITY_AVAILABLE("RPA"),
	FEEDBACK_REPORT_ADDRESS("FRA"),
	DEVICE_NUMBER("DNR"),
	CHANNEL("CHN"),
	EXTRA_CHANNELS("ECH"),
	BUS_COUNT("BUC"),
	SLOT_COUNT("SLC"),
	REFRESH_TIMEOUT("RTO"),
	/**
	 * This code has two letters, while every other constant's code has three, so parsing that
	 * assumes a fixed code length would not match it.
	 */
	POLLING_RATE("PR"),
	RETRANSMIT("RTR"),
	HFI_LEVEL("HLE"),
	FLASH_PERIOD("FPE"),
	SHUNT_ACCELERATION("SHA"),
	INVERT_POLARITY("IPO"),
	DC_3RAIL("DC3"),
	STORE_BACK("SBA"),
	READ_CARS("RCA"),
	PREFIX("PFX"),
	RECEIVER("REC");
	private final String code;
	private ConfigKey(final String code) {
		this.code = code;
	}
	public String getCode() {
		return code;
	}
}
