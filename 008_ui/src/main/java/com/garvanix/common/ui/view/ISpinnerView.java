package com.garvanix.common.ui.view;

/**
 * A number box with up/down arrows (from 1).
 */
public interface ISpinnerView extends IControlView {
	public int getSelection();

	public void setSelection(int value);
}
