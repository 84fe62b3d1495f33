/*
 * Keeps a searchable copy of database rows in an in-memory Lucene index and serves inserts,
 * updates, deletes, counts and paged queries against it. The constructor opens a writer over a RAM
 * directory and can fill it by running the configured SQL; above 25000 rows the load is split into
 * pages that run on parallel threads. Records are Object arrays whose positions follow the
 * configured field mappings, and position 0 is the ID column that record updates and deletion by
 * ID match on. Reads go through one IndexReader that only moves forward when commit() reopens it,
 * so writes stay invisible to queries until a commit. EntityQuery trees are turned into Lucene
 * queries by convertQuery, and every document built here also carries a combined "_all_" field for
 * free-text search.
 */
package com.garvanix.common.ejb.ljmushup.imp;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.ejb.lucene.FieldMapping;
import com.garvanix.common.ejb.lucene.LuceneEntityConf;
import com.garvanix.common.ejb.manage.EntityCRUDException;
import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.ejb.manage.IEntityCRUDPrivateService;
import com.garvanix.common.ejb.manage.SortFieldInfo;
import com.garvanix.common.log.ILog;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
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
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

/**
 * 基于单个Lucene内存索引，支持CRUD及检索的小型检索引擎
 */
public class SimpleRamLuceneService {
	/**
	 * Name of the catch-all field: toLuceneDoc fills it with the text of every indexed column,
	 * separated by spaces, and buildAllAndQuery targets it.
	 */
	final public static String ALL_CONTENT = "_all_";
    /**
     * convertQuery uses this mapping whenever a query names the catch-all field. Its index
     * setting, not the way toLuceneDoc writes the field (stored and analyzed), decides whether
     * query values are split into terms.
     */
    final public static FieldMapping ALL_CONTENT_FIELD_MAPPING = new FieldMapping(ALL_CONTENT, ALL_CONTENT, null, "NO", "NO");

	/**
	 * Ordered mappings: a list position is the column position in records, in JDBC result sets and
	 * in fNameFMIndexMap, and position 0 is the ID.
	 */
	private List<FieldMapping> fms = null;
	/**
	 * Targets of all mappings in configured order; used as the default list of columns to return
	 * or refresh.
	 */
	private List<String> fullReturnList = new ArrayList<String>();
	/**
	 * rebuildIndex rewrites this field in place, collapsing its whitespace before loadData derives
	 * the count query from it.
	 */
	private String querySql = null;
	private DataSource ds = null;
	/**
	 * Opened and reopened only by commit(), so every searcher built from it sees the last
	 * committed state.
	 */
	private IndexReader reader = null;
	private IndexWriter writer = null;
	private Analyzer analyzer = null;
	/**
	 * Guards open() and close() through compareAndSet, so each runs only when the state actually
	 * flips.
	 */
	private AtomicBoolean isOpen = new AtomicBoolean(false);
	/**
	 * Consulted only by insert(); updates and deletes always wait for an explicit commit.
	 */
	private boolean autoCommit = false;
	/**
	 * Each instance gets its own RAM directory; loadFSToRam and dumpRamToFS move its files to and
	 * from disk.
	 */
	private Directory dir = new RAMDirectory();

	// 列名作key,与相对应ID，方便获得列信息
	private Map<String, FieldMapping> fNameFMMap = new HashMap<String, FieldMapping>();
	/**
	 * Lowercased target name to list position; containCols validates column names against its
	 * keys.
	 */
	private Map<String, Integer> fNameFMIndexMap = new HashMap<String, Integer>();
	final ILog log = LuceneJPAComponentHelper.log;

	/**
	 * Builds the analyzer and writer, then commits so that even an empty index has a commit point
	 * for the reader to open. The stop-word file is resolved under configRoot with backslashes
	 * turned into slashes. For example, root "conf\lucene" and file "stop.txt" give
	 * "conf/lucene/stop.txt". If the file is missing or not configured, an empty stop-word set is
	 * used, so no words are dropped.
	 */
	public void open() throws CorruptIndexException, LockObtainFailedException, IOException {
		if (isOpen.compareAndSet(false, true)) {
			if (stopWordFile != null && !stopWordFile.trim().equals("")) {
				String sfname = stopWordFile;
				sfname = sfname.replaceAll("\\\\", "/");
				// The configRoot field itself is normalized and given a trailing slash, so
				// repeated opens after rollback produce the same path.
				configRoot = configRoot.replaceAll("\\\\", "/");
				if (!configRoot.endsWith("/"))
					configRoot += "/";
				sfname = configRoot + sfname;
				File sf = new File(sfname);
				if (sf.exists())
					analyzer = new StandardAnalyzer(Version.LUCENE_33, sf);
				else
					analyzer = new StandardAnalyzer(Version.LUCENE_33, new HashSet<Object>(0));
			} else {
				analyzer = new StandardAnalyzer(Version.LUCENE_33, new HashSet<Object>(0));
			}
			IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_33, analyzer);
			// CREATE_OR_APPEND keeps the last committed content when rollback() reopens the writer
			// on the same directory.
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			writer = new IndexWriter(dir, iwc);
			commit();
		}
	}

	public boolean isOpen() {
		return isOpen.get();
	}

	/**
	 * Removes every document from the writer only; queries still see them until commit() reopens
	 * the reader.
	 */
	public void deleteAll() throws IOException {
		writer.deleteAll();
	}

	
	/**
	 * Commits pending changes before closing the writer; the reader field is left as it is.
	 */
	public void close() throws CorruptIndexException, IOException{
		if (isOpen.compareAndSet(true, false)) {
			if (writer!=null){
				writer.commit();
				writer.close();
			}
		}
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	/**
	 * Flush all changes to an index, but don't commit the index until {@link #commit()} is called.
	 * 
	 * @throws CorruptIndexException
	 * @throws IOException
	 */
	public void prepareCommit() throws CorruptIndexException, IOException {
		writer.prepareCommit();
	}

	/**
	 * Readers in this Lucene line are point-in-time, so after the writer commits the reader is
	 * reopened. reopen() returns the same instance when nothing changed, and the field is replaced
	 * only when a newer reader comes back.
	 */
	public void commit() throws CorruptIndexException, IOException {
		writer.commit();
		if (reader == null) {
			reader = IndexReader.open(dir, true);
		} else {
			IndexReader newR = reader.reopen();
			if (reader != newR) {
				reader = newR;
			}
		}
	}

	/**
	 * Discards everything since the last commit. Clearing isOpen lets open() pass its guard and
	 * build a fresh analyzer and writer, and the commit inside open() reopens the reader.
	 */
	public void rollback() throws IOException{
		writer.rollback();
		// Lucene's rollback closes the writer: open a new one on the last commit
		isOpen.set(false);
		open();
	}
	
	public void optimize() throws CorruptIndexException, IOException{
		writer.optimize();
	}
	

    private String configRoot = "";	
    private String stopWordFile = "";
	/**
	 * Calls open() before rebuilding, because loading rows needs the writer. Exceptions from
	 * opening and from rebuilding are printed and swallowed, so construction succeeds even when
	 * the index could not be opened or filled.
	 */
	public SimpleRamLuceneService(LuceneEntityConf lucneEntityConf, DataSource ds, boolean buildIndex) {
		this.fms = lucneEntityConf.getFields();
		this.querySql = lucneEntityConf.getQuerySql();
		this.ds = ds;
		this.stopWordFile=lucneEntityConf.getStopWordFile();
		this.configRoot = lucneEntityConf.getConfigRoot();
		
		try {
			open();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		int colCount = fms.size();
		for (int i = 0; i < colCount; i++) {
			FieldMapping fm = fms.get(i);
			// Keys are lowercased so column lookups elsewhere ignore case, while fullReturnList
			// keeps the configured spelling that Lucene field names use.
			this.fNameFMMap.put(fm.target.toLowerCase(), fm);
			this.fNameFMIndexMap.put(fm.target.toLowerCase(), i);
			this.fullReturnList.add(fm.getTarget());
		}
		if (buildIndex) {
			try {
				rebuildIndex();
				// rebuildIndex does not commit on its own; this commit makes the loaded rows
				// visible to queries.
				commit();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Requires exactly one value per mapping. The document is added without looking for an
	 * existing one with the same ID; deleteById later refuses an ID that is found more than once.
	 */
	public void insert(Object[] record) throws EntityCRUDException {
        if (record != null && record.length == fms.size()) {
            Document doc = toLuceneDoc(record);
            try {
                writer.addDocument(doc);
                if (autoCommit) commit();
            } catch (Throwable e) {
                e.printStackTrace();
                throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,e.getMessage());
            }
        } else {
            throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "空记录或非法的列数");
        }
    }
    
    /**
     * Builds one document per record. Each value becomes a field with its mapping's store and
     * index settings. Indexed values are also appended to the catch-all text. Sortable columns get
     * an extra "<target>_sort" field that is stored, not analyzed and has no norms. A
     * ConvertException on any column aborts the whole record.
     */
    private Document toLuceneDoc(Object[] record) throws EntityCRUDException {
        Document doc = new Document();
        int colCount = fms.size();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < colCount; i++) {
            FieldMapping fm = fms.get(i);
            try {
                String val = fm.getString(record[i]);
                Field.Store store = LNConfHelper.getLuceneStoreType(fm.store);
                Field.Index index = LNConfHelper.getLuceneIndexType(fm.index);
                int sort = LNConfHelper.getLuceneSortType(fm.sortType);
                doc.add(new Field(fm.getTarget(),
                        val,
                        store,
                        index));
                // Columns configured with Index.NO stay out of the catch-all text as well.
                if (index != Field.Index.NO) {
                    all.append(val).append(" ");
                }
                if (sort > 0) {
                    // Sort keys are cut to maxSortLength characters; with a limit of 4, "abcdef"
                    // is stored in the sort field as "abcd".
                    if (val.length() > fm.maxSortLength) {
                        val = val.substring(0, fm.maxSortLength);
                    }
                    doc.add(new Field(fm.getTarget() + "_sort",
                            val,
                            Field.Store.YES,
                            Field.Index.NOT_ANALYZED_NO_NORMS));
                }
            } catch (ConvertException e) {
                e.printStackTrace();
                throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,e.getMessage());
            }
        }
        doc.add(new Field(ALL_CONTENT_FIELD_MAPPING.getTarget(), all.toString(), Field.Store.YES, Field.Index.ANALYZED));
        return doc;
    }
    
	/**
	 * Replaces documents by ID: updateDocument deletes every document whose first-mapping field
	 * holds the converted ID term, then adds the rebuilt record. The term is the unanalyzed
	 * string, so it only matches when the ID field was indexed as that exact term. Nothing is
	 * committed here.
	 */
	public void update(Object[] record) throws EntityCRUDException{
		if (record!=null && record.length==fms.size()){
		FieldMapping fm=fms.get(0);
		try {
			String val=fm.getString(record[0]);
			Term idTerm=new Term(fm.target,val);
			writer.updateDocument(idTerm, toLuceneDoc(record));
		} catch (Throwable e) {
			e.printStackTrace();
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,e.getMessage());
		} 
		}else{
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,"空记录或非法的列数");
		}
	}	
    
    /**
     * Finds the matching documents (all columns, one page from row 0), overwrites the named
     * columns by position and rewrites each row through update(record). Values pair with names by
     * order. For example, names ["Name","Age"] with values ["x",3] set the Name slot to "x" and
     * the Age slot to 3. Only committed documents are found, because the search goes through the
     * reader.
     */
    public void update(List<String> updateFields, Object[] updateValues, EntityQuery updateCondition) throws EntityCRUDException {
        List<Object[]> rst = this.query(updateCondition, null, fullReturnList, Integer.MAX_VALUE - 1, 0);
        if (rst == null || rst.size() == 0) return;
        for (Object[] row : rst) {
            int j = 0;
            for (String fN : updateFields) {
                Integer fI = fNameFMIndexMap.get(fN.toLowerCase());
                if (fI != null && fI >= 0) {
                    // Column 0 is the ID that update(record) matches on, so changing it would
                    // target a different document.
                    if (fI == 0) throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "第一列为ID列,不能更新第一列");
                    row[fI] = updateValues[j];
                    this.update(row);
                    j++;
                } else {
                    throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "需更新的列中包含未知列名");
                }
            }
        }
    }



    /**
     * Re-reads selected columns of the rows matching query from the CRUD service and pushes them
     * into the index, then commits. The column list is first arranged so the ID comes first: a
     * missing ID is prepended, and an ID found later is swapped with the first entry. For example,
     * ["name","id","age"] becomes ["id","name","age"].
     */
    public void refreshLuceneRamIndex(Class<?> clz, List<String> updateFields, EntityQuery query, IEntityCRUDPrivateService crud) throws EntityCRUDException {
        if (updateFields == null || updateFields.size() == 0) {
            updateFields = new ArrayList<String>();
            updateFields.addAll(fullReturnList);
        }
        FieldMapping idfm = fms.get(0);
        String idColName = idfm.getTarget();
        int idPos = updateFields.indexOf(idColName);
        if (idPos < 0) {
            List<String> tempList = new ArrayList<String>(updateFields.size() + 1);
            tempList.add(idColName);
            // Inserting at position 1 of a one-element list appends, so the new list is the ID
            // followed by the requested names.
            tempList.addAll(1, updateFields);
            updateFields = tempList;
        }
        if(idPos>0){
        	String tmp=updateFields.get(idPos);
        	updateFields.set(idPos, updateFields.get(0));
        	updateFields.set(0, tmp);
        }
        containCols(updateFields);
        // A page size of Integer.MAX_VALUE at page 0 asks for every matching row in one call.
        List<Object[]> dataInDb=crud.query(clz, query, null, updateFields, Integer.MAX_VALUE, 0);
        List<String> updateFieldsForInsert = updateFields;
        // A view without the ID; it lines up with the row values copied from position 1 onward
        // below.
        List<String> updateFieldsForUpdate = updateFields.subList(1, updateFields.size());
        boolean insertIfAbs = false;
        // When the list has as many names as there are mappings, each fetched row is passed whole
        // to update(record), which reads it in mapping order.
        if (updateFieldsForInsert.size() == fms.size()) insertIfAbs = true;
        
        int updataCount = dataInDb.size();
        for (int i = 0; i < updataCount; i++) {
            Object[] row = dataInDb.get(i);
            if (insertIfAbs) {
                this.update(row);
            } else {
                // Partial refresh: locates the indexed document by an exact query on its ID, then
                // overwrites only the fetched columns.
                EntityQuery idQ = EntityQuery.createExactQuery(idColName, row[0]);
                Object[] updateValues = new Object[row.length - 1];
                System.arraycopy(row, 1, updateValues, 0, updateValues.length);
                this.update(updateFieldsForUpdate, updateValues, idQ);
            }

        }
        try {
            this.commit();
        } catch (Throwable e) {
           e.printStackTrace();
           throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,"Lucene索引不能提交更新，"+e.getMessage());
        }
    }

    /**
     * A null query converts to MatchAllDocsQuery, so it deletes every document; the deletion takes
     * effect for readers at the next commit.
     */
    public void delete(EntityQuery query) throws EntityCRUDException {

        try {
            writer.deleteDocuments(convertQuery(null, query));

        } catch (Throwable e) {
            e.printStackTrace();
            throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e.getMessage());
        }
    }

    /**
     * onlyOne decides the case: an absent ID (-1) is a no-op, a single hit (0) is deleted, and
     * several hits (1) raise an error. That error is caught below and wrapped again with the same
     * message.
     */
    public void deleteById(Object id) throws EntityCRUDException {
        try {
            FieldMapping fm = fms.get(0);
            String val=fm.getString(id);
            Term idTerm = new Term(fm.target,val);
            int idHitStatus = onlyOne(idTerm);
            if (idHitStatus == 1) {
                throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,"Lucene索引中包含多个Id为"+val+"的记录，无法更新");
            }
            if (idHitStatus == 0) {
                writer.deleteDocuments(idTerm);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e.getMessage());
        }
    }

    public long queryCount(EntityQuery query) throws EntityCRUDException {
		try {
			Query lq = convertQuery(null, query);
			if (lq instanceof MatchAllDocsQuery) {
				// A match-all query is answered from the reader's live document count instead of
				// running a search.
				return reader.numDocs();
			} else {
				TotalHitCountCollector c = new TotalHitCountCollector();
				IndexSearcher searcher = getIndexSearcher();
				searcher.search(lq, c);
				return c.getTotalHits();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e.getMessage());
		}
	}


    /**
     * Splits the input on whitespace and ANDs an exact catch-all query for each token; inputs[0]
     * seeds the chain and the loop then adds every token. A null input yields an exact query for
     * the literal text "null".
     */
    public static EntityQuery buildAllAndQuery(String inputText) {
        EntityQuery q = null;
        if (inputText != null) {
            String[] inputs = inputText.split("\\s+");
            q = EntityQuery.createExactQuery(ALL_CONTENT, inputs[0]);
            for (int i = 0; i < inputs.length; i++) {
                q = EntityQuery.createAndQuery(q, EntityQuery.createExactQuery(ALL_CONTENT, inputs[i]));
            }
            return q;
        }
        q = EntityQuery.createExactQuery(ALL_CONTENT, "null");
        return q;
    }

    /**
     * Same paging and sorting as query(), but returns the stored strings unconverted. Pages are
     * zero-based: numPerPage 10 and curPage 2 make the searcher collect the top 30 hits and return
     * hits 20 to 29. When fewer hits exist, the end is clipped to totalHits.
     */
    public List<String[]> queryString(EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> returnFields,
                               int numPerPage, int curPage) throws EntityCRUDException {
        List<String[]> rst = new ArrayList<String[]>();
        if (returnFields == null || returnFields.size() > fms.size()) {
            throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "返回列为空或返回的列数大于LUCENE索引中的列数");
        }
        containCols(returnFields);
        IndexSearcher searcher = this.getIndexSearcher();
        try {
            Query q = convertQuery(null, query);

            TopDocs tds = null;
            int pStart = numPerPage * curPage;
            int pEnd = pStart + numPerPage;

            if (sortFields == null || sortFields.size() == 0) {
                tds = searcher.search(q, null, pEnd);
            } else {
                int sortCount = sortFields.size();
                SortField[] sfs = new SortField[sortCount];
                int i = 0;
                for (SortFieldInfo sfInfo : sortFields) {
                    String fn = sfInfo.getField();
                    FieldMapping fm = fNameFMMap.get(fn.toLowerCase());
                    if (fm == null) {
                        // A sort column that is not a known mapping falls back to relevance score
                        // instead of failing.
                        sfs[i++] = SortField.FIELD_SCORE;
                        continue;
                    }
                    int sortType = LNConfHelper.getLuceneSortType(fm.sortType);
                    if (sortType == -1) {
                        sfs[i++] = SortField.FIELD_SCORE;
                        continue;
                    }
                    // Sorts on the companion "_sort" field written by toLuceneDoc; reverse is set
                    // when the caller asks for descending order.
                    sfs[i] = new SortField(fn + "_sort", sortType, !sfInfo.isASC());
                    i++;
                }
               
                Sort fs = new Sort(sfs);
                tds = searcher.search(q, null, pEnd, fs);
            }

            if (pEnd > tds.totalHits) {
                pEnd = tds.totalHits;
            }
            Document d;
            for (int i = pStart; i < pEnd; i++) {
                d = searcher.doc(tds.scoreDocs[i].doc);
                String[] aRecord = new String[returnFields.size()];
                int j = 0;
                for (String field : returnFields) {
                   String s=d.get(field);
                   // A stored value of "_null" is returned as Java null rather than as that text.
                   if(!"_null".equals(s)){
                	   aRecord[j]=s;
                   }
                    j++;
                }
                rst.add(aRecord);
            }
            return rst;
        } catch (Throwable e) {
            e.printStackTrace();
            throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e.getMessage());
        }
    }


    /**
     * Throws on a null name or on any name that matches no mapping target, comparing in lowercase;
     * duplicates are allowed and the list is not modified.
     */
    private  void containCols(List<String> returnFields) throws EntityCRUDException {
        List<String> tempReturnField = new ArrayList<String>();
        for (int i=0;i<returnFields.size();i++) {
            String oldFieldName=returnFields.get(i);
            if(oldFieldName==null)   throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "返回的列中包含空列名");
            tempReturnField.add(oldFieldName.toLowerCase());
        }
        HashSet<String> returnFieldSet = new HashSet<String>(tempReturnField);
        HashSet<String> fmFieldSet = new HashSet<String>(fNameFMIndexMap.keySet());
        if (!fmFieldSet.containsAll(returnFieldSet)) {
            throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "返回的列中包含未知列名");
        }
    }


    /**
     * Runs the converted query with the same zero-based paging and the same score fallback for
     * unknown or unsortable sort columns as queryString. Each requested stored field is turned
     * back into a typed value by its mapping's convertToObject. Results come from the last
     * committed reader state.
     */
    public List<Object[]> query(EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> returnFields,
                                int numPerPage, int curPage) throws EntityCRUDException {
        List<Object[]> rst = new ArrayList<Object[]>();
        if (returnFields == null || returnFields.size() > fms.size()) {
            throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "返回列为空或返回的列数大于LUCENE索引中的列数");
        }
        containCols(returnFields);
        IndexSearcher searcher = this.getIndexSearcher();
        try {
            Query q = convertQuery(null, query);

            TopDocs tds = null;
            int pStart = numPerPage * curPage;
            int pEnd = pStart + numPerPage;

            if (sortFields == null || sortFields.size() == 0) {
                tds = searcher.search(q, null, pEnd);
            } else {
                int sortCount = sortFields.size();
                SortField[] sfs = new SortField[sortCount];
                int i = 0;
                for (SortFieldInfo sfInfo : sortFields) {
                    String fn = sfInfo.getField();
                    FieldMapping fm = fNameFMMap.get(fn.toLowerCase());
                    if (fm == null) {
                        sfs[i++] = SortField.FIELD_SCORE;
                        continue;
                    }
                    int sortType = LNConfHelper.getLuceneSortType(fm.sortType);
                    if (sortType == -1) {
                        sfs[i++] = SortField.FIELD_SCORE;
                        continue;
                    }
                    sfs[i] = new SortField(fn + "_sort", sortType, !sfInfo.isASC());
                    i++;
                }
                Sort fs = new Sort(sfs);
                tds = searcher.search(q, null, pEnd, fs);
            }

            if (pEnd > tds.totalHits) {
                pEnd = tds.totalHits;
            }
            Document d;
            for (int i = pStart; i < pEnd; i++) {
                d = searcher.doc(tds.scoreDocs[i].doc);
                Object[] aRecord = new Object[returnFields.size()];
                int j = 0;
                for (String field : returnFields) {
                    FieldMapping fm = fNameFMMap.get(field.toLowerCase());
                    aRecord[j] = fm.convertToObject(d.get(field));
                    j++;
                }
                rst.add(aRecord);
            }
            return rst;
        } catch (Throwable e) {
            e.printStackTrace();
            throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e.getMessage());
        }
    }

    /**
     * When the index is open, it is emptied and committed first, so the reader stops seeing old
     * rows before reloading. The reload does not commit; the caller must do that.
     */
    public void rebuildIndex() throws EntityCRUDException {
        if (this.isOpen()) {
            try {
                this.deleteAll();
                this.commit();
            } catch (IOException e) {
                e.printStackTrace();
                throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e.getMessage());
            }

        }

        Connection conn = null;
        try {
            conn = ds.getConnection();
            // Java regex "." does not match line breaks, so newlines and space runs are collapsed
            // here; this lets the patterns in loadData span the whole column list.
            querySql = querySql.replaceAll(",\\s+", ",").replaceAll("\\s+", " ");

            long start = System.currentTimeMillis();
			this.loadData(conn);
			log.info("[rebuildIndex cost : " + (System.currentTimeMillis() - start) + "]" + "load data from: " + querySql);

		} catch (SQLException e) {
			e.printStackTrace();
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e.getMessage());
		} catch (EntityCRUDException e) {
			e.printStackTrace();
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e.getMessage());
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
    /**
     * Rows per page when loading; results above this size are split across threads.
     */
    private static int RS_MAX_PER_PAGE_NUM=25000;
	/**
	 * Derives a count query by text rewriting. For example, "select id,name from t" first becomes
	 * "select id from t", then "select count( id ) from  t". The greedy ",.*from" runs to the last
	 * "from". A zero count returns without loading. A result above the page size is split into
	 * ranges, one thread per range: 60000 rows give [0,25000), [25000,50000) and [50000,60000).
	 */
	private void loadData(Connection conn) throws SQLException, EntityCRUDException {
		int count = 0;
		String countSql = querySql.toLowerCase().replaceAll(",.*from", " from");
		countSql = countSql.replaceAll("select", "select count(").replaceAll("from", ") from ");
		Statement stmt = conn.createStatement();
		if (stmt.execute(countSql)) {
			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				count = rs.getInt(1);
			}
		}
		stmt.close();
		if (count == 0) {
			log.info("[load data count " + count + "]" + querySql.replaceAll(".*from", " from "));
			return;
		}
        List<Future<Integer>> fs = new ArrayList<Future<Integer>>();
		if(count>RS_MAX_PER_PAGE_NUM){
			int times=count/RS_MAX_PER_PAGE_NUM;
			int timesmod=count%RS_MAX_PER_PAGE_NUM;
            int threadCount = timesmod > 0 ? times + 1 : times;
            ExecutorService execSrv = Executors.newFixedThreadPool(threadCount );
			int i=0;
            for (; i < times; i++) {
                int start = i * RS_MAX_PER_PAGE_NUM;
                fs.add(loadAPage(execSrv, start, start + RS_MAX_PER_PAGE_NUM));
            }
            if (timesmod > 0) {
                int start=i*RS_MAX_PER_PAGE_NUM;
                fs.add(loadAPage(execSrv, start, start+timesmod));	
            }
            // shutdown() only stops new submissions; the pages already queued keep running, and
            // the get() calls below wait for each one.
            execSrv.shutdown();
			int c=0;
            for (Future<Integer> f : fs) {
      			try {
      			// An interrupted page is printed and its count left out of the total, while a
      			// failed page aborts the load with an error.
      			c+=	f.get().intValue();
      			} catch (InterruptedException e) {
      				e.printStackTrace();
      			} catch (ExecutionException e) {
      				e.printStackTrace();
      				throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e.getMessage());
      			}
      		}	
      			log.info("[load data count " + c+ "]" + querySql.replaceAll(".*from", " from "));
		}else{
			// A result within one page is loaded on the caller's connection, with no extra
			// threads.
			loadAPage(conn,0,count);	
			log.info("[load data count " + count+ "]" + querySql.replaceAll(".*from", " from "));
		}
		
		
	}
	
	/**
	 * Each task takes its own connection from the data source and closes it in finally, so the
	 * pages never share a JDBC connection. The future yields the number of rows that page
	 * inserted.
	 */
	private Future<Integer> loadAPage(ExecutorService execSrv, final int start, final int end) throws SQLException, EntityCRUDException {
		final SimpleRamLuceneService t=this;
		return execSrv.submit(new Callable<Integer>() {
			public Integer call() throws Exception {
				Connection conn = ds.getConnection();	
				int c=0;
				try {
					c=t.loadAPage(conn, start,end);
				} finally {
					if (conn != null)
						conn.close();
				}
				return c;
			}
		});
	
	
	}
	/**
	 * Runs the full query with maxRows set to end, so the driver returns at most end rows, then
	 * scrolls to the page start and inserts rows until end or the last row. For start 25000 and
	 * end 50000, first() is row 1 and relative(25000) lands on row 25001. The loop then reads
	 * 25000 rows.
	 */
	private int loadAPage(Connection conn,int start, int end) throws SQLException, EntityCRUDException {
		PreparedStatement stmt = null;
		stmt = conn.prepareStatement(querySql,	ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		stmt.setMaxRows(end);
		// A timeout of 0 means the JDBC statement has no time limit.
		stmt.setQueryTimeout(0);
		conn.setAutoCommit(true);
		int total=0;
		if (stmt.execute()) {
			ResultSet rs = stmt.getResultSet();
			rs.first();
			int columCount = rs.getMetaData().getColumnCount();
			// check field/column names
			if (columCount != fms.size()) {
				throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "查询语句列数与LUCENE映射的列数不一致");
			}
			rs.relative(start);
			
			for (int k = start; k < end && !rs.isAfterLast(); k++) {
				Object[] os = new Object[columCount];
				for (int i = 0; i < columCount; i++) {
					int iRs = i + 1;
					String colName = rs.getMetaData().getColumnName(iRs);
					// Result columns must match the mappings' source names in order, ignoring
					// case; any mismatch aborts the page.
					if(!colName.equalsIgnoreCase(fms.get(i).src)){
						throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "查询语句列序与LUCENE映射的列序不一致(rsMeta:" + colName + ", config: " + fms.get(i).src);
					}
					Object o = rs.getObject(iRs);
					// Timestamps become plain java.util.Date values; every other value goes
					// through toJdbc.
					if (o instanceof Timestamp) {
						o = new Date(((Timestamp) o).getTime());
					} else {
						o = toJdbc(o);
					}
					os[i] = o;
				}
				// Goes through insert(), so autoCommit also applies to rows loaded here.
				insert(os);
				total++;
				rs.next();
			}
			stmt.close();
			log.info("[per page load "+RS_MAX_PER_PAGE_NUM+", ("+start+" ~ "+end+") ,actual load " + total+ "]" + querySql.replaceAll(".*from", " from "));
			return total;
		}
		stmt.close();
		log.info("[per page load "+RS_MAX_PER_PAGE_NUM+", ("+start+" ~ "+end+") ,actual load " + total+ "]" + querySql.replaceAll(".*from", " from "));
		return total;
	}
	/**
	 * Copies every file of the on-disk index into the RAM directory under the same names; nothing
	 * here reopens the reader or the writer.
	 */
	public void loadFSToRam(String path) throws IOException {
		FSDirectory src = new SimpleFSDirectory(new File(path));
		if (src != null) {
			for (String file : src.listAll()) {
				src.copy(dir, file, file);
			}
		}
	}

	/**
	 * Copies every file currently in the RAM directory to the target path under the same names.
	 */
	public void dumpRamToFS(String path) throws IOException {
		FSDirectory dest = new SimpleFSDirectory(new File(path));
		if (dest != null) {
			for (String file : dir.listAll()) {
				dir.copy(dest, file, file);
			}
		}
	}

	public DataSource getDataSource() {
		return ds;
	}

	/**
	 * Builds a new searcher over the current reader on each call, so it reflects the index as of
	 * the last commit.
	 */
	private IndexSearcher getIndexSearcher() {
		return new IndexSearcher(reader);
	}

    private int onlyOne(Term term) throws IOException {
        //-1 not exist ,0 only one, 1 more than one
        TermQuery tq = new TermQuery(term);
        // Only the hit count matters, so collecting three hits is enough to tell none, one or many
        // apart.
        TopDocs tds = this.getIndexSearcher().search(tq, 3);
        if (tds.totalHits == 0) return -1;
        if (tds.totalHits == 1) return 0;
        return 1;

    }
	/**
	 * Sub-queries that convert to null are left out, so for example a leaf whose value analyzes to
	 * no terms drops its clause instead of failing.
	 */
	private Query  addEntityQuery(BooleanQuery q,BooleanClause.Occur occur,EntityQuery parent,EntityQuery qt) throws IOException{
		Query cq=convertQuery(parent, qt);
		if(cq!=null)
			q.add(cq, occur);
		return q;
	}
    /**
     * Recursively maps an EntityQuery tree onto Lucene. OR becomes two SHOULD clauses. AND becomes
     * MUST clauses, and a NOT child becomes MUST_NOT. A NOT node converts its right child and is
     * allowed only under an AND, because its negation comes from that parent. With no query at
     * all, everything matches.
     */
    private Query convertQuery(EntityQuery parent, EntityQuery qt) throws IOException {
        if (parent == null && qt == null) {
            return new MatchAllDocsQuery();
        }
        EntityQuery left = qt.getLeft();
        EntityQuery right = qt.getRight();
        BooleanQuery q = new BooleanQuery();
        switch (qt.getLogicType()) {
            case EntityQuery.OR: // or
                addEntityQuery(q,BooleanClause.Occur.SHOULD,qt,left);
            	addEntityQuery(q,BooleanClause.Occur.SHOULD,qt,right);
                return q;
            case EntityQuery.AND: // and
            	if(left.getLogicType()==EntityQuery.NOT){
            		addEntityQuery(q,BooleanClause.Occur.MUST_NOT,qt,left);
            	}else
            	addEntityQuery(q,BooleanClause.Occur.MUST,qt,left);
            	if(right.getLogicType()==EntityQuery.NOT){
            		addEntityQuery(q,BooleanClause.Occur.MUST_NOT,qt,right);	
            	}else
            	addEntityQuery(q,BooleanClause.Occur.MUST,qt,right);
                return q;
            case EntityQuery.NOT: // not
                if (parent == null) {
                    throw new IOException("Lucene can not support single not expression");
                } else 
                if (parent.getLogicType() == EntityQuery.OR) {
                    throw new IOException("Lucene can not support \"or  not\" expression");
                } else {
                	return convertQuery(qt,right);
                }

            default:
                String field = qt.getField();
                FieldMapping fm = fNameFMMap.get(field.toLowerCase());
                 if(field.equals(ALL_CONTENT)){
                	 fm=ALL_CONTENT_FIELD_MAPPING;
                 }

                String val = null;
                try {
                    val = fm.getString(qt.getValue());
                } catch (ConvertException e1) {
                    throw new IOException(e1.getMessage(), e1);
                }
                // For analyzed fields, the value is split with the same analyzer used at indexing,
                // so query terms match indexed terms. Unanalyzed fields keep the whole value as
                // one term.
                TokenStream ts = analyzer.tokenStream(field, new StringReader(val));
                List<String> items = null;
                if (LNConfHelper.getLuceneIndexType(fm.index) == Field.Index.ANALYZED) {
                    items = new ArrayList<String>();
                    CharTermAttribute termAtt = ts.getAttribute(CharTermAttribute.class);
                    while (ts.incrementToken()) {
                            items.add(termAtt.toString());
                    }
                }
               int type = qt.getBasicType();
                switch (type) {
                    case EntityQuery.EXACT: // exact match
                        if (items == null) {
                            return new TermQuery(new Term(field, val));
                        } else if (items.isEmpty()) {
                            return null;
                        } else {
                            PhraseQuery phraseQuery = new PhraseQuery();
                            // Slop equals the token count, so the tokens may sit a few positions
                            // apart. "quick brown fox" gives three terms with slop 3.
                            phraseQuery.setSlop(items.size());
                            for (String it : items) {
                                phraseQuery.add(new Term(field, it));
                            }
                            return phraseQuery;
                        }
                    case EntityQuery.PREFIX_LIKE:
                    // Analyzed values keep all tokens but the last as fixed phrase terms and
                    // expand the last one to every indexed term that starts with it. "new yor"
                    // keeps "new" and adds each term beginning with "yor". With no expansion, only
                    // the last token is searched as a plain term.
                    case EntityQuery.LIKE: // prefix match, last analyzed term expanded
                        if (items == null) {
                            return new PrefixQuery(new Term(field, val));
                        } else if (items.isEmpty()) {
                            return null;
                        } else {
                            MultiPhraseQuery multiPhraseQuery = new MultiPhraseQuery();
                        	multiPhraseQuery.setSlop(items.size());
                        	int beforeLast=items.size()-1;
                            for (int i=0;i< beforeLast;i++) {;
                                multiPhraseQuery.add(new Term(field, items.get(i)));
                            }
                            Term[] lastExpandTerm=expand(field, items.get(items.size()-1));
                            if(lastExpandTerm.length>0){
                            	multiPhraseQuery.add(lastExpandTerm);
                            	return multiPhraseQuery;
                            }else{
                            	return new TermQuery(new Term(field, items.get(items.size()-1)));
                            }
                        	
                        
                            }
                    case EntityQuery.GREATER:
                        // Range bounds compare as strings; the mapping's max or min value closes
                        // the open end. GREATER with "5" covers ("5", max], excluding the lower
                        // bound and including the upper.
                        return new TermRangeQuery(field, val, fm.getMaxValue(),false, true);
                    case EntityQuery.LESSER:
                        return new TermRangeQuery(field, fm.getMinValue(),val, true,false);
                    case EntityQuery.GREATER_OR_EQUAL:
                        return new TermRangeQuery(field, val, fm.getMaxValue(),true, true);
                    case EntityQuery.LESSER_OR_EQUAL:
                        return new TermRangeQuery(field, fm.getMinValue(),val, true,true);
                    default:
                        throw new IOException("can not support basic typpe " + type);
                }

        }
    }
    
    /**
     * terms(Term) positions the enumeration at the first term at or after (field, prefix) in term
     * order. Terms are collected while their text keeps the prefix: with "york", "yorker" and
     * "young" indexed, prefix "yor" yields york and yorker and stops at young.
     */
    private Term[] expand(String field,String  prefix) throws IOException{
    	 ArrayList<Term> terms=new ArrayList<Term>();
    	 TermEnum  t=getIndexSearcher().getIndexReader().terms(new Term(field,prefix));
    	 if(t==null || t.term()==null){
    		 return new Term[]{};
    	 }else{
    		 String text=t.term().text();
    		 if(text.startsWith(prefix)){
    			  terms.add(t.term());
    		 }
    	 }
    	 while(t.next() && t.term().text().startsWith(prefix)){
    		 terms.add(t.term());
    	 }
    	 t.close();
    	 return terms.toArray(new Term[terms.size()]);
    }

    /**
     * Calls a no-argument toJdbc on the value by reflection and returns its result; any exception
     * returns the value unchanged. A null value fails inside the try and comes back as null. The
     * call goes through getDeclaredMethod, so a toJdbc that is only inherited leaves the value
     * unchanged.
     */
    private Object toJdbc(Object o) {
        try {
            Method m = o.getClass().getMethod("toJdbc");
            if (m != null) {
                return o.getClass().getDeclaredMethod("toJdbc").invoke(o);
            }
        } catch (Exception e) {
        }
        return o;
    }
}
