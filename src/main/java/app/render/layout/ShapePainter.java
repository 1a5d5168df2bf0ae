/*
 * Declares an abstract ColorPalette subclass that adds no members.
 */
package app.render.layout;

public abstract class ShapePainter extends ColorPalette {
}
