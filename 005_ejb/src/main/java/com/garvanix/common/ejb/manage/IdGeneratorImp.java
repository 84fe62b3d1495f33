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
	protected Map<String, EntityIdGenerator> idGenerators = new HashMap<String, EntityIdGenerator>();

	protected Thread synTimer;
	protected Object timerMutex = new Object();
	protected Object quitMutex = new Object();
	protected volatile boolean quitTimer = false;
	protected volatile boolean quited = false;

	/* (non-Javadoc)
	 * @see com.garvanix.common.ejb.manage.IdGeneratorService#getNextId(java.lang.String)
	 */
	@Override
	@TxIgnore
	public String getNextId(String entityName) {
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
		if (unit == null || unit.length() == 0) {
			unit = "DEFAULT_EMF";
		}
		bundleId = (Long) context.getProperties().get("bundleId");
		context.getBundleContext().getBundle(bundleId);
		em = (EntityManager) jndictx.lookup("java:comp/env/em/" + unit);
		pool = (EntityInfoPoolService) jndictx.lookup("java:comp/env/eninfopool/" + unit);
		EntityInfo<EntityIdGenerator> ei = pool.getEntityInfo(EntityIdGenerator.class);
		if (ei != null) {
			try {
				load();
			} catch (Throwable t) {
			}
		}
	}

	protected void deactivate(ComponentContext context) {
	}

	@Override
	public void load() {
		EntityInfo<EntityIdGenerator> ei = pool.getEntityInfo(EntityIdGenerator.class);
		List<EntityIdGenerator> idgs = EntityQuery.toEJBQuery(null, em, ei).getResultList();
		for (EntityIdGenerator idg : idgs) {
			// for dirty generators, move the sequence past the largest id already stored
			if (idg.isDirty()) {
				EntityInfo dei = pool.getEntityInfo(idg.getEntityName());
				if (dei == null) {
					continue;
				}
				EntityQuery prefixQuery = EntityQuery.createPrefixLikeQuery(dei.getSimpleIdProperty().getName(), idg.getFullPrifix());
				List<String> returnFields = new ArrayList<String>();
				returnFields.add("max(" + dei.getSimpleIdProperty().getName() + ")");
				String maxId = (String) EntityQuery.toEJBQuery(prefixQuery, em, dei, null, returnFields).getSingleResult();
				if (maxId != null) {
					long max = Long.parseLong(maxId.substring(idg.getFullPrifix().length()), Character.MAX_RADIX) + 1;
					if (max > idg.getSequence()) {
						idg.setSequence(max);
					}
				}
			}
			idg.setChanged(false);
			idg.setDirty(true);
			idg.setLastUpdate(new Date());
			idGenerators.put(idg.getEntityName(), idg);
		}
	}

	@Override
	public void save(boolean dirty) {
		for (Map.Entry<String, EntityIdGenerator> en : idGenerators.entrySet()) {
			EntityIdGenerator idg = en.getValue();
			if (!idg.isChanged() && dirty) {
				continue;
			}
			idg.setDirty(dirty);
			idg.setLastUpdate(new Date());
			idg.setChanged(false);
			en.setValue(em.merge(idg));
		}
	}

	@Override
	public void refresh() {
		idGenerators.clear();
		load();
	}
}
