package com.garvanix.common.ui;

import com.garvanix.common.ui.event.UIViewActionEvent;
import com.garvanix.common.ui.event.UIViewKeyEvent;

/**
 * Hands each event to the method of its kind; subclasses override the kinds they handle.
 */
public abstract class UIEventHandler implements EventHandler {

	public void handleEvent(Event event) {
		if (event instanceof UIViewActionEvent) {
			handleViewActionEvent((UIViewActionEvent) event);
		} else if (event instanceof UIViewKeyEvent) {
			handleViewKeyEvent((UIViewKeyEvent) event);
		}
	}

	protected void handleViewActionEvent(UIViewActionEvent event) {
	}

	protected void handleViewKeyEvent(UIViewKeyEvent event) {
	}
}
