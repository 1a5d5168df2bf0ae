/*
 * Marker interface that adds no members to ControlInterface.
 */
package app.control.driver;

import app.control.ControlInterface;

public interface XpressNetListener extends ControlInterface{

}
