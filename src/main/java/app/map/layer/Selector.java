/*
 * Tile that stores one selected shape and reports whether setting it changed anything.
 */
package app.map.layer;

public interface Selector<G extends Shaped> extends TileHolder {
    boolean setValue(G value);
    G getValue();
}
