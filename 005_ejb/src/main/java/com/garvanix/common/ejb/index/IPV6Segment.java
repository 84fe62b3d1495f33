/*
 * Adapts a pair of IPV6 values to the savarese Point interface as a two-dimensional point:
 * coordinate 0 is start, coordinate 1 is end, and any other dimension is rejected.
 */
package com.garvanix.common.ejb.index;

import com.savarese.spatial.Point;

public class IPV6Segment implements Point<IPV6> {
	private IPV6 start;

	private IPV6 end;

	public IPV6Segment(IPV6 start, IPV6 end) {
		super();
		this.start = start;
		this.end = end;
	}


	public IPV6 getCoord(int dimension) {
		if (dimension != 0 && dimension != 1) {
			throw new IllegalArgumentException();
		}
		return dimension == 0 ? this.start : this.end;
	}

	public int getDimensions() {
		return 2;
	}

}
