/*
 * Three categories: control type, route state and route info.
 */
package app.railway.control;

public enum InfoCategory {
    CONTROL_TYPE,
    ROUTE_STATE,
    ROUTE_INFO;
}
