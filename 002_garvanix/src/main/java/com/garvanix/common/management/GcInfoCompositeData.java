package com.garvanix.common.management;

import javax.management.openmbean.CompositeData;

/**
 * A serialisable copy of the JDK's GcInfoCompositeData, the last collection of a garbage collector MXBean (id,
 * start and end time, duration, memory usage before and after by pool).
 */
public class GcInfoCompositeData extends OpenMBCompositeData {
	private static final long serialVersionUID = 1L;

	/**
	 * @param gcInfo the JDK's GcInfoCompositeData (a CompositeData)
	 */
	public static GcInfoCompositeData getInstance(Object gcInfo) {
		GcInfoCompositeData rt = new GcInfoCompositeData();
		rt.copy((CompositeData) gcInfo);
		return rt;
	}
}
