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
  public void onWeightChanged(Locomotive2 element, float value)
  {
    this.owner.updateLocomotive(element);
  }

  @Override
  public void onSelectionChanged(Locomotive2 element, Direction direction)
  {
    // A selection change refreshes the element after this one, not the element itself.
    this.owner.updateLocomotive(this.owner.getSelection().getNextAfter(element));
  }

  @Override
  public void onPropertyChanged(Locomotive2 element, LocomotiveProperty key, Object value)
  {
    // CABIN and FEEDBACK_OFFSETS cast the element to Session, so those events must come from
    // sessions; keys not listed are ignored.
    switch (key) {
    case CABIN:
      this.owner.updateSession((Session)element);
      break;
    case FEEDBACK_OFFSETS:
      this.owner.updateFeedbackOffsets((Session)element);
      break;
    case GAUGE:
      this.owner.setLocomotiveGauge(element, (Gauge)value);
      break;
    case NAME:
      this.owner.setLocomotiveName(element, (String)value);
      break;
    case DESCRIPTION:
      this.owner.setLocomotiveDescription(element, (String)value);
      break;
    case LENGTH:
      this.owner.setLocomotiveLength(element);
    }
  }

  @Override
  public void onFocusLost(Locomotive2 element)
  {
    // Only the currently selected element becomes inhibited on losing focus.
    if (this.owner.getSelection().getCurrent() == element)
      this.owner.getInhibitor().setInhibited(element.getIdentity().getValue());
  }

  @Override
  public void onOffsetChanged(Locomotive2 element, int cell)
  {
    this.owner.setSessionOffset((Session)element, cell);
  }

  @Override
  public void onPositionChanged(Locomotive2 element, int cell)
  {
    this.owner.setLocomotivePosition(element, cell);
  }

  @Override
  public void onAdded(Locomotive2 element)
  {
    this.owner.addLocomotive(element);
  }
}
