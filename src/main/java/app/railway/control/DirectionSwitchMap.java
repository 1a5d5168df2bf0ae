/*
 * Empty package-private class with no members or behaviour.
 */
package app.railway.control;

class DirectionSwitchMap {

}
