/*
 * Holds grid layout settings: the column count and whether all columns share one width.
 */
package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUILayout;

public class GridLayoutSpec implements IUILayout {
	protected int numColumns;
	protected boolean makeColumnsEqualWidth;

	public GridLayoutSpec(int numColumns, boolean makeColumnsEqualWidth) {
		// Counts below 1 become 1.
		this.numColumns = numColumns < 1 ? 1 : numColumns;
		this.makeColumnsEqualWidth = makeColumnsEqualWidth;
	}
}
