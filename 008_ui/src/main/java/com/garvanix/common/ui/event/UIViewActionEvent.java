package com.garvanix.common.ui.event;

import com.garvanix.common.ui.Event;

/**
 * A command was chosen (button, menu item, tool item, tree node).
 */
public class UIViewActionEvent extends Event {

	public UIViewActionEvent(Object source) {
		super(source);
	}
}
