/*
 * Speed source with an on/off flag that can be read and set.
 */
package app.railway.control;

public interface Switchable extends SpeedSource {

    boolean isOn();

    void setOn(boolean on);
}
