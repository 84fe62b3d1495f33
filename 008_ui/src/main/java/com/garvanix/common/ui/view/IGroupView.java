package com.garvanix.common.ui.view;

/**
 * A composite view with a titled frame.
 */
public interface IGroupView extends ICompositeView {
	public void setText(String text);
}
