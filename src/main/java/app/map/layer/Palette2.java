/*
 * Fixed colour scheme: each getter returns one constant, and the off and hover roles return null.
 */
package app.map.layer;

import app.drawing.Color2;

public final class Palette2 extends DefaultStyle {

	private static final Color2 BASE    = Color2.WHITE;
	public static final Color2 PALE    = Color2.gray(160);
	/**
	 * This is null, so a caller asking for the hover colour, or for the off colour through EMPTY,
	 * receives no colour at all.
	 */
	public static final Color2 FALLBACK = null;
	private static final Color2 MID         = Color2.GRAY;
	/**
	 * Same gray level as PALE, but it serves the frame role while PALE serves the neutral role.
	 */
	private static final Color2 LIGHT_EDGE   = Color2.gray(160);
	public static final Color2 INK     = Color2.BLACK;
	public static final Color2 EMPTY   = null;
	/**
	 * Alpha 128 of 255 makes the shadow about half transparent.
	 */
	private static final Color2 SHADOW      = Color2.GRAY.withAlpha(128);
	private static final Color2 DARKEST = Color2.DARK_GRAY;
	private static final Color2 HIGHLIGHT  = Color2.fromRgb(192, 192, 224);
	private static final Color2 ACCENT   = Color2.gray(92);
	private static final Color2 SOFT     = Color2.fromRgb(160, 192, 224);

	@Override
    public Color2 getPrimaryColor() {
		return DARKEST;
	}
	
	@Override
    public Color2 getOnColor() {
		return HIGHLIGHT;
	}
	
	@Override
    public Color2 getIdleColor() {
		return ACCENT;
	}
	
	@Override
    public Color2 getSecondaryColor() {
		return SOFT;
	}
	
	@Override
    public Color2 getOffColor() {
		return EMPTY;
	}
	
	@Override
    public Color2 getHoverColor() {
		return FALLBACK;
	}
	
	@Override
	public Color2 getNeutralColor() {
		return PALE;
	}

	@Override
    public Color2 getBorderColor() {
		return MID;
	}
	
	@Override
    public Color2 getTitleColor() {
		return INK;
	}

	@Override
	public Color2 getFrameColor() {
		return LIGHT_EDGE;
	}

	@Override
    public Color2 getShadowColor() {
		return SHADOW;
	}

	@Override
    public Color2 getCaptionColor() {
		return BASE;
	}
}
