/*
 * Tests JsfI18nBean and JsfBeanWrapper against proxy I18nServices built over maps of namespaces.
 * Before each test a request whose only answer is its locale, Locale.CHINA, is set, and after the
 * test it is removed. Lookups return the map value followed by "@" and the locale, and
 * getI18nService returns a proxy whose own namespace is the one named. The wrapper test builds a
 * real EntityInfoPoolService and EntityCRUDService over Book and Shelf and collects errors in a
 * list instead of throwing them.
 */
package com.garvanix.common.servlet.jsf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.ejb.manage.EntityCRUDService;
import com.garvanix.common.ejb.manage.ValidateException;
import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.ejb.relation.IEntityFullInfoPool;
import com.garvanix.common.es.IRequest;
import com.garvanix.common.es.RequestContext;
import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.servlet.example.Book;
import com.garvanix.common.servlet.example.Shelf;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The maps JSF pages bind to: i18n strings and entity beans.
 */
public class JsfBeansTest {

	/**
	 * An I18nService over fixed namespaces ("" = its own): getString/getFormattedString/getGlobalString.
	 */
	static I18nService i18n(final Map<String, Map<String, String>> namespaces) {
		return (I18nService) Proxy.newProxyInstance(I18nService.class.getClassLoader(),
				new Class[] { I18nService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
						if (m.getName().equals("getI18nService")) {
							// If the named namespace is not in the map, own stores null, and a
							// later getString on that proxy throws NullPointerException.
							return i18n(own(namespaces.get(a[0])));
						} else if (m.getName().equals("getGlobalString")) {
							Map<String, String> ns = namespaces.get(a[0]);
							// A missing namespace or key gives null, which lets the caller fall
							// back.
							return ns == null || ns.get(a[1]) == null ? null : ns.get(a[1]) + "@" + a[2];
						} else if (m.getName().equals("getString")) {
							// The asserts expect the second argument to print as zh_CN, the
							// request locale.
							return namespaces.get("").get(a[0]) + "@" + a[1];
						} else if (m.getName().equals("getFormattedString")) {
							return MessageFormat.format(namespaces.get("").get(a[0]), (Object[]) a[1]);
						}
						return null;
					}
				});
	}

	static Map<String, Map<String, String>> own(Map<String, String> strings) {
		Map<String, Map<String, String>> m = new HashMap<String, Map<String, String>>();
		m.put("", strings);
		return m;
	}

	static Map<String, String> strings(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		// Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	@Before
	public void chineseRequest() {
		RequestContext.setRequest((IRequest) Proxy.newProxyInstance(IRequest.class.getClassLoader(),
				new Class[] { IRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] a) {
						// Locale.CHINA prints as zh_CN, the suffix of every expected string.
						return m.getName().equals("getLocale") ? Locale.CHINA : null;
					}
				}));
	}

	@After
	public void noRequest() {
		RequestContext.setRequest(null);
	}

	@Test
	public void i18nBeanLooksUpKeysInItsNamespaceInTheRequestLocale() {
		Map<String, Map<String, String>> ns = new HashMap<String, Map<String, String>>();
		ns.put("app", strings("title", "Title"));
		ns.put("other.ns", strings("name", "Name"));
		ns.put("com.garvanix.common.i18n.general", strings("$ok", "OK"));
		JsfI18nBean bean = new JsfI18nBean("app");
		bean.i18nService = i18n(ns);

		// title is found in the bean's namespace app. other.ns.name splits into namespace other.ns
		// and key name, and $ok is answered from the general namespace. missing is found nowhere,
		// so the key itself comes back. Putting namespace returns the old value app and switches
		// later lookups to other.ns.
		assertEquals("Title@zh_CN", bean.get("title"));
		assertEquals("Name@zh_CN", bean.get("other.ns.name"));
		assertEquals("OK@zh_CN", bean.get("$ok"));
		assertEquals("missing", bean.get("missing"));
		assertEquals("app", bean.put("namespace", "other.ns"));
		assertEquals("Name@zh_CN", bean.get("name"));
	}

	@Test
	public void beanWrapperFormatsParsesAndValidatesEntityProperties() throws Exception {
		final EntityInfoPoolService infoPool = new EntityInfoPoolService();
		// The info pool learns the two entity classes and gets an i18n service with no strings.
		infoPool.jseInit(new ArrayList<Class>(Arrays.<Class> asList(Shelf.class, Book.class)), null,
				i18n(new HashMap<String, Map<String, String>>()));
		// The anonymous subclass hands the CRUD service the pool built above.
		EntityCRUDService crud = new EntityCRUDService() {
			public IEntityFullInfoPool getEntityFullInfoPool() {
				return infoPool;
			}
		};
		// These templates shape the validation errors. For 9999, {0,number,#} prints without
		// grouping, and the label Pages from Book's annotation is put in front, giving "Pages:9999
		// is more than 5000".
		crud.setMenuI18nService(i18n(own(strings("$check_format", "{0} is not a {1}",
				"$check_maxvalue", "{0,number,#} is more than {1}"))));
		Shelf shelf = new Shelf();
		shelf.setName("Main");
		Book book = new Book();
		book.setId("b1");
		book.setTitle("Dune");
		book.setPages(412);
		book.setShelf(shelf);
		shelf.getBooks().add(book);
		final List<Throwable> errors = new ArrayList<Throwable>();
		JsfBeanWrapper w = new JsfBeanWrapper(book, crud, new JsfErrorHandler() {
			public void handleError(Throwable th) {
				errors.add(th);
			}
		});

		assertEquals("Dune", w.get("title"));
		// Properties are exposed as strings, so the int 412 reads "412". A related entity becomes
		// a map, and list items become IndexedJsfBeanWrapper objects that carry their position,
		// here 0.
		assertEquals("412", w.get("pages"));
		assertEquals("Main", ((Map<?, ?>) w.get("shelf")).get("name"));
		List<?> books = (List<?>) new JsfBeanWrapper(shelf, crud, w).get("books");
		assertEquals(1, books.size());
		assertEquals("Dune", ((Map<?, ?>) books.get(0)).get("title"));
		assertEquals(0, ((IndexedJsfBeanWrapper) books.iterator().next()).get$i());

		// A valid string is parsed and written to the entity. Invalid strings go to the error
		// handler instead of being thrown and leave the value at 500.
		w.put("pages", "500");
		assertEquals(500, book.getPages());
		assertTrue(errors.isEmpty());
		w.put("pages", "9999");
		w.put("pages", "many");
		assertEquals(500, book.getPages());
		// The range error comes first, as a ValidateException, and then the parse error for
		// "many".
		assertEquals(2, errors.size());
		assertTrue(errors.get(0) instanceof ValidateException);
		assertEquals("Pages:9999 is more than 5000", errors.get(0).getMessage());
		assertTrue(errors.get(1).getMessage(), errors.get(1).getMessage().startsWith("Pages:many is not a"));
	}
}
