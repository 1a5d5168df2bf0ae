/*
 * A marker interface with no members, implemented by both RMX connection types.
 */
package app.command.session;

public interface RmxDevice {
}
