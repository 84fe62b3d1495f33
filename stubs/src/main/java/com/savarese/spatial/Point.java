// Stand-in for com.savarese.spatial.Point of Savarese's libssrckdtree-j (no Maven artifact).
package com.savarese.spatial;

/**
 * A point with comparable coordinates.
 */
public interface Point<Coord extends Comparable<? super Coord>> {
	Coord getCoord(int dimension);

	int getDimensions();
}
