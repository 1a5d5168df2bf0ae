/*
 * Marker type joining selectors of cell kinds to action steps.
 */
package app.map.layer;

public interface ActionStep extends Selector<CellKind> {}
