/*
 * Runs a Swing console: a JTree of view nodes, each holding a UICommand, beside a tab folder. main
 * loads a UTF-8 settings file and builds entity metadata from the listed classes. Then, on the
 * event thread, it creates the client, opens the frame and adds one view per node number in
 * ascending order. Selecting a node executes its command, whose handler calls openView; a view's
 * content is created the first time it is opened and reused from contents after that.
 */
package com.garvanix.common.ui.mc;

import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.ui.Event;
import com.garvanix.common.ui.EventHandler;
import com.garvanix.common.ui.IUIManager;
import com.garvanix.common.ui.UISimpleModel;
import com.garvanix.common.ui.plugin.AbstractUIPlugin;
import com.garvanix.common.ui.plugin.EntityCRUDClientHelper;
import com.garvanix.common.ui.swing.SwingTabFolderView;
import com.garvanix.common.ui.swing.SwingUIManager;
import com.garvanix.common.ui.swing.UICommand;
import com.garvanix.common.ui.view.ICompositeView;
import com.garvanix.common.ui.view.IControlView;

import java.awt.Component;
import java.awt.Dimension;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * The management console: a tree of views on the left, their tabs on the right, connected to one server (host and
 * port of its remote services, called through EasyServiceClient by the views).
 */
public class ManageClient {
	protected EntityCRUDClientHelper helper;
	protected IUIManager uiManager;
	protected SwingTabFolderView rightTabFolder;
	protected Object authorizationService;
	protected Object user;
	protected DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode("EasyService");
	protected DefaultTreeModel treeModel = new DefaultTreeModel(treeRoot);
	protected JTree tree = new JTree(treeModel);
	/**
	 * Caches each view's tab content so that createContent runs once per view, however often its
	 * node is chosen.
	 */
	protected Map<SimpleManageClientView, IControlView> contents = new HashMap<SimpleManageClientView, IControlView>();
	protected JFrame frame;

	public ManageClient(String host, int port, EntityInfoPoolService pool, IUIManager uiManager) {
		this.helper = new EntityCRUDClientHelper(host, port, pool);
		this.uiManager = uiManager;
		this.rightTabFolder = new SwingTabFolderView(new UISimpleModel(this));
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// The last component is the node just selected. Only nodes made by addView hold a
				// UICommand, so selecting the root, whose user object is a String, runs nothing.
				Object o = ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject();
				if (o instanceof UICommand) {
					((UICommand) o).execute(tree);
				}
			}
		});
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
				Object o = ((DefaultMutableTreeNode) value).getUserObject();
				if (o instanceof UICommand) {
					// A command without an image keeps the renderer's default icon rather than
					// getting none.
					if (((UICommand) o).getImage() != null) {
						setIcon(((UICommand) o).getImage());
					}
					setToolTipText(((UICommand) o).getToolTipText());
				}
				return this;
			}
		});
	}

	public EntityCRUDClientHelper getHelper() {
		return helper;
	}

	public IUIManager getUiManager() {
		return uiManager;
	}

	public ICompositeView getRightTabFolder() {
		return rightTabFolder;
	}

	public Object getAuthorizationService() {
		return authorizationService;
	}

	public Object getUser() {
		return user;
	}

	/**
	 * Adds a tree node for a view: the view is created (class by the thread's context class loader) and
	 * initialised with the properties; choosing the node opens its tab.
	 */
	public SimpleManageClientView addView(String viewClass, Map<String, Object> properties) throws Exception {
		// The context class loader is used when set, with Class.forName as the fallback. The class
		// needs a public no-argument constructor and must extend SimpleManageClientView, or the
		// cast fails.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		final SimpleManageClientView view = (SimpleManageClientView) (cl != null ? cl.loadClass(viewClass)
				: Class.forName(viewClass)).newInstance();
		UICommand command = new UICommand();
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode(command);
		// Registered before init, so the changes made by init's updateTreeCommand, and any later
		// change to the command, make the tree repaint this node.
		command.addListener(new UICommand.Listener() {
			public void commandChanged(UICommand c) {
				treeModel.nodeChanged(node);
			}
		});
		command.setActionHandler(new EventHandler() {
			public void handleEvent(Event event) {
				openView(view);
			}
		});
		// Appended as the last child, so nodes keep the order of the addView calls; expanding row
		// 0, the root, makes the new node visible.
		treeModel.insertNodeInto(node, treeRoot, treeRoot.getChildCount());
		tree.expandRow(0);
		view.init(this, command, properties);
		return view;
	}

	/**
	 * Shows the view's tab, creating its content the first time.
	 */
	public void openView(SimpleManageClientView view) {
		IControlView content = contents.get(view);
		if (content == null) {
			content = view.createContent();
			contents.put(view, content);
		}
		// The tab title is the command's toString, the same text the tree shows for the node.
		rightTabFolder.showTab(content, view.treeNodeCommand.toString());
	}

	public JFrame open() {
		frame = new JFrame("EasyService console - " + helper.getHost() + ":" + helper.getPort());
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree),
				rightTabFolder.getComponent());
		split.setDividerLocation(200);
		frame.getContentPane().add(split);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setSize(new Dimension(1000, 680));
		frame.setVisible(true);
		return frame;
	}

	/**
	 * Reads the settings: <code>host</code>, <code>port</code>, <code>entities</code> (entity classes, comma
	 * separated) and per node <code>node.&lt;n&gt;.view</code> (a SimpleManageClientView class) with its properties
	 * <code>node.&lt;n&gt;.&lt;property&gt;</code> (plugin_ properties of digits are numbers).
	 * @return the node properties by node number, the view class under "view"
	 */
	public static Map<Integer, Map<String, Object>> readNodes(Properties settings) {
		// A TreeMap orders nodes numerically, so node.10 comes after node.2 rather than before it,
		// as it would in string order.
		Map<Integer, Map<String, Object>> nodes = new TreeMap<Integer, Map<String, Object>>();
		for (String k : settings.stringPropertyNames()) {
			// The limit of 3 keeps any later dots in the property name: node.3.plugin_a.b gives
			// node, 3 and plugin_a.b. Keys such as node.3 or host have too few parts and are
			// skipped.
			String[] parts = k.split("\\.", 3);
			if (parts.length < 3 || !parts[0].equals("node")) {
				continue;
			}
			Integer n = Integer.valueOf(parts[1]);
			Map<String, Object> props = nodes.get(n);
			if (props == null) {
				nodes.put(n, props = new LinkedHashMap<String, Object>());
			}
			String v = settings.getProperty(k).trim();
			// For example, node.1.plugin_rows=20 stores Integer 20, node.1.title=20 keeps the
			// String 20, and node.1.plugin_rows=-1 stays a String because the pattern allows
			// digits only.
			props.put(parts[2], parts[2].startsWith("plugin_") && v.matches("\\d+") ? (Object) Integer.valueOf(v) : v);
		}
		return nodes;
	}

	/**
	 * Opens the console with the nodes of a settings file.
	 * @param args the settings file
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: ManageClient <settings.properties>");
			System.exit(2);
		}
		final Properties settings = new Properties();
		// Read through a UTF-8 reader, since Properties.load on a byte stream would decode
		// ISO-8859-1.
		Reader in = new InputStreamReader(new FileInputStream(args[0]), "UTF-8");
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		final List<Class> entities = new ArrayList<Class>();
		// Without an entities setting the split yields one empty string, which the trim check
		// skips; an unknown class name throws out of main.
		for (String c : settings.getProperty("entities", "").split(",")) {
			if (c.trim().length() > 0) {
				entities.add(Class.forName(c.trim()));
			}
		}
		// All Swing objects are built on the event dispatch thread, and main waits until that work
		// is done.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				IUIManager m = SwingUIManager.getDefault();
				EntityInfoPoolService pool = AbstractUIPlugin.createEntityInfoPool(m,
						entities.toArray(new Class[entities.size()]));
				ManageClient mc = new ManageClient(settings.getProperty("host", "127.0.0.1"),
						Integer.parseInt(settings.getProperty("port", "8186")), pool, m);
				mc.open();
				for (Map<String, Object> props : readNodes(settings).values()) {
					try {
						// Removing view leaves only the node's own properties for init. A node
						// that fails is reported, and the nodes after it are still added.
						mc.addView((String) props.remove("view"), props);
					} catch (Throwable e) {
						AbstractUIPlugin.showError(e);
					}
				}
			}
		});
	}
}
