/*
 * Shows the execution log of one Lucene database task as a paged, read-only table, with first,
 * previous, next and last buttons plus a go-to-page spinner. Every page request goes through
 * `query`, which asks the task manager for the total log count and one page of entries. Rows are
 * stored as arrays whose last slot holds the `TaskLogInfo`, which `viewDetail` reads back. The
 * task manager and task name must be set before the result area is created, because that triggers
 * the first query.
 */
package com.garvanix.common.ejb.lucene.ui;

import com.garvanix.common.binding.PropertyBindingException;
import com.garvanix.common.ejb.lucene.task.ILuceneDBTaskManager;
import com.garvanix.common.ejb.lucene.task.TaskLogInfo;
import com.garvanix.common.ui.IUIRowLayout;
import com.garvanix.common.ui.UIConsts;
import com.garvanix.common.ui.UIEventHandler;
import com.garvanix.common.ui.event.UIViewActionEvent;
import com.garvanix.common.ui.mc.BeanDialog;
import com.garvanix.common.ui.plugin.PluginModel;
import com.garvanix.common.ui.plugin.QueryEntityPlugin;
import com.garvanix.common.ui.plugin.QueryResultTablePlugin;
import com.garvanix.common.ui.view.IButtonView;
import com.garvanix.common.ui.view.ICompositeView;
import com.garvanix.common.ui.view.ISpinnerView;
import com.garvanix.common.ui.view.IToolBar;
import com.garvanix.common.ui.view.IUICommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryTaskLogPlugin extends QueryResultTablePlugin{

	public static final String UI_REFRESH_BTN = "refresh";
	public static final String UI_QUERY_BTN = "query";
	public static final String UI_FIRST_BTN = "firstPage";
	public static final String UI_SPINNER = "spinner";
	public static final String UI_PRE_BTN = "prePage";
	public static final String UI_NEXT_BTN = "nextPage";
	public static final String UI_LAST_BTN = "lastPage";
	public static final String UI_GOTO_BIN = "gotoPage";
	
	/**
	 * Spinner showing the 1-based page number; it is created in `createQueryToolBarItems`, and
	 * `setCurPage` needs it to exist.
	 */
	protected ISpinnerView curPageTxt;
	/**
	 * Zero-based index of the page currently requested.
	 */
	protected int curPage = 0;
	
	String[] pageCommands = new String []{UI_FIRST_BTN, UI_PRE_BTN, UI_NEXT_BTN, UI_LAST_BTN};
	String[] gotoCommands = new String []{UI_SPINNER, UI_GOTO_BIN};
	ILuceneDBTaskManager taskManager;
	String taskName;
	
	

	public ILuceneDBTaskManager getTaskManager() {
		return taskManager;
	}

	public void setTaskManager(ILuceneDBTaskManager taskManager) {
		this.taskManager = taskManager;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	@Override
	protected void adjustCommands(){
		// Leaves no manage commands, so the refresh branch in `createCommand` finds nothing to
		// add.
		manageCommands = new String[]{};
	}


	
	@Override
	protected void createCommand() {
		super.createCommand();
		if(hasCommandItem(manageCommands, UI_REFRESH_BTN)){
			commandMap.put(UI_REFRESH_BTN,
					createCommandHelp(UI_REFRESH_BTN, new UIEventHandler() {
						@Override
						protected void handleViewActionEvent(UIViewActionEvent e) {
							query();
						}
					}));
		}

		if(hasCommandItem(pageCommands, UI_FIRST_BTN)){
			commandMap.put(UI_FIRST_BTN,
					createCommandHelp(UI_FIRST_BTN, new UIEventHandler() {
						@Override
						protected void handleViewActionEvent(UIViewActionEvent e) {
							setCurPage(0);
							query();
						}
					}));
		}

		if(hasCommandItem(pageCommands, UI_LAST_BTN)){
			commandMap.put(UI_LAST_BTN,
					createCommandHelp(UI_LAST_BTN, new UIEventHandler() {
						@Override
						protected void handleViewActionEvent(UIViewActionEvent e) {
							// Integer division gives the last index directly or one past it, and
							// `setCurPage` clamps it: with 10 per page, 25 rows gives 2, which
							// stays 2, while 20 rows gives 2, which is clamped to 1.
							setCurPage(queryTableModelData.getTotalSize()
									/ getNumPerPage());
							query();
						}
					}));
		}
		if(hasCommandItem(pageCommands, UI_PRE_BTN)){
			commandMap.put(UI_PRE_BTN,
					createCommandHelp(UI_PRE_BTN, new UIEventHandler() {
						@Override
						protected void handleViewActionEvent(UIViewActionEvent e) {
							setCurPage(curPage - 1);
							query();
						}
					}));
		}
		if(hasCommandItem(pageCommands, UI_NEXT_BTN)){
			commandMap.put(UI_NEXT_BTN,
					createCommandHelp(UI_NEXT_BTN, new UIEventHandler() {
						@Override
						protected void handleViewActionEvent(UIViewActionEvent e) {
							setCurPage(curPage + 1);
							query();
						}
					}));
		}
		if(hasCommandItem(gotoCommands, UI_GOTO_BIN)){
			commandMap.put(UI_GOTO_BIN,
					createCommandHelp(UI_GOTO_BIN, new UIEventHandler() {
						@Override
						protected void handleViewActionEvent(UIViewActionEvent e) {
							// The spinner is 1-based, so its value is shifted down before
							// clamping.
							setCurPage(curPageTxt.getSelection() - 1);
							query();
						}
					}));
		}
	}

	public int getNumPerPage() {
		Integer n = (Integer) getProperty("numPerPage");
		// The fallback here is `QueryEntityPlugin`'s constant, while `resolvePropertity` stores
		// this class's own default in the property.
		return n == null ? QueryEntityPlugin.DEFAULT_NUM_PER_PAGE : n;
	}

	public int getPageNum() {
		// Ceiling division: 25 rows at 10 per page gives 3 pages, 20 gives 2, and 0 gives 0.
		int pagenum = queryTableModelData.getTotalSize() % getNumPerPage() == 0 ? queryTableModelData
				.getTotalSize() / getNumPerPage()
				: queryTableModelData.getTotalSize() / getNumPerPage() + 1;
		pagenum = pagenum == 0 && queryTableModelData.getTotalSize() != 0 ? 1
				: pagenum;
		return pagenum;
	}

	protected void setCurPage(int curPage) {
		// Clamps into 0 to pageNum-1; when there are no rows at all, this yields -1, which the
		// next check turns into 0.
		if (curPage >= getPageNum()) {
			curPage = getPageNum() - 1;
		}
		if (curPage < 0)
			curPage = 0;
		this.curPage = curPage;
		curPageTxt.setSelection(curPage + 1);
	}

	protected void submitQuery() {
		setCurPage(0);
		query();
	}

	protected void query() {
		List<String> returnFields = new ArrayList<String>();
		for (String s : getEntityUIInfo().summaryPoints()) {
			returnFields.add(s);
		}
		try {
			// The long count is cast to int; it is set before the rows so that paging reflects the
			// new total.
			queryTableModelData.setTotalSize((int)taskManager.getTaskLogCount(taskName));
			List<TaskLogInfo> tl = taskManager.getTaskLogList(taskName, getNumPerPage(), curPage);
			List<Object[]> objs = new ArrayList<Object[]>();
			for(TaskLogInfo ti : tl){
				// Column order is task, date, record timestamp and status, with the entity itself
				// in slot 4 for `viewDetail`.
				objs.add(new Object[]{ti.getTask(), ti.getDate(), ti.getRecordTimestamp(), ti.getStatus(), ti});
			}
			queryTableModelData.setQueryResult(objs);
		} catch (Throwable e) {
			showError(e);
		}

	}

	@Override
	protected IToolBar createNavigateArea() {
		IToolBar toolBar = super.createNavigateArea();
		createQueryToolBarItems(toolBar);
		return toolBar;
	}

	@Override
	protected Object viewDetail() {
		Map<String, Object> map = new HashMap<String, Object>();
		// Only the first selected row is shown; its `TaskLogInfo` is taken from slot 4 of the row
		// array.
		TaskLogInfo ti = (TaskLogInfo)((Object[])queryTableModelData.getQueryResult().get(
				queryTableModelData.getSelectIndeces()[0]))[4];
		map.put("root", ti);
		PluginModel pm = new PluginModel(map);
		// Set after the model is built, but on the same map instance that the model was given.
		map.put("readOnlyStatus", true);
		BeanDialog dlg = new BeanDialog(map, pm, "root", view);
		dlg.getValidateAreaDialog().getOkButton().setText("确定");
		return dlg.open(view);
	}

	@Override
	protected void resolvePropertity() {
		super.resolvePropertity();
		Integer n = (Integer) getProperty("numPerPage");
		n = (n == null ? DEFAULT_NUM_PER_PAGE : n);
		properties.put("numPerPage", n);
	}
	
	/**
	 * Page size of 10 that `resolvePropertity` stores in the properties when `numPerPage` is
	 * absent.
	 */
	public static final Integer DEFAULT_NUM_PER_PAGE = 10;

	protected void createQueryToolBarItems(IToolBar toolBar) {
		List<IUICommand> pageGroup = new ArrayList<IUICommand>();
		if (pageCommands != null && pageCommands.length > 0) {
			// Adds the buttons in first, previous, next, last order as one toolbar group.
			for (String cmd : pageCommands) {
				pageGroup.add(commandMap.get(cmd));
			}
			toolBar.addGroup(pageGroup, getToolBarItemsStyle(pageGroup));
		}
		if (commandMap.containsKey(UI_GOTO_BIN)) {
			ICompositeView gotoView = (ICompositeView) toolBar.addToolItem(
					UIConsts.COMPOSITE_VIEW, 0, model);
			IUIRowLayout rl = uiManager.createRowLayout();
			rl.setMarginTop(0);
			rl.setMarginBottom(0);
			gotoView.setUILayout(rl);
			// `curPageTxt` is assigned only here, inside the go-to branch.
			curPageTxt = uiManager.createSpinnerView(gotoView,
					2048, model);
			IButtonView gotoBtn = uiManager.createButtonView(gotoView, model);
			try {
				gotoBtn.setUICommand(commandMap.get(UI_GOTO_BIN));
			} catch (PropertyBindingException e) {
				// A binding failure is only printed; the go-to button then stays without its
				// command.
				e.printStackTrace();
			}
		}
		toolBar.layout();

	}
	@Override
	protected void createResultArea() {
		super.createResultArea();
		// Loads the first page as soon as the table exists, using the current page index, which
		// starts at 0.
		query();
	}
}
