/*
 * Empty abstract base for Listener that leaves onChange to its subclasses.
 */
package app.map.item;

public abstract class AbstractListener implements Listener {}
