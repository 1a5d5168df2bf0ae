package app.map.layer;

import app.railway.control.TurntablePosition;

/**
 * Provides the shape of a turntable layout.
 */
public interface ShapeProvider extends DrawTarget
{
	/**
	 * @return the size value of this provider
	 */
	int getSize();

	/**
	 * @return the turntable position
	 */
	TurntablePosition getColor();

	/**
	 * Return the associated shape.
	 *
	 * @return the shape
	 */
	CircleShape getShape();
}
