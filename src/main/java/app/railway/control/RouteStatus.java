/*
 * Lists route states with integer codes 0 to 4, plus predicates that group them. isRouteOrShunt is
 * true for ROUTE and SHUNT only.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;

public enum RouteStatus implements IntValued<RouteStatus> {
    UNKNOWN(0),
    ROUTE(1),
    CONTROL(2),
    RELEASING(3),
    SHUNT(4);

    private static final EnumValueMap<RouteStatus> LOOKUP = EnumValueMap.of(RouteStatus.values());
    private final int value;

    RouteStatus(int value) {
        this.value = value;
    }

    public boolean isReleasing() {
        return this == RELEASING;
    }

    public boolean isRouteOrShunt() {
        return this == ROUTE || this == SHUNT;
    }

    public boolean isShunt() {
        return this == SHUNT;
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }

    public RouteStatus forValue(int i) {
        // Codes the lookup lacks return the receiver, so ROUTE.forValue(42) gives ROUTE.
        return LOOKUP.getOrDefault(i, this);
    }

    public int getValue() {
        return this.value;
    }

    public boolean isControl() {
        return this == CONTROL;
    }
}
