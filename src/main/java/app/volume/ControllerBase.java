/*
 * Holds one MapControls presenter and forwards actions to it. Each forwarding helper acts only
 * when a presenter is set and its isEnabled() is true; otherwise the call is dropped.
 */
package app.volume;

import app.listfragment.MapControls;

public abstract class ControllerBase implements Controller
{
  private MapControls presenter;

  private MapControls getPresenter() {
    return presenter;
  }

  @Override
  public void setPresenter(MapControls presenter)
  {
    // Replacing the presenter clears the old one's style with setStyle(null) and registers this
    // controller on the new one. Passing the current presenter again does nothing.
    MapControls presenter0 = this.presenter;
    if (presenter0 != presenter)
    {
      if (presenter0 != null)
        presenter0.setStyle(null);

      this.presenter = presenter;

      if (presenter != null)
        presenter.setStyle(this);
    }
  }

  protected final void applyLevel(float f)
  {
    MapControls presenter = getPresenter();
    if (presenter != null && presenter.isEnabled())
      presenter.setZoom(f);
  }

  protected final void startPresenter()
  {
    MapControls presenter = getPresenter();
    if (presenter != null && presenter.isEnabled())
      presenter.toggleDecouple();
  }

  protected final void pausePresenter()
  {
    MapControls presenter = getPresenter();
    if (presenter != null && presenter.isEnabled())
      presenter.reset();
  }

  @Override
  public void close() {
    // Detaching through setPresenter(null) also clears the old presenter's style.
    setPresenter(null);
  }

  protected final void resumePresenter()
  {
    MapControls presenter = getPresenter();
    if (presenter != null && presenter.isEnabled())
      presenter.roundSpeed();
  }

  protected final void stopPresenter()
  {
    MapControls presenter = getPresenter();
    if (presenter != null && presenter.isEnabled())
      presenter.stop();
  }

  protected final void hidePresenter()
  {
    MapControls presenter = getPresenter();
    if (presenter != null && presenter.isEnabled())
      presenter.start();
  }
}
