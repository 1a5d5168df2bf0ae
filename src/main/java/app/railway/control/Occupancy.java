package app.railway.control;

/**
 * Base for what occupies a rolling-stock group, typed by a Kind; the empty case is the shared
 * EmptyState instance.
 */
public abstract class Occupancy {
    public static Occupancy none() {
        return EmptyState.INSTANCE;
    }

    public abstract Kind getKind();

    public final boolean isNone() {
        return getKind().isNone();
    }

    public static enum Kind {
        NONE(0),

        VEHICLE(1),

        CAR(2);

        private final int code;

        /**
         * Unknown codes map to NONE, so fromCode(7) gives NONE just as fromCode(0) does.
         */
        public static Kind fromCode(int code) {
            if (code == VEHICLE.code) {
                return VEHICLE;
            } else if (code == CAR.code) {
                return CAR;
            } else {
                return NONE;
            }
        }

        private Kind(int code) {
            this.code = code;
        }

        public boolean isNone() {
            return this == NONE;
        }

        public boolean isCar() {
            return this == CAR;
        }

        public int getCode() {
            return code;
        }
    }
}
