/*
 * Maintains one Lucene full-text index, on disk or in memory, that stores rows of values as
 * documents and answers paged, sorted queries over them. open() takes an OS-level file lock,
 * builds the analyzer, writer and searcher, and close() releases them once. Writes go straight to
 * the shared IndexWriter and become visible to searches only after commit() reopens the searcher.
 * Queries arrive as EntityQuery trees, which convertQuery turns recursively into Lucene queries. A
 * read/write lock lets searches run together but keeps them apart from open, close, commit and
 * clear, which replace the searcher.
 */
package com.garvanix.common.ejb.lucene.imp;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.ejb.lucene.FieldMapping;
import com.garvanix.common.ejb.lucene.ILuceneService;
import com.garvanix.common.ejb.lucene.LuceneIndexConfig;
import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.ejb.manage.SortFieldInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

public class LuceneServiceImp implements ILuceneService {
	/**
	 * Name of the catch-all field into which insert copies the text of every indexed value, so
	 * that one query can search a whole row.
	 */
	public final static String ALL_CONTENT="_all_";
	
	public final static FieldMapping ALL_CONTENT_FIELD_MAPPING=new FieldMapping(
			ALL_CONTENT,
			ALL_CONTENT,
			null,
			"NO",
			"NO"
			);
	/**
	 * Maps a config index keyword, case-insensitively, to a Lucene index mode; any unrecognised
	 * keyword falls back to ANALYZED, and a null keyword throws NullPointerException.
	 */
	public static Field.Index getLNIndex(String index) {
		if (index.equalsIgnoreCase("TOKENIZED"))
			return Field.Index.ANALYZED;
		else if (index.equalsIgnoreCase("NO"))
			return Field.Index.NO;
		else if (index.equalsIgnoreCase("UN_TOKENIZED"))
			return Field.Index.NOT_ANALYZED;
		else if (index.equalsIgnoreCase("NO_NORMS"))
			return Field.Index.NOT_ANALYZED_NO_NORMS;

		return Field.Index.ANALYZED;
	}

	/**
	 * COMPRESS and any unknown keyword are both stored as plain YES, so allDisplayFields also
	 * picks up fields with unrecognised store values.
	 */
	public static Field.Store getLNStore(String store) {
		if (store.equalsIgnoreCase("YES"))
			return Field.Store.YES;
		else if (store.equalsIgnoreCase("NO"))
			return Field.Store.NO;
		else if (store.equalsIgnoreCase("COMPRESS"))
			return Field.Store.YES;

		return Field.Store.YES;
	}

	// -1 marks a field that can not be sorted
	public static int getLNSortType(String sortType) {
		// The Lucene sort constants returned here are positive, so callers can test for a sortable
		// field with either "== -1" or "> 0".
		if (sortType.equalsIgnoreCase("NO"))
			return -1;
		else if (sortType.equalsIgnoreCase("INT"))
			return SortField.INT;
		else if (sortType.equalsIgnoreCase("STRING"))
			return SortField.STRING;
		else if (sortType.equalsIgnoreCase("FLOAT"))
			return SortField.FLOAT;
		return -1;
	}

	/**
	 * Builds a conjunction of exact-match clauses on the catch-all field, one clause for each
	 * whitespace-separated word; for "red car" the words are red and car, and red is added both as
	 * the seed clause and again in the loop.
	 */
	public static EntityQuery buildAllAndQuery(String inputText) {
		EntityQuery q = null;
		if (inputText != null) {
			String[] inputs = inputText.split("\\s+");
			q = EntityQuery.createExactQuery(ALL_CONTENT, inputs[0]);
			for (int i = 0; i < inputs.length; i++) {
				q = EntityQuery.createAndQuery(q, EntityQuery.createExactQuery(
						ALL_CONTENT, inputs[i]));
			}
			return q;
		} else {
			// Every document's catch-all text begins with the word "null" (see insert), so a null
			// input gives a query that matches all documents.
			q = EntityQuery.createExactQuery(ALL_CONTENT, "null");
			return q;
		}
	}

	/**
	 * Its fieldMappingList gives the positional layout of rows: element 0 is the id, and element i
	 * describes fields[i] in insert.
	 */
	protected LuceneIndexConfig indexConfig;
	protected IndexWriter indexWriter;
	protected IndexSearcher indexSearcher;
	protected Directory directory;
	/**
	 * Targets of fields whose stored values can be read back; queries return these when the caller
	 * passes no return-field list.
	 */
	protected List<String> allDisplayFields = new ArrayList<String>();
	/**
	 * Searches hold the read lock; open, close, commit and clear hold the write lock because they
	 * replace or close the writer and searcher. The lock is reentrant, so clear can call close
	 * while already holding it.
	 */
	protected ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();
	protected ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock
			.readLock();
	protected ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock
			.writeLock();
	/**
	 * Shared by the writer and by convertQuery, so query text is tokenised the same way the stored
	 * values were.
	 */
	protected Analyzer analyzer;
	/**
	 * The channel and the lock on "LuceneServiceImp._lock" stop a second process from opening the
	 * same index directory while this one holds it.
	 */
	protected FileChannel lockedFileChannel;
	protected FileLock indexLock;
	/**
	 * Starts true so that a close() before the first open() does nothing.
	 */
	private AtomicBoolean isClosed=new AtomicBoolean(true);




	public LuceneServiceImp(LuceneIndexConfig indexConfig) {
		super();
		this.indexConfig = indexConfig;
		indexConfig.getFieldMapping("");
		// Collected once here; changes made later through setIndexConfig do not rebuild this list.
		for (FieldMapping fm : indexConfig.getFieldMappingList()) {
			if (getLNStore(fm.getStore()) == Field.Store.YES) {
				allDisplayFields.add(fm.getTarget());
			}
		}
	}

	public LuceneIndexConfig getIndexConfig() {
		return indexConfig;
	}

	public void setIndexConfig(LuceneIndexConfig indexConfig) {
		this.indexConfig = indexConfig;
	}

	public void open() throws IOException {
		// Closing first releases any writer, searcher and file lock left by an earlier open, so
		// open can be called again to reopen.
		close();
		writeLock.lock();
		try{
			if (indexConfig.luceneIndexLocation != null) {
				File tmp = new File(indexConfig.luceneIndexLocation);
	
				tmp.mkdirs();
	
				// process-wide lock so that only one process opens the index
				File file = new File(tmp, "LuceneServiceImp._lock");
				{
					lockedFileChannel = new RandomAccessFile(file, "rw").getChannel();
					// tryLock returns null rather than blocking when another process holds the
					// lock, and the channel is closed before failing so no handle is leaked.
					indexLock = lockedFileChannel.tryLock();
					if (indexLock == null) {
						lockedFileChannel.close();
						throw new IOException("can not open index "+indexConfig.luceneIndexLocation+", it is opened by another process");
					}
				}
				// Deletes stale Lucene lock files, such as those left by a crashed writer, once
				// this process owns the directory. The check needs ".lock" after position 0, and
				// the service's own "LuceneServiceImp._lock" does not contain ".lock", so it is
				// kept.
				String[] tfs = tmp.list();
				for (int ti = 0; ti < tfs.length; ti++) {
					String tf = tfs[ti];
					if (tf.indexOf(".lock") > 0) {
						File t = new File(tmp, tf);
						if (!t.delete()) {
							throw new IOException("can not delete lock file "
									+ t.getAbsolutePath());
						}
					}
				}
				directory = FSDirectory.open(new File(indexConfig.luceneIndexLocation));
			} else {
				directory = new RAMDirectory();
			}
	
			// Analyzer precedence: a configured class name wins, then the default stop-word set,
			// then a stop-word file, otherwise an empty stop-word set so that no word is dropped.
			if (indexConfig.analyzer == null) {
				if (indexConfig.useDefaultStopWordSet) {
					analyzer = new StandardAnalyzer(Version.LUCENE_33);
				} else if (indexConfig.stopWordFile != null) {
					analyzer = new StandardAnalyzer(
							Version.LUCENE_33,
							new File(indexConfig.stopWordFile));
				} else {
					analyzer = new StandardAnalyzer(Version.LUCENE_33, new HashSet<String>(0));
				}
			} else {
				try {
					// The class is loaded by name through the context class loader and needs a
					// public no-argument constructor; any failure is rethrown unchecked.
					analyzer = (Analyzer) Thread.currentThread()
							.getContextClassLoader().loadClass(
									indexConfig.analyzer).newInstance();
				} catch (Throwable e) {
					throw new RuntimeException("can not load Analyzer:"
							+ indexConfig.analyzer, e);
				}
			}
			IndexWriterConfig iwc=new IndexWriterConfig(Version.LUCENE_33, analyzer);
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			indexWriter = new IndexWriter(directory,iwc);
			// Committing at once writes a commit point into a brand-new directory, which the
			// IndexSearcher opened next needs in order to find an index.
			indexWriter.commit();
			indexSearcher = new IndexSearcher(directory);
			isClosed.getAndSet(false);
		} finally{
			writeLock.unlock();
		}
	}

	public void close() throws CorruptIndexException, IOException {
		writeLock.lock();
		try{
			// The compare-and-set lets only the first caller after an open release the resources,
			// so a repeated close does nothing.
			if(isClosed.compareAndSet(false, true)){
				if(indexLock!=null){
					indexLock.release();
				}
				if(lockedFileChannel!=null){
					lockedFileChannel.close();
				}
				if (indexWriter != null) {
					indexWriter.commit();
					indexWriter.close();
				}
				if (indexSearcher != null) {
					// The searcher was built from a directory, so the reader it opened is closed
					// as well.
					indexSearcher.getIndexReader().close();
					indexSearcher.close();
				}
				isClosed.getAndSet(true);
			}
		}finally{
			writeLock.unlock();
		}
	}

	
	
	
	
	/**
	 * Values are matched to mappings by position, so fields must not be longer than the mapping
	 * list. Each value is added under its mapping's store and index modes; indexed values are also
	 * appended to the catch-all text, and sortable fields get a "<target>_sort" copy that is
	 * untokenised and stored.
	 */
	@Override
	public void insert(Object[] fields) throws ConvertException,
			CorruptIndexException, IOException {
		Document doc = new Document();
		StringBuilder all=new StringBuilder();
		// This leading word puts the term "null" in every document, which buildAllAndQuery relies
		// on for null input.
		all.append("null ");
		for (int i = 0; i < fields.length; i++) {
			FieldMapping fm = indexConfig.fieldMappingList.get(i);
			Object of = fields[i];
			String val = fm.getString(of);
			doc.add(new Field(fm.getTarget(), val, getLNStore(fm.store),
					getLNIndex(fm.index)));
			if(getLNIndex(fm.index)!=Field.Index.NO){
				all.append(val).append(" ");
			}
			if (getLNSortType(fm.sortType) > 0) {
				// Sort keys are cut to maxSortLength characters; with a limit of 4, "abcdefg" is
				// stored as "abcd", so values that share that prefix sort as equal.
				if (val.length() > fm.maxSortLength) {
					val = val.substring(0, fm.maxSortLength);
				}
				doc.add(new Field(fm.getTarget()
						+ "_sort", val,
						Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));
			}
		}
		doc.add(new Field(
				ALL_CONTENT_FIELD_MAPPING.getTarget(),
				all.toString(),
				Field.Store.YES,
				Field.Index.ANALYZED));
		// The new document stays invisible to queries until commit() reopens the searcher.
		indexWriter.addDocument(doc);
	}

	private void reOpenIndexSearcher() throws IOException {
		// Replaces the searcher so it sees the latest commit; callers hold the write lock so no
		// search is using the old searcher.
		indexSearcher.close();
		indexSearcher = new IndexSearcher(directory);
	}

	@Override
	public void delete(EntityQuery query) throws IOException {
		Query lq = convertQuery(null, query);
		indexWriter.deleteDocuments(lq);
	}

	public void delete(Object id) throws ConvertException, IOException,
			ParseException {
		// The first mapping is treated as the id. The term must equal the converted id exactly, so
		// it only matches when the id field is indexed without tokenising.
		FieldMapping idMapping = indexConfig.fieldMappingList.get(0);
		indexWriter.deleteDocuments(new TermQuery(new Term(idMapping.getTarget(),idMapping.getString(id))));
	}

	@Override
	public void delete(List<? extends Object> ids) throws IOException,
			ConvertException {
		FieldMapping idMapping = indexConfig.fieldMappingList.get(0);
		for(Object id:ids){
			indexWriter.deleteDocuments(new TermQuery(new Term(idMapping.getTarget(),idMapping.getString(id))));
		}
	}
	@Override
	public void optimize() throws CorruptIndexException, IOException {
		indexWriter.optimize();
	}

	@Override
	public void update(Object[] newFields) throws ConvertException, IOException {
		try {
			// The delete is buffered before the add, and Lucene applies a delete only to documents
			// added before it, so the newly inserted row survives.
			delete(newFields[0]);
		} catch (ParseException e) {
			throw new IOException(e);
		}
		insert(newFields);
	}

	public void update(List<Object[]> newObjs) throws ConvertException,
			IOException, ParseException {
		for (Object[] nf : newObjs) {
			delete(nf[0]);
			insert(nf);
		}
	}
	
	
	

	@Override
	public List<String[]> queryString(EntityQuery query,
			Collection<SortFieldInfo> sortFields, List<String> returnFields, int numPerPage, int curPage)
			throws IOException {
		readLock.lock();
		try{
			if (returnFields == null) {
				returnFields = allDisplayFields;
			}
			
			ArrayList<String[]> rt = new ArrayList<String[]>();
			try {
				Query lq = convertQuery(null, query);
				// Pages are counted from zero: with numPerPage 10 and curPage 2 the top 30 hits
				// are fetched and hits 20 to 29 are returned.
				int start = numPerPage * curPage;
				int end=numPerPage*(curPage + 1);
				TopDocs tds = null;
				if(sortFields!=null && !sortFields.isEmpty()){
					SortField sfs[] = new SortField[sortFields.size()];
					int i = 0;
					for (SortFieldInfo sfi : sortFields) {
						// Sorting uses the mapping only to check sortability; the Lucene sort runs
						// on the "<field>_sort" copy made by insert, and descending order is
						// requested when isASC is false.
						FieldMapping fm = indexConfig.getFieldMapping(sfi
								.getField());
						if (fm == null)
							throw new RuntimeException("can not find field "
									+ sfi.getField() + " in indexconfig");
						if (getLNSortType(fm.sortType) == -1)
							throw new RuntimeException("field "
									+ sfi.getField() + " can not be sorted");
	
						sfs[i++] = new SortField(sfi
								.getField()
								+ "_sort",
								getLNSortType(fm.sortType), !sfi.isASC());
					}
					tds=indexSearcher.search(lq,null,numPerPage * (curPage + 1), new Sort(sfs));
				}else{
					tds=indexSearcher.search(lq,null,numPerPage * (curPage + 1));
				}
				// Clamping to totalHits keeps the loop inside scoreDocs; with 25 hits, page 2 of
				// 10 returns 5 rows, and a page past the end returns an empty list.
				if (end > tds.totalHits)
					end = tds.totalHits;
				for (int i = start; i < end; i++) {
					Document doc = indexSearcher.doc(tds.scoreDocs[i].doc);
					String[] fds = new String[returnFields.size()];
					for (int fi = 0; fi < fds.length; fi++) {
						FieldMapping fm = indexConfig.getFieldMapping(returnFields.get(fi));
						String s=doc.get(fm.getTarget());
						// The stored marker "_null" is returned as null rather than as text.
						if(!"_null".equals(s)){
							fds[fi] = s;
						}
						
					}
					rt.add(fds);
				}
				return rt;
			} catch (final Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		}finally{
			readLock.unlock();
		}
	}
	
	
	/**
	 * Same paging and sorting as queryString, but each stored string is turned back into a typed
	 * value by its field mapping.
	 */
	@Override
	public List<Object[]> query(EntityQuery query,
			Collection<SortFieldInfo> sortFields, List<String> returnFields, int numPerPage, int curPage)
			throws IOException {
		readLock.lock();
		try{
			if (returnFields == null) {
				returnFields = allDisplayFields;
			}
			
			ArrayList<Object[]> rt = new ArrayList<Object[]>();
			try {
				Query lq = convertQuery(null, query);
				int start = numPerPage * curPage;
				int end=numPerPage*(curPage + 1);
				TopDocs tds = null;
				if(sortFields!=null && !sortFields.isEmpty()){
					SortField sfs[] = new SortField[sortFields.size()];
					int i = 0;
					for (SortFieldInfo sfi : sortFields) {
						FieldMapping fm = indexConfig.getFieldMapping(sfi
								.getField());
						if (fm == null)
							throw new RuntimeException("can not find field "
									+ sfi.getField() + " in indexconfig");
						if (getLNSortType(fm.sortType) == -1)
							throw new RuntimeException("field "
									+ sfi.getField() + " can not be sorted");
	
						sfs[i++] = new SortField(sfi
								.getField()
								+ "_sort",
								getLNSortType(fm.sortType), !sfi.isASC());
					}
					tds=indexSearcher.search(lq,null,numPerPage * (curPage + 1), new Sort(sfs));
				}else{
					tds=indexSearcher.search(lq,null,numPerPage * (curPage + 1));
				}
				if (end > tds.totalHits)
					end = tds.totalHits;
				for (int i = start; i < end; i++) {
					Document doc = indexSearcher.doc(tds.scoreDocs[i].doc);
					Object[] fds = new Object[returnFields.size()];
					for (int fi = 0; fi < fds.length; fi++) {
						FieldMapping fm = indexConfig.getFieldMapping(returnFields.get(fi));
						fds[fi] = fm.convertToObject(doc.get(fm.getTarget()));
					}
					rt.add(fds);
				}
				return rt;
			} catch (final Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		}finally{
			readLock.unlock();
		}
		
	}

	public List<Object[]> query(EntityQuery query, int numPerPage, int curPage)
			throws ConvertException, IOException, ParseException {
		return query(query, null, null, numPerPage, curPage);
	}

	@Override
	public List<Object[]> query(EntityQuery query,
			Collection<SortFieldInfo> sortFields, int numPerPage, int curPage)
			throws IOException {
		return query(query, sortFields, null, numPerPage, curPage);
	}
	
	
	@Override
	public List<String[]> queryString(EntityQuery query,
			List<String> returnFields, int numPerPage, int curPage)
			throws IOException {
		return queryString(query, null, returnFields, numPerPage, curPage);
	}

	@Override
	public List<String[]> queryString(EntityQuery query,
			Collection<SortFieldInfo> sortFields, int numPerPage, int curPage)
			throws IOException {
		return queryString(query, sortFields, null, numPerPage, curPage);
	}
	
	

	@Override
	public long queryCount(EntityQuery query) throws IOException {
		readLock.lock();
		try{
			Query lq = convertQuery(null, query);
			// A match-all query is answered from the reader's live document count (deleted
			// documents excluded) without running a search.
			if(lq instanceof MatchAllDocsQuery)
				return indexSearcher.getIndexReader().numDocs();
			TotalHitCountCollector c=new TotalHitCountCollector();
			indexSearcher.search(lq, c);
			return c.getTotalHits();
		}finally{
			readLock.unlock();
		}
		
	}
	@Override
	public List<Object[]> query(EntityQuery query, List<String> returnFields,
			int numPerPage, int curPage) throws IOException {
		return query(query, null, returnFields, numPerPage, curPage);
		
	}
	/**
	 * Takes the write lock because the searcher is closed and replaced, so no search can be
	 * running on it at that time.
	 */
	@Override
	public void commit() throws CorruptIndexException, IOException {
		writeLock.lock();
		try{
			indexWriter.commit();
			reOpenIndexSearcher();
		}finally{
			writeLock.unlock();
		}
		
	}

	/**
	 * A null sub-query, which comes from a value that analyses to no tokens, is left out and so
	 * does not restrict the result.
	 */
	protected Query addEntityQuery(BooleanQuery q, BooleanClause.Occur occur, EntityQuery parent, EntityQuery qt)
			throws IOException {
		Query cq = convertQuery(parent, qt);
		if (cq != null)
			q.add(cq, occur);
		return q;
	}

	// logic types: -3 not, -2 or, -1 and; basic types: 1 match, 2/3 start/end with, 4..7 range comparisons
	public Query convertQuery(EntityQuery parent, EntityQuery qt) throws IOException {
		EntityQuery left = qt.getLeft();
		EntityQuery right = qt.getRight();
		BooleanQuery q = null;
		// NOT is accepted only as a direct child of AND, where it becomes a MUST_NOT clause
		// holding its right operand; a NOT at the root or under OR is rejected.
		switch (qt.getLogicType()) {

		case EntityQuery.NOT:
			if (parent == null)
				throw new IOException(
						"Lucene can not support single not expression");
			if (parent.getLogicType() == EntityQuery.OR) {
				throw new IOException(
						"Lucene can not support \"or  not\" expression");
			}
			return convertQuery(qt, right);
		case EntityQuery.OR:

			q = new BooleanQuery();
			addEntityQuery(q, BooleanClause.Occur.SHOULD, qt, left);
			addEntityQuery(q, BooleanClause.Occur.SHOULD, qt, right);
			return q;

		case EntityQuery.AND:

			q = new BooleanQuery();
			if (left.getLogicType() == EntityQuery.NOT)
				addEntityQuery(q, BooleanClause.Occur.MUST_NOT, qt, left);
			else
				addEntityQuery(q, BooleanClause.Occur.MUST, qt, left);
			if (right.getLogicType() == EntityQuery.NOT)
				addEntityQuery(q, BooleanClause.Occur.MUST_NOT, qt, right);
			else
				addEntityQuery(q, BooleanClause.Occur.MUST, qt, right);
			return q;

		default:
			String field = qt.getField();
			FieldMapping fm = indexConfig.getFieldMapping(field);
			// The catch-all field has no entry in the config, so its fixed mapping is used
			// instead.
			if(field.equals(ALL_CONTENT)){
				fm=ALL_CONTENT_FIELD_MAPPING;
			}
			String val;
			try {
				val = fm.getString(qt.getValue());
			} catch (final ConvertException e1) {
				throw new IOException(e1.getMessage(), e1);
			}
			TokenStream ts = analyzer.tokenStream(field, new StringReader(val));
			List<String> items = null;

			// Tokens are collected only for analysed fields; items stays null for untokenised
			// fields, and that choice decides below between a single-term query and a phrase
			// query.
			if (getLNIndex(fm.index) == Field.Index.ANALYZED) {
				items = new ArrayList<String>();
				CharTermAttribute termAtt = ts.getAttribute(CharTermAttribute.class);
				while (ts.incrementToken()) {
						items.add(termAtt.toString());
				}
			}
			
			int type = qt.getBasicType();
			switch (type) {
			case EntityQuery.EXACT:
				if(items==null){
					return new TermQuery(new Term(field, val));
				} else {
					// An empty token list, such as text made only of stop words, yields no query.
					if (items.isEmpty())
						return null;
					else {
						PhraseQuery phraseQuery = new PhraseQuery();
						// The slop equals the token count, so the words may sit a little apart or
						// out of order; "big red car" gives three terms with slop 3.
						phraseQuery.setSlop(items.size());
						for (String it : items)
							phraseQuery.add(new Term(field, it));
						return phraseQuery;
					}
				}
			
			case EntityQuery.PREFIX_LIKE:
			case EntityQuery.LIKE:
				if (items==null) {
					return new PrefixQuery(new Term(field, val));
				}else if (items.isEmpty()) {
					return null;
				}else{
					// All tokens except the last must match as given, and the last token is
					// treated as a prefix; "red ca" becomes red followed by any indexed term
					// starting with "ca".
					MultiPhraseQuery multiPhraseQuery = new MultiPhraseQuery();
					multiPhraseQuery.setSlop(items.size());
					int beforeLast = items.size() - 1;
					for (int i = 0; i < beforeLast; i++) {
						multiPhraseQuery
								.add(new Term(field, items.get(i)));
					}
					Term[] lastExpandTerm = expand(field, items.get(items.size() - 1));
					if (lastExpandTerm.length > 0) {
						multiPhraseQuery.add(lastExpandTerm);
						return multiPhraseQuery;
					} else {
						// When no indexed term starts with the last token, the earlier tokens are
						// dropped and only the last token is searched as a whole term.
						return new TermQuery(new Term(field, items.get(items.size() - 1)));
					}
				}
			case EntityQuery.GREATER:
				// Range bounds come from the mapping's min and max values, with only the user's
				// bound made exclusive for strict comparisons; the terms are compared as strings
				// in lexicographic order.
				return new TermRangeQuery(field, val, fm.getMaxValue(), false,
						true);
			case EntityQuery.LESSER:
				return new TermRangeQuery(field, fm.getMinValue(), val, true,
						false);
			case EntityQuery.GREATER_OR_EQUAL:
				return new TermRangeQuery(field, val, fm.getMaxValue(), true,
						true);
			case EntityQuery.LESSER_OR_EQUAL:
				return new TermRangeQuery(field, fm.getMinValue(), val, true,
						true);

			default:
				throw new IOException("can not support basic typpe " + type);
			}
		}

	}
	/**
	 * Lists the indexed terms that begin with prefix, read from the current searcher's reader, so
	 * terms not yet committed are not found. The enumeration starts at the first term at or after
	 * (field, prefix) and stops at the first term whose text does not start with prefix.
	 */
	@SuppressWarnings("deprecation")
	public Term[] expand(String field, String prefix) throws IOException {
		ArrayList<Term> terms = new ArrayList<Term>();
		TermEnum t = indexSearcher.getIndexReader().terms(
				new Term(field, prefix));
		if (t == null || t.term() == null) {
			return new Term[0];
		}
		String text = t.term().text();
		if (text.startsWith(prefix)) {
			terms.add(t.term());
		}

		while (t.next() && t.term().text().startsWith(prefix)) {
			terms.add(t.term());
		}
		t.close();
		return terms.toArray(new Term[terms.size()]);
	}

	public void clear() throws CorruptIndexException, IOException {
		writeLock.lock();
		try{
			// close() commits this deleteAll before shutting down, and then every file in the
			// index directory, the service's lock file included, is removed one level deep. The
			// service stays closed afterwards, so open() is needed before further use.
			indexWriter.deleteAll();
			close();
			directory.close();
			if (indexConfig.luceneIndexLocation != null) {
				File dir=new File(indexConfig.luceneIndexLocation);
				File[] children=dir.listFiles();
				if(children!=null){
					for(File c:children){
						c.delete();
					}
				}
				
			}
		}finally{
			writeLock.unlock();
		}
		
	}

	public List<FieldMapping> getFieldMappingList() {
		return indexConfig.getFieldMappingList();
	}

	/**
	 * Uses the same exact-id term as delete(id) and asks only for the top hit, reading from the
	 * last opened searcher, so uncommitted inserts are not seen.
	 */
	public boolean exists(Object id) throws IOException {
		FieldMapping idMapping = indexConfig.fieldMappingList.get(0);
		TopDocs tops;
		try {
			tops = indexSearcher.search(new TermQuery(new Term(idMapping.getTarget(),idMapping.getString(id))),1);
			if(tops.totalHits>0){
				return true;
			}
			return false;
		} catch (ConvertException e) {
			throw new IOException(e.getMessage(),e);
		}
		
	}


}
