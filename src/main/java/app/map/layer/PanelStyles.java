package app.map.layer;

import app.drawing.Color2;

/**
 * Default styles for use in control panels.
 */
public final class PanelStyles
		extends DefaultStyle {
	/** Used for the compact style. */
	private static final Color2 SIZE_SMALL = Color2.gray(80);

	/** Used for icons. */
	private static final Color2 BLANK = Color2.GRAY;

	/** Used for the small style. */
	private static final Color2 SIZE_MEDIUM = Color2.gray(112);

	/** Used for the large style. */
	private static final Color2 SIZE_LARGE = Color2.GRAY.withAlpha(192);

	/** Used for the border. */
	private static final Color2 DEFAULT_HOLE = Color2.SILVER;

	/** Used for the fill color. */
	private static final Color2 SHADED = Color2.fromRgb(128, 128, 152);

	/** Used for labels. */
	private static final Color2 LABEL_STYLE = Color2.gray(48);

	/** Used for the text. */
	private static final Color2 PLAIN = Color2.SILVER;

	public static final Color2 ROOT = Color2.DIM_GRAY;
	
	/**
	 * Null, so getNoneStyle returns null and callers must handle a missing color.
	 */
	public static final Color2 NONE_STYLE = null;
	
	/**
	 * An alias of ROOT, so the default and root styles always match.
	 */
	public static final Color2 DEFAULT_STYLE = PanelStyles.ROOT;

	/**
	 * Null as well; getEmptyStyle hands it out unchanged.
	 */
	public static final Color2 EMPTY_STYLE = null;

	/**
	 * Gets the border type.
	 * 
	 * @return border style
	 */
	@Override
	public Color2 getBorderColor() {
		return PanelStyles.DEFAULT_HOLE;
	}

	/**
	 * Gets the background pattern.
	 * 
	 * @return background style
	 */
	@Override
	public Color2 getOnColor() {
		return PanelStyles.SHADED;
	}

	/**
	 * Gets the label style.
	 * 
	 * @return label style
	 */
	@Override
	public Color2 getTitleColor() {
		return PanelStyles.LABEL_STYLE;
	}

	/**
	 * @see app.map.layer.DefaultStyle#getCaptionColor()
	 */
	@Override
	public Color2 getCaptionColor() {
		return PanelStyles.PLAIN;
	}

	@Override
	public Color2 getOffColor() {
		return EMPTY_STYLE;
	}

	@Override
	public Color2 getHoverColor() {
		return NONE_STYLE;
	}

	@Override
	public Color2 getPrimaryColor() {
		return PanelStyles.BLANK;
	}

	@Override
	public Color2 getFrameColor() {
		return PanelStyles.DEFAULT_STYLE;
	}

	@Override
	public Color2 getSecondaryColor() {
		// The small style uses SIZE_MEDIUM, while the compact style uses SIZE_SMALL.
		return PanelStyles.SIZE_MEDIUM;
	}

	@Override
	public Color2 getShadowColor() {
		// The gray with an alpha of 192, unlike the plain grays used for the other sizes.
		return PanelStyles.SIZE_LARGE;
	}

	@Override
	public Color2 getIdleColor() {
		return PanelStyles.SIZE_SMALL;
	}

	@Override
	public Color2 getNeutralColor() {
		return PanelStyles.ROOT;
	}
	
}
