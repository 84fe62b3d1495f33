/*
 * Tests the task view of a lucene task with no display. A ManageClient and a LuceneTaskClientView
 * are set up for task books. The view's task manager is then swapped for a proxy that records each
 * call as its method name followed by its argument list. The content is built, and the test checks
 * the recorded calls, the text fields, the log table, and what the refresh, restart and nextPage
 * buttons send.
 */
package com.garvanix.common.ejb.lucene.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.ejb.lucene.task.ILuceneDBTaskManager;
import com.garvanix.common.ejb.lucene.task.LuceneDBTaskInfo;
import com.garvanix.common.ejb.lucene.task.TaskLogInfo;
import com.garvanix.common.ui.IUIManager;
import com.garvanix.common.ui.mc.ManageClient;
import com.garvanix.common.ui.plugin.AbstractUIPlugin;
import com.garvanix.common.ui.swing.SwingControlView;
import com.garvanix.common.ui.swing.SwingUIManager;
import com.garvanix.common.ui.swing.UICommand;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * The task screen without a display, against a task manager that records its calls.
 */
public class LuceneTaskClientViewTest {
	/**
	 * Entries look like getTaskLogList[books, 10, 0], so the tests compare them as plain strings.
	 */
	List<String> calls = new ArrayList<String>();

	/**
	 * Collects every component of the type in depth-first component order, nested ones included.
	 * The tests index the result by position, so that order matters.
	 */
	static <T> List<T> all(Container c, Class<T> type, List<T> found) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) {
				found.add((T) k);
			}
			if (k instanceof Container) {
				all((Container) k, type, found);
			}
		}
		return found;
	}

	/**
	 * Matches the label exactly. A missing button fails the test with its label instead of a null
	 * pointer.
	 */
	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class, new ArrayList<AbstractButton>())) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void refreshRereadsTheTaskAndItsLogRestartRunsItNowLogPagesOfTen() {
		ILuceneDBTaskManager tm = (ILuceneDBTaskManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ILuceneDBTaskManager.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						calls.add(method.getName() + Arrays.asList(args));
						if (method.getName().equals("getTaskInfo")) {
							LuceneDBTaskInfo ti = new LuceneDBTaskInfo();
							ti.setName((String) args[0]);
							ti.setPeriod(60);
							// The status carries the number of calls made so far, this one
							// included. The direct getTaskInfo call before the view is built is
							// call 1. Building adds calls 2 and 3, so the getTaskInfo from refresh
							// is call 4.
							ti.setCurrentStatus("status " + calls.size());
							return ti;
						}
						if (method.getName().equals("getTaskLogCount")) {
							// 23 log entries at 10 per page make 3 pages, so nextPage from the
							// first page is allowed.
							return 23L;
						}
						if (method.getName().equals("getTaskLogList")) {
							List<TaskLogInfo> l = new ArrayList<TaskLogInfo>();
							// The third argument is the page index. It is echoed into the message
							// so the table shows which page was fetched.
							l.add(new TaskLogInfo(new Date(), "books", "page " + args[2]));
							return l;
						}
						return null;
					}
				});
		IUIManager m = SwingUIManager.getDefault();
		ManageClient mc = new ManageClient("127.0.0.1", 9, AbstractUIPlugin.createEntityInfoPool(m), m);
		LuceneTaskClientView v = new LuceneTaskClientView();
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("taskName", "books");
		// nothing listens on port 9: the lookup's error is shown, then the recording manager stands in
		v.init(mc, new UICommand(), props);
		// Set after init so the recording manager replaces the one init tried to look up. The task
		// info is filled in by hand because that lookup failed.
		v.taskManager = tm;
		v.taskInfoRef.setValue(tm.getTaskInfo("books"));
		Container c = ((SwingControlView) v.createContent()).getComponent();
		// Building the content reads the task info, the log count, and then the first page of 10
		// log entries, in that order.
		assertEquals("[getTaskInfo[books], getTaskLogCount[books], getTaskLogList[books, 10, 0]]", calls.toString());
		List<JTextComponent> texts = all(c, JTextComponent.class, new ArrayList<JTextComponent>());
		assertEquals("books", texts.get(0).getText());
		assertEquals("60", texts.get(2).getText());
		assertEquals("status 1", texts.get(3).getText());
		assertEquals("page 0", all(c, JTable.class, new ArrayList<JTable>()).get(0).getValueAt(0, 3));

		AbstractButton refresh = button(c, "刷新");
		assertTrue("not editable, still usable", refresh.isEnabled());
		refresh.doClick();
		// Refresh reads the task info again and then the current log page, which is the last
		// recorded call.
		assertEquals("status 4", texts.get(3).getText());
		assertEquals("getTaskLogList[books, 10, 0]", calls.get(calls.size() - 1));
		button(c, "重启").doClick();
		assertEquals("reschedula[books]", calls.get(calls.size() - 1));
		// The label comes from the resource manager rather than a fixed string, so it matches
		// whatever text the view uses for nextPage.
		button(c, m.getResourceManager().menuI18n("nextPage")).doClick();
		assertEquals("getTaskLogList[books, 10, 1]", calls.get(calls.size() - 1));
		assertEquals("page 1", all(c, JTable.class, new ArrayList<JTable>()).get(0).getValueAt(0, 3));
	}
}
