/*
 * Finds which stored IPv4 ranges contain an address by storing each range as a 2-D point in a Levy
 * KDTree and querying a box around the address; IPv6 ranges and lookups go to an
 * IPV6SegmentMemoryIndex.
 */
package com.garvanix.common.ejb.index;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.convert.basic.StringLongConverter;

import edu.wlu.cs.levy.CG.KDTree;

public class IPSegmentMemoryIndex<T> {

	KDTree index = new KDTree(2);

	static double[] ds = new double[] { 0, 0 };

	StringLongConverter ipConverter = new StringLongConverter();

	IPV6SegmentMemoryIndex<T> v6Index = new IPV6SegmentMemoryIndex<T>();

	public void addIPV6Range(String start, String end, T t) {
		v6Index.addIPRange(start, end, t);
	}

	public void addIPRange(String start, String end, T t)
			throws ConvertException {
		StringLongConverter sc = new StringLongConverter();
		addIPRange(sc.convert(start, StringLongConverter.IPV4), sc.convert(end, StringLongConverter.IPV4), t);
	}

	public void addIPRange(long start, long end, T t) {
		// Range [start, end] is stored as (start, 0xffffffff - end); for example 10-20 becomes
		// (10, 0xffffffff - 20).
		double[] key = new double[] { start, 0xffffffffL - end };
		try {
			index.insert(key, t);
		} catch (Exception e) {
		}

	}

	public void reset() {
		index = new KDTree(2);
		v6Index = new IPV6SegmentMemoryIndex<T>();
	}

	public void removeIPRange(long start, long end) {
		double[] key = new double[] { start, 0xffffffffL - end };
		try {
			index.delete(key);
		} catch (Exception e) {
		}
	}

	public void removeIPRange(SimpleIPSegment r) {
		removeIPRange(r.getStart(), r.getEnd());
	}

	@SuppressWarnings("unchecked")
	public T searchLuck(String ip) {

		// A dot selects IPv4 and a colon selects IPv6; any other input, or an address the
		// converter rejects, gives null.
		if (ip.indexOf('.') > 0) {
			try {
				long v = ipConverter.convert(ip, StringLongConverter.IPV4);
				// The box (0, 0)-(v, 0xffffffff - v) keeps points with start <= v and end >= v, so
				// v = 15 matches 10-20 and v = 25 does not.
				double[] ci = new double[] { v, 0xffffffffL - v };
				Object[] h = index.range(ds, ci);
				if (h != null && h.length > 0) {
					// When several ranges contain the address, the first one returned is taken.
					return (T) h[0];
				}
			} catch (Exception e) {

			}
		} else if (ip.indexOf(':') >= 0) {
			return v6Index.searchLuck(ip);
		}
		return null;
	}

	public Object[] search(String ip) {
		if (ip.indexOf('.') > 0) {
			try {
				long v = ipConverter.convert(ip, StringLongConverter.IPV4);
				double[] ci = new double[] { v, 0xffffffffL - v };
				return index.range(ds, ci);
			} catch (Exception e) {

			}
		} else if (ip.indexOf(':') >= 0) {
			return v6Index.search(ip);
		}
		return null;
	}
}
