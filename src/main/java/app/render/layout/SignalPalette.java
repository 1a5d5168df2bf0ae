/*
 * Base class for signal painters. of builds a new painter chosen by a signal type's aspect class.
 * Each painter draws a body and the lamps of an aspect, and keeps the digit pair last given to
 * setStyle. That pair is per-instance state, so a painter reused for several signals needs
 * setStyle before each one.
 */
package app.render.layout;

import app.drawing.Color2;
import app.drawing.Graphics;
import app.railway.control.Aspect2;
import app.railway.control.GermanAspect;
import app.railway.control.HeadAspect;
import app.railway.control.Signal;
import app.railway.control.SignAspect;
import app.railway.control.StatePair;

/**
 * Paints one signal type: its body and the lamps of an aspect. The digit display (Zs 3 / Zs 3v
 * speed digits) of the signal being drawn is set with setStyle before drawing.
 */
public abstract class SignalPalette extends ColorPalette
{
    /** Lamps and digits that are off, in the painters that draw them as outlines. */
    public static final Color2 OUTLINE = Color2.GRAY;
    /** Background of a sign plate. */
    public static final Color2 BACKGROUND = Color2.DARK_GRAY;

    /**
     * Never null: it starts as EMPTY, and setStyle replaces null with EMPTY.
     */
    private StatePair stateValue = StatePair.EMPTY;

    /**
     * The painter for the aspects of a signal type.
     */
    public static SignalPalette of(Signal signal)
    {
        // Compares exact classes; any other aspect class gets ColorLightSignal.
        Class<?> aspects = signal.getStateClass();
        if (aspects == GermanAspect.class)
            return new LineKindPainter();
        if (aspects == HeadAspect.class)
            return new HeadLampSignal();
        if (aspects == SignAspect.class)
            return new SheetPainter();
        return new ColorLightSignal();
    }

    /** Draws the lamps of the given aspect. */
    public abstract void drawAspect(Graphics graphics, Aspect2 aspect);

    /** Draws the housing; up marks the top edge. */
    public abstract void drawBody(Graphics graphics, boolean up);

    /** The digits shown (current = Zs 3, expected = Zs 3v). */
    public StatePair getStateValue()
    {
        return stateValue;
    }

    public void setStyle(StatePair display)
    {
        this.stateValue = display == null ? StatePair.EMPTY : display;
    }

    /** The larger of width and height. */
    public double getSize()
    {
        return Math.max(getWidth(), getHeight());
    }
}
