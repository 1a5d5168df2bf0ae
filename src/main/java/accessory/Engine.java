/*
 * Client-side feedback type that only passes its id, name and feedback type on to Feedback.
 */
package accessory;

import app.railway.control.FeedbackType;

/**
 * Client-side feedback: adds no behaviour beyond Feedback; the server's FeedbackItem handles the readings.
 */
public final class Engine extends Feedback
{
  public Engine(String id, String nm, FeedbackType type)
  {
    super(id, nm, type);
  }
}
