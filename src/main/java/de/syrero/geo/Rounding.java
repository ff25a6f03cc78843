/*
 * Rounding helpers that return int and floor correctly for negative values.
 */
package de.syrero.geo;

public class Rounding {

	public Rounding() {
	}

	public static int roundHalfUp(final double f) {
		final double shifted = f + 0.5d;
		int i = (int)shifted;

		// The cast truncates toward zero, so negative non-integers need one subtracted: -2.7
		// shifts to -2.2, casts to -2 and returns -3, while -2.5 shifts to exactly -2.0 and
		// returns -2.
		if (shifted >= 0 || i == shifted)
			return i;
		else
			return i - 1;
	}

	public static int roundHalfUp(final float f) {
		final float shifted = f + 0.5f;
		int i = (int)shifted;

		if (shifted >= 0 || i == shifted)
			return i;
		else
			return i - 1;
	}

	public static int floorInt(final double a) {
		if (a < 0)
			return (int)Math.floor(a);
		else
			return (int)a;
	}

	public static int ceilInt(final double a) {
		return (int)Math.ceil(a);
	}
}
