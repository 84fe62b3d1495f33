/*
 * A view on a JLabel whose setText replaces the label's text, unlike the base view, which throws.
 */
package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.view.ILabelView;

import javax.swing.JLabel;

public class SwingLabelView extends SwingControlView implements ILabelView {

	public SwingLabelView(IUIModel model) {
		super(new JLabel(), model);
	}

	public void setText(String text) {
		((JLabel) component).setText(text);
	}
}
