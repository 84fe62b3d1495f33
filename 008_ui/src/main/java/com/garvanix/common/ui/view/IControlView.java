package com.garvanix.common.ui.view;

import com.garvanix.common.ui.IUIGridData;
import com.garvanix.common.ui.IUIModel;

public interface IControlView {
	public IUIModel getModel();

	public void setUILayoutData(IUIGridData layoutData);

	/**
	 * Whether the user may change the view's value (a button stays usable either way).
	 */
	public void setEditable(boolean editable);
}
