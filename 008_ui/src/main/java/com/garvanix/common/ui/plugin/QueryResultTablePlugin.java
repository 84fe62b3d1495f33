/*
 * Builds a query screen inside a plugin view, with commands, a tool bar and a result table.
 * createContent runs createCommand, adjustCommands, createQueryInputArea, createNavigateArea and
 * createResultArea in that order, so commands are in commandMap before the tool bar and the popup
 * menu look them up by name. The JTable reads its rows from queryTableModelData, which is handed
 * the table so it can report the selection. A header click goes to sort. A double click or a popup
 * item goes through UICommand.execute into handlers such as viewDetail, which opens a read-only
 * BeanDialog over the selected row.
 */
package com.garvanix.common.ui.plugin;

import com.garvanix.common.ejb.manage.EntityUIInfo;
import com.garvanix.common.ejb.relation.EntityProperty;
import com.garvanix.common.ui.UIConsts;
import com.garvanix.common.ui.UIEventHandler;
import com.garvanix.common.ui.event.UIViewActionEvent;
import com.garvanix.common.ui.mc.BeanDialog;
import com.garvanix.common.ui.swing.SwingControlView;
import com.garvanix.common.ui.swing.SwingUIManager;
import com.garvanix.common.ui.swing.UICommand;
import com.garvanix.common.ui.view.IToolBar;
import com.garvanix.common.ui.view.IUICommand;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A query screen: an input area (the subclass's), a tool bar and a table of result rows, one column per summary
 * point of the entity UI info (property "entityUIInfo"). A click on a column header calls sort(column), a double
 * click or the "viewDetail" command shows the selected row, the right button opens the menu of menuItems.
 */
public abstract class QueryResultTablePlugin extends AbstractUIPlugin {
	/**
	 * Serves both as the key in commandMap and as the menu i18n key that createCommandHelp uses
	 * for the command's text and image.
	 */
	public static final String UI_VIEW_DETAIL = "viewDetail";

	/**
	 * The marker in menuItems that popup turns into a separator line instead of looking up a
	 * command.
	 */
	public static final String UI_SEPERATOR = "seperator";

	/** the popup menu: command names, "seperator" for a line; names without a command are left out */
	protected String[] menuItems = new String[] { UI_VIEW_DETAIL };

	/** the commands of the tool bar's first group */
	protected String[] manageCommands = new String[] { "refresh" };

	/**
	 * Filled by createCommand and adjustCommands. createNavigateArea and popup skip names with no
	 * entry here, so removing an entry hides that command from the tool bar and the menu.
	 */
	protected Map<String, IUICommand> commandMap = new HashMap<String, IUICommand>();

	/** one command per column: its text, image and tool tip show in the column header */
	protected List<IUICommand> tableHeader = new ArrayList<IUICommand>();

	protected QueryTableModelData queryTableModelData = new QueryTableModelData();

	protected JTable table;

	public EntityUIInfo getEntityUIInfo() {
		return (EntityUIInfo) getProperty("entityUIInfo");
	}

	/**
	 * generateView sets view and model before calling this, and createResultArea depends on both.
	 */
	protected void createContent() {
		createCommand();
		adjustCommands();
		createQueryInputArea();
		createNavigateArea();
		createResultArea();
	}

	protected void createCommand() {
		// The handler does nothing when no row is selected, so viewDetail can read selection index
		// 0.
		commandMap.put(UI_VIEW_DETAIL, createCommandHelp(UI_VIEW_DETAIL, new UIEventHandler() {
			protected void handleViewActionEvent(UIViewActionEvent event) {
				if (queryTableModelData.getSelectIndeces().length > 0) {
					viewDetail();
				}
			}
		}));
	}

	protected void adjustCommands() {
	}

	protected void createQueryInputArea() {
	}

	protected abstract void query();

	/**
	 * Called when the header of a column is clicked.
	 */
	protected void sort(int colIndex) {
	}

	/**
	 * A null array gives false, but name must be non-null because name.equals is called on it.
	 */
	public boolean hasCommandItem(String[] items, String name) {
		if (items == null) {
			return false;
		}
		for (String s : items) {
			if (name.equals(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return a command with the menu text and image of the name
	 */
	public IUICommand createCommandHelp(String name, UIEventHandler handler) {
		// The name is the menu i18n key; a missing text falls back to the key and a missing image
		// is null.
		return new UICommand(uiManager.getResourceManager().menuI18n(name),
				uiManager.getResourceManager().menuI18nIUIImage(name), handler);
	}

	/**
	 * @return images only when every command has one, else texts
	 */
	public int getToolBarItemsStyle(List<IUICommand> commands) {
		// Null entries are skipped. For example, one command with an image plus one without gives
		// TOOL_ITEM_TEXT, and an empty list gives TOOL_ITEM_IMAGE.
		for (IUICommand c : commands) {
			if (c != null && ((UICommand) c).getImage() == null) {
				return UIConsts.TOOL_ITEM_TEXT;
			}
		}
		return UIConsts.TOOL_ITEM_IMAGE;
	}

	protected IToolBar createNavigateArea() {
		// This cast requires a SwingUIManager; generateView installs SwingUIManager.getDefault()
		// when no manager was set.
		IToolBar toolBar = ((SwingUIManager) uiManager).createToolBar(view, model);
		// 768 is SWT's FILL_HORIZONTAL, so the tool bar stretches across the view.
		toolBar.setUILayoutData(uiManager.createGridData(768));
		List<IUICommand> group = new ArrayList<IUICommand>();
		for (String name : manageCommands) {
			if (commandMap.get(name) != null) {
				group.add(commandMap.get(name));
			}
		}
		// When none of manageCommands has a command, no group is added.
		if (!group.isEmpty()) {
			toolBar.addGroup(group, getToolBarItemsStyle(group));
		}
		return toolBar;
	}

	protected void createResultArea() {
		// Requires the property "entityUIInfo"; each of its summary points becomes one column.
		String[] points = getEntityUIInfo().getSummaryPoints();
		String[] names = new String[points.length];
		// Clearing keeps tableHeader index-aligned with the columns if this method runs again.
		tableHeader.clear();
		for (int i = 0; i < points.length; i++) {
			names[i] = uiManager.getResourceManager().i18n(getEntityUIInfo().getName(), points[i]);
			final UICommand c = new UICommand(names[i], null, null);
			c.setToolTipText(null);
			c.addListener(new UICommand.Listener() {
				// table is assigned further down, so this listener repaints the header only for
				// changes made after creation.
				public void commandChanged(UICommand command) {
					table.getTableHeader().repaint();
				}
			});
			tableHeader.add(c);
		}
		queryTableModelData.setColumnNames(names);
		table = new JTable(queryTableModelData);
		queryTableModelData.setTable(table);
		// Columns cannot be dragged, so the view index, the model index, the tableHeader index and
		// the summary-point index stay the same.
		table.getTableHeader().setReorderingAllowed(false);
		// Wraps the default renderer to keep the platform look while adding each command's icon
		// and tool tip.
		final TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
		table.getTableHeader().setDefaultRenderer(new TableCellRenderer() {
			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				Component c = headerRenderer.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
				if (c instanceof JLabel) {
					UICommand cmd = (UICommand) tableHeader.get(t.convertColumnIndexToModel(column));
					((JLabel) c).setIcon(cmd.getImage());
					((JLabel) c).setHorizontalTextPosition(JLabel.LEADING);
					((JLabel) c).setToolTipText(cmd.getToolTipText());
				}
				return c;
			}
		});
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int col = table.columnAtPoint(e.getPoint());
				// columnAtPoint gives -1 outside the columns. Only the left button sorts, and any
				// error from sort is shown rather than thrown on the event thread.
				if (col >= 0 && e.getButton() == MouseEvent.BUTTON1) {
					try {
						sort(table.convertColumnIndexToModel(col));
					} catch (Throwable t) {
						showError(t);
					}
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Going through execute runs the viewDetail handler, so its selection check still
				// applies.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && commandMap.get(UI_VIEW_DETAIL) != null) {
					((UICommand) commandMap.get(UI_VIEW_DETAIL)).execute(table);
				}
			}

			// Both press and release are checked because platforms differ on which of the two is
			// the popup trigger.
			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			public void mouseReleased(MouseEvent e) {
				popup(e);
			}
		});
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(600, 260));
		SwingControlView rv = new SwingControlView(sp, model);
		view.addChild(rv);
		rv.setUILayoutData(uiManager.createGridData(1808));
	}

	void popup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		int row = table.rowAtPoint(e.getPoint());
		// A right click on an unselected row makes it the only selection, while a click inside an
		// existing selection keeps that selection.
		if (row >= 0 && !table.isRowSelected(row)) {
			table.setRowSelectionInterval(row, row);
		}
		JPopupMenu menu = new JPopupMenu();
		for (String name : menuItems) {
			if (UI_SEPERATOR.equals(name)) {
				menu.addSeparator();
			} else if (commandMap.get(name) != null) {
				final UICommand cmd = (UICommand) commandMap.get(name);
				final JMenuItem item = new JMenuItem();
				cmd.show(item, true);
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						cmd.execute(item);
					}
				});
				menu.add(item);
			}
		}
		// The menu is shown even when it is empty, at the point of the click.
		menu.show(table, e.getX(), e.getY());
	}

	/**
	 * Shows the first selected row read-only: the summary points, then the id when the row carries it.
	 * @return what the dialog returns
	 */
	protected Object viewDetail() {
		// No row sorter is set, so the selected view row is also the index into the query result.
		Object[] row = (Object[]) queryTableModelData.getQueryResult().get(queryTableModelData.getSelectIndeces()[0]);
		String[] points = getEntityUIInfo().getSummaryPoints();
		Map<String, Object> detail = new LinkedHashMap<String, Object>();
		// Cells are paired with points up to the shorter of the two; further cells are left out.
		for (int i = 0; i < points.length && i < row.length; i++) {
			detail.put(points[i], row[i]);
		}
		List<EntityProperty> ids = getEntityUIInfo().getEntityInfo().getProperties(EntityProperty.TYPE_ID);
		// For example, points {name, city}, a row {"A", "B", 42} and an id property "id" give
		// {name=A, city=B, id=42}. The id is skipped if it is already a summary point.
		if (row.length > points.length && ids != null && !ids.isEmpty() && !detail.containsKey(ids.get(0).getName())) {
			detail.put(ids.get(0).getName(), row[points.length]);
		}
		Map<String, Object> ctx = new HashMap<String, Object>();
		// The inherited properties are copied into the dialog's context, and their values may be
		// null.
		for (String p : inheritanceProperties) {
			ctx.put(p, getProperty(p));
		}
		ctx.put("entityUIInfo", getEntityUIInfo());
		ctx.put("root", detail);
		// BeanDialog reads "entityUIInfo" for its label namespace and "root" for the values it
		// shows.
		BeanDialog dlg = new BeanDialog(ctx, new PluginModel(ctx), "root", view);
		return dlg.open(view);
	}
}
