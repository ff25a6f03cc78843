/*
 * Map tile whose equality, ordering and hash all use one packed key, tileX * 512 + tileY.
 */
package de.syrero.geo;

public class Tile implements Comparable {

	public int tileX;
	public int tileY;
	protected int key;

	protected Tile() {
	}

	public Tile(final int tileX, final int tileY) {
		this.tileX = tileX;
		this.tileY = tileY;
		// The key is distinct only while tileY stays within 0..511; for example, (1, 0) and (0,
		// 512) both give 512.
		key = tileX * 512 + tileY;
	}

	public int compareKey(final Tile comp) {
		return key - comp.key;
	}

	@Override
	public int compareTo(final Object o) {
		return compareKey((Tile)o);
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof Tile))
			return false;
		if (o == this)
			return true;
		Tile t = (Tile)o;
		return key == t.key;
	}

	@Override
	public int hashCode() {
		return key;
	}
}
