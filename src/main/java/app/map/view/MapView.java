/*
 * A zoomable map surface that draws a LayerGroup through one shared ControlLayer and routes taps
 * and keys to that model. Each draw pass points the layer at the canvas, paints the background,
 * then paints the model's layers at the current scale and offset if a model is set. Taps become
 * world coordinates and go to the layer under them as a PickCriteria carrying the selector. A key
 * with a mapped command toggles it on key down and stays pending until key up.
 */
package app.map.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.drawing.Point;
import app.railway.control.Attribute2;
import app.railway.control.ItemActions;
import app.railway.control.LayoutItem;
import app.util.Modifiers;
import app.map.item.SwitchboardLook;
import app.map.layer.InputHandler;
import app.map.layer.LayerGroup;
import app.map.layer.LayerListener;
import app.util.KeyBinding;
import app.util.KeyStroke;
import nl.gallafen.train.android.view.ScalableView;

public final class MapView extends ScalableView {

	private LayerGroup              model;
	private ElementFilter           selector;
	private KeyBinding              pendingCommand;
	private final ControlLayer      controlLayer  = new ControlLayer(SwitchboardLook.DARK);
	private final LayerListener     modelListener = new ViewInvalidator(this);
	private final GestureDetector   gestureDetector;

	public MapView(Context context) {
		super(context, 800.0F, 600.0F);
		this.gestureDetector = new GestureDetector(context, new GestureHandler(this));
		// Focus in touch mode lets the view take key events after a tap, which calls requestFocus.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void panByCells(int dx, int dy) {
		// Converts grid cells to view units at 21 per cell, so a 10 by 5 model becomes 210 by 105.
		// It sets the view size and does not move the view.
		getDelegate().setViewSize(dx * 21, dy * 21);
	}

	@Override
	protected void drawBackground(Canvas canvas) {
		this.controlLayer.draw(canvas);
		this.controlLayer.fillBackground(getWidth(), getHeight());
		// Both draw passes share the one ControlLayer and reset it afterwards.
		this.controlLayer.reset();
	}

	void dispatchTap(MotionEvent event, int tapCount, boolean confirmed) {
		// Focus is taken on every tap, even with no model, so later key presses reach onKeyDown.
		requestFocus();
		LayerGroup model = getModel();
		if (model == null) {
			return;
		}
		Point screenPos = new Point(event.getX(), event.getY());
		Point mapPos = getDelegate().toWorld(screenPos);
		// Only the layer the model returns for that map point gets the input; a null handler drops
		// the tap.
		InputHandler handler = model.getLayer(mapPos);
		if (handler != null) {
			handler.handleInput(new PickCriteria(mapPos, screenPos, tapCount, confirmed,
					this.selector));
		}
	}

	@Override
	protected void drawForeground(Canvas canvas) {
		LayerGroup model = this.model;
		if (model != null) {
			this.controlLayer.draw(canvas);
			this.controlLayer.setScale(getScale());
			this.controlLayer.setOffset(getDelegate().getOffset());
			model.draw(this.controlLayer);
			this.controlLayer.reset();
		}
	}

	public LayerGroup getModel() {
		return this.model;
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A new command starts only when none is pending, so while one key is held, other key
		// downs fall through to super.
		if (this.pendingCommand == null && getModel() != null) {
			String name = KeyEvent.keyCodeToString(keyCode);
			// Names without the KEYCODE_ prefix are ignored; the rest of the name is parsed as a
			// key stroke.
			if (name.startsWith("KEYCODE_")) { // android-specific
				KeyStroke stroke = KeyStroke.parse(name.substring("KEYCODE_".length()));
				if (stroke != null) {
					KeyBinding binding = KeyBinding.of(stroke, Modifiers.keyBindingFlags(
							event.isShiftPressed(), event.isCtrlPressed(),
							event.isMetaPressed(), event.isAltPressed(), false));
					Attribute2 command = getModel().getBounds().getMapping(binding);
					if (command != null) {
						ItemActions.toggle(command);
						// The binding, not the command, is stored, so key up can look the command
						// up again.
						this.pendingCommand = binding;
						return true;
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (this.pendingCommand != null) {
			// The command is looked up again from the stored binding. Only layout items get their
			// decoupler switched off; other commands stay as toggled on key down.
			Attribute2 command = getModel().getBounds().getMapping(this.pendingCommand);
			if (command instanceof LayoutItem) {
				ItemActions.setDecoupler((LayoutItem)command, false);
			}
			this.pendingCommand = null;
			// Key up is consumed whichever key was released, because any key up ends the pending
			// command.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The && short-circuits, so the gesture detector sees an event only when the scalable
		// view's own handling returns true.
		return super.onTouchEvent(event) && this.gestureDetector.onTouchEvent(event);
	}

	public void setLook(SwitchboardLook look) {
		this.controlLayer.applyDefaults(look);
	}

	public void setModel(LayerGroup model) {
		// Setting the same model again does nothing, so it is neither disposed nor added a second
		// time.
		if (this.model == model) {
			return;
		}
		if (this.model != null) {
			this.model.removeListener(this.modelListener);
			// A replaced model is disposed, so a model passed in here belongs to the view from
			// then on.
			this.model.dispose();
		}
		this.model = model;
		if (model != null) {
			model.addListener(this.modelListener);
			// The view size follows the model's width and height in cells; with no model, a new
			// layout is requested instead.
			panByCells(model.getWidth(), model.getHeight());
		}
		else {
			requestLayout();
		}
	}

	public void setSelector(ElementFilter selector) {
		this.selector = selector;
	}

}
