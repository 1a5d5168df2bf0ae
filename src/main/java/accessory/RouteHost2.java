/*
 * Joins TrainFactory with an ItemMatcher over Vehicle2 items, Attribute keys and KindedListener
 * listeners into one type, declaring nothing of its own.
 */
package accessory;

import app.railway.control.Attribute;
import app.railway.control.ItemMatcher;
import app.railway.control.TrainFactory;
import app.railway.control.Vehicle2;
import app.station.listeners.KindedListener;

public interface RouteHost2 extends TrainFactory, ItemMatcher<Vehicle2, Attribute, KindedListener> {
}
