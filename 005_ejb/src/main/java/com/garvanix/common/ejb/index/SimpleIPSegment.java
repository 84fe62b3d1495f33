package com.garvanix.common.ejb.index;

/**
 * An IPv4 range, both ends as numbers (see StringLongConverter's IPv4 format).
 */
public class SimpleIPSegment {
	long start;
	long end;

	public SimpleIPSegment(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}
}
