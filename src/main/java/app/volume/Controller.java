/*
 * Drives a MapControls presenter from a level value and key events.
 */
package app.volume;

import android.view.KeyEvent;

import app.listfragment.MapControls;

public interface Controller
{
  void setPresenter(MapControls presenter);

  void setLevel(float level);

  boolean onKeyEvent(KeyEvent event);

  void close();
}
