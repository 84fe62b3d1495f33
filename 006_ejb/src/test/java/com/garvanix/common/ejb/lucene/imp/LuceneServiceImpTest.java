/*
 * Runs an in-memory index of five books, rebuilt before each test, through counting, paging,
 * sorting, update and delete, and checks how convertQuery turns EntityQuery trees into Lucene
 * queries. The mappings make id a sortable whole value, title tokenized text, price a whole value
 * that is not sorted, and author a sortable whole value. Prices are zero-padded to six digits, so
 * their text order, which range queries use, is also their numeric order.
 */
package com.garvanix.common.ejb.lucene.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvanix.common.ejb.lucene.FieldMapping;
import com.garvanix.common.ejb.lucene.LuceneIndexConfig;
import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.ejb.manage.SortFieldInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.junit.Before;
import org.junit.Test;

/**
 * One index in memory (no luceneIndexLocation): writing, full-text and field search, paging, sorting, and the
 * translation of EntityQuery trees into Lucene queries.
 */
public class LuceneServiceImpTest {
	LuceneServiceImp lsi;

	static FieldMapping fm(String name, String index, String sortType) {
		// The column name is the upper-case field name.
		FieldMapping fm = new FieldMapping(name.toUpperCase(), name, null, sortType);
		fm.setIndex(index);
		return fm;
	}

	@Before
	public void fill() throws Exception {
		LuceneIndexConfig cfg = new LuceneIndexConfig();
		cfg.setFieldMappingList(Arrays.asList(fm("id", "UN_TOKENIZED", "INT"), fm("title", "TOKENIZED", "STRING"),
				fm("price", "UN_TOKENIZED", "NO"), fm("author", "UN_TOKENIZED", "STRING")));
		lsi = new LuceneServiceImp(cfg);
		lsi.open();
		lsi.insert(new Object[] { 1, "Lucene in Action", "000120", "hatcher" });
		lsi.insert(new Object[] { 2, "Java Concurrency in Practice", "000080", "goetz" });
		lsi.insert(new Object[] { 3, "Effective Java", "000045", "bloch" });
		lsi.insert(new Object[] { 4, "Lucene search basics", "000030", "smith" });
		lsi.insert(new Object[] { 5, "Practical search engines", "000200", "smith" });
		// All five rows are committed together before any test queries them.
		lsi.commit();
	}

	List<String> ids(EntityQuery q) throws IOException {
		// Sorted by id ascending, first page of up to ten, keeping only the id, which comes back
		// as text.
		List<SortFieldInfo> byId = Collections.singletonList(new SortFieldInfo("id", 0, true));
		List<String> rt = new ArrayList<String>();
		for (Object[] r : lsi.query(q, byId, Arrays.asList("id"), 10, 0)) {
			rt.add((String) r[0]);
		}
		return rt;
	}

	@Test
	public void indexSearchPageSortUpdateDelete() throws Exception {
		assertEquals(2, lsi.queryCount(LuceneServiceImp.buildAllAndQuery("lucene")));
		// Matching ignores case, and only book 3 has both words.
		assertEquals(1, lsi.queryCount(LuceneServiceImp.buildAllAndQuery("JAVA effective")));
		assertEquals("no text matches all", 5, lsi.queryCount(LuceneServiceImp.buildAllAndQuery(null)));
		assertEquals(2, lsi.queryCount(EntityQuery.createExactQuery("author", "smith")));

		EntityQuery all = LuceneServiceImp.buildAllAndQuery(null);
		// Page size 2, page 1 counting from zero: by title ascending the order is books 3, 2, 1,
		// 4, 5, so this page holds 1 and 4.
		List<Object[]> page = lsi.query(all, Collections.singletonList(new SortFieldInfo("title", 0, true)),
				Arrays.asList("id", "title"), 2, 1);
		assertEquals(2, page.size());
		assertArrayEquals(new Object[] { "1", "Lucene in Action" }, page.get(0));
		assertArrayEquals(new Object[] { "4", "Lucene search basics" }, page.get(1));
		// Descending by id gives 5, 4 then 3, 2 then 1, so page 2 holds only book 1.
		List<String[]> last = lsi.queryString(all, Collections.singletonList(new SortFieldInfo("id", 0, false)),
				Arrays.asList("id"), 2, 2);
		assertEquals("a short last page", 1, last.size());
		assertEquals("1", last.get(0)[0]);

		lsi.update(new Object[] { 3, "Effective Java Third Edition", "000050", "bloch" });
		lsi.delete(Integer.valueOf(2));
		// Removes books 4 and 5; with the update of 3 and the delete of 2, books 1 and 3 remain.
		lsi.delete(EntityQuery.createExactQuery("author", "smith"));
		lsi.commit();
		assertTrue(lsi.exists(3));
		assertFalse(lsi.exists(2));
		assertEquals(Arrays.asList("1", "3"), ids(all));
		assertEquals(Arrays.asList("3"), ids(LuceneServiceImp.buildAllAndQuery("third")));
	}

	@Test
	public void queryTranslation() throws Exception {
		// On the _all_ field this matches books 1 and 4, both with lucene in the title.
		EntityQuery lucene = EntityQuery.createExactQuery("_all_", "lucene");
		EntityQuery smith = EntityQuery.createExactQuery("author", "smith");
		assertEquals(Arrays.asList("4"), ids(EntityQuery.createAndQuery(lucene, smith)));
		assertEquals(Arrays.asList("2", "3"), ids(EntityQuery.createOrQuery(EntityQuery.createExactQuery("author", "bloch"),
				EntityQuery.createExactQuery("author", "goetz"))));

		// NOT: the operand is on the right of the NOT node
		EntityQuery andNot = EntityQuery.createLogicQuery(EntityQuery.NOT, lucene, smith);
		BooleanQuery bq = (BooleanQuery) lsi.convertQuery(null, andNot);
		// The negated operand is the second clause, so lucene without that author leaves book 1.
		assertEquals(BooleanClause.Occur.MUST_NOT, bq.getClauses()[1].getOccur());
		assertEquals(Arrays.asList("1"), ids(andNot));
		assertEquals(Arrays.asList("1"), ids(EntityQuery.createAndQuery(EntityQuery.createNotQuery(smith), lucene)));
		try {
			// A NOT with nothing to subtract from is refused with an IOException.
			lsi.queryCount(EntityQuery.createNotQuery(smith));
			fail("a NOT alone");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("single not"));
		}
		try {
			lsi.queryCount(EntityQuery.createOrQuery(lucene, EntityQuery.createNotQuery(smith)));
			fail("OR NOT");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("or  not"));
		}

		// ranges run between the mapping's minValue and maxValue, in text order
		assertTrue(lsi.convertQuery(null, EntityQuery.createGreaterQuery("price", "000080")) instanceof TermRangeQuery);
		// Prices above 000080 are those of books 1 (000120) and 5 (000200); the bound itself, book
		// 2, is kept only by the or-equal form.
		assertEquals(Arrays.asList("1", "5"), ids(EntityQuery.createGreaterQuery("price", "000080")));
		assertEquals(Arrays.asList("1", "2", "5"), ids(EntityQuery.createGreaterOrEqualQuery("price", "000080")));
		// Below 000045 only book 4 at 000030; with or-equal, book 3 at 000045 too.
		assertEquals(Arrays.asList("4"), ids(EntityQuery.createLesserQuery("price", "000045")));
		assertEquals(Arrays.asList("3", "4"), ids(EntityQuery.createLesserOrEqualQuery("price", "000045")));

		// prefix: on a whole-value field a PrefixQuery, on a tokenized one the last word is expanded from the terms
		EntityQuery sm = EntityQuery.createPrefixLikeQuery("author", "sm");
		assertTrue(lsi.convertQuery(null, sm) instanceof PrefixQuery);
		// The two books whose author begins with sm.
		assertEquals(Arrays.asList("4", "5"), ids(sm));
		EntityQuery lucSe = EntityQuery.createPrefixLikeQuery("title", "lucene se");
		assertTrue(lsi.convertQuery(null, lucSe) instanceof MultiPhraseQuery);
		// lucene followed by a word starting with se matches search in book 4 only, not book 1,
		// where lucene is followed by in.
		assertEquals(Arrays.asList("4"), ids(lucSe));
		// a prefix of no words adds no condition
		assertEquals(Arrays.asList("4", "5"), ids(EntityQuery.createAndQuery(EntityQuery.createPrefixLikeQuery("title", "--"), smith)));

		// phrase: the analyzed words of an exact value on a tokenized field
		EntityQuery phrase = EntityQuery.createExactQuery("title", "Search Basics");
		// Search Basics analyzes to two terms that must appear in that order.
		assertEquals(2, ((PhraseQuery) lsi.convertQuery(null, phrase)).getTerms().length);
		assertEquals(Arrays.asList("4"), ids(phrase));
		// basics and engines are in different titles, so no book has the phrase.
		assertTrue(ids(EntityQuery.createExactQuery("title", "basics engines")).isEmpty());
	}
}
