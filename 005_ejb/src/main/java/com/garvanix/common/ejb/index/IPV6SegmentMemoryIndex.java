/*
 * Indexes IPv6 ranges in a savarese KDTree with the same mirroring as the IPv4 index: a range is
 * stored as (start, MAX - end), and a lookup scans the box from (0, 0) to (ip, MAX - ip), so hits
 * have start <= ip and end >= ip.
 */
package com.garvanix.common.ejb.index;

import com.savarese.spatial.KDTree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IPV6SegmentMemoryIndex<T> {

	KDTree<IPV6, IPV6Segment, T> kdTree = new KDTree<IPV6, IPV6Segment, T>(2);

	public void addIPRange(String start, String end, T t) {
		IPV6 ipv6Start = new IPV6(start);
		// Mirroring turns a larger end into a smaller coordinate, so a single upper bound can test
		// it.
		IPV6 ipv6End = IPV6.getMaxIPV6().substract(new IPV6(end));
		kdTree.put(new IPV6Segment(ipv6Start, ipv6End), t);
	}
	
	public void reset(){
		kdTree = new KDTree<IPV6, IPV6Segment, T>(2);
	}

	public T searchLuck(String ip) {
		Iterator<Map.Entry<IPV6Segment, T>> iterator = searchLuckAndReturnIterator(ip);
		if (iterator.hasNext()) {
			return iterator.next().getValue();
		}
		return null;
	}

	private Iterator<Map.Entry<IPV6Segment, T>> searchLuckAndReturnIterator(
			String ip) {
		IPV6Segment lower = new IPV6Segment(IPV6.getMINIPV6(),
				IPV6.getMINIPV6());
		IPV6Segment upper = new IPV6Segment(new IPV6(ip), IPV6.getMaxIPV6()
				.substract(new IPV6(ip)));

		return kdTree.iterator(lower, upper);
	}

	public Object[] search(String ip) {
		Iterator<Map.Entry<IPV6Segment, T>> iterator = searchLuckAndReturnIterator(ip);
		List<T> list = new ArrayList<T>();
		while (iterator.hasNext()) {
			list.add(iterator.next().getValue());
		}
		return list.toArray();
	}

}
