package com.garvanix.common.ui;

/**
 * How a composite view places its children.
 */
public interface IUILayout {
}
