/*
 * Turns hardware key presses and throttle position callbacks into presenter actions. The
 * constructor adds throttle to the activity's fragments and passes this object to throttle.a.
 * a(int) converts positions with positionToLevel for applyLevel, and setLevel sends the reverse
 * mapping to throttle.d.
 */
package app.volume;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.KeyEvent;

import b.a.a.a.d;
import b.a.a.a.e;

public final class VolumeKeyController extends ControllerBase implements e.a_2
{
  private final e throttle = e.e(1);

  private volatile boolean ready;

  private VolumeKeyController(Activity app)
  {
    FragmentTransaction ft = app.getFragmentManager().beginTransaction();
    ft.add(throttle, "mc2:throttle");
    ft.commit();

    throttle.a(this);

    // ready is set last, so calls to a() and a(int) that arrive before the constructor finishes do
    // nothing.
    ready = true;
  }

  public static VolumeKeyController create(Activity app)
  {
    // Returns null when d.a() is false, so callers must check for null.
    return d.a() ? new VolumeKeyController(app) : null;
  }

  @Override
  public void close()
  {
    throttle.d(0);
    super.close();
  }

  @Override
  public void a()
  {
    if (ready)
      stopPresenter();
  }

  @Override
  public void b() {
    boolean f = this.ready;
  }

  @Override
  public void a(int force)
  {
    if (ready)
      applyLevel(positionToLevel(force));
  }

  @Override
  public void setLevel(float level)
  {
    int pos = levelToPosition(level);
    throttle.d(pos);
  }

  @Override
  public boolean onKeyEvent(KeyEvent event)
  {
    // Every action on a listed key is consumed, including key-up, but only ACTION_DOWN triggers
    // anything.
    boolean consumed = true;
    int keyCode = event.getKeyCode();
    int action = event.getAction();
    switch (keyCode)
    {
      case KeyEvent.KEYCODE_VOLUME_UP:
        if (action == KeyEvent.ACTION_DOWN)
          resumePresenter();
        break;

      case KeyEvent.KEYCODE_VOLUME_DOWN:
        if (action == KeyEvent.ACTION_DOWN)
          pausePresenter();
        break;

      case KeyEvent.KEYCODE_BUTTON_2:
        if (action == KeyEvent.ACTION_DOWN)
          hidePresenter();
        break;

      case KeyEvent.KEYCODE_BUTTON_3:
        if (action == KeyEvent.ACTION_DOWN)
          startPresenter();
        break;

      // Consumed without any action
      case KeyEvent.KEYCODE_BUTTON_16:
        break;

      default:
        consumed = false;
    }
    return consumed;
  }

  // Positions up to 7 count as zero; the rest spans 248 steps
  public float positionToLevel(int position) {
    // Position 131 gives 124 / 248 = 0.5, and 255 gives 1.0.
    return position <= 7 ? 0f : (position - 7) / 248.f;
  }

  public int levelToPosition(float level) {
    // This is the inverse of positionToLevel above zero: level 0.5 gives 7 + 124 = 131, and any
    // level at or below zero gives 0.
    return level <= 0 ? 0 : 7 + Math.round(level * 248.0f);
  }
}
