package com.garvanix.common.ui.view;

/**
 * A text box; its text is bound through the model ("text").
 */
public interface ITextView extends IControlView {
}
