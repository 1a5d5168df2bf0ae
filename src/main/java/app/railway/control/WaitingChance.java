/*
 * Immutable waiting parameters: a chance in percent and a range in seconds, sampled to get a wait
 * time or 0 for no wait. The factories reuse NEVER and ALWAYS for matching values. sample draws
 * from a caller's Random, and nextSample from one shared generator.
 */
package app.railway.control;

import java.util.Random;

/**
 *	Wraps random parameters for waiting order. It wraps the chance of waiting, min. and max. wait time. Immutable.
 */
public final class WaitingChance
{
	/**
	 * Seeded from nanoTime once, when the class is loaded.
	 */
	private static final Random RANDOM = new Random( System.nanoTime() );

	public static final WaitingChance NEVER = new WaitingChance( 0, 0, 0 );
	public static final WaitingChance ALWAYS = new WaitingChance( 100, 30, 30 );

	private final int chancePercent;
	private final float minSeconds;
	private final float maxSeconds;

	private WaitingChance( int chance, float minSeconds, float maxSeconds )
	{
		this.chancePercent = chance;
		this.minSeconds = minSeconds;
		this.maxSeconds = maxSeconds;
	}


	public static WaitingChance fixed( float seconds )
	{
		// fixed(0) gives NEVER and fixed(30) gives ALWAYS (100 %, 30 to 30); any other value waits
		// that long every time.
		return seconds == 0 ? NEVER : seconds == 30 ? ALWAYS : new WaitingChance( 100, seconds, seconds );
	}


	public static WaitingChance of( int chance, float minSeconds, float maxSeconds )
	{
		// A zero chance or zero maximum yields NEVER whatever the minimum; only 100 % with both
		// bounds at 30 yields ALWAYS.
		return (chance == 0) || (maxSeconds == 0) ? NEVER : (minSeconds == maxSeconds) && (maxSeconds == 30) && (chance == 100) ? ALWAYS : new WaitingChance( chance, minSeconds, maxSeconds );
	}


	/**
	 * Generates the next random sample of {@link #isEnabled() enabled} chance, or returns zero (no wait).
	 */
	public float sample( Random random )
	{
		float f;

		if (chancePercent == 0)
			return 0;

		// E.g. chance 25: nextInt(100) yields 0 to 99, and draws of 25 or more (75 of 100) mean no
		// wait; 100 % skips the draw.
		if (chancePercent < 100)
			if (random.nextInt( 100 ) >= chancePercent)
				return 0;

		if (minSeconds != maxSeconds)
		{
			// Rounds to whole seconds, then clamps into the range; e.g. min 10, max 20 and
			// nextFloat 0.46 give 14.6, rounded to 15.
			f = Math.abs( maxSeconds - minSeconds );
			f = (float)Math.round( minSeconds + random.nextFloat()*f );
			f = f < minSeconds ? minSeconds : f > maxSeconds ? maxSeconds : f;
		}
		else
			f = minSeconds;

		return f;
	}


	public boolean isEnabled()
	{
		return chancePercent > 0;
	}

	/**
	 * @return	0...100
	 */
	public int getChancePercent() {return chancePercent;}

	/**
	 * @return maximum wait time in seconds
	 */
	public float getMaxSeconds() {return maxSeconds;}

	/**
	 * @return minimum wait time in seconds
	 */
	public float getMinSeconds() {return minSeconds;}


	public float nextSample()
	{
		return sample( RANDOM );
	}


	@Override
	public boolean equals( Object object )
	{
		if (object == this)
			return true;
		if (object == null || WaitingChance.class != object.getClass())
			return false;

		WaitingChance other = (WaitingChance)object;

		// Exact float comparison; instances are equal only when chance and both bounds match bit
		// for bit in value.
		return chancePercent == other.chancePercent &&
		       minSeconds == other.minSeconds &&
		       maxSeconds == other.maxSeconds;
	}


	@Override
	public int hashCode()
	{
		int hash = 31 + chancePercent;
		hash = 31*hash + Float.floatToIntBits( minSeconds );
		return 31*hash + Float.floatToIntBits( maxSeconds );
	}


	@Override
	public String toString()
	{
		return "Waiting chance=" + chancePercent +
		       " %, min=" + minSeconds +
		       ", max=" + maxSeconds;
	}
}
