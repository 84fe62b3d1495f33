package com.garvanix.common.ui.view;

import com.garvanix.common.ui.IUIModel;

import java.util.List;

public interface IToolBar extends IControlView {
	/**
	 * Adds a tool item per command (null ones are left out), then a separator.
	 * @param style {@link com.garvanix.common.ui.UIConsts#TOOL_ITEM_TEXT} or TOOL_ITEM_IMAGE
	 */
	public void addGroup(List<IUICommand> commands, int style);

	/**
	 * @param type {@link com.garvanix.common.ui.UIConsts#COMPOSITE_VIEW}
	 * @return the new item's view
	 */
	public IControlView addToolItem(int type, int style, IUIModel model);

	public void layout();
}
