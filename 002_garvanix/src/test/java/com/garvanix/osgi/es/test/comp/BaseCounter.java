package com.garvanix.osgi.es.test.comp;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.osgi.es.test.api.IGreeter;

/**
 * The runtime must also fill these fields for subclasses, the static one included.
 */
public abstract class BaseCounter {
	/** inherited reference with a target */
	@ESRef(target = "(lang=fr)")
	protected IGreeter inherited;
	/** static reference */
	@ESRef(target = "(lang=en)")
	static IGreeter shared;
}
