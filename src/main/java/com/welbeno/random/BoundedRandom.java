package com.welbeno.random;

import java.util.Random;

/**
 * This class is just {@link java.util.Random} on steroids. :D
 * 
 */
public final class BoundedRandom extends Random {
    
    /**
     * Returns a pseudorandom, uniformly distributed int value between 0
     * (inclusive) and the specified value (exclusive), drawn from this random
     * number generator's sequence.
     */
	public final int nextBounded(int upperLimit) {
		if (upperLimit <= 0)
		{
			throw new IllegalArgumentException("n must be positive");
		}

		if ((upperLimit & -upperLimit) == upperLimit)  // i.e., upperLimit is a power of 2
		{
			return (int)((upperLimit * (long)next(31)) >> 31);
		}

		int bits, val;
		do {
			bits = next(31);
			val = bits % upperLimit;
		} while(bits - val + (upperLimit - 1) < 0);
		return val;
	}
}
