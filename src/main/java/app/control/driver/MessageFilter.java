package app.control.driver;

/**
 * Filter to select messages for talks.
 * 
 */
public interface MessageFilter {

	/**
	 * Returns true if the message ends the talk.
	 */
	boolean accepts(XpressNetMessage msg);

	/**
	 * Returns true if the message is collected.
	 */
	boolean matches(XpressNetMessage msg);

}
