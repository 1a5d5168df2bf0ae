/*
 * Abstract ShapePainter giving subclasses one shared Stroke built from 2.0.
 */
package app.render.layout;

import app.drawing.Stroke;

public abstract class ScaledSignalBase extends ShapePainter
{
    protected static final Stroke scale = Stroke.withDefaultWidth(2.0);
}
