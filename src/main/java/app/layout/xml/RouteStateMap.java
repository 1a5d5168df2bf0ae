package app.layout.xml;

/**
 * Has no fields or methods, so it carries no state of its own.
 */
class RouteStateMap {
}
