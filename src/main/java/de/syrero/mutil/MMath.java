/*
 * Integer floor, ceil and round helpers; round adds 0.5 and floors, so -2.5 gives -2 and -2.7
 * gives -3.
 */
package de.syrero.mutil;

public class MMath
{
	public static int floor(double d)
	{
		return (int)Math.floor(d);
	}

	public static int round(double r)
	{
		r += 0.5;
		int i = (int)r;
		return r>=0||((int)r==r)?i:i-1;
	}

	public static int round(float r)
	{
		r += 0.5;
		int i = (int)r;
		return r>=0||((int)r==r)?i:i-1;
	}

	public static int ceil(double d)
	{
		d = Math.ceil(d);
		return (int)d;
	}
}
