/*
 * Tests the lucene query plugin with no display. The plugin is built through UIPluginFactory with
 * Book's metadata pool and given a proxy searcher that records the arguments of each call. Its
 * view is then generated into a composite that has no model. The tests drive it through the input
 * field's key listeners, its named commands and sort, and check the recorded query, sort list,
 * field list, page size and page index.
 */
package com.garvanix.common.ejb.lucene.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.garvanix.common.ejb.lucene.ILuceneSearcherService;
import com.garvanix.common.ejb.manage.SortFieldInfo;
import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.ui.IUIManager;
import com.garvanix.common.ui.plugin.AbstractUIPlugin;
import com.garvanix.common.ui.plugin.PluginModel;
import com.garvanix.common.ui.plugin.UIPluginFactory;
import com.garvanix.common.ui.swing.SwingCompositeView;
import com.garvanix.common.ui.swing.SwingUIManager;
import com.garvanix.common.ui.swing.UICommand;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/**
 * The search screen without a display: the query built from the input, paging and header sorting, against a
 * searcher that records its calls.
 */
public class LuceneQueryEntityPluginTest {
	/** the screen with its protected parts in reach */
	public static class Screen extends LuceneQueryEntityPlugin {
		/**
		 * The names used with this are the plugin's command keys, such as nextPage, lastPage,
		 * firstPage, prePage and gotoPage.
		 */
		UICommand command(String name) {
			return (UICommand) commandMap.get(name);
		}

		UICommand header(int column) {
			return (UICommand) tableHeader.get(column);
		}

		int rows() {
			return queryTableModelData.getQueryResult().size();
		}

		Container container() {
			return view.getComponent();
		}
	}

	/**
	 * Each entry is the argument array of one searcher call, in call order. The tests read index 0
	 * as the query, 1 as the sort list, 2 as the fields, 3 as the page size and 4 as the page
	 * index.
	 */
	List<Object[]> calls = new ArrayList<Object[]>();
	/**
	 * queryCount answers this value, so a test sets it before submitting to choose how many pages
	 * there are.
	 */
	long total;
	Screen plugin;

	@Before
	public void open() {
		IUIManager m = SwingUIManager.getDefault();
		EntityInfoPoolService pool = AbstractUIPlugin.createEntityInfoPool(m, Book.class);
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("entityUIInfo", pool.getEntityUIInfo(Book.class));
		props.put("entityInfoPool", pool);
		// The factory loads and instantiates Screen by name, so Screen must stay a public static
		// class with a public no-argument constructor.
		plugin = (Screen) UIPluginFactory.getFactory().getInstance(Screen.class.getName(), props);
		plugin.init(new PluginModel(), "");
		plugin.setLuceneSearcherService((ILuceneSearcherService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ILuceneSearcherService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						calls.add(args);
						// Every method except queryCount answers an empty list, so each query
						// shows zero rows.
						return method.getName().equals("queryCount") ? (Object) total : new ArrayList<Object[]>();
					}
				}));
		plugin.generateView(new SwingCompositeView(null));
	}

	/**
	 * Returns the first text field in component order, searching nested containers depth first, or
	 * null when there is none.
	 */
	static JTextField find(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextField) {
				return (JTextField) k;
			}
			if (k instanceof Container && find((Container) k) != null) {
				return find((Container) k);
			}
		}
		return null;
	}

	void run(String command) {
		plugin.command(command).execute(null);
	}

	Object[] lastQuery() {
		return calls.get(calls.size() - 1);
	}

	@Test
	public void typedWordsAndEnterQueryEveryWordOnTheAllField() {
		JTextField input = find(plugin.container());
		// The stray spaces around and between the words must not become terms of their own. Only
		// lucene and index reach the query, each matched on _all_.
		input.setText(" lucene  index ");
		for (KeyListener kl : input.getKeyListeners()) {
			// Calling keyPressed on each listener directly stands in for pressing Enter, with no
			// display or event queue.
			kl.keyPressed(new KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		}
		assertEquals("((_all_ = lucene) AND (_all_ = lucene)) AND (_all_ = index)", calls.get(0)[0].toString());
		Object[] q = lastQuery();
		SortFieldInfo sort = ((List<SortFieldInfo>) q[1]).get(0);
		assertEquals("title", sort.getField());
		assertEquals(true, sort.isASC());
		assertEquals("[id, title, author, updated]", q[2].toString());
		// The first query asks for 20 rows from page index 0.
		assertEquals(20, q[3]);
		assertEquals(0, q[4]);
	}

	@Test
	public void noInputQueriesEveryRowAndAnEmptyResultIsNoError() {
		plugin.submitQuery();
		// With no input the query is still sent, with a null term on _all_. An empty result gives
		// 0 rows and 0 pages without an error.
		assertEquals("_all_ = null", calls.get(0)[0].toString());
		assertEquals(0, plugin.rows());
		assertEquals(0, plugin.getPageNum());
	}

	@Test
	public void anEmptiedInputQueriesEveryRowAgain() {
		JTextField input = find(plugin.container());
		input.setText("lucene");
		plugin.submitQuery();
		input.setText("");
		plugin.submitQuery();
		assertEquals("_all_ = null", lastQuery()[0].toString());
	}

	@Test
	public void pagesStayBetweenTheFirstAndTheLast() {
		// 45 rows at 20 per page make 3 pages (20, 20, 5). The searcher gets page indices 0 to 2,
		// while the spinner shows 1 to 3. nextPage goes from 0 to 1, lastPage jumps to 2, and
		// nextPage on the last page stays at 2. prePage on the first page stays at 0.
		total = 45;
		plugin.submitQuery();
		assertEquals(3, plugin.getPageNum());
		run("nextPage");
		assertEquals(1, lastQuery()[4]);
		run("lastPage");
		assertEquals(2, lastQuery()[4]);
		run("nextPage");
		assertEquals(2, lastQuery()[4]);
		assertEquals(3, plugin.curPageTxt.getSelection());
		run("firstPage");
		run("prePage");
		assertEquals(0, lastQuery()[4]);
		// Spinner value 2 is the second page, so gotoPage sends index 1.
		plugin.curPageTxt.setSelection(2);
		run("gotoPage");
		assertEquals(1, lastQuery()[4]);
		// 40 is exactly two pages of 20, so the last index is 1.
		total = 40;
		run("firstPage");
		run("lastPage");
		assertEquals(1, lastQuery()[4]);
	}

	@Test
	public void headerClicksToggleTheOrderOfOneColumn() {
		// Column numbers follow summaryPoints: 1 is title, 2 is author, 3 is updated. A column not
		// yet sorted starts ascending. Clicking title again, after it sorted ascending, flips it
		// to descending and puts the descending image on its header. Another column restarts at
		// ascending and clears that image.
		plugin.sort(3);
		SortFieldInfo sort = ((List<SortFieldInfo>) lastQuery()[1]).get(0);
		assertEquals("updated", sort.getField());
		assertEquals(true, sort.isASC());
		plugin.submitQuery();
		plugin.sort(1);
		sort = ((List<SortFieldInfo>) lastQuery()[1]).get(0);
		assertEquals("title", sort.getField());
		assertEquals(false, sort.isASC());
		UICommand title = plugin.header(1);
		assertSame(SwingUIManager.getDefault().getResourceManager().menuI18nIUIImage("$sortDesc"), title.getImage());
		plugin.sort(2);
		sort = ((List<SortFieldInfo>) lastQuery()[1]).get(0);
		assertEquals("author", sort.getField());
		assertEquals(true, sort.isASC());
		assertNull(title.getImage());
	}
}
