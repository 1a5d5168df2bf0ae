/*
 * A track drawer in control mode that draws onto an Android canvas. The canvas is swapped in
 * before each draw pass, and the layer always reports itself as interactive.
 */
package app.map.view;

import android.graphics.Canvas;

import app.map.item.SwitchboardLook;
import app.map.layer.ToolMode;
import app.map.layer.TrackDrawer;

public final class ControlLayer extends TrackDrawer<CanvasGraphics> {
  public ControlLayer(SwitchboardLook look) {
    super(new CanvasGraphics(), ToolMode.CONTROL, look);
  }

  // Directs all following drawing to the given canvas.
  public void draw(Canvas canvas) {
    graphics.setCanvas(canvas);
  }

  @Override
  public boolean isInteractive() {
    return true;
  }
}
