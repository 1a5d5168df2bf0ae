package app.brivomex;

import app.control.ControlInterface;

/**
 * Adds nothing to ControlInterface. It only gives BrivoMex connections a type of their own.
 */
public interface BrivoMexSession extends ControlInterface {
}
