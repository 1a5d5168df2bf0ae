/*
 * Marker interface that adds no members to Handler.
 */
package app.calnevan;

import app.control.Handler;

public interface CalnevanChannel extends Handler {
  
}
