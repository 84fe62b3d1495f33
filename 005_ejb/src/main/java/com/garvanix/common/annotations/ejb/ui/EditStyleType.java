package com.garvanix.common.annotations.ejb.ui;

/**
 * How a relation is edited in entity UIs.
 */
public enum EditStyleType {
	/** as the UI chooses */
	DEFAULT,
	/** pick existing objects */
	SELECT,
	/** edit the related objects in place */
	INLINE
}
