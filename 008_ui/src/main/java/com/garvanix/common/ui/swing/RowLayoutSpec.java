/*
 * Holds a row layout's top and bottom margins, each starting at 3 and replaced as given by its
 * setters.
 */
package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUIRowLayout;

public class RowLayoutSpec implements IUIRowLayout {
	protected int marginTop = 3;
	protected int marginBottom = 3;

	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	public void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
	}
}
