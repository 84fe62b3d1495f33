/*
 * Starts one Lucene index service per entry of the "luceneIndexList" configuration, publishes each
 * as an OSGi service, and queues a database indexing task for it. The activate method resolves
 * each index's location and JNDI data source, then opens the index. It picks the timestamp from
 * which the task resumes. Tasks reach the task manager only after every entry has been tried. The
 * deactivate method unregisters the services, then closes them.
 */
package com.garvanix.common.ejb.lucene.imp;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.ejb.lucene.ILuceneSearcherService;
import com.garvanix.common.ejb.lucene.ILuceneService;
import com.garvanix.common.ejb.lucene.LuceneIndexConfig;
import com.garvanix.common.ejb.lucene.LuceneIndexListConfig;
import com.garvanix.common.ejb.lucene.task.ILuceneDBTask;
import com.garvanix.common.ejb.lucene.task.ILuceneDBTaskManager;
import com.garvanix.common.ejb.lucene.task.ITaskLogService;
import com.garvanix.common.ejb.lucene.task.TaskLogInfo;
import com.garvanix.common.ejb.lucene.task.imp.LuceneDBTask;
import com.garvanix.common.log.ILog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

@EasyService
public class LuceneIndexServiceStarter {
	@ESRef
	IEasyServiceConfAdmin confAdmin;
	@ESRef
	javax.naming.Context jndiCtx;
	@ESRef
	ILog log;
	@ESRef
	ITaskLogService taskLogService;
	@ESRef
	DataSource any;
	@ESRef
	ILuceneDBTaskManager taskManager;

	/**
	 * Filled by activate and drained by deactivate; registrations holds the matching handles so
	 * every published service can be withdrawn.
	 */
	List<LuceneServiceImp> luceneServiceList = new ArrayList<>();
	List<ServiceRegistration> registrations = new ArrayList<>();

	protected void activate(ComponentContext ctx) {
		LuceneIndexListConfig listConfig = confAdmin.get("luceneIndexList",
				LuceneIndexListConfig.class);
		List<LuceneDBTask> taskList = new ArrayList<>();
		if (listConfig != null) {
			// A null list config yields no services and no tasks; a failure in one entry is logged
			// and skipped, and later entries still load.
			for (LuceneIndexConfig lc : listConfig.configs) {
				try {
					// no location: LuceneServiceImp keeps the index in memory; a relative one is under the conf root
					if (lc.getLuceneIndexLocation() != null && !new File(lc.getLuceneIndexLocation()).isAbsolute())
						lc.setLuceneIndexLocation(new File(confAdmin.getConfRoot(), lc
								.getLuceneIndexLocation()).getAbsolutePath());
					// Looked up before the index is opened, so a missing data source leaves no
					// open index and no registration behind.
					javax.sql.DataSource ds = (DataSource) jndiCtx
							.lookup(lc.getDataSource());
					LuceneServiceImp lsi = new LuceneServiceImp(lc);
					lsi.open();
					Hashtable ps = new Hashtable<>();
					ps.put("name", lc.getName());
					// One object is published under both interfaces, and the "name" property lets
					// callers select an index by its configured name.
					registrations.add(ctx.getBundleContext().registerService(
							new String[] { ILuceneService.class.getName(),
									ILuceneSearcherService.class.getName() }, lsi,
							ps));
					luceneServiceList.add(lsi);
					// Only the newest log entry is read; its record timestamp is where indexing
					// resumes.
					List<TaskLogInfo> tlis = taskLogService.topLog(lc.name, 1);
					Date lastRecordTimestamp = new Date(0);

					// an in-memory index starts empty: it is filled from the first row on
					if (tlis != null && !tlis.isEmpty() && lc.getLuceneIndexLocation() != null) {
						lastRecordTimestamp = tlis.get(0).getRecordTimestamp();
					}

					LuceneDBTask task = new LuceneDBTask();
					task.setCurrentStatus("就绪");
					task.setLuceneService(lsi);
					task.setDataSource(ds);
					task.setIndexConfig(lc);
					task.setLastRecordTimestamp(lastRecordTimestamp);
					task.setTaskLogService(taskLogService);
					taskList.add(task);
					log.info("成功加载LuceneDB任务: " + lc.getName());
				} catch (javax.naming.NamingException e) {
					log.error("无法加载数据源:" + lc.dataSource, e);
				} catch (IOException e) {
					log.error("创建Lucene Service:" + lc.name + "失败", e);
				}
			}
		}
		for (ILuceneDBTask task : taskList) {
			taskManager.addTask(task);
		}
	}

	protected void deactivate(ComponentContext ctx) {
		// Unregistering first means no caller picks up a service while it is being closed.
		for (ServiceRegistration sr : registrations) {
			sr.unregister();
		}
		for (LuceneServiceImp lsi : luceneServiceList) {
			// Catching Throwable keeps one failing close from leaving the remaining indexes open.
			try {
				lsi.close();
			} catch (Throwable e) {
				log.error(e);
			}
		}
	}
}
