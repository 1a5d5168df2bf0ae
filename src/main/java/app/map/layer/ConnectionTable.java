/*
 * Lays a transfer table's PREV and NEXT connection steps onto cells of the panel perimeter. create
 * checks that the panel has a lane and a usable size. buildTracks then takes the perimeter points
 * and picks a start cell from the builder direction. It rescales plan steps from plan capacity to
 * the real side length and offsets them into the ring. PREV steps run forward from their offset
 * and NEXT steps run backward, so the two sides face each other.
 */
package app.map.layer;

import app.railway.control.AccessoryController;
import app.railway.control.Connection;
import app.railway.control.GroupSide;
import app.railway.control.PortTable;
import app.map.item.Direction;

import java.util.List;

/**
 * Maps plan connection steps onto cells around the panel perimeter. leftTracks serve PREV;
 * rightTracks serve NEXT.
 */
public final class ConnectionTable extends LayoutBase {

	private Point [] leftTracks;
	private Point [] rightTracks;
	
	/**
	 * Returns null when there is no lane or the shorter side is 2 cells or fewer;
	 * TransferTableStep checks for that null before snapping.
	 */
	public static ConnectionTable create(TransferTableStep panel) {
		AccessoryController c    = panel.getLane();
		if (c == null)
			return null;

		int      w     = panel.cellRow();
		int      h     = panel.cellCol();
		PortTable plan  = c.getTarget3();

		int size      = Math.min(w, h);
		if (size <= 2)
			return null;
		ConnectionTable table = new ConnectionTable(panel);
		table.buildTracks(plan, w, h, panel.getBuilder());
		return table;
	}

	private ConnectionTable(TransferTableStep panel) {
		super(panel);
	}
	
	private int [] scaleSteps(List<Connection> conns, int virtual, float real) {
		int [] result = new int[conns.size()];
		int i = 0;
		
		for (Connection step : conns) {
			int st = step.getStep();
			
			// Example: step 6, capacity 12 and real length 8 give round(6 * 8 / 12) = 4. Results
			// stay in list order.
			st = Math.round(st * real / virtual);
			result[i] = st;
			i++;
		}
		
		return result;
	}

	private Point [] tracksFor(GroupSide side) {
		// Any side other than NEXT, including NONE and BOTH, reads leftTracks.
		return side.isNext() ? rightTracks : leftTracks;
	}
	
	public int getCount(GroupSide side) {
		Point [] points = tracksFor(side);
		return points != null ? points.length : 0;
	}
	
	public Point getRightPoint(int index) {
		return rightTracks[index];
	}
	
	public Point getPoint(GroupSide side, int index) {
		return tracksFor(side)[index];
	}
	
	public void buildTracks(PortTable plan, int w, int h,
							Direction direction) {
		Point[] table = perimeterPoints(w, h);
		
		int tsize = table.length;
		int count = tsize / 2;
		int start;
		
		switch (direction) {
		case EAST:
			start = w + 1;
			h      = w;
			break;
		case SOUTH:
			start = count;
			break;
		case WEST:
			start = tsize - w - 2;
			h      = w;
			break;
		default:
			start = 0;
		}
		
		List<Connection> prevList = plan.listFor(GroupSide.PREV);
		List<Connection> nextList = plan.listFor(GroupSide.NEXT);
		int virtual = plan.capacity();
		float  real     = (float)h;
		int []    left      = scaleSteps(prevList, virtual, real);
		int []    right     = scaleSteps(nextList, virtual, real) ;
		
		int offset, offsetR;
		
		normalizeRing(left, tsize);
		normalizeRing(right, tsize);
		
		// Example with tsize 20, count 10, start 0 and h 4: offset 16 sends left step 1 to cell
		// 17, and offsetR 29 sends right step 1 to cell 8.
		offset   =  start + tsize - h;
		offsetR  =  start + tsize + count - 1;
		
		for (int i = 0; i < left.length; i++) {
			left[i] = (left[i] + offset) % tsize;
		}		
		for (int i = 0; i < right.length; i++)
			right[i] = (offsetR - right[i]) % tsize;
		
		leftTracks  = selectPoints(left,  table);
		rightTracks = selectPoints(right, table);
	}

	public Point getLeftPoint(int index) {
		return leftTracks[index];
	}

}
