/*
 * Factory of one toolkit: each create method builds a view as a child of the given parent and
 * binds it to the given model, and getResourceManager supplies the texts and images. Style ints
 * are the bit flags listed in UIConsts.
 */
package com.garvanix.common.ui;

import com.garvanix.common.ui.view.IButtonView;
import com.garvanix.common.ui.view.ICompositeView;
import com.garvanix.common.ui.view.IGroupView;
import com.garvanix.common.ui.view.ILabelView;
import com.garvanix.common.ui.view.ISpinnerView;
import com.garvanix.common.ui.view.ITextView;

/**
 * Creates the views (each inside its parent), layouts and resources of one toolkit.
 */
public interface IUIManager {
	public IUIResourceManager getResourceManager();

	/**
	 * Only the row layout comes back typed with margin setters; the grid layout is returned as a
	 * plain IUILayout.
	 */
	public IUIRowLayout createRowLayout();

	public IUILayout createGridLayout(int numColumns, boolean makeColumnsEqualWidth);

	public IUIGridData createGridData();

	public IUIGridData createGridData(int style);

	public ICompositeView createCompositeView(ICompositeView parent, IUIModel model);

	public IGroupView createGroupView(ICompositeView parent, IUIModel model);

	public ILabelView createLabelView(ICompositeView parent, IUIModel model);

	public ITextView createTextView(ICompositeView parent, int style, IUIModel model);

	public IButtonView createButtonView(ICompositeView parent, IUIModel model);

	public ISpinnerView createSpinnerView(ICompositeView parent, int style, IUIModel model);
}
