/*
 * Wraps one persistence unit's EntityManager and keeps an in-memory Lucene index for each
 * configured entity in step with the database. activate looks up the unit's EntityManager and
 * entity info pool, then builds one SimpleRamLuceneService per configured entity and records that
 * entity's indexed field paths. merge, persist, refresh and remove first register a JTA
 * Synchronization on the current transaction. Before completion it resolves the entity's indexed
 * values and writes them to the index, and after completion it commits or rolls back the index to
 * match the transaction. Paged queries and counts go to the Lucene index, while querySingle and
 * the plain delegates go to JPA.
 */
package com.garvanix.common.ejb.ljmushup.imp;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.TxIgnore;
import com.garvanix.common.annotations.es.TxType;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.ejb.impl.EntityManagerImp;
import com.garvanix.common.ejb.lucene.FieldMapping;
import com.garvanix.common.ejb.lucene.ILuceneJPAMushUpService;
import com.garvanix.common.ejb.lucene.LuceneEntityConf;
import com.garvanix.common.ejb.lucene.LuceneJPAConfig;
import com.garvanix.common.ejb.lucene.LuceneJPAUnitConf;
import com.garvanix.common.ejb.manage.EntityCRUDException;
import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.ejb.manage.EntityUIInfo;
import com.garvanix.common.ejb.manage.IEntityCRUDPrivateService;
import com.garvanix.common.ejb.manage.SortFieldInfo;
import com.garvanix.common.ejb.relation.EntityInfo;
import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.log.ILog;
import com.garvanix.common.reflect.ClassInfoPool;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.osgi.service.component.ComponentContext;

@EasyService(txType = TxType.CMT, componetfactory = true, interfaces = { ILuceneJPAMushUpService.class })
public class LuceneJPAMushUpService implements ILuceneJPAMushUpService {
	// Set in activate from JNDI by unit name; every JPA delegate below uses it.
	private EntityManager em = null;
	private String unit = null;
	private EntityInfoPoolService pool = null;
	// Entity name to index config, taken from the unit's config in activate.
	private Map<String, LuceneEntityConf> lecs = null;

	@ESRef
	private IEasyServiceConfAdmin confAdmin;
	@ESRef(target = "(type=simple)")
	private Context jndictx;
	@ESRef
	private IEasyServiceManager easyServiceManager;
	@ESRef
	private TransactionManager tm;
	@ESRef
	private IEntityCRUDPrivateService crud;

	// 用于保存实体名称和所有需要建索引的字段名称
	private Map<String, List<String>> entityIndexed = new HashMap<>();

	// Action codes passed to LJSynchronization to choose update, insert or delete on the index.
	private static int UPDATE = 0;
	private static int PERSIST = 1;
	private static int DELETE = 2;

	// Keyed by the entity names in the config, but looked up with Class.getName(), so config keys
	// must be fully qualified class names to match.
	private final Map<String, SimpleRamLuceneService> luceneServiceMap = new HashMap<>();

	@TxIgnore
	public void getMock(String unit, EasyServiceManagerImpMock esm) throws NamingException, ClassNotFoundException {
		this.unit = unit;
		easyServiceManager = esm;
		if (LuceneJPAComponentHelper.log == null)
			LuceneJPAComponentHelper.log = esm.getService(ILog.class, null);
		jndictx = esm.getService(Context.class, "(type=simple)");
		confAdmin = esm.getService(IEasyServiceConfAdmin.class, null);
		tm = esm.getService(TransactionManager.class, null);
		activate(null);
	}

	@TxIgnore
	protected void activate(ComponentContext context) throws NamingException {
		// With a null context the unit field must already be set, as getMock does.
		if (context != null)
			this.unit = (String) context.getProperties().get("unit");
		// JNDI names are built from the unit, e.g. unit "main" gives "java:comp/env/em/main".
		em = (EntityManager) jndictx.lookup("java:comp/env/em/" + unit);
		pool = (EntityInfoPoolService) jndictx.lookup("java:comp/env/eninfopool/" + unit);
		Object crudService = easyServiceManager.getService(this.getClass(), null,
				IEntityCRUDPrivateService.class.getName(), "(unit=" + unit + ")");
		// The looked-up CRUD service replaces the injected one only when the lookup finds one.
		if (crudService != null) {
			crud = (IEntityCRUDPrivateService) crudService;
		}
		LuceneJPAConfig ljc = confAdmin.get(LuceneJPAConfig.class.getName(), LuceneJPAConfig.class);
		if (ljc != null) {
			Map<String, LuceneJPAUnitConf> units = ljc.getUnits();
			if (units != null) {
				LuceneJPAUnitConf ljuc = units.get(unit);
				if (ljuc != null) {
					lecs = ljuc.getEntityLuceneConfig();
					// no DataSource object comes from the XML: the indexes load through the unit's JTA data source
					if (ljuc.getDataSource() == null)
						ljuc.setDataSource(((PersistenceUnitInfo) jndictx.lookup("java:comp/env/pui/" + unit)).getJtaDataSource());
					Set<String> keySet = lecs.keySet();
					for (String entity : keySet) {
						LuceneEntityConf lec = lecs.get(entity);
						if (lec == null)
							continue;
						List<FieldMapping> fms = lec.getFields();
						if (fms == null)
							continue;
						// Field targets keep their config order; resolveEjb builds values in this
						// same order, and a delete uses the first one as the id.
						List<String> indexedField = new ArrayList<>();
						for (FieldMapping fm : fms) {
							indexedField.add(fm.target);
						}
						entityIndexed.put(entity, indexedField);
						// Each entity config gets the config root's absolute path before its index
						// service is built.
						lec.setConfigRoot(confAdmin.getConfRoot().getAbsolutePath());

						// All entities of the unit share the unit's data source, which falls back
						// to the JTA data source above.
						SimpleRamLuceneService luceneService = new SimpleRamLuceneService(lec, ljuc.getDataSource(),
								false);
						luceneServiceMap.put(entity, luceneService);
					}
				}
			}
		}
	}

	@TxIgnore
	protected void deactivate(ComponentContext context) {

	}

	public void clear() {
		em.clear();
	}

	public void close() {
		em.close();
	}

	public boolean contains(Object obj) {
		return em.contains(obj);
	}

	public Query createNamedQuery(String name) {
		return em.createNamedQuery(name);
	}

	public Query createNativeQuery(String sqlString) {
		return em.createNativeQuery(sqlString);
	}

	public Query createNativeQuery(String sqlString, Class resultClass) {
		return em.createNativeQuery(sqlString, resultClass);
	}

	public Query createNativeQuery(String sqlString, String resultSetMapping) {
		return em.createNativeQuery(sqlString, resultSetMapping);
	}

	public Query createQuery(String qlString) {
		return em.createQuery(qlString);
	}

	public <T> T find(Class<T> entityClass, Object primaryKey) {
		return em.find(entityClass, primaryKey);
	}

	public void flush() {
		em.flush();
	}

	public Object getDelegate() {
		return em.getDelegate();
	}

	public FlushModeType getFlushMode() {
		return em.getFlushMode();
	}

	public <T> T getReference(Class<T> entityClass, Object primaryKey) {
		return em.getReference(entityClass, primaryKey);
	}

	public EntityTransaction getTransaction() {
		return em.getTransaction();
	}

	public boolean isOpen() {
		return em.isOpen();
	}

	public void joinTransaction() {
		em.joinTransaction();
	}

	public void lock(Object entity, LockModeType lockMode) {
		em.lock(entity, lockMode);
	}

	// Registration happens before the merge; if it fails, the stack trace is printed, null is
	// returned and nothing is merged. The synchronization keeps the passed object, not the managed
	// copy that merge returns.
	public <T> T merge(T ejb) {
		try {
			registSyn(ejb, UPDATE);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return em.merge(ejb);
	}

	// If registration fails the error is only printed and the entity is not persisted.
	public void persist(Object ejb) {
		try {
			registSyn(ejb, PERSIST);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		em.persist(ejb);
	}

	// A refresh is indexed as an UPDATE, so the index is rewritten from the entity's values at
	// commit time.
	public void refresh(Object ejb) {
		try {
			registSyn(ejb, UPDATE);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		em.refresh(ejb);
	}

	public void remove(Object ejb) {
		try {
			registSyn(ejb, DELETE);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		em.remove(ejb);
	}

	public void setFlushMode(FlushModeType flushMode) {
		em.setFlushMode(flushMode);
	}

	// Runs through JPA, not Lucene; any exception from getSingleResult, such as no result or more
	// than one, gives null.
	public <T> T querySingle(Class<T> clz, EntityQuery query) throws EntityCRUDException {
		EntityInfo<T> entityInfo = pool.getEntityInfo(clz);
		Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, (Collection<SortFieldInfo>) null);
		T rt = null;
		try {
			rt = (T) eq.getSingleResult();
		} catch (Exception e) {
			return null;
		}
		return rt;
	}

	@TxIgnore
	public long queryCount(Class<?> clz, EntityQuery query) throws EntityCRUDException {
		SimpleRamLuceneService sls = getSimpleLuceneService(clz);
		return sls.queryCount(query);
	}

	@TxIgnore
	public List<Object[]> query(Class<?> clz, EntityQuery query, int numPerPage, int curPage)
			throws EntityCRUDException {
		// Returns the entity's summary points as the columns, with no sort fields.
		EntityUIInfo uiInfo = pool.getEntityUIInfo(clz);
		String[] summaryPoints = uiInfo.getSummaryPoints(); // 获取该对象的需要显示的字段,即returnFields
		List<String> returnFields = Arrays.asList(summaryPoints);
		SimpleRamLuceneService sls = getSimpleLuceneService(clz);
		return sls.query(query, null, returnFields, numPerPage, curPage);
	}

	@TxIgnore
	public List<String[]> queryString(Class<?> clz, EntityQuery query, int numPerPage, int curPage)
			throws EntityCRUDException {
		EntityUIInfo uiInfo = pool.getEntityUIInfo(clz);
		String[] summaryPoints = uiInfo.getSummaryPoints(); // 获取该对象的需要显示的字段,即returnFields
		List<String> returnFields = Arrays.asList(summaryPoints);
		SimpleRamLuceneService sls = getSimpleLuceneService(clz);
		return sls.queryString(query, null, returnFields, numPerPage, curPage);
	}

	@TxIgnore
	public List<Object[]> query(Class<?> clz, EntityQuery query, Collection<SortFieldInfo> sortFields,
			List<String> returnFields, int numPerPage, int curPage) throws EntityCRUDException {
		// Unlike the two-argument forms, the caller chooses the sort fields and return columns.
		SimpleRamLuceneService sls = getSimpleLuceneService(clz);
		return sls.query(query, sortFields, returnFields, numPerPage, curPage);
	}

	@TxIgnore
	public List<String[]> queryString(Class<?> clz, EntityQuery query, Collection<SortFieldInfo> sortFields,
			List<String> returnFields, int numPerPage, int curPage) throws EntityCRUDException {
		SimpleRamLuceneService sls = getSimpleLuceneService(clz);
		return sls.queryString(query, sortFields, returnFields, numPerPage, curPage);
	}

	@TxIgnore
	private SimpleRamLuceneService getSimpleLuceneService(Class<?> clz) {
		return luceneServiceMap.get(clz.getName());
	}

	@TxIgnore
	private List<String> getIndexedFields(Class<?> clz) {
		return entityIndexed.get(clz.getName());// 获取要索引的字段名称
	}

	@TxIgnore
	private Object[] resolveEjb(Object ejb) throws Exception {
		Class clz = ejb.getClass();
		List<String> indexedFields = getIndexedFields(clz);
		Object[] ps = new Object[indexedFields.size()];
		int i = 0;
		for (String field : indexedFields) {
			ps[i] = resolveEjb(ejb, field);
			i++;
		}
		return ps;
	}

	// Resolves a possibly dotted property path (e.g. "a.b.c") against the entity.
	@TxIgnore
	private Object resolveEjb(Object ejb, String field) throws Exception {
		// Dotted paths recurse one level at a time: "dept.code" reads "dept" and then resolves
		// "code" on that object. A null step yields null, and a leading dot (dotPos 0) is read as
		// a plain name.
		Class clz = ejb.getClass();
		EntityInfo entityInfo = pool.getEntityInfo(clz);
		ClassInfoPool clzInfoPool = entityInfo.getEntityInfoPool().getClassInfoPool();
		int dotPos = field.indexOf('.');
		if (dotPos > 0) {
			String pF = field.substring(0, dotPos);
			Object pFo = clzInfoPool.getPropertityOrMapValue(ejb, pF);
			if (pFo == null)
				return null;
			String cF = field.substring(dotPos + 1);
			return resolveEjb(pFo, cF);
		}

		return clzInfoPool.getPropertityOrMapValue(ejb, field);
	}

	// Applies the entity change to the Lucene index and commits or rolls it back with the transaction.
	private class LJSynchronization implements Synchronization {
		/**
		 * Holds one entity change until the transaction that registered it completes.
		 */
		Object ejb = null;
		Object[] ps = null;
		SimpleRamLuceneService sls = null;
		Transaction tx = null;
		int action = -1;

		public LJSynchronization(Object ejb, Transaction tx, SimpleRamLuceneService sls, int action) {
			this.ejb = ejb;
			this.sls = sls;
			this.action = action;
			this.tx = tx;
		}

		/**
		 * Runs while the transaction is still active, so the index gets the entity's values as
		 * they are just before commit.
		 */
		public void beforeCompletion() {
			try {
				ps = resolveEjb(ejb);
				if (action == UPDATE) {
					sls.update(ps);
				}
				if (action == PERSIST) {
					sls.insert(ps);
				}
				if (action == DELETE) {
					// A delete passes only the first resolved value as the id, so the first
					// configured field must identify the document.
					sls.deleteById(ps[0]);
				}
			} catch (Throwable e) {
				// Any failure writing the index rolls back the JTA transaction, so the database
				// change does not commit without its index change.
				e.printStackTrace();
				try {
					tx.rollback();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (SystemException e1) {
					e1.printStackTrace();
				}
			}
		}

		public void afterCompletion(int status) {

			// Only committed and rolled-back outcomes touch the index; any other status leaves
			// pending index changes as they are.
			switch (status) {
			case Status.STATUS_ROLLEDBACK:
				try {
					sls.rollback();
				} catch (Throwable e) {
					e.printStackTrace();
					// A failed index rollback or commit is reported as an unchecked exception
					// whose message says the in-memory index may be corrupt and should be rebuilt.
					throw new RuntimeException("Lucene索引提交错误，内存中的Lucene索引被破坏，建议重新创建一次索引，(" + e.getMessage() + ")");
				}
				break;
			case Status.STATUS_COMMITTED:
				try {
					sls.commit();
				} catch (Throwable e) {
					e.printStackTrace();
					throw new RuntimeException("Lucene索引提交错误，内存中的Lucene索引被破坏，建议重新创建一次索引，(" + e.getMessage() + ")");
				}
				break;
			default:
				break;
			}
		}
	}

	// Needs a non-null entity and a current JTA transaction from the transaction manager.
	private void registSyn(Object ejb, int action) throws Exception {
		if (ejb == null)
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "无法处理空对象");
		Transaction tx = tm.getTransaction();

		Class clz = ejb.getClass();
		SimpleRamLuceneService sls = getSimpleLuceneService(clz);
		// An entity with no index gets an empty synchronization, so nothing is written to any
		// index for it.
		if (sls == null) {
			tx.registerSynchronization(new Synchronization() {
				public void beforeCompletion() {
				}

				public void afterCompletion(int i) {
				}
			});
			return;
		}
		tx.registerSynchronization(new LJSynchronization(ejb, tx, sls, action));
	}

	@TxIgnore
	public static EntityQuery buildAllAndQuery(String inputText) {
		return SimpleRamLuceneService.buildAllAndQuery(inputText);
	}

	// Lets the full build run at most once per instance; after the first call, even a failed one,
	// later calls return at once.
	private AtomicBoolean hasBuildIndex = new AtomicBoolean(false);

	@TxIgnore
	public void buildAllLuceneRamIndexInUnit() throws Exception {
		if (this.hasBuildIndex.compareAndSet(false, true)) {
			clearEJBCache();
			Set<String> sls = luceneServiceMap.keySet();
			// Uses one thread per indexed entity, so all entities rebuild in parallel; each task
			// rebuilds and then commits its own index.
			ExecutorService execSrv = Executors.newFixedThreadPool(sls.size());
			List<Future<Object>> fs = new ArrayList<>(sls.size());
			for (final String n : sls) {
				Future<Object> f = execSrv.submit(new Callable<Object>() {
					public Object call() throws Exception {
						SimpleRamLuceneService s = luceneServiceMap.get(n);
						s.rebuildIndex();
						s.commit();
						return n;
					}
				});
				fs.add(f);
			}
			execSrv.shutdown();
			// Waits for every task; the first failure found in submission order is rethrown
			// wrapped in an ExecutionException.
			for (Future<Object> f : fs) {
				f.get();
			}
		} else
			return;
	}

	@TxIgnore
	public void rebuildLuceneRamIndex(Class<?> clz) throws EntityCRUDException {
		// Clears the JPA cache for this class, then rebuilds and commits only this entity's index.
		// Any commit failure is rethrown as an EntityCRUDException carrying the message.
		clearEJBCache(clz);
		SimpleRamLuceneService sls = getSimpleLuceneService(clz);
		if (sls == null)
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "该实体" + clz.getName() + "未建立lucene索引");
		sls.rebuildIndex();
		try {
			sls.commit();
		} catch (Exception e) {
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e.getMessage());
		}
	}

	public void refreshLuceneRamIndex(Class<?> clz, List<String> updateFields, EntityQuery query)
			throws EntityCRUDException {
		// Updates only the given fields for the entities matched by the query, using the CRUD
		// service found or injected in activate.
		clearEJBCache(clz);
		SimpleRamLuceneService sls = getSimpleLuceneService(clz);
		if (sls == null)
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "该实体" + clz.getName() + "未建立lucene索引");
		sls.refreshLuceneRamIndex(clz, updateFields, query, crud);
	}

	// Needs the EntityManager to be an EntityManagerImp; the no-argument form below passes an
	// empty class array.
	public void clearEJBCache(Class<?> clz) {
		((EntityManagerImp) em).clearCache(new Class[] { clz });
	}

	public void clearEJBCache() {
		((EntityManagerImp) em).clearCache(new Class[0]);
	}

	// Gives the entity's index service as a plain Object, or null if the class is not indexed.
	public Object getLuceneService(Class<?> clz) {
		return getSimpleLuceneService(clz);
	}
}
