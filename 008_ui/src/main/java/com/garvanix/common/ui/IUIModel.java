package com.garvanix.common.ui;

import com.garvanix.common.ui.view.IControlView;

/**
 * The data behind views: bindings of view properties to data paths, and event handlers of views.
 */
public interface IUIModel {
	/**
	 * Shows the value at the dotted data path in the view property (only "text"); an editable view writes what is
	 * typed back to the path.
	 */
	public void addController(IControlView view, String viewProperty, String dataPath);

	/**
	 * @param eventType {@link UIConsts#KEY_EVENT}
	 */
	public void addEventHandler(int eventType, IControlView view, UIEventHandler handler);
}
