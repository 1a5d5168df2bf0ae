/*
 * Holds a table, indexed by the ordinal of each BlockTransition constant, that gives that
 * constant's switch case index. The static block fills it once when the class is initialised.
 */
package app.accessory.feedback;

import app.railway.control.BlockReservation;

/**
 * Class {@code RouteEventSwitchMap} maps the ordinal of a
 * {@code BlockTransition} value to a switch case index.
 *
 * @see    BlockLinker#onTrainRouteChanged
 */
class RouteEventSwitchMap {
       /** The map. */
    static final int blockTransitionMap[] =
          new int[BlockReservation.BlockTransition.values().length];

    static {
        // EQUAL through OTHER get indexes 1 to 9 in this order. If a constant is absent at run
        // time, its NoSuchFieldError is caught, and that slot and any unlisted ones stay 0.
        try {blockTransitionMap[BlockReservation.BlockTransition.EQUAL.ordinal()] = 1;}
        catch (NoSuchFieldError e){}
        try {blockTransitionMap[BlockReservation.BlockTransition.CONTROL_CHANGED.ordinal()] = 2;}
        catch (NoSuchFieldError e) {}
        try {blockTransitionMap[BlockReservation.BlockTransition.REMOVE_TAIL.ordinal()] = 3;}
        catch (NoSuchFieldError e) {}
        try {blockTransitionMap[BlockReservation.BlockTransition.ADD_TAIL.ordinal()] = 4;}
        catch (NoSuchFieldError e) {}
        try {blockTransitionMap[BlockReservation.BlockTransition.REMOVE_HEAD.ordinal()] = 5;}
        catch (NoSuchFieldError e) {}
        try {blockTransitionMap[BlockReservation.BlockTransition.ADD_HEAD.ordinal()] = 6;}
        catch (NoSuchFieldError e) {}
        try {blockTransitionMap[BlockReservation.BlockTransition.RESERVATION_CHANGED.ordinal()] = 7;}
        catch (NoSuchFieldError e) {}
        try {blockTransitionMap[BlockReservation.BlockTransition.INVERT.ordinal()] = 8;}
        catch (NoSuchFieldError e) {}
        try {blockTransitionMap[BlockReservation.BlockTransition.OTHER.ordinal()] = 9;}
        catch (NoSuchFieldError e) {}
    }

}
