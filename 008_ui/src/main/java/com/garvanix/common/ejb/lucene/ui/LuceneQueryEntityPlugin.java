/*
 * Shows a paged, sortable result table for one entity type, filled by full-text queries to an
 * ILuceneSearcherService. The search text, from the input box or the inputText property, is split
 * on whitespace and ANDed into one query on the "_all_" field. query() asks the service for the
 * total count and for one page of rows. That count drives getPageNum() and the clamping in
 * setCurPage(). The paging, goto, query and refresh buttons, the Enter key and header sorting each
 * update curPage or sortFields and then call query() again. curPage is zero-based, while the goto
 * spinner shows it one-based.
 */
package com.garvanix.common.ejb.lucene.ui;

import com.garvanix.aas.util.PolicyRuleParseException;
import com.garvanix.common.binding.PropertyBindingException;
import com.garvanix.common.ejb.lucene.ILuceneSearcherService;
import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.ejb.manage.SortFieldInfo;
import com.garvanix.common.ui.IUIGridData;
import com.garvanix.common.ui.IUIManager;
import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.IUIRowLayout;
import com.garvanix.common.ui.UIConsts;
import com.garvanix.common.ui.UIEventHandler;
import com.garvanix.common.ui.UISimpleModel;
import com.garvanix.common.ui.event.UIViewActionEvent;
import com.garvanix.common.ui.event.UIViewKeyEvent;
import com.garvanix.common.ui.plugin.QueryEntityPlugin;
import com.garvanix.common.ui.plugin.QueryResultTablePlugin;
import com.garvanix.common.ui.view.IButtonView;
import com.garvanix.common.ui.view.ICompositeView;
import com.garvanix.common.ui.view.IGroupView;
import com.garvanix.common.ui.view.ISpinnerView;
import com.garvanix.common.ui.view.ITextView;
import com.garvanix.common.ui.view.IToolBar;
import com.garvanix.common.ui.view.IUICommand;

import java.util.ArrayList;
import java.util.List;

public class LuceneQueryEntityPlugin extends QueryResultTablePlugin {

	public static final String UI_REFRESH_BTN = "refresh";

	public static final String UI_QUERY_BTN = "query";

	public static final String UI_FIRST_BTN = "firstPage";

	public static final String UI_SPINNER = "spinner";

	public static final String UI_PRE_BTN = "prePage";

	public static final String UI_NEXT_BTN = "nextPage";

	public static final String UI_LAST_BTN = "lastPage";

	public static final String UI_GOTO_BIN = "gotoPage";

	public static final Integer DEFAULT_NUM_PER_PAGE = 20;

	String inputText;

	ILuceneSearcherService luceneSearcherService;

	protected ISpinnerView curPageTxt;

	protected int curPage = 0;

	protected EntityQuery queryFilter;

	String[] queryCommands = new String[] { UI_QUERY_BTN };

	String[] pageCommands = new String[] { UI_FIRST_BTN, UI_PRE_BTN,
			UI_NEXT_BTN, UI_LAST_BTN };

	String[] gotoCommands = new String[] { UI_SPINNER, UI_GOTO_BIN };

	/**
	 * Sets which commands appear in the context menu and leaves manageCommands empty, which
	 * createCommand() checks before it registers the refresh command.
	 */
	public LuceneQueryEntityPlugin() {
		super();
		inheritanceProperties.add("entityInfoPool");
		this.menuItems = new String[] { UI_VIEW_DETAIL, "create", "remove",
				UI_REFRESH_BTN, UI_SEPERATOR, UI_FIRST_BTN,
				UI_PRE_BTN, UI_NEXT_BTN, UI_LAST_BTN };
		this.manageCommands = new String[] {};
	}

	public ILuceneSearcherService getLuceneSearcherService() {
		return luceneSearcherService;
	}

	@Override
	protected void resolvePropertity() {
		// Writes numPerPage back into properties with its default filled in, so later property
		// lookups find it. A queryFilter rule that fails to parse is only printed, and the
		// queryFilter field keeps its old value.
		super.resolvePropertity();
		Integer n = (Integer) getProperty("numPerPage");
		n = n == null ? DEFAULT_NUM_PER_PAGE : n;
		properties.put("numPerPage", n);
		String filter = (String) getProperty("queryFilter");
		if (filter != null) {
			try {
				this.queryFilter = EntityQuery.filterRule2EntityQuery(filter);
			} catch (PolicyRuleParseException e) {
				e.printStackTrace();
			}
		}
	}

	public void setLuceneSearcherService(
			ILuceneSearcherService luceneSearcherService) {
		this.luceneSearcherService = luceneSearcherService;
	}

	protected void sort(final int colIndex) {

		setSortField(colIndex);

		query();
	}

	protected ArrayList<SortFieldInfo> sortFields = new ArrayList<SortFieldInfo>();

	/**
	 * Toggles or replaces the primary sort, always slot 0 of sortFields, then marks the sorted
	 * header. With an empty list, a descending entry for the column is added first, and the toggle
	 * below turns it ascending. Clicking the same column twice flips ascending, then descending. A
	 * different column replaces slot 0 as ascending.
	 */
	protected void setSortField(int sortFieldIndex) {
		boolean isAsc = true;
		String sortField = getEntityUIInfo().getSummaryPoints()[sortFieldIndex];
		if (sortFields.isEmpty()) sortFields.add(new SortFieldInfo(sortField, 1, false));
		SortFieldInfo sf = sortFields.get(0);
		if (sf.getField().equals(sortField)) {
			sf.setASC(!sf.isASC());
			isAsc = sf.isASC();
		} else {
			sortFields.set(0, new SortFieldInfo(sortField, 1, true));
		}
		// 设置Table上标志
		for (int i = 0; i < tableHeader.size(); i++) {
			IUICommand cmd = this.tableHeader.get(i);
			if (i == sortFieldIndex) {
				cmd.setImage(isAsc ? uiManager.getResourceManager()
						.menuI18nIUIImage("$sortAsc")
						: uiManager.getResourceManager().menuI18nIUIImage(
								"$sortDesc"));
				cmd.setToolTipText(isAsc ? uiManager.getResourceManager()
						.menuI18n("$sortAsc")
						: uiManager.getResourceManager().menuI18n(
								"$sortDesc"));
			} else {
				cmd.setImage(null);
				cmd.setToolTipText(null);
			}
		}

	}

	public String getInputText() {
		return inputText;
	}

	public void setInputText(String inputText) {
		this.inputText = inputText;
	}

	/**
	 * Adds the paging and goto controls to the navigation toolbar the superclass builds.
	 */
	@Override
	protected IToolBar createNavigateArea() {
		IToolBar toolBar = super.createNavigateArea();
		createQueryToolBarItems(toolBar);
		return toolBar;
	}

	@Override
	protected Object viewDetail() {
		// Sets enableUpdate to false in the shared properties before the superclass opens the
		// detail.
		properties.put("enableUpdate", false);
		return super.viewDetail();
	}

	protected void createQueryToolBarItems(IToolBar toolBar) {
		List<IUICommand> pageGroup = new ArrayList<IUICommand>();
		// Adds one toolbar group for every name in pageCommands. It looks each one up in
		// commandMap, so createCommand() must already have registered them.
		if (pageCommands != null && pageCommands.length > 0) {
			for (String cmd : pageCommands) {
				pageGroup.add(commandMap.get(cmd));
			}
			toolBar.addGroup(pageGroup, getToolBarItemsStyle(pageGroup));
		}
		// The goto spinner is created only when the goto command exists. setCurPage() relies on
		// curPageTxt having been set here.
		if (commandMap.containsKey(UI_GOTO_BIN)) {
			ICompositeView gotoView = (ICompositeView) toolBar.addToolItem(
					UIConsts.COMPOSITE_VIEW, 0, model);
			IUIRowLayout rl = uiManager.createRowLayout();
			rl.setMarginTop(0);
			rl.setMarginBottom(0);
			gotoView.setUILayout(rl);
			curPageTxt = uiManager.createSpinnerView(gotoView, 2048,
					model);
			IButtonView gotoBtn = uiManager.createButtonView(gotoView, model);
			try {
				gotoBtn.setUICommand(commandMap.get(UI_GOTO_BIN));
			} catch (PropertyBindingException e) {
				e.printStackTrace();
			}
		}

		// Lays the toolbar out again after the items above are added.
		toolBar.layout();

	}

	/**
	 * Requests the summary columns plus the entity id, so rows can still be identified when the id
	 * is not a summary column.
	 */
	protected void query() {

		List<String> returnFields = new ArrayList<String>();
		for (String point : getEntityUIInfo().summaryPoints()) {
			returnFields.add(point);
		}
		String id = getEntityUIInfo().getEntityInfo().getSimpleIdProperty()
				.getName();
		if (!returnFields.contains(id))
			returnFields.add(id);
		EntityQuery q = null;
		// Input "foo bar" is trimmed and split into ["foo","bar"], and each token becomes an exact
		// "_all_" term ANDed into q. When inputText is null, the query uses the literal term
		// "null".
		if (inputText != null) {
			inputText = inputText.trim();
			String inputs[] = inputText.split("\\s+");
			q = EntityQuery.createExactQuery("_all_", inputs[0]);
			for (int i = 0; i < inputs.length; i++) {
				q = EntityQuery.createAndQuery(q,
						EntityQuery.createExactQuery("_all_", inputs[i]));
			}
			
		} else {
			q = EntityQuery.createExactQuery("_all_", "null");
		}
		try {
			// The count must be stored before the page is fetched, because getPageNum() and
			// setCurPage() use the total that is stored here.
			queryTableModelData.setTotalSize((int) luceneSearcherService
					.queryCount(q));
			List objs = luceneSearcherService.query(q, sortFields,
					returnFields, getNumPerPage(), curPage);
			queryTableModelData.setQueryResult(objs);
		} catch (Throwable e) {
			// Appending "" turns a null message into "null", so endsWith cannot throw. A service
			// error ending in "can not be sorted" is wrapped in an exception with a localized
			// message before it is shown.
			String msg = e.getMessage() + "";
			if (msg.endsWith("can not be sorted")) {
				e = new RuntimeException("该列无法排序", e);
			}
			showError(e);
		}

	}

	@Override
	protected void createCommand() {
		super.createCommand();
		// Each command is registered in commandMap only when its name is listed in the matching
		// array.
		if (hasCommandItem(this.manageCommands,
				LuceneQueryEntityPlugin.UI_REFRESH_BTN)) {
			commandMap.put(LuceneQueryEntityPlugin.UI_REFRESH_BTN,
					createCommandHelp(LuceneQueryEntityPlugin.UI_REFRESH_BTN,
							new UIEventHandler() {
								protected void handleViewActionEvent(
										UIViewActionEvent event) {
									query();
								}
							}));
		}
		if (hasCommandItem(this.queryCommands,
				LuceneQueryEntityPlugin.UI_QUERY_BTN)) {
			commandMap.put(LuceneQueryEntityPlugin.UI_QUERY_BTN,
					createCommandHelp(LuceneQueryEntityPlugin.UI_QUERY_BTN,
							new UIEventHandler() {
								protected void handleViewActionEvent(
										UIViewActionEvent event) {
									submitQuery();
								}
							}));
		}

		if (hasCommandItem(this.pageCommands,
				LuceneQueryEntityPlugin.UI_FIRST_BTN)) {
			commandMap.put(LuceneQueryEntityPlugin.UI_FIRST_BTN,
					createCommandHelp(LuceneQueryEntityPlugin.UI_FIRST_BTN,
							new UIEventHandler() {
								protected void handleViewActionEvent(
										UIViewActionEvent event) {
									setCurPage(0);
									query();
								}
							}));
		}

		if (hasCommandItem(this.pageCommands,
				LuceneQueryEntityPlugin.UI_LAST_BTN)) {
			commandMap.put(LuceneQueryEntityPlugin.UI_LAST_BTN,
					createCommandHelp(LuceneQueryEntityPlugin.UI_LAST_BTN,
							new UIEventHandler() {
								protected void handleViewActionEvent(
										UIViewActionEvent event) {
									// With 40 rows at 20 per page, this asks for page 2.
									// setCurPage() then clamps it to getPageNum()-1, which is 1,
									// the last page that exists.
									setCurPage(queryTableModelData
											.getTotalSize() / getNumPerPage());
									query();
								}
							}));
		}

		if (hasCommandItem(this.pageCommands,
				LuceneQueryEntityPlugin.UI_PRE_BTN)) {
			commandMap.put(LuceneQueryEntityPlugin.UI_PRE_BTN,
					createCommandHelp(LuceneQueryEntityPlugin.UI_PRE_BTN,
							new UIEventHandler() {
								protected void handleViewActionEvent(
										UIViewActionEvent event) {
									setCurPage(curPage - 1);
									query();
								}
							}));
		}

		if (hasCommandItem(this.pageCommands,
				LuceneQueryEntityPlugin.UI_NEXT_BTN)) {
			commandMap.put(LuceneQueryEntityPlugin.UI_NEXT_BTN,
					createCommandHelp(LuceneQueryEntityPlugin.UI_NEXT_BTN,
							new UIEventHandler() {
								protected void handleViewActionEvent(
										UIViewActionEvent event) {
									setCurPage(curPage + 1);
									query();
								}
							}));
		}

		if (hasCommandItem(this.gotoCommands,
				LuceneQueryEntityPlugin.UI_GOTO_BIN)) {
			commandMap.put(LuceneQueryEntityPlugin.UI_GOTO_BIN,
					createCommandHelp(LuceneQueryEntityPlugin.UI_GOTO_BIN,
							new UIEventHandler() {
								protected void handleViewActionEvent(
										UIViewActionEvent event) {
									// The spinner shows pages from 1, so one is subtracted to get
									// the zero-based curPage.
									setCurPage(curPageTxt.getSelection() - 1);
									query();
								}
							}));
		}

	}

	/**
	 * Reads numPerPage from properties, falling back to QueryEntityPlugin's default when it is
	 * unset.
	 */
	public int getNumPerPage() {
		Integer n = (Integer) getProperty("numPerPage");
		return n == null ? QueryEntityPlugin.DEFAULT_NUM_PER_PAGE : n;
	}

	/**
	 * 获得总页数
	 */
	public int getPageNum() {
		int pagenum = 0;
		if (queryTableModelData.getTotalSize() % getNumPerPage() == 0) {
			pagenum = queryTableModelData.getTotalSize() / getNumPerPage();
		} else {
			pagenum = queryTableModelData.getTotalSize() / getNumPerPage() + 1;
		}
		if (pagenum == 0 && queryTableModelData.getTotalSize() != 0) {
			pagenum = 1;
		}
		return pagenum;
	}

	protected void setCurPage(int curPage) {
		// Clamps into the range 0 to pageNum-1. When there are no pages, the value first becomes
		// -1 and then 0. The spinner is then set to the one-based page.
		if (curPage >= getPageNum()) {
			curPage = getPageNum() - 1;
		}
		if (curPage < 0) {
			curPage = 0;
		}
		this.curPage = curPage;
		curPageTxt.setSelection(curPage + 1);
	}

	/**
	 * Resets to page 0 and rebuilds sortFields. Slot 0 holds the first sort point with its
	 * direction inverted, followed by every sort point. This needs at least one sort point.
	 */
	protected void submitQuery() {
		setCurPage(0);
		sortFields.clear();
		SortFieldInfo fs = getEntityUIInfo().sortPoints()[0];
		// inverted here, toggled back by setSortField below
		sortFields.add(new SortFieldInfo(fs.getField(), -1, !fs.isASC()));

		for (SortFieldInfo sortPoint : getEntityUIInfo().sortPoints()) {
			sortFields.add(sortPoint);
		}

		// When the first sort point is a summary column, setSortField() flips slot 0 back to its
		// configured direction and marks that header.
		for (int i = 0; i < getEntityUIInfo().getSummaryPoints().length; i++) {
			if (fs.getField().equals(getEntityUIInfo().getSummaryPoints()[i])) {
				setSortField(i);
				break;
			}
		}
		query();
	}

	@Override
	protected void adjustCommands() {
		super.adjustCommands();
	}

	protected void createQueryInputArea() {
		IUIManager manager = uiManager;
		IGroupView queryGroup = manager.createGroupView(view, model);
		queryGroup.setText("查询区域");
		queryGroup.setUILayout(manager.createGridLayout(2, false));
		IUIModel inputModel = new UISimpleModel(this);
		ITextView inputView = manager.createTextView(queryGroup, -2147481600,
				inputModel);
		// Binds the text view's "text" to this plugin's inputText property, so query() reads what
		// was typed.
		inputModel.addController(inputView, "text", "inputText");
		inputModel.addEventHandler(UIConsts.KEY_EVENT, inputView,
				new UIEventHandler() {
					protected void handleViewKeyEvent(UIViewKeyEvent event) {
						// Key code 13 (Enter) submits the query, the same as the query button
						// does.
						if (event.getKeyCode() == 13) {
							submitQuery();
						}
					}
				});
		IUIGridData inputGd = manager.createGridData();
		inputGd.setWidthHint(400);
		inputView.setUILayoutData(inputGd);

		IButtonView okButton = manager.createButtonView(queryGroup, inputModel);
		okButton.setText("");
		try {
			// A null UI_QUERY_BTN entry is possible if queryCommands lacks it. Binding errors are
			// shown to the user, not only printed.
			okButton.setUICommand(commandMap.get(UI_QUERY_BTN));
		} catch (PropertyBindingException e) {
			showError(e);
		}
	}

}
