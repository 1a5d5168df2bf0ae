package app.control.driver;

/**
 * Marker for XpressNet devices connected over IP.
 *
 */
public interface IpDeviceInterface extends XpressNetListener {
    
}
