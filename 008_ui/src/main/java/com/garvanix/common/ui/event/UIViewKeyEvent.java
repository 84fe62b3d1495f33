package com.garvanix.common.ui.event;

import com.garvanix.common.ui.Event;

/**
 * A key was pressed in a view. Key codes are the toolkit's (SWT's): Enter is 13 (CR).
 */
public class UIViewKeyEvent extends Event {
	int keyCode;

	public UIViewKeyEvent(Object source, int keyCode) {
		super(source);
		this.keyCode = keyCode;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
