/*
 * Integer rectangle in pixels, stored as left, top, width and height; right, bottom and centre are
 * computed from these on each call.
 */
package app.map.layer;

public class Rect {

	protected int left, top, width, height;

	public Rect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Inclusive on all four edges: with left 0 and width 10, x = 10 is inside.
	 */
	public final boolean contains(double px, double py) {
		return px >= getLeft() && px <= getRight() &&
				py >= getTop() && py <= getBottom();
	}
	
	
	public final boolean sameBounds(Rect bounds) {
		return left == bounds.left && top == bounds.top &&
				width == bounds.width && height == bounds.height;
	}
	
	public final double centerX() {
		// Double, so odd sizes keep the half: left 0 and width 5 give 2.5.
		return left + 0.5 * width;
	}
	

	public final double centerY() {
		return top + 0.5 * height;
	}
	
	/**
	 * Converts pixel height to grid cells
	 */
	public final int cellCol() {
		// Integer division by 21 drops the remainder: height 50 gives 2.
		return height / 21;
	}
	
	/**
	 * Converts pixel width to grid cells
	 */
	public final int cellRow() {
		return width / 21;
	}
	
	public final int getHeight() {
		return height;
	}
	
	
	public final int getRight() {
		return left + this.width;
	}
	
	public final int getBottom() {
		return top + this.height;
	}
	
	public final int getLeft() {
		return left;
	}

	public final int getTop() {
		return top;
	}

	public final int getWidth() {
		return width;
	}
	
	public final int getOriginX() {
		return left;
	}
	
	public final int getOriginY() {
		return top;
	}
	
}
