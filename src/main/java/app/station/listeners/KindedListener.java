/*
 * Every callback names the registry first, so one listener can watch several RouteHost2 registries
 * and tell them apart. typesChanged names no type, and no callback has a default body.
 */
package app.station.listeners;

import accessory.RouteHost2;
import app.railway.control.Attribute;
import app.railway.control.Vehicle2;

/**
 * Listener of the train type registry (RouteHost2): types added, removed, replaced, and property
 * changes of a type.
 */
public interface KindedListener extends Listener {

	void propertyChanged(RouteHost2 registry, Vehicle2 type, Attribute property, Object value);

	void typeAdded(RouteHost2 registry, Vehicle2 type);

	void typeRemoved(RouteHost2 registry, Vehicle2 type);

	void typesChanged(RouteHost2 registry);
}
