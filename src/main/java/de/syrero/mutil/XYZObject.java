/*
 * Grid point with a z layer, packed as id = z*0x40000 + x*512 + y, where 0x40000 is 512*512.
 * equals matches only XYZObject instances with the same id, and the no-argument constructor leaves
 * id at 0.
 */
package de.syrero.mutil;

public class XYZObject extends XYObject
{
	public int z;

	public XYZObject()
	{

	}

	public XYZObject(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		id = z*0x40000+x*512+y;
	}

	@Override
	public int compareTo(XYObject another)
	{
		int value;
		if (another instanceof XYZObject)
		{
			value = id-another.id;
		}
		else
			value = super.compareTo(another);

		return value;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof XYZObject)
		{
			if (o == this)
				return true;
			XYZObject another = (XYZObject)o;
			if (id == another.id)
				return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		return ""+x+","+y+","+z;
	}
}
