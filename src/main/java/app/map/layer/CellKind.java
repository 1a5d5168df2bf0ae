/*
 * Cell kinds take the Shaped contract and add no members.
 */
package app.map.layer;

public interface CellKind extends Shaped {}
