/*
 * Single callback; UIEventHandler implements it and dispatches by event subclass.
 */
package com.garvanix.common.ui;

public interface EventHandler {
	public void handleEvent(Event event);
}
