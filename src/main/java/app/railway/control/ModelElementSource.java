/*
 * Provides the speed source that serves as the model element.
 */
package app.railway.control;

public interface ModelElementSource
{
	SpeedSource getModelElement();
}
