/*
 * Marker interface that adds nothing to Controller's contract.
 */
package app.railway.control;

public interface Indication extends Controller {

}
