/*
 * Lets work be stopped, with a flag that forces the stop.
 */
package app.railway.control;

public interface Cancelable {
  boolean cancel(boolean force);
}
