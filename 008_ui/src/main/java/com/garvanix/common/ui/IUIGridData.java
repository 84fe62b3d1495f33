package com.garvanix.common.ui;

/**
 * The place of a view in a grid layout.
 */
public interface IUIGridData {
	public void setWidthHint(int widthHint);

	public void setHeightHint(int heightHint);
}
