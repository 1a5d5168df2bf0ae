package app.railway.control;

import app.railway.control.ModelElement;

public interface ModelElementSource
{
	/**
	 * The single accessor for the model element.
	 */
	ModelElement getModelElement();
}
