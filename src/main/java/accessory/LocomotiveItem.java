/*
 * Wraps a locomotive together with a running direction. create defaults to FORWARD. reversed
 * builds a new item with the opposite direction and leaves this one unchanged. Speed lookups first
 * adjust the requested direction, then compute the speed through SpeedMathKt.
 */
package accessory;

import app.railway.control.Direction;
import app.railway.control.Locomotive2;

public final class LocomotiveItem extends VehicleRef<Locomotive2> {

    private LocomotiveItem(final Locomotive2 engine, final Direction direction) {
        super(engine, direction);
    }

    public static LocomotiveItem create(final Locomotive2 engine) {
        return createWithDirection(engine, Direction.FORWARD);
    }

    public static LocomotiveItem createWithDirection(final Locomotive2 engine,
                                                     final Direction direction
    ) {
        return new LocomotiveItem(engine, direction);
    }

    @Override
    public final WagonInfo reversed() {
        // Same locomotive, reversed direction, in a new instance.
        return new LocomotiveItem(vehicle, direction.reverse());
    }

    @Override
    public float getSpeedFor(Direction ignored) {
        // The requested direction passes through adjustDirection before the speed lookup.
        final Direction direction = this.adjustDirection(ignored);
        return SpeedMathKt.getSpeedForDirection(vehicle, direction);
    }

    @Override
    public final Category getType() {
        return Category.LOCOMOTIVE;
    }

    public final Locomotive2 getEngine() {
        return vehicle;
    }

}
