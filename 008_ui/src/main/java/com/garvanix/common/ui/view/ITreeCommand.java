package com.garvanix.common.ui.view;

/**
 * The command of a node of the console's tree.
 */
public interface ITreeCommand extends IUICommand {
}
