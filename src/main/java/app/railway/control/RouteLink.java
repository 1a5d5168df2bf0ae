/*
 * Immutable link from a Car source to a FunctionState target, carrying a delay and a priority.
 * create fills in defaults, and createWithPriority takes both values explicitly. All four fields
 * take part in equality and hashing.
 */
package app.railway.control;

public final class RouteLink {

    private final Car source;
    private final int delay;
    private final int priority;
    private final FunctionState target;

    private RouteLink(Car source, FunctionState target, int delay, int priority) {
        this.source = source;
        this.target = target;
        this.delay = delay;
        this.priority = priority;
    }

    // Pulse targets get a default delay of 2000
    public static RouteLink create(Car source, FunctionState target) {
        // Non-pulse targets get delay 0, and both cases get priority 0.
        return createWithPriority(source, target, target.isPulse() ? 2000 : 0, 0);
    }

    public static RouteLink createWithPriority(Car source, FunctionState target, int delay, int priority) {
        return new RouteLink(source, target, delay, priority);
    }

    public int getPriority() {
        return this.priority;
    }

    public int getDelay() {
        return this.delay;
    }

    public Car getSource() {
        return this.source;
    }

    public FunctionState getTarget() {
        return this.target;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || RouteLink.class != obj.getClass()) {
            return false;
        }
        RouteLink other = (RouteLink) obj;
        // Two links differing only in delay or priority are not equal.
        return this.source.equals(other.source) && this.target.equals(other.target) && this.delay == other.delay && this.priority == other.priority;
    }

    public int hashCode() {
        // Folds in source, target, delay and priority in that order, each step multiplied by 31,
        // covering the same fields that equals compares.
        return (((this.source.hashCode() + 31) * 31 + this.target.hashCode()) * 31 + this.delay) * 31 + this.priority;
    }

    public String toString() {
        return this.source.getName() + " -> " + this.target.name() + " (" + this.delay + ", " + this.priority + ")";
    }
}
