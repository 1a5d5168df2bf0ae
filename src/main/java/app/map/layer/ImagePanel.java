package app.map.layer;

import app.cache.AbstractImageLoader;
import app.io.Location;
import app.map.item.Direction;

/** Image component for the track grid. */
public final class ImagePanel extends BaseWidget implements TileHolder {
	private boolean visible;
	private Location item;
	private Object icon;

	/** Creates a new instance. */
	public ImagePanel() {
		super(Direction.NORTH);

		this.visible = true;
		// The initial reference is empty, so a new panel shows the application logo.
		this.item = Location.EMPTY;
		this.icon = iconFor(this.item);
	}

	@Override
	public void accept(ToolContext g) {
		validate();

		g.drawImage(this, getBuilder(), this.icon, this.visible);
	}

	/**
	 * Sets whether this component is visible.
	 *
	 * @param value <code>true</code> if this component is made visible, <code>false</code> otherwise.
	 */
	public void setVisible(boolean value) {
		this.visible = value;
	}

	/**
	 * Sets the image reference of this panel. Whenever the reference changes, the associated
	 * icon is loaded again.
	 *
	 * @param value The new image reference.
	 */
    public void setItem(Location value) {
		// The icon is reloaded only when the reference changes; setting an equal location keeps
		// the cached icon.
		if (!this.item.equals(value)) {
			this.item = value;
			this.icon = iconFor(value);
		}
    }

	/** @see TileHolder#getDepth() */
	@Override
	public Depth getDepth() {
		return Depth.IMAGE;
	}

	/**
	 * Creates and returns the icon for displaying the specified image item. An empty reference
	 * yields the application logo.
	 *
	 * @param file The name of the image to use.
	 * @return The image icon to render.
	 */
	public static Object iconFor(Location file) {
		// An empty reference falls back to the bundled logo; any other reference is loaded by its
		// name.
		return AbstractImageLoader.loadDefault(file.isEmpty() ? "!/images/application/logo.png" : file.getName());
	}

}
