/*
 * Base for elements that refer to a source item and also hold a reference slot to a controlled
 * group element, plus the group side. The element counts as active only while that slot holds a
 * value. The equality helper compares the slot and side on top of the base check.
 */
package app.railway.control;

import app.util.Comparisons;
import app.util.Slot;

/**
 * Abstract base for elements referring to a target element and a group side.
 */
public abstract class ControlledElement<T extends SpeedSource, G extends Edge> extends RefItem<T> {

    /** Reference to the controlled element. */
    private final Slot<G> elementRef;
    private final GroupSide    mode;

    @SuppressWarnings("unchecked")
    protected ControlledElement(T source, final G target, final GroupSide mode) {
        super(source);
        // Keeps the target's reference slot rather than the target itself, so getElement returns
        // whatever the slot holds at call time; a null target leaves no slot at all.
        this.elementRef = target != null ? (Slot<G>) (Slot) target.getProfile() : null;
        this.mode = mode;
    }

    protected final boolean sameAs(ControlledElement<?, ?> other) {
        return super.sameAs(other)
            && Comparisons.equalObjects(elementRef, other.elementRef)
            && this.mode == other.mode;
    }

    @Override
    public final boolean isActive() {
        Slot<G> elementRef = this.elementRef;
        // Inactive both when no slot exists and when the slot is empty.
        return elementRef != null && elementRef.get() != null;
    }

    public final G getElement() {
        Slot<G> elementRef = this.elementRef;
        return elementRef != null ? elementRef.get() : null;
    }

    public final GroupSide getMode() {
        return mode;
    }

    @Override
    public int hashCode() {
        // The side is dereferenced here, so hashing needs a non-null mode.
        return (super.hashCode() * 31 + (elementRef != null ? elementRef.hashCode() : 0)) * 31
                                        + mode.hashCode();
    }

}
