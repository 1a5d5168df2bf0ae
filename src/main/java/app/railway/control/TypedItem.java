/*
 * A NamedProperty that also reports its VehicleType.
 */
package app.railway.control;

public interface TypedItem extends NamedProperty {

    VehicleType getType();
}
