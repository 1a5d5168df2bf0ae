package app.map.layer;

import app.railway.control.Connection2;
import app.railway.control.Turntable;
import app.railway.control.TurntableTrack;
import java.util.List;

/**
 * Assigns the connections of a turntable to cells on the perimeter
 * of its layout area.
 */
public final class CircleShape extends LayoutBase
{
	private Point[] cells;

	/**
	 * Create a new circular shape.
	 *
	 * @param tool the layout step
	 */
	public CircleShape(TurntableConnectionStep tool)
	{
		super(tool);
	}

	/**
	 * Create a circular shape for the given layout step.
	 *
	 * @param tool the layout step
	 * @return the shape, or {@code null} if there is no turntable, the area
	 *     is too small or its perimeter has too few cells
	 */
	public static final CircleShape create(TurntableConnectionStep tool)
	{
		Turntable layout = tool.getTurntable();
		if (layout == null)
			return null;

		int width = tool.cellRow();
		int height = tool.cellCol();
		TurntableTrack turntables = layout.getSpec();

		// The smaller side must exceed 2 cells and the perimeter needs a cell per connection; a 3
		// by 5 area passes the first test, 2 by 5 fails.
		int depth = Math.min(width, height);
		if (depth <= 2
				|| LayoutBase.perimeterSize(width, height) < turntables.size())
		{
			return null;
		}

		CircleShape shape = new CircleShape(tool);
		shape.fillCells(turntables, width, height, tool.getSize());
		return shape;
	}

	private void fillCells(TurntableTrack spec, int width, int height, int roundoff)
	{
		double halfWidth = width * 0.5;
		double halfHeight = height * 0.5;

		List connections = spec.getConnections();
		int size = spec.getSlotCount();
		int[] candidates = new int[connections.size()];
		int next = 0;

		// Map each connection step to an index on the perimeter
		Point[] available = LayoutBase.perimeterPoints(width, height);
		int count = available.length;

		for (Connection2 connection : (List<Connection2>) connections)
		{
			int index = connection.getStep() + roundoff;
			// Rotation shifts every step: with 48 slots, step 12 and rotation 0 the angle is π/2.
			double angle = 2.0 * Math.PI * index / size;
			double sine = Math.sin(angle);
			double cosine = Math.cos(angle);
			// A cosine of 0 gives an infinite tangent, not an error; it lands in the second branch
			// with tick 0.
			double tangent = sine / cosine;
			int current = -1;

			// Comparing |tan| with halfWidth / halfHeight decides which pair of sides the ray from
			// the center meets; within 0.001 it counts as a corner.
			if (Math.abs(tangent) - halfWidth / halfHeight < -0.001)
			{
				double tick = halfHeight * tangent;

				if (cosine > 0)
				{
					// For width 6, height 4 and angle 0, tick is 0 and the index is (int) 3 + 1 =
					// 4.
					if (tick < halfWidth)
						current = (int) (tick + halfWidth) + 1;
					else
						current = width + 1;
				}
				else
				{
					if (tick > -halfWidth)
						current = count - 2 - height - (int) (-tick + halfWidth);
					else
						current = count - 1 - height;
				}
			}
			else if (Math.abs(tangent) - halfWidth / halfHeight > 0.001)
			{
				double tick = halfWidth / tangent;

				if (sine > 0)
				{
					if (tick > -halfHeight)
						current = width + 2 + (int) (-tick + halfHeight);
					else
						current = width + 1;
				}
				else
				{
					if (tick < halfHeight)
						current = count - 1 - (int) (tick + halfHeight);
					else
						current = count - 1 - height;
				}
			}
			else
			{
				// The direction points at a corner
				if (sine > 0)
				{
					if (cosine > 0)
						current = width + 1;
					else
						current = width + 2 + height;
				}
				else
				{
					if (cosine > 0)
						current = 0;
					else
						current = count - 1 - height;
				}
			}

			candidates[next++] = current;
		}

		LayoutBase.normalizeRing(candidates, count);
		cells = LayoutBase.selectPoints(candidates, available);
	}

	/**
	 * Return the number of assigned cells.
	 *
	 * @return the number of cells, or 0 if none were assigned
	 */
	public int cellCount()
	{
		// cells stays null until fillCells runs, which create always does.
		return cells != null ? cells.length : 0;
	}

	/**
	 * Return the cell with the given index.
	 *
	 * @param index an index in the range [0, {@link #cellCount()})
	 * @return the associated cell
	 */
	public Point getCell(int index)
	{
		return cells[index];
	}
}
