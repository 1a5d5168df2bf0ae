package app.control;

import app.discovery.HostPort;

/**
 * A base class for network backends that stores the remote host, port and
 * timeout.
 */
public abstract class NetworkEndpoint extends BaseConnection {

  public NetworkEndpoint(String host, int port, int timeout) {
    this(HostPort.of(host, port), timeout);
  }

  public NetworkEndpoint(HostPort nodes, int timeout) {
    // Host and port are kept as one property, which closeFallback and getPort read back.
    putRawProperty(Property.NETWORK, nodes);
    putRawInt(Property.TIMEOUT, timeout);
  }

  public final int getPort() {
    return closeFallback().getPort();
  }

  public final void setAddress(HostPort nodes) {
    updateProperty(Property.NETWORK, nodes);
  }

  public final HostPort closeFallback() {
    return getPropertyAs(Property.NETWORK, HostPort.class);
  }

}
