/*
 * A view that shows a line of text set by setText.
 */
package com.garvanix.common.ui.view;

public interface ILabelView extends IControlView {
	public void setText(String text);
}
