package app.railway.control;

import app.flow.path.RouteOrder;

/** Mapping between {@link StationType2 access types} and {@link RouteOrder selection modes}. */
public final class ModeMapper {

    /**
     * Returns a track selection mode appropriate for the given access kind.
     * @param access  the access requiring the selection
     * @return appropriate selection mode
     */
    public static RouteOrder toSelectionMode (StationType2 access) {
        // A null access throws NullPointerException. Every constant not listed here, including
        // ones added later, maps to ORDER.
        switch (access) {
        case PASSENGERS:
        case    SHED:  return RouteOrder.RANDOM;
        case  SHADOW:
        case   CARGO:  return RouteOrder.LENGTH;
        default:       return RouteOrder.ORDER;
        }
   }

}
