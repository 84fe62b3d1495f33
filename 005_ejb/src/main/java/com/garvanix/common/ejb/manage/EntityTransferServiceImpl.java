/*
 * Performs persistence for one persistence unit. activate picks the unit from the component
 * properties and looks up that unit's EntityManager and entity info pool in JNDI, which every
 * other method then relies on. Queries are built by EntityQuery from the caller's query and the
 * class's EntityInfo. The transfer methods apply each unit's status as persist, merge or remove.
 * Before that they fill an empty id from an IdGeneratorService found lazily by unit filter, and
 * for creates they stamp maintenance data from the session user. Any exception thrown during a
 * transfer surfaces as EntityTransferException.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.TxIgnore;
import com.garvanix.common.annotations.es.TxType;
import com.garvanix.common.ejb.relation.EntityInfo;
import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.reflect.IMember;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.osgi.service.component.ComponentContext;

@EasyService(txType = TxType.CMT, componetfactory = true, interfaces = IEntityTransferService.class)
public class EntityTransferServiceImpl implements IEntityTransferService {

	@ESRef(target = "(type=simple)")
	protected Context jndictx;

	@ESRef
	protected IEasyServiceManager easyServiceManager;

	protected String unit;
	protected EntityManager em;
	protected IdGeneratorService idGeneratorService;
	/**
	 * entity info pool of the persistence unit
	 */
	protected EntityInfoPoolService pool;

	protected void activate(final ComponentContext context)
			throws NamingException, ClassNotFoundException {
		this.unit = (String) context.getProperties().get("unit");
		// A missing or empty unit falls back to DEFAULT_EMF, so the lookups become
		// java:comp/env/em/DEFAULT_EMF and java:comp/env/eninfopool/DEFAULT_EMF.
		if ((this.unit == null) || (this.unit.length() == 0)) {
			this.unit = "DEFAULT_EMF";
		}
		this.em = (EntityManager) this.jndictx
				.lookup("java:comp/env/em/" + this.unit);

		this.pool = (EntityInfoPoolService) this.jndictx
				.lookup("java:comp/env/eninfopool/" + this.unit);
	}

	protected void deactivate(final ComponentContext context) {

	}

	@SuppressWarnings("unchecked")
	@Override
	public long queryCount(final Class clz, final EntityQuery query) {
		long rt = 0;

		final EntityInfo entityInfo = this.pool.getEntityInfo(clz);
		// Compared by identity with the shared FILTER_ALL_QUERY instance, which matches nothing,
		// so the database is not queried.
		if (query == EntityQuery.FILTER_ALL_QUERY) {
			return 0;
		}
		final Query cq = EntityQuery.toEJBCountQuery(query, this.em, entityInfo);
		// Takes the single row of the count query and casts it to Long.
		rt = ((Long) cq.getResultList().get(0)).longValue();
		return rt;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> query(final Class clz, final EntityQuery query,
			final Collection<SortFieldInfo> sortFields,
			final List<String> returnFields, final int numPerPage,
			final int curPage) {

		final EntityInfo entityInfo = this.pool.getEntityInfo(clz);
		if (query == EntityQuery.FILTER_ALL_QUERY) {
			return Collections.EMPTY_LIST;
		}

		Query eq = EntityQuery.toEJBQuery(query, this.em, entityInfo,
				sortFields, returnFields);
		// curPage counts from zero: numPerPage 20 with curPage 2 gives rows 40 to 59.
		eq.setFirstResult(numPerPage * curPage);
		eq.setMaxResults(numPerPage);

		return eq.getResultList();
	}

	@Override
	public <T extends ITransferUnit> void transfer(final List<T> objects) {
		try {
			// Units run in list order, and the first exception stops the loop, leaving earlier
			// operations applied to the EntityManager; a null list is wrapped the same way.
			for (T t : objects) {
				switch (t.getStatus()) {
				// Only creates get maintenance info; merges get only an id, deletes get neither,
				// and any other status is skipped.
				case ITransferUnit.CREATE:
					this.fixId(t.getObject());
					this.fixMaintainInfo(t.getObject());
					this.em.persist(t.getObject());
					break;
				case ITransferUnit.MERGE:
					this.fixId(t.getObject());
					this.em.merge(t.getObject());
					break;
				case ITransferUnit.DELETE:

					this.em.remove(t.getObject());
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			throw new EntityTransferException(e);
		}
	}

	/**
	 * Same dispatch as the list form, for a single unit.
	 */
	public <T extends ITransferUnit> void transfer(final T t) {
		try {
			switch (t.getStatus()) {
			case ITransferUnit.CREATE:
				this.fixId(t.getObject());
				this.fixMaintainInfo(t.getObject());
				this.em.persist(t.getObject());
				break;
			case ITransferUnit.MERGE:
				this.fixId(t.getObject());
				this.em.merge(t.getObject());
				break;
			case ITransferUnit.DELETE:
				this.em.remove(t.getObject());
				break;
			default:
				break;
			}
		} catch (Exception e) {
			throw new EntityTransferException(e);
		}
	}

	private Object fixMaintainInfo(final Object po) {
		if (po instanceof Maintainable) {
			Maintainable m = (Maintainable) po;
			MaintainInfo mi = m.getMaintainInfo();

			Object user = SessionContext.getCurrentUser();
			// A missing creator marks the record as new: the creator and, if absent, the create
			// time are filled and the status becomes NEW; otherwise the status becomes UPDATE.
			if (mi.getCreator() == null) {
				if (user != null) {
					mi.setCreator(user.toString());
				}
				if (mi.getCreateTime() == null) {
					mi.setCreateTime(new Date());
				}

				mi.setLifeCycleStatus(MaintainInfo.STATUS_NEW);
			} else {
				mi.setLifeCycleStatus(MaintainInfo.STATUS_UPDATE);
			}
			// The last modifier is overwritten whenever a user is known, but the last modify time
			// is filled only when absent.
			if (user != null) {
				mi.setLastModifier(user.toString());
			}
			if (mi.getLastModifyTime() == null) {
				mi.setLastModifyTime(new Date());
			}
		}
		return po;
	}

	public Object fixId(final Object po) {

		// Without a generator service, ids are left as they are.
		if (this.getIdGeneratorService() != null) {

			IMember idm = this.pool.getEntityInfo(po.getClass())
					.getSimpleIdProperty();
			try {
				Object id = idm.getValue(po);

				// Only null or the empty string counts as missing. For example, a Long 0 is kept,
				// while an empty String id gets the next id keyed by the entity class name.
				if ((id == null) || ((id instanceof String)
						&& (((String) id).length() == 0))) {

					idm.setValue(po, this.idGeneratorService.getNextId(po
							.getClass().getName()));

				}
			} catch (Throwable ex) {

			}

		}
		return po;
	}

	@TxIgnore
	public IdGeneratorService getIdGeneratorService() {
		// Looked up with filter (unit=<unit>) and cached once found; while the lookup returns
		// null, it is retried on every call.
		if (this.idGeneratorService == null) {
			this.idGeneratorService = (IdGeneratorService) this.easyServiceManager.getService(
					getClass(), null, IdGeneratorService.class.getName(),
					"(unit=" + this.unit + ")");
		}
		return this.idGeneratorService;
	}

}
