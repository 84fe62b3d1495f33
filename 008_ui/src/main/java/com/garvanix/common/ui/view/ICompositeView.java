package com.garvanix.common.ui.view;

import com.garvanix.common.ui.IUILayout;

/**
 * A view holding other views.
 */
public interface ICompositeView extends IControlView {
	public void setUILayout(IUILayout layout);
}
