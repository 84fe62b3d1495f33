package com.garvanix.common.ui;

/**
 * Constants of the toolkit. Style ints passed to the create methods are SWT's: BORDER 2048, READ_ONLY 8, MULTI 2;
 * grid data FILL_HORIZONTAL 768, FILL_BOTH 1808.
 */
public class UIConsts {
	/** tool item kinds ({@link com.garvanix.common.ui.view.IToolBar#addToolItem}) */
	public static final int COMPOSITE_VIEW = 1;

	/** the event type of {@link IUIModel#addEventHandler}: a key pressed in the view */
	public static final int KEY_EVENT = 7;

	/** text style bits */
	public static final int MULTI = 2;
	public static final int READ_ONLY = 8;

	/** grid data style bits */
	public static final int FILL_VERTICAL_ALIGN = 16;
	public static final int FILL_HORIZONTAL_ALIGN = 256;
	public static final int GRAB_HORIZONTAL = 512;
	public static final int GRAB_VERTICAL = 1024;

	/** tool bar group styles: show the commands' images (else their texts) */
	public static final int TOOL_ITEM_TEXT = 0;
	public static final int TOOL_ITEM_IMAGE = 1;
}
