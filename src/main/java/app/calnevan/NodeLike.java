/*
 * Declares NodeLike, an interface with no members, usable only as a type marker.
 */
package app.calnevan;

public interface NodeLike {}
