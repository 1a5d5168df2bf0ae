/*
 * Selector of shaped items, adding no members of its own.
 */
package app.map.layer;

public interface SelectorItem extends Selector<ShapedItem> {

}
