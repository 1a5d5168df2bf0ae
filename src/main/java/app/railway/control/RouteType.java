/*
 * Named marker type for kinds of routes, adding no members.
 */
package app.railway.control;

public interface RouteType extends Named {

}
