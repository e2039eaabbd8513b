/*
 * Wraps a value into the half-open range [min, max) for doubles and ints; with 0 and 360, 370
 * gives 10 and -10 gives 350.
 */
package brarolor.compass.utils;

public class Wrap {
	
	public static double wrap(double value, double min, double max) {
		
		double wrap = value - min;
		if (wrap < 0)
			wrap = (max - min) - Math.abs(wrap) % (max - min) + min;
		else
			wrap = wrap % (max - min) + min;
		// An exact negative multiple such as -360 first gives max, so it is reset to min.
		if (wrap == max)
			wrap = min;
		return wrap;
	
	}
	
	public static int wrap(int value, int min, int max) {
		
		int wrap = value - min;
		if (wrap < 0)
			wrap = (max - min) - Math.abs(wrap) % (max - min) + min;
		else
			wrap = wrap % (max - min) + min;
		if (wrap == max)
			wrap = min;
		return wrap;
	
	}
	
}
