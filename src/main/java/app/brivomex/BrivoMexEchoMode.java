package app.brivomex;

/**
 * DEFAULT counts as echoing.
 */
public enum BrivoMexEchoMode {
	DEFAULT,
	/** Controller does not echo any sent message */
	NO_ECHO,
	/** Controller is an LbServer with its own message format */
	LBSERVER;

	public boolean isLbServer() {
		return this == LBSERVER;
	}

	public boolean isEchoing() {
		return this != NO_ECHO;
	}
}
