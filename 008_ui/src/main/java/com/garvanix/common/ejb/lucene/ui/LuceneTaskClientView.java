/*
 * Shows one remote Lucene database task on a management-client page: its details, two control
 * buttons and a paged log table. `init` looks up the remote `ILuceneDBTaskManager` from the
 * client's host and port and loads the task named by the `taskName` property before the base
 * initialisation runs. `createContent` binds text views to that task info through a
 * `UISimpleModel`. It also embeds a `QueryTaskLogPlugin` that shares the same manager and task
 * name. The refresh button reloads both the details and the log page.
 */
package com.garvanix.common.ejb.lucene.ui;

import com.garvanix.common.ejb.lucene.task.ILuceneDBTaskManager;
import com.garvanix.common.ejb.lucene.task.LuceneDBTaskInfo;
import com.garvanix.common.ejb.lucene.task.TaskLogInfo;
import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.reflect.ObjectRef;
import com.garvanix.common.remote.core.RemoteServiceAccessPermission;
import com.garvanix.common.remote.ws.EasyServiceClient;
import com.garvanix.common.ui.Event;
import com.garvanix.common.ui.EventHandler;
import com.garvanix.common.ui.IUIGridData;
import com.garvanix.common.ui.IUIManager;
import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.UISimpleModel;
import com.garvanix.common.ui.mc.ManageClient;
import com.garvanix.common.ui.mc.SimpleManageClientView;
import com.garvanix.common.ui.plugin.AbstractUIPlugin;
import com.garvanix.common.ui.plugin.EntityCRUDClientHelper;
import com.garvanix.common.ui.plugin.PluginModel;
import com.garvanix.common.ui.plugin.PluginView;
import com.garvanix.common.ui.view.IButtonView;
import com.garvanix.common.ui.view.ICompositeView;
import com.garvanix.common.ui.view.IControlView;
import com.garvanix.common.ui.view.IGroupView;
import com.garvanix.common.ui.view.ILabelView;
import com.garvanix.common.ui.view.ITextView;
import com.garvanix.common.ui.view.ITreeCommand;

import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuceneTaskClientView extends SimpleManageClientView{
	
	/**
	 * Remote task service proxy; stays null if the lookup in `init` fails.
	 */
	ILuceneDBTaskManager taskManager;
	/**
	 * Holder for the displayed task info; `createContent` swaps it for a model-created wrapper.
	 */
	ObjectRef<LuceneDBTaskInfo> taskInfoRef = new ObjectRef<LuceneDBTaskInfo>();
	String taskName;
	
	@SuppressWarnings("unchecked")
	@Override
	public void init(ManageClient manageClient,
			ITreeCommand treeNodeCommand,Map<String,Object> properties){
		String host = manageClient.getHelper().getHost();
		int port = manageClient.getHelper().getPort();
		
		// Read before the lookup because `getTaskInfo` and every later call are keyed by this
		// name.
		taskName = (String)properties.get("taskName");
		try {
			taskManager = (ILuceneDBTaskManager) EasyServiceClient.lookup(host, port, ILuceneDBTaskManager.class, null);
			taskInfoRef.setValue(taskManager.getTaskInfo(taskName));
		} catch (Throwable e) {
			AbstractUIPlugin.showError(e);
		}
		super.init(manageClient, treeNodeCommand, properties);
	}
	
	/**
	 * Text, tooltip and image all come from the same resource key, the package prefix plus the
	 * task name, with an empty default.
	 */
	protected void updateTreeCommand() {
		treeNodeCommand.setText(manageClient.getUiManager().getResourceManager()
				.i18n("com.garvanix.common.ejb.lucene.ui." + taskName, ""));
		treeNodeCommand.setToolTipText(manageClient.getUiManager().getResourceManager()
				.i18n("com.garvanix.common.ejb.lucene.ui." + taskName, ""));
		treeNodeCommand.setImage(manageClient.getUiManager().getResourceManager()
				.i18nIUIImage("com.garvanix.common.ejb.lucene.ui." + taskName, ""));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected IControlView createContent() {
		IUIManager manager = manageClient.getUiManager();
		IUIModel smodel = manageClient.getRightTabFolder().getModel();
		ICompositeView taskView =
				manager.createCompositeView(manageClient.getRightTabFolder(), smodel);
		taskView.setUILayout(manager.createGridLayout(1, false));
		UISimpleModel taskModel = new UISimpleModel(taskInfoRef);
		// From here on, `taskInfoRef` is the wrapper from `taskModel`, so the refresh handler's
		// `setValue` goes through the model that the controllers below observe.
		taskInfoRef = (ObjectRef<LuceneDBTaskInfo>)taskModel.createDataObjectWrapper(ObjectRef.class);
		IGroupView infoGroupView = manager.createGroupView(taskView, smodel);
		infoGroupView.setText("任务管理");
		infoGroupView.setUILayout(manager.createGridLayout(2, false));
		infoGroupView.setUILayoutData(manager.createGridData(768));
		ILabelView nameLabelView = manager.createLabelView(infoGroupView, smodel);
		nameLabelView.setText("名称:");
		ICompositeView rightCompositeView1 = manager.createCompositeView(infoGroupView, smodel);
		rightCompositeView1.setUILayout(manager.createGridLayout(3, false));
		ITextView nameTextView = manager.createTextView(rightCompositeView1, 2056, taskModel);
		// Binds the view's `text` property to the path `value.name` of the ref. The later
		// controllers follow the same pattern for `running`, `period` and `currentStatus`.
		taskModel.addController(nameTextView, "text", "value.name");
		ILabelView runningLabelView = manager.createLabelView(rightCompositeView1, smodel);
		runningLabelView.setText("正在运行:");
		ITextView runningCheckView = manager.createTextView(rightCompositeView1, 2056, taskModel);
		taskModel.addController(runningCheckView, "text", "value.running");
		
		ILabelView periodLabelView = manager.createLabelView(infoGroupView, smodel);
		periodLabelView.setText("周期(秒):");
		ICompositeView rightCompositeView2 = manager.createCompositeView(infoGroupView, smodel);
		rightCompositeView2.setUILayout(manager.createGridLayout(1, false));
		ITextView periodTextView = manager.createTextView(rightCompositeView2, 2056, taskModel);
		taskModel.addController(periodTextView, "text", "value.period");
		
		ILabelView statusLabelView = manager.createLabelView(infoGroupView, smodel);
		statusLabelView.setText("当前状态:");
		ICompositeView rightCompositeView3 = manager.createCompositeView(infoGroupView, smodel);
		rightCompositeView3.setUILayout(manager.createGridLayout(1, false));
		rightCompositeView3.setUILayoutData(manager.createGridData(768));
		// Uses a different style constant from the other text views, and is given a height hint of
		// 40 below.
		ITextView statusTextView = manager.createTextView(rightCompositeView3, 2058, taskModel);
		taskModel.addController(statusTextView, "text", "value.currentStatus");
		IUIGridData statusGd = manager.createGridData(768);
		statusGd.setHeightHint(40);
		statusTextView.setUILayoutData(statusGd);
		
		ILabelView commandsLabelView = manager.createLabelView(infoGroupView, smodel);
		commandsLabelView.setText("控制命令:");
		final ICompositeView rightCompositeView4 = manager.createCompositeView(infoGroupView, smodel);
		rightCompositeView4.setUILayout(manager.createGridLayout(3, false));
		final IButtonView refreshButtonView = manager.createButtonView(rightCompositeView4,taskModel);
		refreshButtonView.setEditable(false);
		refreshButtonView.setText("刷新");
		
		// The refresh handler is built before the log plugin exists, so it reads the plugin from
		// this holder only when clicked; the holder is filled further down.
		final ObjectRef<QueryTaskLogPlugin> queryTaskLogPluginRef = new ObjectRef<QueryTaskLogPlugin>();
		refreshButtonView.getUICommand().setActionHandler(new EventHandler() {
			@Override
			public void handleEvent(Event event) {
				// Fetches fresh task info and then re-runs the log query on its current page.
				taskInfoRef.setValue(taskManager.getTaskInfo(taskName));
				queryTaskLogPluginRef.getValue().query();
			}
		});
		
		IButtonView reschedulaButtonView = manager.createButtonView(rightCompositeView4,taskModel);
		reschedulaButtonView.setEditable(false);
		reschedulaButtonView.setText("重启");
		
		reschedulaButtonView.getUICommand().setActionHandler(new EventHandler() {
			@Override
			public void handleEvent(Event event) {
				// Calls `reschedula` on the server for this task; the view is not reloaded here,
				// so the refresh button is needed to see the result.
				taskManager.reschedula(taskName);
			}
		});
		
		IGroupView logGv = manager.createGroupView(taskView, taskView.getModel());
		logGv.setUILayout(manager.createGridLayout(1, false));
		logGv.setUILayoutData(manager.createGridData(1808));
		logGv.setText("任务执行日志");
		
		PluginModel pm = new PluginModel("");
		QueryTaskLogPlugin queryTaskLogPlugin = new QueryTaskLogPlugin();
		// Manager and task name must be set before the view is generated, because the plugin's
		// `query` uses both.
		queryTaskLogPlugin.setTaskManager(taskManager);
		queryTaskLogPlugin.setTaskName(taskName);
		queryTaskLogPluginRef.setValue(queryTaskLogPlugin);
		EntityInfoPoolService pool = AbstractUIPlugin.createEntityInfoPool(
				manager, TaskLogInfo.class);
		EntityCRUDClientHelper helper =
				AbstractUIPlugin.creatEntityCRUDClientHelper(pool, manager);
		// Configuration handed to the plugin: entity creation is turned off, and the plugin gets
		// the `TaskLogInfo` UI metadata, the CRUD helper and the helper's entity pool.
		HashMap<String,Object> pps = new HashMap<String,Object>();
		pps.put("entityCreateStatus", false);
		pps.put("entityUIInfo",pool.getEntityUIInfo(TaskLogInfo.class));
		pps.put("crudHelper", helper);
		pps.put("entityInfoPool", helper.getPool());
		queryTaskLogPlugin.setProperties(pps);
		queryTaskLogPlugin.init(pm, "");
		PluginView pv = queryTaskLogPlugin.generateView(logGv);
		pv.setUILayoutData(manager.createGridData(1808));
		return taskView;
	}

	
	@Override
	public List<Permission> getNecessaryUIPermissionList() {
		// Adds access to all methods (`"*"`) of the task manager service to the inherited list and
		// returns that same list.
		necessaryPermissionList.add(new RemoteServiceAccessPermission(
				ILuceneDBTaskManager.class, new String[] { "*" }));
		return necessaryPermissionList;
	}

}
