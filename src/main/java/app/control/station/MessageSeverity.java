/*
 * Maps the Type attribute of a notice to one of three severities by matching the label without
 * regard to case.
 */
package app.control.station;

/**
 * Type of a DSI2 notice (the Type attribute of a Message element).
 */
enum MessageSeverity {
	INFO("Info"), WARNING("Warning"), ERROR("Error");

	private final String label;

	MessageSeverity(String label) {
		this.label = label;
	}

	/** The severity named by the attribute, ignoring case; INFO when absent or unknown. */
	static MessageSeverity fromCode(String type) {
		if (type != null) {
			for (MessageSeverity s : values()) {
				if (s.label.equalsIgnoreCase(type)) {
					return s;
				}
			}
		}
		// Null, empty or unknown text gives INFO, so an unexpected type never fails.
		return INFO;
	}

	String getLabel() {
		return label;
	}
}
