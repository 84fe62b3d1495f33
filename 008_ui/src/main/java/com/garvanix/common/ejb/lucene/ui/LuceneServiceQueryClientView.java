/*
 * Gives a manage-client tab for one entity, named by the "namespace" property, that searches it
 * through Lucene. init() resolves the entity's UI metadata from the helper's pool. createContent()
 * needs that metadata to configure a LuceneQueryEntityPlugin. It then looks up the remote searcher
 * service by task name and returns the plugin's view.
 */
package com.garvanix.common.ejb.lucene.ui;

import com.garvanix.common.ejb.EntityPermission;
import com.garvanix.common.ejb.lucene.ILuceneSearcherService;
import com.garvanix.common.ejb.manage.EntityUIInfo;
import com.garvanix.common.remote.ws.EasyServiceClient;
import com.garvanix.common.ui.mc.ManageClient;
import com.garvanix.common.ui.mc.SimpleManageClientView;
import com.garvanix.common.ui.plugin.AbstractUIPlugin;
import com.garvanix.common.ui.plugin.PluginModel;
import com.garvanix.common.ui.plugin.UIPluginFactory;
import com.garvanix.common.ui.view.IControlView;
import com.garvanix.common.ui.view.ITreeCommand;

import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuceneServiceQueryClientView extends SimpleManageClientView {
	ILuceneSearcherService luceneSearcherService;
	EntityUIInfo entityUIInfo;
	LuceneQueryEntityPlugin queryEntityPlugin;

	@Override
	public void init(ManageClient manageClient, ITreeCommand treeNodeCommand,
			Map<String, Object> properties) {
		super.init(manageClient, treeNodeCommand, properties);
		// Must run before createContent() and getNecessaryUIPermissionList(), which both use
		// entityUIInfo.
		String entity = (String) this.properties.get("namespace");
		entityUIInfo = manageClient.getHelper().getPool()
				.getEntityUIInfo(entity);
	}

	/**
	 * Label, tooltip and icon all come from the namespace's "luceneQueryView" resource key.
	 */
	protected void updateTreeCommand() {
		String entity = (String) properties.get("namespace");
		treeNodeCommand.setText(manageClient
				.getUiManager()
				.getResourceManager()
				.i18n(entity, "luceneQueryView"));

		treeNodeCommand.setToolTipText(manageClient
				.getUiManager()
				.getResourceManager()
				.i18n(entity,

				"luceneQueryView"));

		treeNodeCommand.setImage(manageClient
				.getUiManager()
				.getResourceManager()
				.i18nIUIImage(entity,

				"luceneQueryView"));
	}

	protected IControlView createContent() {
		String host = manageClient.getHelper().getHost();

		int port = manageClient.getHelper().getPort();

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("crudHelper", manageClient.getHelper());
		properties.put("AuthorizationService",
				manageClient.getAuthorizationService());

		properties.put("entityInfoPool", manageClient.getHelper().getPool());
		properties.put("entityUIInfo", entityUIInfo);

		properties.put("currentUser", manageClient.getUser());

		// Passes through view properties that carry the plugin_ prefix, with the prefix removed.
		// For example, plugin_numPerPage reaches the plugin as numPerPage.
		for (Map.Entry<String, Object> en : this.properties.entrySet()) {
			String key = en.getKey();
			if (key.startsWith("plugin_")) {
				properties.put(key.substring("plugin_".length()),
						en.getValue());
			}
		}
		queryEntityPlugin = (LuceneQueryEntityPlugin) UIPluginFactory
				.getFactory().getInstance(LuceneQueryEntityPlugin.class.getName(),
						properties);
		queryEntityPlugin.init(new PluginModel(), "");
		try {
			// Looks up the service with the filter "(name=<taskName>)" on the helper's host and
			// port. If the lookup fails, the error is shown and the plugin's view is still
			// returned, with no searcher set.
			luceneSearcherService = (ILuceneSearcherService) EasyServiceClient
					.lookup(host,
							port,
							ILuceneSearcherService.class,
							"(name="+this.properties.get("taskName")+")");
			this.queryEntityPlugin.setLuceneSearcherService(luceneSearcherService);
		} catch (Throwable e) {
			AbstractUIPlugin.showError(e);
		}

		return queryEntityPlugin
				.generateView(manageClient.getRightTabFolder());
	}

	/**
	 * Adds a "view" EntityPermission for the entity's type to necessaryPermissionList and returns
	 * that list.
	 */
	public List<Permission> getNecessaryUIPermissionList() {
		EntityPermission ep = new EntityPermission(entityUIInfo.getEntityInfo()
				.getType(), new String[] { "view" });
		necessaryPermissionList.add(ep);
		return necessaryPermissionList;
	}

}
