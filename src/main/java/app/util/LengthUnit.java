/*
 * Length units, each holding its size in metres; apply converts to the default unit, centimetres.
 */
package app.util;

public enum LengthUnit implements FloatFunction
	{
	MM(1.0e-3,"mm"),
	CM(1.0e-2,"cm"),
	DM(1.0e-1,"dm"),
	M(1.0,"m"),

	IN(2.54e-2,"in"),
	FT(3.048e-1,"ft");

	public static final LengthUnit DEFAULT=CM;

	private final double factor;

	private final String symbol;

	LengthUnit(final double factor,final String symbol)
		{ this.factor=factor; this.symbol=symbol; }

	/**
	 * Conversion goes through metres, e.g. 2 IN to CM is 2*0.0254/0.01 = 5.08; the same unit
	 * returns length untouched.
	 */
	public float convert(final LengthUnit target,final float length)
		{ return this!=target ? (float)((double)length*factor/target.factor):length; }



	@Override public float apply(final float length)
		{ return convert(DEFAULT,length); }



	public float toMeters(final float length)
		{ return convert(M,length); }

	@Override public String toString()
		{ return symbol; }
	}
