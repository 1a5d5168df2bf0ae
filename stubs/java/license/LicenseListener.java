/*
 * Stand-in for license.LicenseListener of the maker's licence library, which no registry serves.
 * Declares no callback: the stand-in manager never accepts a licence, so the capabilities it
 * hands out never change and no listener is ever told of a change.
 */
package license;

/**
 * Listener for changes of the capabilities a licence grants.
 *
 * @param <T> capabilities type
 */
public interface LicenseListener<T> {
}
