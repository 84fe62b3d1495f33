/*
 * Component that hands out id strings per entity name from EntityIdGenerator rows and writes
 * changed rows back. activate resolves the unit, EntityManager and EntityInfoPoolService, loads
 * the generators and starts a daemon thread. That thread calls saveInTx(true) every synPeriod, and
 * its last pass on stop saves every generator with dirty false. Generators loaded in a dirty state
 * have their sequence moved past the largest stored id. getNextId, load, save and refresh
 * synchronize on this instance, so they never overlap.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.TxIgnore;
import com.garvanix.common.annotations.es.TxType;
import com.garvanix.common.ejb.relation.EntityInfo;
import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.log.ILog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import org.osgi.service.component.ComponentContext;

@EasyService(componetfactory = true, txType = TxType.CMT, interfaces = IdGeneratorService.class)
public class IdGeneratorImp implements IdGeneratorService {
	@ESRef(target = "(type=simple)")
	protected Context jndictx;
	protected Long bundleId;
	protected String unit;
	protected EntityManager em;
	@ESRef
	protected ILog log;
	protected EntityInfoPoolService pool;
	/**
	 * Filled only by load, keyed by entity name. getNextId returns null for a name with no entry.
	 */
	protected Map<String, EntityIdGenerator> idGenerators = new HashMap<String, EntityIdGenerator>();

	protected Thread synTimer;
	protected Object timerMutex = new Object();
	protected Object quitMutex = new Object();
	/**
	 * Shared between the timer thread and the thread calling stopSynTimer; volatile makes each see
	 * the other's writes.
	 */
	protected volatile boolean quitTimer = false;
	protected volatile boolean quited = false;
	/** how often (ms) the timer stores the changed sequences */
	protected long synPeriod = 30000;

	/* (non-Javadoc)
	 * @see com.garvanix.common.ejb.manage.IdGeneratorService#getNextId(java.lang.String)
	 */
	@Override
	@TxIgnore
	public synchronized String getNextId(String entityName) {
		EntityIdGenerator idg = idGenerators.get(entityName);
		return idg == null ? null : idg.getNextId();
	}

	/**
	 * @return the jndictx
	 */
	public Context getJndictx() {
		return jndictx;
	}

	/**
	 * @param jndictx
	 *            the jndictx to set
	 */
	public void setJndictx(Context jndictx) {
		this.jndictx = jndictx;
	}

	/**
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * @param unit
	 *            the unit to set
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * @return the em
	 */
	public EntityManager getEm() {
		return em;
	}

	/**
	 * @param em
	 *            the em to set
	 */
	public void setEm(EntityManager em) {
		this.em = em;
	}

	/**
	 * @return the log
	 */
	public ILog getLog() {
		return log;
	}

	/**
	 * @param log
	 *            the log to set
	 */
	public void setLog(ILog log) {
		this.log = log;
	}

	/**
	 * @return the pool
	 */
	public EntityInfoPoolService getPool() {
		return pool;
	}

	/**
	 * @param pool
	 *            the pool to set
	 */
	public void setPool(EntityInfoPoolService pool) {
		this.pool = pool;
	}

	@TxIgnore
	protected void activate(ComponentContext context) throws NamingException, ClassNotFoundException {
		Dictionary dic = context.getProperties();
		unit = (String) dic.get("unit");
		// A missing or empty unit property falls back to "DEFAULT_EMF", giving JNDI names such as
		// "java:comp/env/em/DEFAULT_EMF".
		if (unit == null || unit.length() == 0) {
			unit = "DEFAULT_EMF";
		}
		bundleId = (Long) context.getProperties().get("bundleId");
		context.getBundleContext().getBundle(bundleId);
		em = (EntityManager) jndictx.lookup("java:comp/env/em/" + unit);
		pool = (EntityInfoPoolService) jndictx.lookup("java:comp/env/eninfopool/" + unit);
		EntityInfo<EntityIdGenerator> ei = pool.getEntityInfo(EntityIdGenerator.class);
		// When the unit has no EntityIdGenerator entity, nothing is loaded and no timer starts;
		// deactivate then returns at once because synTimer is null.
		if (ei != null) {
			try {
				// A failed load is only logged and the timer still starts, so the map may hold
				// just the generators put before the failure.
				load();
			} catch (Throwable t) {
				if (log != null) {
					log.warn("can not load the id sequences of " + unit, t);
				}
			}
			startSynTimer();
		}
	}

	protected void deactivate(ComponentContext context) {
		stopSynTimer();
	}

	/**
	 * Starts the timer that stores the changed sequences every synPeriod, and all of them, clean, when it stops.
	 */
	@TxIgnore
	public void startSynTimer() {
		// Resetting both flags before creating the thread lets the timer start again after an
		// earlier stop.
		quitTimer = false;
		quited = false;
		synTimer = new Thread("IdGenerator " + unit) {
			public void run() {
				try {
					while (true) {
						synchronized (timerMutex) {
							// Checked before waiting because a notifyAll sent while the thread was
							// saving is lost. Without the check, a stop arriving then would wait
							// out a full synPeriod.
							if (!quitTimer) {
								try {
									timerMutex.wait(synPeriod);
								} catch (InterruptedException e) {
									// An interrupt is treated as a stop request, so the thread
									// still makes its final clean save.
									quitTimer = true;
								}
							}
						}
						// The flag is read once so that the save mode and the exit decision agree:
						// periodic passes use dirty true, and the final pass uses dirty false then
						// leaves.
						boolean quit = quitTimer;
						saveInTx(!quit);
						if (quit) {
							break;
						}
					}
				} finally {
					// Runs even if the loop ends by an exception, so stopSynTimer is always woken.
					synchronized (quitMutex) {
						quited = true;
						quitMutex.notifyAll();
					}
				}
			}
		};
		// A daemon thread does not keep the JVM alive.
		synTimer.setDaemon(true);
		synTimer.start();
	}

	/**
	 * Stops the timer after its last, clean save.
	 */
	@TxIgnore
	public void stopSynTimer() {
		if (synTimer == null) {
			return;
		}
		synchronized (timerMutex) {
			// Setting the flag under timerMutex and notifying wakes a waiting timer at once
			// instead of after synPeriod.
			quitTimer = true;
			timerMutex.notifyAll();
		}
		synchronized (quitMutex) {
			// The loop guards against spurious wakeups. An interrupted caller stops waiting and
			// returns before the final save is confirmed.
			while (!quited) {
				try {
					quitMutex.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// Cleared so that a second stop returns early.
		synTimer = null;
	}

	/**
	 * save(dirty) in a transaction of its own (the timer runs outside any caller's transaction).
	 */
	protected void saveInTx(boolean dirty) {
		UserTransaction utx = null;
		try {
			// Looked up on every pass. Any failure rolls back, ignores rollback errors and logs a
			// warning without rethrowing, so the timer keeps running.
			utx = (UserTransaction) jndictx.lookup("java:comp/UserTransaction");
			utx.begin();
			save(dirty);
			utx.commit();
		} catch (Throwable e) {
			if (utx != null) {
				try {
					utx.rollback();
				} catch (Throwable e1) {
				}
			}
			if (log != null) {
				log.warn("can not store the id sequences of " + unit, e);
			}
		}
	}

	@Override
	public synchronized void load() {
		EntityInfo<EntityIdGenerator> ei = pool.getEntityInfo(EntityIdGenerator.class);
		// Reads every stored generator with no filter.
		List<EntityIdGenerator> idgs = EntityQuery.toEJBQuery(null, em, ei).getResultList();
		for (EntityIdGenerator idg : idgs) {
			// for dirty generators, move the sequence past the largest id already stored
			if (idg.isDirty()) {
				// A generator whose entity is unknown to the pool is skipped before the put, so
				// getNextId returns null for it.
				EntityInfo dei = pool.getEntityInfo(idg.getEntityName());
				if (dei == null) {
					continue;
				}
				EntityQuery prefixQuery = EntityQuery.createPrefixLikeQuery(dei.getSimpleIdProperty().getName(), idg.getFullPrifix());
				List<String> returnFields = new ArrayList<String>();
				returnFields.add("max(" + dei.getSimpleIdProperty().getName() + ")");
				String maxId = (String) EntityQuery.toEJBQuery(prefixQuery, em, dei, null, returnFields).getSingleResult();
				if (maxId != null) {
					// The id suffix after the full prefix is read in base 36 (Character.MAX_RADIX)
					// and incremented. For example, prefix "ORD" with max id "ORDZZ" gives
					// 35*36+35 = 1295, plus 1 = 1296, and the sequence is raised to 1296 if it is
					// lower. A suffix that is not base 36 throws NumberFormatException.
					long max = Long.parseLong(maxId.substring(idg.getFullPrifix().length()), Character.MAX_RADIX) + 1;
					if (max > idg.getSequence()) {
						idg.setSequence(max);
					}
				}
			}
			idg.setChanged(false);
			// Every loaded generator is marked dirty in memory. Only the final save(false) stores
			// false, so after a shutdown without that save the next load recomputes the sequence.
			idg.setDirty(true);
			idg.setLastUpdate(new Date());
			// A later row with the same entity name replaces an earlier one.
			idGenerators.put(idg.getEntityName(), idg);
		}
	}

	@Override
	public synchronized void save(boolean dirty) {
		for (Map.Entry<String, EntityIdGenerator> en : idGenerators.entrySet()) {
			EntityIdGenerator idg = en.getValue();
			// With dirty true, unchanged generators are skipped; with dirty false, every generator
			// is written.
			if (!idg.isChanged() && dirty) {
				continue;
			}
			idg.setDirty(dirty);
			idg.setLastUpdate(new Date());
			idg.setChanged(false);
			// The map entry is replaced by the instance that merge returns, so later changes apply
			// to that managed copy. setValue does not change the map's structure, so iteration
			// stays valid.
			en.setValue(em.merge(idg));
		}
	}

	@Override
	public synchronized void refresh() {
		// Changed generators are stored before the map is emptied, and the reload then starts from
		// those rows.
		save(true);
		idGenerators.clear();
		load();
	}
}
