/*
 * Two-phase start and stop contract used by node listeners.
 */
package c.a.m.e.node;

public interface Lifecycle {
  void close();

  void open();
}
