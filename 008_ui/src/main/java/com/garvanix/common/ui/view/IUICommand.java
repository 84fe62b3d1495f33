package com.garvanix.common.ui.view;

import com.garvanix.common.ui.EventHandler;
import com.garvanix.common.ui.IUIImage;

/**
 * An action with its text, tool tip and image, shown by buttons, menu items, tool items and table headers.
 */
public interface IUICommand {
	public void setText(String text);

	public void setToolTipText(String toolTipText);

	public void setImage(IUIImage image);

	public void setActionHandler(EventHandler handler);
}
