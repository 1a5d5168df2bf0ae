package accessory;

import app.railway.control.RollingStock;
import app.railway.control.TrackBlock;
import app.railway.control.TrackRoute;
import app.util.LengthUnit;

/**
 * Immutable car position. A NaN position means no position; a null feedback plus a NaN position
 * marks a reserved entry.
 */
public final class CarPosition
{
  private final TrackBlock car;
  private final RollingStock feedback;
  private final double position;
  private final TrackRoute properties;
  
  
  private CarPosition(TrackBlock cr, 
      RollingStock st, double ps,
        TrackRoute p)
  {
    car = cr;
    feedback = st;
    position = ps;
    properties = p;
  }
  
  
  /**
   * Converts v (the car's distance into its lane) to meters and gives the car's odometer position
   * at which it was at the lane's start; the odometer runs backward while the car drives
   * backward. Example: odometer 10.0 and converted value 12.0 give -2.0, or 22.0 when backward. A
   * NaN input or a car without a speed table gives NaN.
   */
  public static double distanceFrom
    (TrackBlock bc, float v)
  {
    if (Float.isNaN(v))
      return Double.NaN;
    if (!bc.isOccupied())
      return Double.NaN;
    double d = LengthUnit.DEFAULT.toMeters(v);
    double vx2 = bc.getCargo().getPosition();
    if (bc.getStatus().isBackward())
      d = vx2 + d;
    else
      d = vx2 - d;
    return d;
  }
  
  
  public static CarPosition create
        (TrackBlock t, RollingStock rs, 
            double p)
  {
    return new CarPosition(t, rs, p, 
        TrackRoute.EMPTY);
  }
  
  
  public static CarPosition createWithProperties
        (TrackBlock t, TrackRoute q)
  {
    // Creates a reserved entry: no feedback and a NaN position.
    return new CarPosition(t, null, 
                Double.NaN, q);
  }
  
  
  /**
   * Always drops feedback. Because NaN != NaN, a NaN argument always yields a new instance.
   */
  public CarPosition withPosition(double d)
  {
    if (feedback == null && position == d)
      return this;
    return new CarPosition(car, null, d, 
        properties);
  }
  
  
  public CarPosition withFeedback
    (RollingStock rs, double d)
  {
    // Reuses this only when both feedback identity and position match exactly.
    if (feedback == rs && position == d)
      return this;
    return new CarPosition(car, rs, d, 
        properties);
  }
  
  
  public TrackBlock getCar()
  {
    return car;
  }
  
  
  public RollingStock getFeedback()
  {
    return feedback;
  }
  
  
  public double getPosition()
  {
    return position;
  }
  
  
  public float getDistance()
  {
    // Inverse of distanceFrom: the distance into the lane grows as the car drives on. An unset
    // position or a car without a speed table gives NaN.
    double ps = position;
    if (Double.isNaN(ps))
      return Float.NaN;
    if (!car.isOccupied())
      return Float.NaN;
    double vx2 = car.getCargo().getPosition();
    double d;
    if (car.getStatus().isBackward())
      d = ps - vx2;
    else 
      d = vx2 - ps;
    return LengthUnit.M.apply((float)d);
  }
  
  
  public TrackRoute getProperties()
  {
    return properties;
  }
  
  
  @Override
  public boolean equals(Object qx)
  {
    if (this == qx)
      return true;
    if (qx == null)
      return false;
    if (CarPosition.class != qx.getClass())
      return false;
    CarPosition q2 = (CarPosition)qx;
    if (car != q2.car)
      return false;
    if (feedback != q2.feedback)
      return false;
    // Positions compare with ==, so two distinct instances with NaN positions are never equal.
    if (position != q2.position)
      return false;
    if (!properties.contentEquals(q2.properties))
      return false;
    return true;
  }
  
  
  public boolean hasPosition()
  {
    return !Double.isNaN(position);
  }
  

  public boolean hasProperties()
  {
    return !properties.isEmpty();
  }
  
  
  public boolean isReserved()
  {
    // Reserved means no feedback and no position, the shape made by createWithProperties.
    return (feedback == null) && (Double.isNaN(position));
  }
  
  
  @Override
  public int hashCode()
  {
    // feedback is null for reserved positions
    return car.hashCode() ^ (feedback != null ? feedback.hashCode() : 0);
  }

  
  public CarPosition withoutProperties()
  {
    if (properties.isEmpty())
      return this;
    return new CarPosition(car, 
        feedback, position,
          TrackRoute.EMPTY);
  }
  
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Car=");
    sb.append(car.getName());
    
    // Reserved entries print no position.
    if (isReserved())
      sb.append(", Reserved");
    else
    {
      if (feedback != null)
      {
        sb.append(", feedback=");
        sb.append(feedback.getName());
      }
      sb.append(", position=");
      sb.append((float)position);
    }
    return sb.toString();
  }
}
