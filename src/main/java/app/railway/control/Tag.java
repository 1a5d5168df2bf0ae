/*
 * Empty interface; implementing types gain no methods from it.
 */
package app.railway.control;

public interface Tag {
}
