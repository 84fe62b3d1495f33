package com.garvanix.common.ui.plugin;

import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.log.ILog;
import com.garvanix.common.log.MessageLevel;
import com.garvanix.common.log.imp.AbstractLog;
import com.garvanix.common.ui.IUIManager;
import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.UISimpleModel;
import com.garvanix.common.ui.swing.SwingCompositeView;
import com.garvanix.common.ui.swing.SwingUIManager;
import com.garvanix.common.ui.swing.UIResourceManager;
import com.garvanix.common.ui.view.ICompositeView;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A part of a screen built from its properties: generateView creates its root view in a parent and fills it.
 */
public abstract class AbstractUIPlugin {
	/** where the client's entity metadata pools log (java.util.logging) */
	static final ILog clientLog = new AbstractLog() {
		public boolean isEnabled(MessageLevel l) {
			return Logger.getLogger("com.garvanix.common.ui").isLoggable(ml2jl.get(l));
		}

		public void log(MessageLevel l, Object message, Throwable t) {
			Logger.getLogger("com.garvanix.common.ui").log(ml2jl.get(l), String.valueOf(message), t);
		}
	};

	protected Map<String, Object> properties = new HashMap<String, Object>();

	/** the properties taken over from the plugin model's context when the plugin has none of that name */
	protected Collection<String> inheritanceProperties = new HashSet<String>();

	protected IUIManager uiManager;

	protected IUIModel model;

	protected PluginView view;

	protected PluginModel pluginModel = new PluginModel();

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties.putAll(properties);
	}

	/**
	 * @param key the plugin's key in its screen (not needed)
	 */
	public void init(PluginModel pluginModel, String key) {
		this.pluginModel = pluginModel;
	}

	/**
	 * Creates the plugin's view (a one-column grid) in the parent and its content.
	 */
	public PluginView generateView(ICompositeView parent) {
		if (uiManager == null) {
			uiManager = SwingUIManager.getDefault();
		}
		model = new UISimpleModel(this);
		resolvePropertity();
		view = new PluginView(model);
		((SwingCompositeView) parent).addChild(view);
		view.setUILayout(uiManager.createGridLayout(1, false));
		createContent();
		return view;
	}

	/**
	 * Fills the view.
	 */
	protected abstract void createContent();

	protected void resolvePropertity() {
		for (String p : inheritanceProperties) {
			if (properties.get(p) == null && pluginModel.getContext().get(p) != null) {
				properties.put(p, pluginModel.getContext().get(p));
			}
		}
	}

	public static void showError(Throwable e) {
		SwingUIManager.showError(e);
	}

	/**
	 * @return entity metadata of the classes (entities or plain beans), texts merged into the manager's i18n
	 */
	public static EntityInfoPoolService createEntityInfoPool(IUIManager manager, Class... beanClasses) {
		EntityInfoPoolService pool = new EntityInfoPoolService() {
			{
				log = clientLog;
			}
		};
		pool.setNotCheckEntityClass(true);
		List<Class> classes = Arrays.asList(beanClasses);
		try {
			pool.jseInit(classes, null, ((UIResourceManager) manager.getResourceManager()).getI18nService());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("can not read the entity metadata of " + classes, e);
		}
		return pool;
	}

	/**
	 * @return a helper over the pool, for plugins that call no server
	 */
	public static EntityCRUDClientHelper creatEntityCRUDClientHelper(EntityInfoPoolService pool, IUIManager manager) {
		return new EntityCRUDClientHelper(null, 0, pool);
	}
}
