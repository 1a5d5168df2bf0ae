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
    // Host and port are kept as one property, which getNodes and getPort read back.
    putRawProperty(Property.NETWORK, nodes);
    putRawInt(Property.TIMEOUT, timeout);
  }

  public final int getPort() {
    return getNodes().getPort();
  }

  public final void setNodes(HostPort nodes) {
    updateProperty(Property.NETWORK, nodes);
  }

  public final HostPort getNodes() {
    return getPropertyAs(Property.NETWORK, HostPort.class);
  }

}
