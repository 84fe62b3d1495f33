package com.garvanix.common.ui;

/**
 * Children in a row, left to right.
 */
public interface IUIRowLayout extends IUILayout {
	public void setMarginTop(int marginTop);

	public void setMarginBottom(int marginBottom);
}
