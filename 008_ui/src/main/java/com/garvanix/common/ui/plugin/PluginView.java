package com.garvanix.common.ui.plugin;

import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.swing.SwingCompositeView;

/**
 * The root view of a plugin.
 */
public class PluginView extends SwingCompositeView {

	public PluginView(IUIModel model) {
		super(model);
	}
}
