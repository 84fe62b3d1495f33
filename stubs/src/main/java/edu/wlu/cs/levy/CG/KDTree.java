// Stand-in for Simon Levy's KD-tree edu.wlu.cs.levy.CG.KDTree (no Maven artifact): insert, delete, inclusive range.
package edu.wlu.cs.levy.CG;

import java.util.ArrayList;
import java.util.List;

/**
 * A k-dimensional tree of double keys. A key may be held once: inserting it again fails, deleting marks its node
 * deleted (a later insert of the same key revives it). Key size, duplicate and missing keys throw
 * IllegalArgumentException.
 */
public class KDTree {
	private final int k;
	private Node root;

	private static class Node {
		double[] key;
		Object value;
		boolean deleted;
		Node left, right;

		Node(double[] key, Object value) {
			this.key = key.clone();
			this.value = value;
		}
	}

	public KDTree(int k) {
		this.k = k;
	}

	public void insert(double[] key, Object value) {
		checkSize(key);
		if (root == null) {
			root = new Node(key, value);
			return;
		}
		Node n = root;
		for (int lev = 0;; lev++) {
			if (sameKey(n.key, key)) {
				if (!n.deleted) {
					throw new IllegalArgumentException("duplicate key");
				}
				n.deleted = false;
				n.value = value;
				return;
			}
			int d = lev % k;
			if (key[d] < n.key[d]) {
				if (n.left == null) {
					n.left = new Node(key, value);
					return;
				}
				n = n.left;
			} else {
				if (n.right == null) {
					n.right = new Node(key, value);
					return;
				}
				n = n.right;
			}
		}
	}

	public void delete(double[] key) {
		checkSize(key);
		Node n = root;
		for (int lev = 0; n != null; lev++) {
			if (sameKey(n.key, key) && !n.deleted) {
				n.deleted = true;
				n.value = null;
				return;
			}
			int d = lev % k;
			n = key[d] < n.key[d] ? n.left : n.right;
		}
		throw new IllegalArgumentException("key not found");
	}

	/**
	 * @return the values of the keys inside [lowk, uppk] on every dimension
	 */
	public Object[] range(double[] lowk, double[] uppk) {
		checkSize(lowk);
		checkSize(uppk);
		List<Object> rt = new ArrayList<Object>();
		range(root, 0, lowk, uppk, rt);
		return rt.toArray();
	}

	private void range(Node n, int lev, double[] low, double[] upp, List<Object> rt) {
		if (n == null) {
			return;
		}
		int d = lev % k;
		if (low[d] < n.key[d]) {
			range(n.left, lev + 1, low, upp, rt);
		}
		if (!n.deleted) {
			boolean in = true;
			for (int i = 0; i < k && in; i++) {
				in = n.key[i] >= low[i] && n.key[i] <= upp[i];
			}
			if (in) {
				rt.add(n.value);
			}
		}
		if (upp[d] >= n.key[d]) {
			range(n.right, lev + 1, low, upp, rt);
		}
	}

	private void checkSize(double[] key) {
		if (key.length != k) {
			throw new IllegalArgumentException("key size " + key.length + " != " + k);
		}
	}

	private static boolean sameKey(double[] a, double[] b) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}
}
