/*
 * Abstract ShapePainter subtype that declares no members of its own.
 */
package app.render.layout;

public abstract class SignalFrame extends ShapePainter
{
}
