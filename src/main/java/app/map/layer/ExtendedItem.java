package app.map.layer;

/**
 * Combined interface of control, styled and selector items.
 */
public interface ExtendedItem extends ControlMarker, StyledItem, Selector<CellKind>, MapMarker {
}
