/*
 * A single route kind, NONE, with code 0 and translated text; forValue maps any code through the
 * lookup table and falls back to NONE.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum RouteKind implements ValueEnum<RouteKind>
{
    NONE(0, "route.none");

    private final static EnumValueMap<RouteKind> lookup = EnumValueMap.of(values());

    private final int    value;
    private final String text;

    private RouteKind(int value, String key) {
        this.value = value;
        text = Messages.translate(key);
    }

    @Override
    public RouteKind forValue(int key) {
        return lookup.getOrDefault(key, NONE);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }

}
