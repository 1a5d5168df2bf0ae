package app.railway.control;

public enum Offset {

	/**
	 * The offsets are -1, 0 and 1, as documented on getOffset.
	 */
	CENTER(0), LEFT(-1), RIGHT(1);

	private final int offset;

	Offset(int offset) {
		this.offset = offset;
	}

	public boolean isLeft() {
		return this == LEFT;
	}

	public boolean isCenter() {
		return this == CENTER;
	}

	/**
	 * Returns an integer offset value.
	 * 
	 * @return the offset value [-1,1]
	 */
	public int getOffset() {
		return offset;
	}

}
