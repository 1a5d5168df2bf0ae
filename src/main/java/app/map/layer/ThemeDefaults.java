/*
 * Supplies fixed colors, a font and a stroke to DefaultStyle's getters. Each override returns one
 * static constant, so every call yields the same instance. The off and hover colors are null, and
 * NEUTRAL and MEDIUM are separate constants built from the same gray level.
 */
package app.map.layer;

import app.drawing.Color2;
import app.drawing.Font;
import app.drawing.Stroke;

/**
 * Default colors, font and stroke for layout elements.
 */
public final class ThemeDefaults extends DefaultStyle
{
	public static final Color2 BLACK = Color2.BLACK;

	/**
	 * Left null; getHoverColor returns it as is, as getOffColor does with UNSET.
	 */
	public static final Color2 HIGHLIGHT = null;

	public static final Color2 NEUTRAL = Color2.gray(160);

	public static final Color2 UNSET = null;

	private static final Color2 DIM = Color2.gray(92);

	private static final Color2 DARK = Color2.DARK_GRAY;

	private static final Color2 LAVENDER = Color2.fromRgb(192, 192, 224);

	private static final Color2 MEDIUM = Color2.gray(160);

	private static final Color2 PALE = Color2.gray(240);

	/**
	 * Gray with alpha 128, returned as the shadow color.
	 */
	private static final Color2 SEMI_TRANSPARENT = Color2.GRAY.withAlpha(128);

	private static final Color2 WHITE = Color2.WHITE;
	
	private static final Color2 GRAY = Color2.GRAY;

	/**
	 * Derived from the inherited FONT_BASE at size 10 when the class loads.
	 */
	private static final Font TEXT_FONT = FONT_BASE.withSize(10);

	/**
	 * The inherited STROKE_MEDIUM with a miter limit of 4, returned by getDefaultStroke.
	 */
	private static final Stroke OUTLINE_STROKE = STROKE_MEDIUM.withMiterLimit(4.0);

	@Override
	public Color2 getNeutralColor()
	{
		return NEUTRAL;
	}

	@Override
	public Color2 getOffColor()
	{
		return UNSET;
	}

	@Override
	public Color2 getPrimaryColor()
	{
		return DARK;
	}

	@Override
	public Color2 getOnColor()
	{
		return LAVENDER;
	}

	@Override
	public Stroke getDefaultStroke()
	{
		return OUTLINE_STROKE;
	}

	@Override
	public Color2 getIdleColor()
	{
		return DIM;
	}

	@Override
	public Font getFont()
	{
		return TEXT_FONT;
	}

	@Override
	public Color2 getCaptionColor()
	{
		return WHITE;
	}

	@Override
	public Color2 getBorderColor()
	{
		return GRAY;
	}

	@Override
	public Color2 getHoverColor()
	{
		return HIGHLIGHT;
	}

	@Override
	public Color2 getTitleColor()
	{
		return BLACK;
	}

	@Override
	public Color2 getFrameColor()
	{
		return MEDIUM;
	}

	@Override
	public Color2 getShadowColor()
	{
		return SEMI_TRANSPARENT;
	}

	@Override
	public Color2 getSecondaryColor()
	{
		return PALE;
	}
}
