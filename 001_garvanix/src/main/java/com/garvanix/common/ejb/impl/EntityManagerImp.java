/*
 * Each component instance serves one persistence unit. Activation fetches the unit's
 * EntityManagerFactory from the simple registry and binds the instance there as the unit's
 * EntityManager. Every EntityManager method goes through getEntityManager, which asks the
 * TransactionManager for the current transaction. For an active transaction it reuses or creates
 * the provider EntityManager cached in the static emMap and registers a TxSynchronization;
 * otherwise it hands out a fresh one. closeByTxSyn and close remove the cached entry for a
 * transaction.
 */
package com.garvanix.common.ejb.impl;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.log.ILog;

import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import oracle.toplink.essentials.threetier.ServerSession;

import org.osgi.service.component.ComponentContext;

/**
 * The EntityManager of a persistence unit: inside a JTA transaction every call goes to the provider's
 * EntityManager of that transaction, which joins it and is closed when it completes; outside one, each call gets
 * a new provider EntityManager.
 */
@EasyService(componetfactory = true, interfaces = EntityManager.class)
public class EntityManagerImp implements EntityManager {

	@ESRef
	static ILog log;

	/**
	 * Shared by all instances and keyed by the transaction alone. It is synchronized so that
	 * threads running different transactions can add and remove entries at once.
	 */
	static Map<Transaction, EntityManager> emMap = Collections.synchronizedMap(new HashMap<Transaction, EntityManager>());

	EntityManagerFactory emf;
	@ESRef
	ISimpleRegisterService jndictx;
	@ESRef
	TransactionManager txm;
	String unit;
	Long bundleId;

	/**
	 * Closes the EntityManager of the transaction.
	 */
	static void closeByTxSyn(Transaction tx) {
		// The entry is removed before closing, so a second call for the same transaction finds
		// nothing and does nothing.
		EntityManager em = emMap.remove(tx);
		if (em != null && em.isOpen()) {
			em.close();
		}
	}

	protected void activate(ComponentContext context) {
		Dictionary dic = context.getProperties();
		// A missing or empty unit property selects DEFAULT_EMF. For unit "orders", the factory is
		// looked up at java:comp/env/emf/orders and this object is bound at
		// java:comp/env/em/orders. The factory must already be bound before activation, or emf
		// stays null.
		this.unit = (String) dic.get("unit");
		if (this.unit == null || this.unit.length() == 0) {
			this.unit = "DEFAULT_EMF";
		}
		this.bundleId = (Long) dic.get("bundleId");
		this.emf = (EntityManagerFactory) jndictx.lookup("java:comp/env/emf/" + this.unit);
		jndictx.rebind("java:comp/env/em/" + this.unit, this);
	}

	EntityManager getEntityManager() {
		Transaction tx;
		try {
			tx = txm.getTransaction();
			// Only STATUS_ACTIVE counts. A transaction that is marked for rollback or completing
			// gets an unjoined EntityManager, as if there were no transaction.
			if (tx == null || tx.getStatus() != Status.STATUS_ACTIVE) {
				return emf.createEntityManager();
			}
		} catch (SystemException e) {
			throw new IllegalStateException(e);
		}
		EntityManager em = emMap.get(tx);
		if (em == null) {
			em = emf.createEntityManager();
			// The new EntityManager joins before the synchronization is registered. If registering
			// fails, it is closed and never cached, so emMap only holds EntityManagers that have a
			// registered synchronization.
			em.joinTransaction();
			try {
				tx.registerSynchronization(new TxSynchronization(this, tx));
			} catch (Exception e) {
				em.close();
				throw new IllegalStateException("can not join the transaction " + tx, e);
			}
			emMap.put(tx, em);
		}
		return em;
	}

	/**
	 * Drops the cached objects of the classes from the shared cache of the unit, all of them for none.
	 */
	public void clearCache(Class[] classes) {
		// The cast needs the provider's EntityManager to be a TopLink Essentials one; otherwise it
		// throws ClassCastException.
		ServerSession ss = ((oracle.toplink.essentials.ejb.cmp3.EntityManager) getEntityManager()).getServerSession();
		if (classes.length == 0) {
			ss.getIdentityMapAccessor().initializeAllIdentityMaps();
		} else {
			for (Class c : classes) {
				ss.getIdentityMapAccessor().initializeIdentityMap(c);
			}
		}
	}

	public void persist(Object entity) {
		getEntityManager().persist(entity);
	}

	public <T> T merge(T entity) {
		return getEntityManager().merge(entity);
	}

	public void remove(Object entity) {
		getEntityManager().remove(entity);
	}

	public <T> T find(Class<T> entityClass, Object primaryKey) {
		return getEntityManager().find(entityClass, primaryKey);
	}

	public <T> T getReference(Class<T> entityClass, Object primaryKey) {
		return getEntityManager().getReference(entityClass, primaryKey);
	}

	public void flush() {
		getEntityManager().flush();
	}

	public void setFlushMode(FlushModeType flushMode) {
		getEntityManager().setFlushMode(flushMode);
	}

	public FlushModeType getFlushMode() {
		return getEntityManager().getFlushMode();
	}

	public void lock(Object entity, LockModeType lockMode) {
		getEntityManager().lock(entity, lockMode);
	}

	public void refresh(Object entity) {
		getEntityManager().refresh(entity);
	}

	public void clear() {
		getEntityManager().clear();
	}

	public boolean contains(Object entity) {
		return getEntityManager().contains(entity);
	}

	public Query createQuery(String qlString) {
		return getEntityManager().createQuery(qlString);
	}

	public Query createNamedQuery(String name) {
		return getEntityManager().createNamedQuery(name);
	}

	public Query createNativeQuery(String sqlString) {
		return getEntityManager().createNativeQuery(sqlString);
	}

	public Query createNativeQuery(String sqlString, Class resultClass) {
		return getEntityManager().createNativeQuery(sqlString, resultClass);
	}

	public Query createNativeQuery(String sqlString, String resultSetMapping) {
		return getEntityManager().createNativeQuery(sqlString, resultSetMapping);
	}

	public void joinTransaction() {
		getEntityManager().joinTransaction();
	}

	public Object getDelegate() {
		return getEntityManager().getDelegate();
	}

	/**
	 * Closes the EntityManager of the current transaction.
	 */
	public void close() {
		try {
			Transaction tx = txm.getTransaction();
			// Outside a transaction nothing is cached, so nothing is closed.
			if (tx != null) {
				closeByTxSyn(tx);
			}
		} catch (SystemException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isOpen() {
		// Reports the factory's state, not that of any provider EntityManager.
		return emf != null && emf.isOpen();
	}

	public EntityTransaction getTransaction() {
		return getEntityManager().getTransaction();
	}
}
