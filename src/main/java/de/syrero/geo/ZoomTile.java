/*
 * Tile with a zoom level, printed as x,y,zoom. Equality and ordering still use only the inherited
 * key, so zoom plays no part. Only the no-argument base constructor runs, which leaves the key 0
 * until it is assigned.
 */
package de.syrero.geo;

public class ZoomTile extends Tile {

	public int zoom;

	@Override
	public int compareKey(Tile comp) {
		if (comp instanceof ZoomTile) {
			return key - comp.key;
		} else
			return super.compareKey(comp);
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof ZoomTile))
			return false;
		if (o == this)
			return true;
		ZoomTile t = (ZoomTile)o;
		return key == t.key;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();

		b.append(tileX);
		b.append(",");
		b.append(tileY);
		b.append(",");
		b.append(zoom);

		return b.toString();
	}
}
