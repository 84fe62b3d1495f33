package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUIGridData;

/**
 * Grid data: SWT style bits (fill/grab, see UIConsts) and size hints.
 */
public class GridDataSpec implements IUIGridData {
	protected int style;
	protected int widthHint = -1;
	protected int heightHint = -1;

	public GridDataSpec(int style) {
		this.style = style;
	}

	public void setWidthHint(int widthHint) {
		this.widthHint = widthHint;
	}

	public void setHeightHint(int heightHint) {
		this.heightHint = heightHint;
	}
}
