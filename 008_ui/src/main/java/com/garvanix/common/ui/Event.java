package com.garvanix.common.ui;

/**
 * An event of a view or a command.
 */
public class Event {
	protected Object source;

	public Event(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}
}
