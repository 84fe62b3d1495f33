package com.garvanix.common.ui.mc;

import com.garvanix.common.ui.view.IControlView;
import com.garvanix.common.ui.view.ITreeCommand;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A node of the console's tree and the tab it opens.
 */
public abstract class SimpleManageClientView {
	protected ManageClient manageClient;
	protected ITreeCommand treeNodeCommand;
	protected Map<String, Object> properties;
	protected List<Permission> necessaryPermissionList = new ArrayList<Permission>();

	/**
	 * Keeps the console, the node and the node's properties, then names the node.
	 */
	public void init(ManageClient manageClient, ITreeCommand treeNodeCommand, Map<String, Object> properties) {
		this.manageClient = manageClient;
		this.treeNodeCommand = treeNodeCommand;
		this.properties = properties;
		updateTreeCommand();
	}

	/**
	 * Sets the node's text, tool tip and image.
	 */
	protected abstract void updateTreeCommand();

	/**
	 * @return the tab's content, created in the console's right tab folder
	 */
	protected abstract IControlView createContent();

	/**
	 * @return the permissions a user needs for this view
	 */
	public abstract List<Permission> getNecessaryUIPermissionList();
}
