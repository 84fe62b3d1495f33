package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUIModel;

import javax.swing.JComponent;

/**
 * Any Swing component as a view (the result table).
 */
public class SwingComponentView extends SwingControlView {

	public SwingComponentView(JComponent component, IUIModel model) {
		super(component, model);
	}
}
