package accessory;

import app.railway.control.Direction;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.Session;
import app.station.listeners.BaseSensorListener;
import app.railway.control.Gauge;

class ElementEventAdapter extends BaseSensorListener
{
  final Train owner;

  ElementEventAdapter(Train owner)
  {
    this.owner = owner;
  }

  @Override
  public void onSpeedChanged(Locomotive2 element, float value)
  {
    this.owner.onEngineChanged(element);
  }

  @Override
  public void onDirectionChanged(Locomotive2 element, Direction direction)
  {
    // A direction change refreshes the consist element found for the engine, as for wagons
    // (ModelChangeForwarder).
    this.owner.applyRef(this.owner.getConsist().findLocomotive(element));
  }

  @Override
  public void onPropertyChanged(Locomotive2 element, LocomotiveProperty key, Object value)
  {
    // CABIN and FEEDBACK_OFFSETS cast the element to Session, so those events must come from
    // sessions; keys not listed are ignored.
    switch (key) {
    case CABIN:
      this.owner.onSessionAdded((Session)element);
      break;
    case FEEDBACK_OFFSETS:
      this.owner.onSessionRemoved((Session)element);
      break;
    case GAUGE:
      this.owner.onGaugeChanged((Session)element, (Gauge)value);
      break;
    case NAME:
      this.owner.onRouteRemoved(element, (String)value);
      break;
    default:
      // Engines have no DESCRIPTION or LENGTH property; the consist reads lengths when asked.
      break;
    }
  }

  @Override
  public void onUpdated(Locomotive2 element)
  {
    // Only an update of the lead engine runs the train's pending distance checks: the lead's new
    // position runs the checks it passed (addDistance).
    if (this.owner.getConsist().getLeadLocomotive() == element)
      this.owner.getInhibitor().addDistance(element.getCargo().getPosition());
  }

  @Override
  public void onValueChanged(Locomotive2 element, int cell)
  {
    this.owner.onDecoupleRequested((Session)element, cell);
  }

  @Override
  public void onFlagChanged(Locomotive2 element, int cell)
  {
    this.owner.onSpeedStep(element, cell);
  }

  @Override
  public void onAdded(Locomotive2 element)
  {
    this.owner.onEngineChanged(element);
  }
}
