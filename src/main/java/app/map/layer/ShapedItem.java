/*
 * Shaped type for map items, adding no members.
 */
package app.map.layer;

public interface ShapedItem extends Shaped {

	
}
