package app.map.layer;

import app.drawing.Bounds;
import app.drawing.Point;
import app.drawing.TaskExecutor;
import app.railway.control.Cancelable;
import app.map.item.Direction;

/**
 * Base class for a tile of 21 by 21 pixels on a layout grid.
 */
public abstract class BaseTile extends Rect implements Item
{
	/** Margin added on each side of the tile when testing for intersection. */
	private static double offset = 10.5;

	/** The renderer this tile is attached to, or {@code null}. */
	private volatile LayerRenderer delegate;

	/** The index of this tile, or -1 if unset. */
	private int position = -1;

	/**
	 * Direction passed to the constructor or to setLocation; getBuilder returns it.
	 */
	private Direction location;

	/**
	 * Create a new tile with the given direction.
	 *
	 * @param location the direction of the tile
	 */
	protected BaseTile(Direction location)
	{
		// Every tile starts at the origin at 21 by 21 pixels; setSize2 scales it by whole cells.
		super(0, 0, 21, 21);

		this.location = location;
	}

	private LayerRenderer getDelegate()
	{
		return delegate;
	}

	@Override
	public final Rect getLocation()
	{
		// The returned rect is this object, not a copy, so changing it moves or resizes the tile.
		return this;
	}

	/**
	 * Schedule an action via the attached renderer.
	 * 
	 * @param action the action to schedule
	 * @param delayMillis the delay in milliseconds
	 * @return the requested {@link Cancelable completion}, or {@code null}
	 *     if no renderer is attached
	 */
	public final Cancelable schedule(Runnable action, int delayMillis)
	{
		// The volatile field is read once, so the null check and the call use the same renderer
		// even if accept or close run meanwhile.
		LayerRenderer warden = getDelegate();

		// Returns null while detached, so callers must check before using the result.
		return warden != null ? warden.schedule(action, delayMillis) : null;
	}

	@Override
	public final void setIndex(int index)
	{
		this.position = index;
	}

	/**
	 * Moves the origin by the given offsets; width and height stay as they are and no repaint is
	 * requested.
	 */
	@Override
	public final void setSize(int adjustX, int adjustY)
	{
		// Shifts the tile by the given offsets
		left += adjustX;
		top += adjustY;
	}

	/**
	 * Change the direction of this tile.
	 *
	 * @param location the new direction
	 */
	public final void setLocation(Direction location)
	{
		this.location = location;
	}

	@Override
	public final void accept(LayerRenderer warden)
	{
		this.delegate = warden;
	}

	/**
	 * Register the given listener with the attached renderer, if any.
	 * 
	 * @param listener the listener to add
	 */
	public final void addListener(TickListener listener)
	{
		LayerRenderer warden = getDelegate();

		if (warden != null)
			warden.addListener(listener);
	}

	/**
	 * Test whether the given bounds intersect this tile, enlarged
	 * by a margin on each side.
	 */
	@Override
	public boolean intersects(Bounds bounds)
	{
		// A margin of 10.5 on each side adds 21 to each dimension: a 21 by 21 tile at (0, 0) is
		// tested as the rect from (-10.5, -10.5) of 42 by 42.
		return bounds.intersects(left - offset, top - offset,
				width + 21, height + 21);
	}

	@Override
	public boolean contains(Point point)
	{
		return contains(point.x, point.y);
	}

	@Override
	public final int getIndex()
	{
		return position;
	}

	/**
	 * Set the size of this tile in grid cells.
	 *
	 * @param cols the number of columns
	 * @param rows the number of rows
	 */
	public final void setSize2(int cols, int rows)
	{
		// Cells are 21 pixels, so 2 columns by 3 rows gives 42 by 63 pixels.
		setCoords(cols * 21, rows * 21);
	}

	/**
	 * Unregister the given listener from the attached renderer, if any.
	 *
	 * @param listener the listener to remove
	 */
	public final void removeListener(TickListener listener)
	{
		LayerRenderer warden = getDelegate();

		if (warden != null)
			warden.removeListener(listener);
	}

	/**
	 * Set the size of this tile in pixels, calling {@link #onMoved}
	 * if it changed.
	 *
	 * @param w the width in pixels
	 * @param h the height in pixels
	 */
	public final void setCoords(int w, int h)
	{
		// onMoved runs only on a real change, so setting the same size again does not repaint.
		if (width != w || height != h)
		{
			this.width = w;
			this.height = h;
			onMoved();
		}
	}

	@Override
	public void close()
	{
		// Resets the index to the unset value -1 and drops the renderer; after this schedule
		// returns null and the listener methods do nothing.
		position = -1;
		delegate = null;
	}

	@Override
	public final Direction getBuilder()
	{
		return location;
	}

	/**
	 * Notify the attached renderer about this tile, if any.
	 */
	public final void onDone()
	{
		LayerRenderer warden = getDelegate();
		if (warden != null)
			warden.addItem(this);
	}

	/**
	 * Run the action via the attached executor, or directly
	 * if there is none.
	 * 
	 * @param action the action to perform
	 */
	public final void execute(Runnable action)
	{
		// Without a renderer the action runs at once on the calling thread.
		TaskExecutor executor = getDelegate();

		if (executor != null)
			executor.execute(action);
		else
			action.run();
	}

	/**
	 * Ask the attached renderer to repaint, if any.
	 */
	public final void onCancel()
	{
		LayerRenderer warden = getDelegate();

		if (warden != null)
			warden.refresh();
	}

	@Override
	public Depth getDepth()
	{
		return Depth.NORMAL;
	}

	/**
	 * Brings state derived from the tile's size or element up to date before it is measured or
	 * drawn; tiles that keep such state override it.
	 */
	protected void validate()
	{
	}

	/**
	 * React to a change of the tile's size. The default
	 * behavior is to repaint.
	 */
	protected void onMoved()
	{
		onCancel();
	}
}
