/*
 * Integer grid point whose equality, hash and order use only id = x*512 + y, set at construction;
 * ids stay distinct only while 0 <= y < 512, and later edits to x or y leave id unchanged.
 */
package de.syrero.mutil;

public class XYObject implements Comparable<XYObject>
{
	public int x;
	public int y;
	protected int id;

	protected XYObject()
	{

	}

	public XYObject(int x, int y)
	{
		this.x = x;
		this.y = y;
		id = x*512+y;
	}

	@Override
	public int compareTo(XYObject another)
	{
		return id-another.id;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof XYObject)
		{
			if (o == this)
				return true;
			XYObject another = (XYObject)o;
			if (id == another.id)
				return true;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return id;
	}
}
