/*
 * Fixed default palette of colours, strokes, fonts and padding. Every constant is built once, and
 * most getters return one constant unchanged. The three colorFor overloads are the exception: each
 * picks a colour from the state of the value passed in. The final getters lock text, accent, grid
 * and rail colours, the track stroke and the small and bold fonts. Subclasses can still restyle
 * backgrounds, alarms, highlights and the other non-final getters.
 */
package app.map.layer;

import app.drawing.Color2;
import app.drawing.Font;
import app.drawing.Stroke;
import app.railway.control.BoosterStatus;
import app.railway.control.TimedValue;

public abstract class DefaultStyle implements Palette {
	//

	/** Solid background */
	private static final Color2 BACKGROUND = Color2.BLACK;

	/**
	 * Same instance as BACKGROUND, so panel and background colour stay black unless a subclass
	 * overrides one of the two getters.
	 */
	private static final Color2 DEFAULT_BACKGROUND = BACKGROUND;

	//
	//
	//

	/** Some kind of blue */
	private static final Color2 BLUE_LIGHT = Color2.fromRgb(192,224,255);
	private static final Color2 ORANGE_LIGHT = Color2.fromRgb(224,160,64);

	private static final Color2 TEAL = Color2.fromRgb(0,128,128);

	private static final Color2 RED_DARK = Color2.fromRgb(0xc0,0x40,0x40);

	private static final Color2 PLUM = Color2.fromRgb(0xa0,0x60,0x80);
	private static final Color2 AMBER = Color2.fromRgb(0xe0,0x80,0x20);

	private static final Color2 BROWN = Color2.fromRgb(0xa0,0x70,0x40);

	private static final Color2 PURPLE_LIGHT = Color2.fromRgb(96,96,192);

	private static final Color2 RED = Color2.RED;

	private static final Color2 CREAM = Color2.fromRgb(255,224,128);

	/**
	 * Protected so subclasses can reuse it; the medium, bold and wide strokes (widths 3, 8 and 15)
	 * are built with withDefaultWidth, while the thin border uses withWidth(1).
	 */
	protected static final Stroke STROKE_MEDIUM = Stroke.withDefaultWidth(3);

	private static final Stroke STROKE_BOLD = Stroke.withDefaultWidth(8);

	//
	//
	//

	/** Super thin */
	private final static Stroke STROKE_THIN = Stroke.withWidth(1);

	/**
	 * The solid and dashed strokes share width 2.5 and round caps and joins; only the dash style
	 * differs.
	 */
	private final static Stroke STROKE_SOLID = Stroke.create(2.5D, Stroke.DashStyle.SOLID, Stroke.Cap.ROUND, Stroke.Join.ROUND);

	private final static Stroke STROKE_DASHED = Stroke.create(2.5D, Stroke.DashStyle.DASHED, Stroke.Cap.ROUND, Stroke.Join.ROUND);

	/**
	 * These two reds serve colorFor(TimedValue): RED_SOFT for a value that is off, RED_PALE for a
	 * null value.
	 */
	private final static Color2 RED_SOFT = Color2.red(64);
	private final static Color2 RED_PALE = Color2.red(160);

	//

	private final static Color2 RED_ALERT = Color2.RED;

	private final static Color2 BLUE = Color2.BLUE;

	private final static Color2 BLUE_BRIGHT = Color2.fromRgb(0,128,255);

	private final static Color2 CYAN = Color2.CYAN;

	//

	private final static Color2 WHITE = Color2.WHITE;

	private final static Color2 TEXT_DARK_RED = Color2.fromRgb(0x88,0x18,0x18);

	private final static Color2 BRICK = Color2.fromRgb(0xc0,0x48,0x38);

	private final static Color2 GREY_BLUE = Color2.fromRgb(180,200,200);

	private final static Color2 GREY = Color2.GRAY;

	private static final Stroke STROKE_WIDE = Stroke.withDefaultWidth(15);

	private final static Color2 GREEN_SOFT = Color2.green(96);

	private final static Color2 GREY_TEAL = Color2.fromRgb(96, 112, 112);

	private final static Color2 GREY_LIGHT = Color2.gray(208);

	private final static Color2 GREY_BLACK = Color2.BLACK;
	/** A mid/dark neutral grey. */
	private final static Color2 GREY_DARK = Color2.gray(112);

	//

	protected static final Font FONT_BASE = Font.create("Arial", 9);

	private final static Font FONT_SMALL = FONT_BASE.withSize(7);

	/**
	 * Derived from the 9-point base font at size 4; getBoldFont returns this one.
	 */
	private final static Font FONT_TINY = FONT_BASE.withSize(4);

	//

	/** Text padding inside a box. */
	private static final double PAD = 2.0;

	public DefaultStyle() {
		//
		super();
	}

	/**
	 * A null value gives pale red, a value that is on gives the full alert red, and any other
	 * value gives soft red.
	 */
	@Override
	public Color2 colorFor(final TimedValue value) {
		//
		if (value == null) return RED_PALE;
		//
		return value.isOn()? RED_ALERT : RED_SOFT;
	}

	@Override
	public Color2 colorFor(final BoosterStatus state) {
		// ON gives dark green and OFF soft green. ALARM goes through getAlarmColor, so a subclass
		// override applies there. Any other constant falls back to getNeutralColor. A null state
		// throws NullPointerException from the switch itself.
		switch (state) {
		case ON:
			return Color2.DARK_GREEN;
		case OFF:
			return GREEN_SOFT;
		case ALARM:
			return getAlarmColor();
		default:
			return getNeutralColor();
		}
	}

	/**
	 * Three-way choice: null gives bright blue, true gives cyan and false gives blue.
	 */
	@Override
	public Color2 colorFor(final Boolean item) {

		//
		if (item == null) return BLUE_BRIGHT;
		//
		return item.booleanValue()? CYAN : BLUE;
	}

	//
	//
	//

	@Override
	public Stroke getThickStroke() {
		//
		return STROKE_BOLD;
	}

	@Override
	public final Stroke getTrackStroke() {
		//
		return STROKE_WIDE;
	}

	@Override
	public Stroke getDefaultStroke() {
		//
		return STROKE_MEDIUM;
	}

	@Override
	public Stroke getDashedStroke() {
		//
		return STROKE_DASHED;
	}

	@Override
	public Stroke getStroke() {
		//
		return STROKE_SOLID;
	}

	@Override
	public Stroke getBorderStroke() {
		//
		return STROKE_THIN;
	}

	@Override
	public Font getFont() {
		//
		return FONT_BASE;
	}

	@Override
	public final Font getSmallFont() {
		//
		return FONT_SMALL;
	}

	/**
	 * Returns the 4-point FONT_TINY.
	 */
	@Override
	public final Font getBoldFont() {
		//
		return FONT_TINY;
	}

	//
	//
	//

	@Override
	public Color2 getPanelColor() {
		//
		return DEFAULT_BACKGROUND;
	}

	@Override
	public Color2 getBackgroundColor() {
		//
		return BACKGROUND;
	}

	@Override
	public Color2 getHighlightColor() {
		//
		return CREAM;
	}

	/**
	 * Final, so text always uses the dark red TEXT_DARK_RED, whatever the subclass.
	 */
	@Override
	public final Color2 getTextColor() {
		//
		return TEXT_DARK_RED;
	}

	@Override
	public Color2 getAlarmColor() {
		//
		return RED;
	}

	@Override
	public final Color2 getAccentColor() {
		//
		return GREY;
	}

	@Override
	public Color2 getMutedColor() {
		//
		return GREY_TEAL;
	}

	@Override
	public final Color2 getGridColor() {
		//
		return GREY_BLUE;
	}

	@Override
	public Color2 getBallastColor() {
		//
		return GREY_LIGHT;
	}

	@Override
	public Color2 getLabelColor() {
		//
		return WHITE;
	}

	/**
	 * @return brick red
	 */
	@Override
	public final Color2 getRailColor() {
		//
		return BRICK;
	}

	@Override
	public Color2 getErrorColor() {
		//
		return RED_DARK;
	}

	@Override
	public Color2 getWarningColor() {
		//
		return AMBER;
	}

	@Override
	public Color2 getSignalColor() {
		//
		return ORANGE_LIGHT;
	}

	//
	//
	//

	@Override
	public Color2 getPressedColor() {
		//
		return PLUM;
	}

	@Override
	public Color2 getSelectedColor() {
		//
		return BLUE_LIGHT;
	}

	@Override
	public Color2 getSleeperColor() {
		//
		return BROWN;
	}

	@Override
	public Color2 getStatusColor() {
		//
		return PURPLE_LIGHT;
	}

	/**
	 * Horizontal and vertical padding are both PAD, 2.0.
	 */
	@Override
	public double getPadX() {
		return PAD;
	}

	@Override
	public double getPadY() {
		return PAD;
	}

	@Override
	public Color2 getLineColor() {
		//
		return TEAL;
	}
}
