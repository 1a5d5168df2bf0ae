/*
 * Anything reachable by name on a numeric port, such as a service endpoint.
 */
package app.discovery;

public interface HasPort
{
    int getPort();

    String getName();
}
