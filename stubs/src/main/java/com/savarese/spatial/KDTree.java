// Stand-in for com.savarese.spatial.KDTree of Savarese's libssrckdtree-j (no Maven artifact): put and inclusive range iterator.
package com.savarese.spatial;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A k-d tree mapping points to values; a point whose coordinates all equal a stored one replaces its value.
 */
public class KDTree<Coord extends Comparable<? super Coord>, P extends Point<Coord>, V> {
	private final int dimensions;
	private Node<Coord, P, V> root;

	private static class Node<Coord, P, V> {
		P point;
		V value;
		Node<Coord, P, V> low, high;

		Node(P point, V value) {
			this.point = point;
			this.value = value;
		}
	}

	public KDTree(int dimensions) {
		this.dimensions = dimensions;
	}

	/**
	 * @return the value the point had before, or null
	 */
	public V put(P point, V value) {
		if (root == null) {
			root = new Node<Coord, P, V>(point, value);
			return null;
		}
		Node<Coord, P, V> n = root;
		for (int lev = 0;; lev++) {
			if (same(n.point, point)) {
				V old = n.value;
				n.value = value;
				return old;
			}
			int d = lev % dimensions;
			if (point.getCoord(d).compareTo(n.point.getCoord(d)) < 0) {
				if (n.low == null) {
					n.low = new Node<Coord, P, V>(point, value);
					return null;
				}
				n = n.low;
			} else {
				if (n.high == null) {
					n.high = new Node<Coord, P, V>(point, value);
					return null;
				}
				n = n.high;
			}
		}
	}

	/**
	 * @return the entries whose point lies inside [lower, upper] on every dimension
	 */
	public Iterator<Map.Entry<P, V>> iterator(P lower, P upper) {
		List<Map.Entry<P, V>> rt = new ArrayList<Map.Entry<P, V>>();
		range(root, 0, lower, upper, rt);
		return rt.iterator();
	}

	private void range(Node<Coord, P, V> n, int lev, P lower, P upper, List<Map.Entry<P, V>> rt) {
		if (n == null) {
			return;
		}
		int d = lev % dimensions;
		if (lower.getCoord(d).compareTo(n.point.getCoord(d)) < 0) {
			range(n.low, lev + 1, lower, upper, rt);
		}
		boolean in = true;
		for (int i = 0; i < dimensions && in; i++) {
			Coord c = n.point.getCoord(i);
			in = c.compareTo(lower.getCoord(i)) >= 0 && c.compareTo(upper.getCoord(i)) <= 0;
		}
		if (in) {
			rt.add(new AbstractMap.SimpleEntry<P, V>(n.point, n.value));
		}
		if (upper.getCoord(d).compareTo(n.point.getCoord(d)) >= 0) {
			range(n.high, lev + 1, lower, upper, rt);
		}
	}

	private boolean same(P a, P b) {
		for (int i = 0; i < dimensions; i++) {
			if (a.getCoord(i).compareTo(b.getCoord(i)) != 0) {
				return false;
			}
		}
		return true;
	}
}
