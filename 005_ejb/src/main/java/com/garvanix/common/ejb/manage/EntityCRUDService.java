/*
 * Implements a component-created service with container-managed transactions that creates,
 * updates, deletes and queries JPA entities described by an entity metadata pool, checking Java
 * security permissions and recording permission outcomes for statistic logging. Writes flow from
 * create, update, delete and doOperationById into op, which expands an EntityPropertityItemStatus
 * tree into ordered persist or remove sets, runs permission and dependency checks, then calls the
 * EntityManager. Integration listeners can wrap op with an IntegrateInfo record that is saved
 * before the operation and marked afterwards. Reads pass through mergeUserFilter and then the SaaS
 * and logical-delete filters before an EntityQuery becomes a JPA query. The relation helpers keep
 * both sides of bidirectional relations consistent. activate or init must run first, because it
 * fills the EntityManager, the metadata pool and the private service that the other methods share.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.aas.rt.AASRuntimeContext;
import com.garvanix.aas.rt.DataTypeMatchException;
import com.garvanix.aas.rt.Interpreter;
import com.garvanix.aas.rt.NoSuchPropertityException;
import com.garvanix.aas.util.PolicyRuleParseException;
import com.garvanix.common.ApplcationPotentialBugException;
import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.TxIgnore;
import com.garvanix.common.annotations.es.TxType;
import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.ejb.EntityManagerExtension;
import com.garvanix.common.ejb.EntityPermission;
import com.garvanix.common.ejb.IStatisticLogService;
import com.garvanix.common.ejb.manage.logic.delete.ILogicDeleteContext;
import com.garvanix.common.ejb.manage.logic.delete.ILogicDeleteEntityUtil;
import com.garvanix.common.ejb.manage.perm.DelegateAuth;
import com.garvanix.common.ejb.manage.perm.Operation;
import com.garvanix.common.ejb.manage.perm.OperationFieldContraint;
import com.garvanix.common.ejb.manage.perm.ResourceType;
import com.garvanix.common.ejb.manage.saas.ISAASContext;
import com.garvanix.common.ejb.manage.saas.ISAASEntityUtil;
import com.garvanix.common.ejb.relation.EntityInfo;
import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.ejb.relation.EntityProperty;
import com.garvanix.common.ejb.relation.EntityRelation;
import com.garvanix.common.ejb.relation.IEntityFullInfoPool;
import com.garvanix.common.ejb.relation.IEntityInfoPool;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.es.IRequest;
import com.garvanix.common.es.RequestContext;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.reflect.ClassInfo;
import com.garvanix.common.reflect.EasyConverter;
import com.garvanix.common.reflect.IMember;
import com.garvanix.common.security.AccessControlProviderPermission;
import com.garvanix.common.security.auth.IAuthorizationService;
import com.garvanix.common.util.CollectionsUtils;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.osgi.es.util.EasyServiceManagerImp;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;

@SuppressWarnings({ "rawtypes", "unchecked","unused" })
@EasyService(interfaces = { IEntityCRUDService.class }, componetfactory = true, txType = TxType.CMT)
public class EntityCRUDService implements IEntityCRUDService {

	// Fills, from the given service manager, the references that are otherwise injected through
	// @ESRef. It then calls activate with a null context, so the unit passed in is kept and the
	// component-factory step is skipped.
	public void init(String unit, EasyServiceManagerImpMock esm) throws NamingException, ClassNotFoundException {
		this.unit = unit;
		easyServiceManager = esm;
		jndictx = esm.getService(Context.class, "(type=simple)");
		menuI18nService = esm.getService(I18nService.class,
				"(namespace=com.garvanix.common.ejb.manage.EntityCRUDServiceUI)");
		xtf = esm.getService(IEasyObjectXMLTransformer.class, null);
		emex = esm.getService(EntityManagerExtension.class, null);
		logicDeleteContext = esm.getService(ILogicDeleteContext.class, null);
		logicDeleteEntityUtil = esm.getService(ILogicDeleteEntityUtil.class, null);
		saasContext = esm.getService(ISAASContext.class, null);
		saasEntityUtil = esm.getService(ISAASEntityUtil.class, null);
		this.activate(null);
	}

	// JNDI context that activate uses to look up the EntityManager and the metadata pool under
	// names ending in the unit.
	@ESRef(target = "(type=simple)")
	protected javax.naming.Context jndictx;

	// Message source for validation and UI texts. check, restoreField, restoreNoVarField and
	// menuI18n read their strings from it in the current request's locale.
	@ESRef(target = "(namespace=com.garvanix.common.ejb.manage.EntityCRUDServiceUI)") 
	protected I18nService menuI18nService;

	@ESRef
	protected IEasyObjectXMLTransformer xtf;

	@ESRef
	protected IEasyServiceManager easyServiceManager;
	
	// Companion service for the same unit, looked up in activate. Entity lookups in the operation
	// paths, the listener registries and the final op of doOperationById go through it.
	protected IEntityCRUDPrivateService entityCRUDPrivateService;

	// Persistence unit name. It selects the EntityManager, metadata pool, id generator, statistic
	// log and private service, and defaults to DEFAULT_EMF when the component property is missing
	// or empty.
	protected String unit;

	// Entity metadata for the unit: relations, id properties, UI property info, converters, and
	// the class order map used to sort persists and removes.
	protected EntityInfoPoolService pool;

	protected EntityManager em;

	// Resolved lazily by getIdGeneratorService. fixId reads this field directly after making that
	// call.
	protected IdGeneratorService idGeneratorService;

	@Override
	public @TxIgnore Map<Class, EntityUIInfo> getAllEntityUIInfos() {
		return pool.getEntityUIInfoMap();
	}

	// for create
	public Object create(Object entity) throws EntityCRUDException {
		// Wraps the entity as a root with CREATE status and runs the full op pipeline, including
		// integration listeners when any are interested in its class.
		EntityPropertityItemStatus s = new EntityPropertityItemStatus(entity, EntityPropertityItemStatus.CREATE);
		return op(s);
	}

	// Runs a separate op per element, in list order. The first failure stops the loop and leaves
	// later elements unprocessed.
	public void bacthCreate(List entitys) throws EntityCRUDException {
		for (Object e : entitys) {
			create(e);
		}
	}

	// Cached statistic log service, filled by getStatisticLogService on first use.
	protected IStatisticLogService statisticLogService;

	// Looks the service up by the unit filter only while the cache is null, so a service that is
	// missing is looked up again on the next call.
	public IStatisticLogService getStatisticLogService() {
		if (statisticLogService == null) {
			statisticLogService = (IStatisticLogService) easyServiceManager.getService(this.getClass(), null,
					IStatisticLogService.class.getName(), "(unit=" + unit + ")");
		}
		return statisticLogService;
	}

	// Best-effort logging. A missing service skips the call, and an exception raised while logging
	// is printed rather than passed to the CRUD caller.
	public @TxIgnore void log(Permission permission, int status) {
		try {
			getStatisticLogService();
			if (statisticLogService != null) {
				statisticLogService.log(permission, status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String menuI18n(String k) {
		return menuI18nService.getString(k, getLocale());
	}

	// Counts rows of clz whose field equals value. With a non-null id, the row with that id is
	// excluded by AND NOT, so an object being edited does not count against itself: two other rows
	// holding the value plus the edited row give 2. The SaaS and logical-delete filters are added,
	// but the user filter is not, so rows hidden from the user still count.
	@Override
	public int doRepeatQuery(Class clz, String field, Object value, Object id) {
		EntityInfo entityInfo = pool.getEntityInfo(clz);
		EntityQuery eq = EntityQuery.createExactQuery(field, value);
		if (id != null) {
			eq = EntityQuery.createAndQuery(eq, EntityQuery
					.createNotQuery(EntityQuery.createExactQuery(entityInfo.getSimpleIdProperty().getName(), id)));
		}
		eq = mergetComplexQuery(clz, eq);
		// The count query yields a single Long row, which is narrowed to int.
		Query cq = eq.toEJBCountQuery(em, entityInfo);
		return ((Long) cq.getResultList().get(0)).intValue();
	}

	// Prepares entityPermission for a named operation. Without field constraints, the operations
	// array is just the name. With constraints, the complex target map receives input.<key>
	// entries from userInputMap, cpxOp set to the name, and update.<field>-from and -to values,
	// and the operations become update.<field> per constraint. Converter and expression errors are
	// rethrown as IllegalArgumentException.
	public @TxIgnore EntityPermission updateOperation(Operation operation, EntityPermission entityPermission,
			Map<String, Object> userInputMap) {
		try {
			List<OperationFieldContraint> operationFieldContraints = operation.getOperationFieldContraints();
			String name = operation.getName();
			Class entityClass = entityPermission.getEntityClass();

			// The expression context carries the permission and the current user, so type 6 from
			// and to expressions can refer to them.
			AASRuntimeContext ctx = new AASRuntimeContext();
			ctx.fillEnv(null, entityPermission);
			ctx.fillInitUser(SessionContext.getCurrentUser());

			if (operationFieldContraints != null && !operationFieldContraints.isEmpty()) {
				Map<String, Object> cpx = entityPermission.getComplexOperationTargetMap();
				// An existing map on the permission is reused so that entries already placed there
				// survive; otherwise a new map is attached.
				if (cpx == null)
					entityPermission.setComplexOperationTargetMap((cpx = new HashMap<String, Object>()));

				// pass into current user input
				if (userInputMap != null) {
					for (Map.Entry<String, Object> ie : userInputMap.entrySet()) {
						cpx.put("input." + ie.getKey(), ie.getValue());
					}
				}

				cpx.put("cpxOp", name);

				// return all field names which need to check permission
				List<String> sopts = new ArrayList<String>();
				int i = 0;
				for (OperationFieldContraint ofc : operationFieldContraints) {
					// Example: a constraint on field status with to-type 1 and to-value 2 yields
					// operation update.status and map key update.status-to, holding 2 converted to
					// the property type.
					String op = "update." + ofc.getFieldName();
					// Constraints whose to-type is 7 still contribute from and to values, but they
					// are not added to the operations that get checked.
					if (ofc.getToType() != 7) {
						sopts.add(op);
					}

					// Type 1 converts the stored value through restoreField. Type 6 evaluates it
					// as an expression first and converts the result. Other types add no entry.
					switch (ofc.getFromType()) {
					case 1:
						cpx.put(op + "-from", restoreField(entityClass, ofc.getFieldName(), ofc.getFromValue()));
						break;
					case 6:
						cpx.put(op + "-from", restoreField(entityClass, ofc.getFieldName(),
								Interpreter.evalObject(ctx, ofc.getFromValue())));
						break;
					}

					switch (ofc.getToType()) {
					case 1:
						cpx.put(op + "-to", restoreField(entityClass, ofc.getFieldName(), ofc.getToValue()));
						break;
					case 6:
						cpx.put(op + "-to", restoreField(entityClass, ofc.getFieldName(),
								Interpreter.evalObject(ctx, ofc.getToValue())));
						break;
					}
					++i;
				}

				// The resulting array replaces any operations set earlier on the permission.
				entityPermission.setOperations(sopts.toArray(new String[sopts.size()]));

				return entityPermission;
			} else {
				entityPermission.setOperations(new String[] { name });
			}
		} catch (ConvertException e1) {
			throw new IllegalArgumentException(e1);
		} catch (DataTypeMatchException e) {
			throw new IllegalArgumentException(e);
		} catch (NoSuchPropertityException e) {
			throw new IllegalArgumentException(e);
		} catch (PolicyRuleParseException e) {
			throw new IllegalArgumentException(e);
		}

		return entityPermission;
	}

	// Collects into rt the objects reachable from root through properties of the given cascade
	// type, and returns rt. Map-valued to-many properties contribute their values. Without
	// recursion, only the direct targets are added. With recursion, a collection element is
	// descended into only when rt.add reports it as new, so elements already collected are not
	// revisited. Throwables are printed, and the partly filled set is returned.
	@Override
	public Set getAllCascadeObjects(Object root, int casecadeType, Set rt, boolean recursive) {
		EntityInfo ei = pool.getEntityInfo(root.getClass());
		try {
			for (EntityProperty p : (List<EntityProperty>) ei.getProperties(casecadeType)) {
				Object v = p.getValue(root);
				if (v == null) {
					continue;
				}

				if (p.isToMany()) {
					if (Map.class.isAssignableFrom(p.getType())) {
						v = ((Map) v).values();
					}
					Collection c = (Collection) v;
					if (!recursive) {
						rt.addAll(c);
					} else {
						for (Object ec : c) {
							if (rt.add(ec)) {
								getAllCascadeObjects(ec, casecadeType, rt);
							}
						}
					}
				} else {
					rt.add(v);
					if (recursive) {
						getAllCascadeObjects(v, casecadeType, rt);
					}
				}
			}

			return rt;

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return rt;
	}

	// Recursive form, used by the delete paths and by the nested calls above.
	@Override
	public Set getAllCascadeObjects(Object root, int casecadeType, Set rt) {
		return getAllCascadeObjects(root, casecadeType, rt, true);
	}

	// Refuses a physical delete while another row depends on entity. For each dependency relation
	// pointing at the entity's class, it queries the referring class for rows that reference
	// entity. A referrer that is itself in cascadeRemoves is allowed; any other raises
	// CASCADE_ERROR. The loop then moves to the superclass's metadata, so relations declared
	// against a parent entity class are checked too, and it stops when the pool has no metadata
	// for the next superclass.
	protected void tryDeleteObject(Object entity, Set cascadeRemoves) throws EntityCRUDException {
		EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
		while (entityInfo != null) {
			List<EntityRelation> drs = entityInfo.getInverseRelations(EntityProperty.TYPE_DEPENDENCY_ON);
			IMember idm = entityInfo.getSimpleIdProperty();
			try {
				// The id is read only so that an unreadable id fails early with INNER_BUG_ERROR.
				idm.getValue(entity);
			} catch (Throwable e) {
				throw new EntityCRUDException(EntityCRUDException.INNER_BUG_ERROR,
						"can not get id from object " + getProfile(entity), e);
			}

			String ejbql = null;

			IEntityInfoPool entityInfoPool = entityInfo.getEntityInfoPool();
			if (drs != null) {
				for (EntityRelation r : drs) {
					String name = entityInfoPool.getEntityInfo(r.getFrom()).getName();
					String field = r.getName();
					ejbql = getEJBql(name, field, ClassInfo.isCollectionOrMap(r.getType()));
					Query q = em.createQuery(ejbql);
					// Binds the entity object itself. JPQL compares entities by primary key, so a
					// detached copy with the same id matches.
					q.setParameter("p0", entity);
					List rt = q.getResultList();
					for (Object o : rt) {
						if (!cascadeRemoves.contains(o))
							throw new EntityCRUDException(EntityCRUDException.CASCADE_ERROR,
									"can not delete " + entityInfo.getType().getName() + ":" + getProfile(entity) + ", "
											+ r.getFrom().getName() + ":" + getProfile(o) + "  is dependent on it");
					}
				}
			}
			entityInfo = pool.getEntityInfo(entityInfo.getType().getSuperclass());
		}

	}

	// Same dependency check for a logical delete. The difference is that for Maintainable
	// referring classes, the query excludes rows matching the logic-delete filter, so referrers
	// already logically deleted do not block.
	protected void tryLogicDeleteObject(Object entity, Set cascadeRemoves) throws EntityCRUDException {
		EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
		while (entityInfo != null) {
			List<EntityRelation> drs = entityInfo.getInverseRelations(EntityProperty.TYPE_DEPENDENCY_ON);
			IMember idm = entityInfo.getSimpleIdProperty();
			try {
				idm.getValue(entity);
			} catch (Throwable e) {
				throw new EntityCRUDException(EntityCRUDException.INNER_BUG_ERROR,
						"can not get id from object " + getProfile(entity), e);
			}

			String ejbql = null;

			IEntityInfoPool entityInfoPool = entityInfo.getEntityInfoPool();
			if (drs != null) {
				for (EntityRelation r : drs) {
					String name = entityInfoPool.getEntityInfo(r.getFrom()).getName();
					String field = r.getName();
					ejbql = getEJBql(name, field, ClassInfo.isCollectionOrMap(r.getType()));

					if (Maintainable.class.isAssignableFrom(r.getFrom())) {
						// The filter fragment is appended after a. and negated, so it must be a
						// condition on the alias a.
						ejbql += " and not a." + logicDeleteEntityUtil.getLogicDeleteFilterString(r.getFrom());
					}
					Query q = em.createQuery(ejbql);
					q.setParameter("p0", entity);
					List rt = q.getResultList();
					for (Object o : rt) {
						if (!cascadeRemoves.contains(o))
							throw new EntityCRUDException(EntityCRUDException.CASCADE_ERROR,
									"can not delete " + entityInfo.getType().getName() + ":" + getProfile(entity) + ", "
											+ r.getFrom().getName() + ":" + getProfile(o) + "  is dependent on it");
					}
				}
			}
			entityInfo = pool.getEntityInfo(entityInfo.getType().getSuperclass());
		}

	}

	// Builds the query that finds rows of entity name whose field points at p0. Collection or map
	// fields need a join: name Invoice and field lines give select a from Invoice a join a.lines
	// as s where s = :p0. A single-valued field customer gives select a from Invoice a where
	// a.customer= :p0.
	private String getEJBql(String name, String field, boolean isMapOrCollection) {
		StringBuilder sqlBuilder = new StringBuilder();

		if (isMapOrCollection) {
			sqlBuilder.append("select a from  ").append(name).append(" a ").append("join a.").append(field)
					.append(" as s ");
			sqlBuilder.append(" where s = :p0");
		} else {
			sqlBuilder.append("select a from  ").append(name).append(" a ");
			sqlBuilder.append(" where a.").append(field).append("= :p0");
		}
		return sqlBuilder.toString();
	}

	// Adds to persists the CREATE children found under cascade-persist relations of rootOpInfo,
	// and descends into their own child maps when recursive is set. Children with other statuses
	// that are not being removed are merged, and their status receives the managed copy. When the
	// root itself is CREATE it is added as well, once per matching relation; the set absorbs the
	// repeats. Keys without a relation in the metadata are ignored.
	private Set getAllPersistObjectsByOpInfo(EntityPropertityItemStatus rootOpInfo, Set persists, boolean recursive,
			HashSet cascadeRemoves) {
		int type = rootOpInfo.getStatus();
		Object entity = rootOpInfo.getItem();
		Map<String, List<EntityPropertityItemStatus>> opInfo = rootOpInfo.getOpInfo();
		if (opInfo == null || opInfo.isEmpty()) {
			return persists;
		}
		EntityInfo ei = pool.getEntityInfo(entity.getClass());
		for (Map.Entry<String, List<EntityPropertityItemStatus>> en : opInfo.entrySet()) {
			EntityRelation r = ei.getRelation(en.getKey());
			if (r != null) {
				if (r.isCascadePersist()) {
					for (EntityPropertityItemStatus pi : en.getValue()) {
						if (pi.getStatus() == EntityPropertityItemStatus.CREATE) {
							// another new object
							persists.add(fixId(pi.getItem()));
							if (recursive && pi.getOpInfo() != null) {
								for (List<EntityPropertityItemStatus> psl : pi.getOpInfo().values()) {
									for (EntityPropertityItemStatus ps : psl) {
										getAllPersistObjectsByOpInfo(ps, persists, true, cascadeRemoves);
									}
								}
							}
						} else if (!cascadeRemoves.contains(pi.getItem())) {
							pi.setItem(em.merge(pi.getItem()));
						}
					}
				}
				if (type == EntityPropertityItemStatus.CREATE) {
					persists.add(entity);
				}
			}

		}
		return persists;
	}

	private void fixRelationByOpInfo(EntityPropertityItemStatus rootOpInfo) throws EntityCRUDException {
		int type = rootOpInfo.getStatus();
		Object entity = rootOpInfo.getItem();
		Map<String, List<EntityPropertityItemStatus>> opInfo = rootOpInfo.getOpInfo();
		if (opInfo == null || opInfo.isEmpty()) {
			return;
		}
		EntityInfo ei = pool.getEntityInfo(entity.getClass());
		for (Map.Entry<String, List<EntityPropertityItemStatus>> en : opInfo.entrySet()) {
			if (en.getValue().isEmpty())
				continue;

			EntityRelation r = ei.getRelation(en.getKey());
			if (r != null) {
				if (r.isBidirectional()) {
					if (r.isToOne()) {
						EntityPropertityItemStatus os = null;
						EntityPropertityItemStatus ns = null;
						for (EntityPropertityItemStatus ps : en.getValue()) {
							if ((ps.isDelete() || ps.isDisConnect())) {
								os = ps;
							} else {
								ns = ps;
							}
						}
						if (os != null && os.isDelete()) {
							op(os);
						}
						if (ns != null && ns.isUpdate() && ns.isCreate()) {
							op(ns);
						}
					} else {
						for (EntityPropertityItemStatus ps : en.getValue()) {
							if (ps.isCreate() || ps.isDelete()) {
								op(ps);
							}
						}
					}
				}
				for (EntityPropertityItemStatus ps : en.getValue()) {
					if ((ps.isCreate() || ps.isUpdate()) && ps.getOpInfo() != null && !ps.getOpInfo().isEmpty()) {
						fixRelationByOpInfo(ps);
					}
				}

			}
		}
	}

	// Runs a named operation over several ids. An operation that names a service is handed to the
	// IAdvancedOperationService found by that service name and target filter. Otherwise the per-id
	// statuses are logged. On success, one log entry is written per id. On AccessControlException,
	// the last status is logged, which belongs to the id that was denied, and the exception
	// becomes an EntityCRUDException carrying that status. On EntityCRUDException, the first
	// status takes the error type and is logged.
	@Override
	public void doOperationByIds(Class type, List ids, final Operation operation, Map<String, Object> userInputMap)
			throws EntityCRUDException {
		if (operation.getService() == null) {
			List<EntityPermissionExcuteStatus> permissionStatusForLog = new ArrayList<EntityPermissionExcuteStatus>();
			EntityCRUDException error = null;
			try {
				doOperationByIds(type, ids, operation, permissionStatusForLog, userInputMap);
				for (EntityPermissionExcuteStatus es : permissionStatusForLog) {
					log(es.getPermission(), es.getStatus());
				}
			} catch (AccessControlException e) {
				EntityPermissionExcuteStatus eps = permissionStatusForLog.get(permissionStatusForLog.size() - 1);
				log(eps.getPermission(), eps.getStatus());
				error = new EntityCRUDException(eps.getStatus(), e.getMessage());
			} catch (EntityCRUDException e2) {
				error = e2;
				EntityPermissionExcuteStatus eps = permissionStatusForLog.get(0);
				eps.setStatus(error.getErrorType());
				log(eps.getPermission(), eps.getStatus());
			}

			if (error != null) {
				throw error;
			}
		} else {
			IAdvancedOperationService advancedOperationService = (IAdvancedOperationService) easyServiceManager
					.getService(this.getClass(), null, operation.getService(), operation.getTarget());

			advancedOperationService.doOperationByIds(type, ids, operation, userInputMap);
		}

	}

	// A status initialised to 0 is added before each id is processed, so the entry for the failing
	// id is last in the list when an exception escapes.
	public @TxIgnore void doOperationByIds(Class type, List ids, Operation operation,
			List<EntityPermissionExcuteStatus> permissionStatusForLog, Map<String, Object> userInputMap)
			throws EntityCRUDException {
		for (Object id : ids) {
			EntityPermissionExcuteStatus entityPermissionExcuteStatus = new EntityPermissionExcuteStatus();
			permissionStatusForLog.add(entityPermissionExcuteStatus);
			entityPermissionExcuteStatus.setStatus(0);
			doOperationById(type, id, operation, entityPermissionExcuteStatus, userInputMap);
		}

	}

	// Loads the entity through the private service, then fills its permission via updateOperation
	// and checks it; a denial marks -1 and throws AccessControlException. Each constraint with
	// to-type 1 or 6 writes the prepared update.<field>-to value into the entity and records an
	// UPDATE child under that field name. The tree then goes to the private service's op, and any
	// throwable from this phase is wrapped as GENERAL_ERROR.
	public @TxIgnore void doOperationById(Class type, Object id, Operation operation,
			EntityPermissionExcuteStatus entityPermissionExcuteStatus, Map<String, Object> userInputMap)
			throws EntityCRUDException {

		EntityInfo entityInfo = pool.getEntityInfo(type);
		Object rt = entityCRUDPrivateService.find(entityInfo.getType(), id);

		// The empty operations array is filled in by updateOperation on the next line.
		EntityPermission ep = new EntityPermission(rt, new String[] {});
		updateOperation(operation, ep, userInputMap);

		entityPermissionExcuteStatus.setPermission(ep);

		if (shouldCheckPermission() && !checkPermission(ep)) {
			entityPermissionExcuteStatus.setStatus(-1);
			throw new AccessControlException(operation.getName() + " object", ep);
		}

		EntityPropertityItemStatus s = new EntityPropertityItemStatus(rt, EntityPropertityItemStatus.UPDATE);

		try {
			Map<String, Object> copts = ep.getComplexOperationTargetMap();
			if (operation.getOperationFieldContraints() != null) {
				for (OperationFieldContraint of : operation.getOperationFieldContraints()) {
					String key = "update." + of.getFieldName() + "-to";
					if (of.getToType() == 1 || of.getToType() == 6) {
						pool.updatePropertityOrMapValue(rt, of.getFieldName(), copts.get(key));
						List<EntityPropertityItemStatus> children = new ArrayList<EntityPropertityItemStatus>();
						children.add(new EntityPropertityItemStatus(copts.get(key), EntityPropertityItemStatus.UPDATE));
						s.opInfo.put(of.getFieldName(), children);
					}
				}
			}

			entityCRUDPrivateService.op(s);
		} catch (Throwable e) {
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e.getMessage(), e);
		}
	}

	public @TxIgnore void manualSynIntegrateInfo(String integrateInfoId) {
		IntegrateInfo info = entityCRUDPrivateService.find(IntegrateInfo.class, integrateInfoId);
	}

	// Returns the listeners registered for the root item's class name that report interest in this
	// tree, or an empty list when none are registered.
	@Override
	public List<IIntegrateServiceListener> getIntegrateServiceListeners(EntityPropertityItemStatus rootOpInfo) {
		List<IIntegrateServiceListener> ls = entityCRUDPrivateService
				.getIntegrateServiceListeners(rootOpInfo.getItem().getClass().getName());
		if (ls != null) {
			List<IIntegrateServiceListener> rt = new ArrayList<IIntegrateServiceListener>();
			for (IIntegrateServiceListener l : ls) {
				if (l.hasInterest(rootOpInfo)) {
					rt.add(l);
				}
			}
			return rt;
		}

		return CollectionsUtils.EMPTY_LIST;
	}

	// Reloads the managed row by id, sets its life cycle status to LOCKED or back to UPDATE, and
	// merges it. Returns false without touching objects that are not Maintainable.
	private boolean setLock(Object o, boolean lock) {
		if (o instanceof Maintainable) {
			Maintainable m = (Maintainable) em.find(o.getClass(), getId(o));
			m.getMaintainInfo().setLifeCycleStatus(lock ? MaintainInfo.STATUS_LOCKED : MaintainInfo.STATUS_UPDATE);
			em.merge(m);
			return true;
		}
		return false;
	}

	// Reads the lock flag from the managed row rather than from o, so a status written by setLock
	// in this persistence context is seen.
	private boolean isLock(Object o) {
		if (o instanceof Maintainable) {
			Maintainable m = (Maintainable) em.find(o.getClass(), getId(o));
			if (m.getMaintainInfo().getLifeCycleStatus() == MaintainInfo.STATUS_LOCKED) {
				return true;
			}
			return false;
		}
		return false;
	}

	// Carries the REQUIRES_NEW transaction attribute around saveIntegrateInfo. op calls it with
	// isCreate and lock both true when it first records an integration.
	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public IntegrateInfo saveIntegrateInfoWithSelfTx(IntegrateInfo info, boolean isCreate, boolean lock)
			throws EntityCRUDException {
		return saveIntegrateInfo(info, isCreate, lock);
	}

	// Locks or unlocks each first-level child that is neither CREATE nor NoOp, then the root under
	// the same rule; new items are skipped because they have no row yet. Only direct children of
	// the root are visited. The record is persisted when isCreate is set, otherwise merged, and
	// the managed copy is returned.
	private IntegrateInfo saveIntegrateInfo(IntegrateInfo info, boolean isCreate, boolean lock)
			throws EntityCRUDException {
		EntityPropertityItemStatus root = info.getEntityPropertityItemStatus();
		for (Map.Entry<String, List<EntityPropertityItemStatus>> ee : root.getOpInfo().entrySet()) {
			List<EntityPropertityItemStatus> list = ee.getValue();
			for (EntityPropertityItemStatus es : list) {
				if (!es.isCreate() && !es.isNoOp()) {
					setLock(es.getItem(), lock);
				}
			}
		}

		if (!root.isCreate() && !root.isNoOp()) {
			setLock(root.getItem(), lock);
		}

		if (isCreate) {
			em.persist(info);
		} else {
			info = em.merge(info);
		}
		return info;
	}

	// Null-safe lookup of one system's status in an integration record.
	public SingleIntegrateStatus getSingleIntegrateStatus(String system, IntegrateInfo integrateInfo) {
		if (integrateInfo == null)
			return null;
		return integrateInfo.getSingleIntegrateStatus(system);
	}

	public Object op(EntityPropertityItemStatus rootOpInfo) throws EntityCRUDException {
		return op(rootOpInfo, (IntegrateContext) null);
	}

	// Runs the operation held in the context's record at most once for the local system. If the
	// local status already equals 1024, the stored root item is returned without running anything.
	// Otherwise a local status of 1024 with detail OK is added, the record is merged, and op runs
	// the tree read back from the merged record.
	public Object integrateOphelp(IntegrateContext ctx, List<EntityPermissionExcuteStatus> permissionStatusForLog)
			throws EntityCRUDException {

		IntegrateInfo integrateInfo = ctx.getIntegrateInfo();
		SingleIntegrateStatus si = getSingleIntegrateStatus("local", integrateInfo);
		if (si != null && si.getStatus() == 1024) {
			return integrateInfo.getEntityPropertityItemStatus().getItem();
		} else {
			si = new SingleIntegrateStatus();
			si.setSystem("local");
			si.setDetail("OK");
			si.setStatus(1024);

			integrateInfo.addSingleIntegrateStatus(si);

			ctx.setIntegrateInfo(saveIntegrateInfo(integrateInfo, false, false));
			return op(ctx.getIntegrateInfo().getEntityPropertityItemStatus(), permissionStatusForLog);
		}

	}

	// For a locked Maintainable, copies the managed row's version onto the detached item, so the
	// item carries the version written when setLock merged the lock.
	private void fixSingleItem(Object o) {
		if (o instanceof Maintainable) {
			Maintainable item = (Maintainable) o;
			if (isLock(item)) {
				Maintainable newItem = (Maintainable) em.find(o.getClass(), getId(o));
				item.setVersion(newItem.getVersion());
			}
		}
	}

	// Applies fixSingleItem to the same items that saveIntegrateInfo locks, then asks the record
	// to refresh its stored tree data. An IOException from that refresh is rethrown unchecked.
	public void fixVersionForSyn(IntegrateInfo info) {
		EntityPropertityItemStatus root = info.getEntityPropertityItemStatus();
		for (Map.Entry<String, List<EntityPropertityItemStatus>> ee : root.getOpInfo().entrySet()) {
			List<EntityPropertityItemStatus> list = ee.getValue();
			for (EntityPropertityItemStatus es : list) {
				if (!es.isCreate() && !es.isNoOp()) {
					fixSingleItem(es.getItem());
				}
			}
		}

		if (!root.isCreate() && !root.isNoOp()) {
			fixSingleItem(root.getItem());
		}

		try {
			info.refreshEntityPropertityItemStatusData();
		} catch (IOException e) {
			throw new ApplcationPotentialBugException(e.getMessage(), e);
		}
	}

	// Replays a stored integration record. It loads the record by id, aligns the versions of
	// locked items, then runs the record's tree with a context, so no second record is created.
	public Object op(String integrateInfoId) throws EntityCRUDException {
		IntegrateContext ctx = new IntegrateContext();
		ctx.setIntegrateInfo(entityCRUDPrivateService.find(IntegrateInfo.class, integrateInfoId));
		fixVersionForSyn(ctx.getIntegrateInfo());
		return op(ctx.getIntegrateInfo().getEntityPropertityItemStatus(), ctx);
	}

	// Wraps the core op with integration handling and logging. With no context and at least one
	// interested listener, a new record is built from the tree, saved with locking,
	// version-aligned, and the tree is re-read from it. Listeners get beforeOp, then the operation
	// runs; an EntityCRUDException or AccessControlException is held, listeners get onOpError, and
	// afterOp still runs. On success, CRUD listeners get afterCRUDSuccessEvent and every status is
	// logged; on failure only the first is logged. The held error is thrown after logging;
	// otherwise the record's status becomes 1024 and is saved.
	@TxIgnore
	public Object op(EntityPropertityItemStatus rootOpInfo, IntegrateContext ctx) throws EntityCRUDException {
		List<EntityPermissionExcuteStatus> permissionStatusForLog = new ArrayList<EntityPermissionExcuteStatus>();
		Object rt = null;
		EntityCRUDException error = null;
		List<IIntegrateServiceListener> ls = null;
		if (ctx == null) {
			ls = getIntegrateServiceListeners(rootOpInfo);
			if (!ls.isEmpty()) {
				ctx = new IntegrateContext();
				IntegrateInfo integrateInfo = new IntegrateInfo();
				integrateInfo.setEntityClsName(i18n(rootOpInfo.getItem().getClass().getName(), ""));
				integrateInfo.setEntityId(getId(rootOpInfo.getItem()) + "");
				try {
					integrateInfo.setEntityPropertityItemStatus(rootOpInfo);
				} catch (IOException e1) {
					throw new ApplcationPotentialBugException(e1.getMessage(), e1);
				}
				integrateInfo = saveIntegrateInfoWithSelfTx(integrateInfo, true, true);
				fixVersionForSyn(integrateInfo);
				ctx.setIntegrateInfo(integrateInfo);
				rootOpInfo = integrateInfo.getEntityPropertityItemStatus();
			}
		} else {
			ls = getIntegrateServiceListeners(rootOpInfo);
		}
		try {

			if (ctx != null) {
				for (IIntegrateServiceListener itg : ls) {
					itg.beforeOp(rootOpInfo, ctx);
					// A listener may replace the record's tree, so the root is re-read after each
					// beforeOp.
					rootOpInfo = ctx.getIntegrateInfo().getEntityPropertityItemStatus();
				}
			}

			try {
				// With a context, integrateOphelp runs the tree stored in the record rather than
				// the local rootOpInfo.
				rt = ctx == null ? op(rootOpInfo, permissionStatusForLog) : integrateOphelp(ctx, permissionStatusForLog);
			} catch (EntityCRUDException e) {
				error = e;
				if (!permissionStatusForLog.isEmpty()) {
					permissionStatusForLog.get(0).setStatus(e.getErrorType());
				}
				if (ctx != null) {
					for (IIntegrateServiceListener itg : ls) {
						itg.onOpError(rootOpInfo, ctx, e);
					}
				}
			} catch (AccessControlException e) {
				// The first status entry, which the permission checks mark with -1 or -2, supplies
				// the error type.
				EntityPermissionExcuteStatus ps = permissionStatusForLog.get(0);
				error = new EntityCRUDException(ps.getStatus(), e.getMessage());
				if (ctx != null) {
					for (IIntegrateServiceListener itg : ls) {
						itg.onOpError(rootOpInfo, ctx, e);
					}
				}
			}

			if (ctx != null) {
				for (IIntegrateServiceListener itg : ls) {
					itg.afterOp(rootOpInfo, ctx);
				}
			}

			// do the log
			if (rt != null) {
				List<IEntityCRUDListener> listeners = entityCRUDPrivateService
						.getEntityCRUDListeners(rootOpInfo.getItem().getClass().getName());
				if (listeners != null) {
					for (IEntityCRUDListener listener : listeners) {
						try {
							// Listener failures after a successful operation are swallowed, so
							// they cannot turn the result into an error.
							listener.afterCRUDSuccessEvent(rootOpInfo, permissionStatusForLog);
						} catch (Throwable t) {

						}
					}
				}
				for (EntityPermissionExcuteStatus ps : permissionStatusForLog) {
					log(ps.getPermission(), ps.getStatus());
				}
			} else if (!permissionStatusForLog.isEmpty()) {
				EntityPermissionExcuteStatus ps = permissionStatusForLog.get(0);
				log(ps.getPermission(), ps.getStatus());
			}

		} catch (Exception e) {
			// Exceptions that escape the inner handling, such as those thrown by beforeOp or
			// afterOp, are rethrown as EntityCRUDException. They are wrapped as GENERAL_ERROR
			// unless they already are one.
			if (e instanceof EntityCRUDException) {
				throw (EntityCRUDException) e;
			}
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e);
		}

		if (error != null) {
			throw error;
		}

		if (ctx != null) {
			// save state
			ctx.getIntegrateInfo().setStatus(1024);
			// The private service's update result replaces the record, so the context holds the
			// returned copy.
			ctx.setIntegrateInfo((IntegrateInfo) entityCRUDPrivateService.update(ctx.getIntegrateInfo()));
		}

		return rt;
	}

	// Walks the status tree depth first. For items that have metadata and whose status is CREATE,
	// UPDATE, NoOp or DisConnect, it assigns a missing id and stamps the maintain info. DELETE
	// items are left as they are.
	protected void fixIdAndMaintianInfo(EntityPropertityItemStatus rootOpInfo) {
		if (rootOpInfo.isCreate() || rootOpInfo.isUpdate() || rootOpInfo.isNoOp() || rootOpInfo.isDisConnect()) {
			Object item = rootOpInfo.getItem();
			if (item != null) {
				EntityInfo ei = pool.getEntityInfo(item.getClass());
				if (ei != null) {
					item = fixId(item);
					item = fixMaintainInfo(item);
				}
			}
		}

		if (rootOpInfo.getOpInfo() != null) {
			Map<String, List<EntityPropertityItemStatus>> opInfo = rootOpInfo.getOpInfo();
			for (Map.Entry<String, List<EntityPropertityItemStatus>> el : opInfo.entrySet()) {
				for (EntityPropertityItemStatus ei : el.getValue()) {
					fixIdAndMaintianInfo(ei);
				}
			}
		}
	}

	// Before a physical remove, empties each unidirectional one-to-many collection under a
	// cascade-remove relation, so the owner no longer refers to elements removed in the same pass.
	// A failure while reading a collection becomes CASCADE_ERROR.
	protected void fixUniOneToMany(Object rm) throws EntityCRUDException {
		EntityInfo ei = pool.getEntityInfo(rm.getClass());
		List<EntityRelation> list = ei.getRelations(EntityProperty.TYPE_CASCADE_REMOVE);
		try {
			for (EntityRelation ep : list) {
				if (ep.isOneToMany() && !ep.isBidirectional()) {
					Collection c = (Collection) ep.getValue(rm);
					c.clear();
				}
			}
		} catch (Exception e) {
			throw new EntityCRUDException(EntityCRUDException.CASCADE_ERROR,
					"can not get cascade remove objects from object " + getProfile(rm), e);
		}
	}

	// Logical-delete counterpart. Instead of clearing the collection, it flags each element as
	// logically deleted in memory; doLogicDelete then flags and merges every object in the remove
	// set.
	protected void fixLogicDeleteUniOneToMany(Object rm) throws EntityCRUDException {
		EntityInfo ei = pool.getEntityInfo(rm.getClass());
		List<EntityRelation> list = ei.getRelations(EntityProperty.TYPE_CASCADE_REMOVE);
		try {
			for (EntityRelation ep : list) {
				if (ep.isOneToMany() && !ep.isBidirectional()) {
					Collection c = (Collection) ep.getValue(rm);
					for (Object obj : c) {
						setlogicDeleteObjectStatus(obj);
					}
				}
			}
		} catch (Exception e) {
			throw new EntityCRUDException(EntityCRUDException.CASCADE_ERROR,
					"can not get cascade remove objects from object " + getProfile(rm), e);
		}
	}

	// Chooses between logical and physical delete by the entity's class. After a logical delete of
	// a child item, reBuildRelation points the child's dependency relations at the root and stores
	// the child in its status. For the root's own delete both are null, which skips that step.
	private void DoLogicDeleteOrPhysicalDelete(List<EntityPermissionExcuteStatus> permissionStatusForLog, Object entity,
			EntityPermission entityPermission, EntityPermissionExcuteStatus entityPermissionExcuteStatus,
			HashSet cascadeRemoves, EntityPropertityItemStatus pi, EntityPropertityItemStatus rootOp)
			throws EntityCRUDException {

		if (logicDeleteContext.shouldDoLogicDelete(entity.getClass())) {
			doLogicDelete(permissionStatusForLog, entity, entityPermission, entityPermissionExcuteStatus,
					cascadeRemoves);

			reBuildRelation(entity, pi, rootOp);
		} else {
			doDelete(permissionStatusForLog, entity, entityPermission, entityPermissionExcuteStatus, cascadeRemoves);
		}

	}

	// For each dependency relation of entity whose target type is the root item's class, its
	// superclass, or any supertype of it, sets the relation to the root item. The child therefore
	// stays as a flagged row that refers to the root's current object. Errors are printed, and the
	// item is still stored in pi.
	private void reBuildRelation(Object entity, EntityPropertityItemStatus pi, EntityPropertityItemStatus rootOp) {
		if (pi == null || rootOp == null) {
			return;
		}

		EntityInfo ei = pool.getEntityInfo(entity.getClass());
		List<EntityRelation> list = ei.getRelations(EntityProperty.TYPE_DEPENDENCY_ON);

		try {
			for (EntityRelation ep : list) {
				if (rootOp.getItem().getClass() == ep.getTo()
						|| rootOp.getItem().getClass().getSuperclass() == ep.getTo()
						|| ep.getTo().isAssignableFrom(rootOp.getItem().getClass())
						|| ep.getTo().isInstance(rootOp.getItem())) {
					ep.setValue(entity, rootOp.getItem());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		pi.setItem(entity);

	}

	// Core single-tree operation, which rejects NoOp and DisConnect roots. After beforeCRUDEvent
	// and id and maintain-info fixing, a CREATE root gets ids and maintain info on each
	// cascade-persist object, while other roots are merged. A DELETE root goes to the delete path.
	// Otherwise, DELETE children are deleted, non-new children merged, the objects to persist
	// collected and sorted, permissions checked, and the objects persisted. afterCRUDEvent
	// follows, and the root item is returned, managed when it was merged.
	public Object op(EntityPropertityItemStatus rootOpInfo, List<EntityPermissionExcuteStatus> permissionStatusForLog)
			throws EntityCRUDException {
		if (rootOpInfo.isNoOp() || rootOpInfo.isDisConnect()) {
			throw new EntityCRUDException(EntityCRUDException.INNER_BUG_ERROR, "not support operation  ");
		}

		List<IEntityCRUDListener> crudListeners = entityCRUDPrivateService
				.getEntityCRUDListeners(rootOpInfo.getItem().getClass().getName());
		if (crudListeners != null) {
			for (IEntityCRUDListener ls : crudListeners) {
				ls.beforeCRUDEvent(rootOpInfo);
			}
		}

		// check id and other ...
		fixIdAndMaintianInfo(rootOpInfo);

		if (rootOpInfo.isCreate()) {
			fixId(rootOpInfo.getItem());
			Set cascadePersists = new HashSet();
			try {
				getAllCascadeObjects(rootOpInfo.getItem(), EntityProperty.TYPE_CASCADE_PERSIST, cascadePersists, true);
				for (Object po : cascadePersists) {
					fixMaintainInfo(fixId(po));
				}
			} catch (Exception e) {
				throw new EntityCRUDException(EntityCRUDException.CASCADE_ERROR,
						"can not get cascade persist objects from object " + getProfile(rootOpInfo.getItem()), e);
			}
		} else {
			// Updating starts from the managed copy, so later changes and permission checks apply
			// to the persistence context's object.
			rootOpInfo.setItem(em.merge(rootOpInfo.getItem()));
		}

		Object entity = rootOpInfo.getItem();
		Map<String, List<EntityPropertityItemStatus>> opInfo = rootOpInfo.getOpInfo();
		EntityInfo ei = pool.getEntityInfo(entity.getClass());
		EntityPermission entityPermission = new EntityPermission();
		// This status is added to the log list first. The permission checks below mark it with -1
		// or -2.
		EntityPermissionExcuteStatus entityPermissionExcuteStatus = new EntityPermissionExcuteStatus(entityPermission,
				0);
		permissionStatusForLog.add(entityPermissionExcuteStatus);
		HashSet cascadeRemoves = new HashSet();
		if (!rootOpInfo.isDelete()) {
			if (rootOpInfo.isCreate()) {
				entityPermission.setOperations(new String[] { "create" });
			} else {
				entityPermission.setOperations(new String[] { "update" });
			}
			HashSet cascadePersists = new HashSet();
			List<Object> orderdPersistObject = new ArrayList<Object>();
			if (opInfo != null && !opInfo.isEmpty()) {
				for (Map.Entry<String, List<EntityPropertityItemStatus>> en : opInfo.entrySet()) {
					EntityRelation r = ei.getRelation(en.getKey());
					if (r != null) {
						for (EntityPropertityItemStatus pi : en.getValue()) {
							if (pi.isDelete()) {
								// A child marked DELETE is merged first, so the delete path works
								// on a managed instance.
								Object mergedObj = em.merge(pi.getItem());
								DoLogicDeleteOrPhysicalDelete(permissionStatusForLog, mergedObj, entityPermission,
										entityPermissionExcuteStatus, cascadeRemoves, pi, rootOpInfo);
							}
							// Children that are not new get the managed copy put back into their
							// status, so the persist collection below and the listeners see
							// managed objects.
							if (!pi.isCreate()) {
								pi.setItem(em.merge(pi.getItem()));
							}
						}
					}
				}
			}

			if (rootOpInfo.getStatus() == EntityPropertityItemStatus.CREATE) {
				cascadePersists.add(rootOpInfo.getItem());
			}

			getAllPersistObjectsByOpInfo(rootOpInfo, cascadePersists, true, cascadeRemoves);

			orderdPersistObject.addAll(cascadePersists);
			// Persists run in ascending class order taken from the pool, and each collected
			// object's class needs an entry in that map for the comparison to work. With Customer
			// at 1 and Invoice at 2, a new Customer is persisted before a new Invoice.
			final Map<Class, Integer> orderMap = pool.getClassOrderMap();
			Collections.sort(orderdPersistObject, new Comparator() {
				public int compare(Object o1, Object o2) {
					return orderMap.get(o1.getClass()).compareTo(orderMap.get(o2.getClass()));
				}
			});

			if (shouldCheckPermission()) {
				// When the general update permission is denied, the check is retried with
				// update.<field> operations for the relations that carry child items. It throws
				// only if that narrower permission is also denied; a tree with no such children
				// gets no further check here.
				if (!rootOpInfo.isCreate()) {// check update permission
					entityPermission.setResource(entity);
					if (!checkPermission(entityPermission)) {
						entityPermissionExcuteStatus.setStatus(-1);
						List<String> ops = new ArrayList<String>();
						for (Map.Entry<String, List<EntityPropertityItemStatus>> ee : rootOpInfo.getOpInfo().entrySet()) {
							List<EntityPropertityItemStatus> epilist = ee.getValue();
							if (epilist == null || epilist.isEmpty()) {
								continue;
							}
							ops.add("update." + ee.getKey());
						}

						if (!ops.isEmpty()) {
							EntityPermission updatePropertiesPermission = new EntityPermission(entity,
									ops.toArray(new String[ops.size()]));
							if (!checkPermission(updatePropertiesPermission)) {
								throw new AccessControlException("update object", updatePropertiesPermission);
							}
						}
					}
				}
				// check persist permission
				for (Object po : orderdPersistObject) {
					entityPermission.setResource(po);
					if (!checkPermission(entityPermission)) {
						if (po == entity) {
							entityPermissionExcuteStatus.setStatus(-1);
							throw new AccessControlException("persist object", entityPermission);
						} else {
							entityPermissionExcuteStatus.setStatus(-2);
							throw new AccessControlException("cascade persist object", entityPermission);
						}
					}
				}
			}

			for (Object po : orderdPersistObject) {
				em.persist(po);
			}

			// For a create, the log list is replaced by one create entry per persisted object, the
			// root among them. For an update, the update entry stays and create entries for new
			// children follow it.
			if (rootOpInfo.isCreate()) {
				permissionStatusForLog.clear();
			}

			for (Object rm : orderdPersistObject) {
				permissionStatusForLog
						.add(new EntityPermissionExcuteStatus(new EntityPermission(rm, new String[] { "create" }), 0));
			}
		} else {
			DoLogicDeleteOrPhysicalDelete(permissionStatusForLog, entity, entityPermission,
					entityPermissionExcuteStatus, cascadeRemoves, null, null);
		}

		if (crudListeners != null) {
			for (IEntityCRUDListener ls : crudListeners) {
				ls.afterCRUDEvent(rootOpInfo);
			}
		}
		return entity;
	}

	// Physical delete of entity and everything reachable through cascade-remove relations. The
	// steps run in this order: collect the set; check delete permission on each object, with -1
	// for the entity and -2 for a cascaded one; refuse when an outside row depends on a member;
	// disconnect owner relations; empty unidirectional one-to-many collections; remove. The log
	// list ends with one delete entry per removed object.
	private void doDelete(List<EntityPermissionExcuteStatus> permissionStatusForLog, Object entity,
			EntityPermission entityPermission, EntityPermissionExcuteStatus entityPermissionExcuteStatus,
			HashSet cascadeRemoves) throws EntityCRUDException {
		entityPermission.setOperations(new String[] { "delete" });
		try {
			getAllCascadeObjects(entity, EntityProperty.TYPE_CASCADE_REMOVE, cascadeRemoves);
		} catch (Exception e) {
			throw new EntityCRUDException(EntityCRUDException.CASCADE_ERROR,
					"can not get cascade remove objects from object " + getProfile(entity), e);
		}

		cascadeRemoves.add(entity);
		List orderdRemoveObject = new ArrayList<Object>();
		orderdRemoveObject.addAll(cascadeRemoves);
		final Map<Class, Integer> orderMap = pool.getClassOrderMap();
		// Removal runs in descending class order, the reverse of persisting. With Customer at 1
		// and Invoice at 2, the Invoice is removed before the Customer.
		Collections.sort(orderdRemoveObject, new Comparator() {
			public int compare(Object o1, Object o2) {
				return orderMap.get(o2.getClass()).compareTo(orderMap.get(o1.getClass()));
			}
		});

		if (shouldCheckPermission()) {// check remove permission
			for (Object rm : cascadeRemoves) {
				entityPermission.setResource(rm);
				if (!checkPermission(entityPermission)) {
					if (rm == entity) {
						entityPermissionExcuteStatus.setStatus(-1);
						throw new AccessControlException("remove object", entityPermission);
					} else {
						entityPermissionExcuteStatus.setStatus(-2);
						throw new AccessControlException("cascade remove object", entityPermission);
					}
				}
			}
		}

		// do relation check ... if remove entity is dependency on other entity
		// not concerning cascade
		for (Object rm : cascadeRemoves) {
			tryDeleteObject(rm, cascadeRemoves);
		}

		// disconnect owner relation for uni and bi reletion
		for (Object rm : orderdRemoveObject) {
			disconnectRelation(rm, EntityProperty.TYPE_OWMER, false);
		}

		for (Object rm : orderdRemoveObject) {
			fixUniOneToMany(rm);
		}

		for (Object rm : orderdRemoveObject) {
			em.remove(rm);
		}
		// Once the removal has succeeded, earlier entries are dropped, including the one marked by
		// the permission checks.
		permissionStatusForLog.clear();
		for (Object rm : orderdRemoveObject) {
			permissionStatusForLog.add(new EntityPermissionExcuteStatus(new EntityPermission(rm, new String[] { "delete" }), 0));
		}
	}

	// Operation name written to the log entries of logically deleted objects, in place of delete.
	private final static String OP_LOGIC_DELETE = "logic_delete";
	// SaaS and logic-delete helpers used by the query filters and the logical delete path. init
	// fills them from its service manager.
	@ESRef
	private ISAASEntityUtil saasEntityUtil;
	@ESRef
	private ILogicDeleteEntityUtil logicDeleteEntityUtil;
	@ESRef
	private ISAASContext saasContext;
	@ESRef
	private ILogicDeleteContext logicDeleteContext;

	// Logical counterpart of doDelete, with the same collection, ordering and permission checks.
	// The dependency check ignores referrers that are already logically deleted, and owner
	// relations stay connected. Elements of unidirectional one-to-many cascade collections are
	// flagged, and each object is flagged and merged instead of removed. Log entries use the
	// logic_delete operation.
	private void doLogicDelete(List<EntityPermissionExcuteStatus> permissionStatusForLog, Object entity,
			EntityPermission entityPermission, EntityPermissionExcuteStatus entityPermissionExcuteStatus,
			HashSet cascadeRemoves) throws EntityCRUDException {
		entityPermission.setOperations(new String[] { "delete" });
		try {
			getAllCascadeObjects(entity, EntityProperty.TYPE_CASCADE_REMOVE, cascadeRemoves);
		} catch (Exception e) {
			throw new EntityCRUDException(EntityCRUDException.CASCADE_ERROR,
					"can not get cascade remove objects from object " + getProfile(entity), e);
		}

		cascadeRemoves.add(entity);
		List orderdRemoveObject = new ArrayList<Object>();
		orderdRemoveObject.addAll(cascadeRemoves);
		final Map<Class, Integer> orderMap = pool.getClassOrderMap();
		Collections.sort(orderdRemoveObject, new Comparator() {
			public int compare(Object o1, Object o2) {
				return orderMap.get(o2.getClass()).compareTo(orderMap.get(o1.getClass()));
			}
		});

		if (shouldCheckPermission()) {
			for (Object rm : cascadeRemoves) {
				entityPermission.setResource(rm);
				if (!checkPermission(entityPermission)) {
					if (rm == entity) {
						entityPermissionExcuteStatus.setStatus(-1);
						throw new AccessControlException("remove object", entityPermission);
					} else {
						entityPermissionExcuteStatus.setStatus(-2);
						throw new AccessControlException("cascade remove object", entityPermission);
					}
				}
			}
		}

		// do relation check ... if remove entity is dependency on other entity
		// not concerning cascade
		for (Object rm : cascadeRemoves) {
			tryLogicDeleteObject(rm, cascadeRemoves);
		}

		for (Object rm : orderdRemoveObject) {
			fixLogicDeleteUniOneToMany(rm);
		}

		for (Object rm : orderdRemoveObject) {
			logicDeleteObject(rm);
		}

		permissionStatusForLog.clear();
		for (Object rm : orderdRemoveObject) {
			permissionStatusForLog
					.add(new EntityPermissionExcuteStatus(new EntityPermission(rm, new String[] { OP_LOGIC_DELETE }), 0));
		}
	}

	// Flags the object in memory only; logicDeleteObject flags and also merges.
	private void setlogicDeleteObjectStatus(Object obj) {
		logicDeleteEntityUtil.setEntityLogicDelete(obj);
	}

	// Merges the object returned by the util after flagging. The managed copy returned by merge is
	// not kept.
	private void logicDeleteObject(Object obj) {
		em.merge(logicDeleteEntityUtil.setEntityLogicDelete(obj));
	}

	// Stamps audit data on a Maintainable. A missing creator marks a new object: creator from the
	// current user when there is one, create time now, and status NEW. Otherwise, a status at or
	// above STATUS_USER_DEFINE keeps its bits and gains the UPDATE bit by OR, while a lower status
	// becomes UPDATE. Last modifier and modify time are refreshed in both cases. Other objects
	// pass through untouched.
	public Object fixMaintainInfo(Object po) {
		if (po instanceof Maintainable) {
			Maintainable m = (Maintainable) po;
			MaintainInfo mi = m.getMaintainInfo();
			Object user = SessionContext.getCurrentUser();
			if (mi.getCreator() == null) {
				if (user != null) {
					mi.setCreator(user.toString());
				}
				mi.setCreateTime(new Date());
				mi.setLifeCycleStatus(MaintainInfo.STATUS_NEW);
			} else if (mi.getLifeCycleStatus() >= MaintainInfo.STATUS_USER_DEFINE) {
				mi.setLifeCycleStatus((short) (mi.getLifeCycleStatus() | MaintainInfo.STATUS_UPDATE));
			} else {
				mi.setLifeCycleStatus(MaintainInfo.STATUS_UPDATE);
			}
			if (user != null) {
				mi.setLastModifier(user.toString());
			}
			mi.setLastModifyTime(new Date());
		}
		return po;
	}

	// Reads the id through the metadata. Any failure, such as a class without metadata, returns an
	// empty string instead of throwing.
	public @TxIgnore Object getId(Object po) {
		try {
			IMember idm = pool.getEntityInfo(po.getClass()).getSimpleIdProperty();
			return idm.getValue(po);
		} catch (Throwable e) {
			return "";
		}
	}

	// Assigns the generator's next id for the class name when the id is null or an empty string;
	// an id that is already set is kept. Errors while reading or writing the id are ignored, and
	// nothing happens when no generator service is found.
	public Object fixId(Object po) {
		if (getIdGeneratorService() != null) {
			IMember idm = pool.getEntityInfo(po.getClass()).getSimpleIdProperty();
			try {
				Object id = idm.getValue(po);
				if (id == null || (id instanceof String && ((String) id).length() == 0)) {
					idm.setValue(po, idGeneratorService.getNextId(po.getClass().getName()));
				}
			} catch (Throwable e) {
			}
		}
		return po;
	}

	// Permission checks are active only while a SecurityManager is installed; without one, the
	// check methods below pass.
	@TxIgnore
	public static boolean shouldCheckPermission() {
		if (System.getSecurityManager() == null) {
			return false;
		} else {
			return true;
		}
	}

	// Turns a denial, or any other throwable from the access controller, into false.
	@TxIgnore
	public static boolean checkPermission(Permission p) {
		try {
			if (shouldCheckPermission()) {
				AccessController.checkPermission(p);
			}
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	// Unlike checkPermission, this lets the access controller's AccessControlException reach the
	// caller on denial.
	@TxIgnore
	public static void checkPermissionWithException(Permission p) {
		if (shouldCheckPermission()) {
			AccessController.checkPermission(p);
		}
	}

	// Builds an EntityPermission for the entity and operations, such as view, and throws on
	// denial.
	@TxIgnore
	public void checkSingleEntityPermission(Object entity, String... ops) {
		EntityPermission p = new EntityPermission(entity, ops);
		checkPermissionWithException(p);
	}

	// Returns one result per permission, in the same order.
	@TxIgnore
	public List<Boolean> checkPermissionPacket(List<Permission> permissionPacket) {
		List<Boolean> rt = new ArrayList<Boolean>();
		for (Permission p : permissionPacket) {
			rt.add(checkPermission(p));
		}
		return rt;
	}

	@TxIgnore
	public List<Boolean> checkUIPermissionPacket(List<Permission> permissionPacket) {
		List<Boolean> rt = new ArrayList<Boolean>();
		for (Permission p : permissionPacket) {
			rt.add(checkPermission(p));
		}
		return rt;
	}

	@TxIgnore
	public boolean checkUIPermission(Permission p) {
		return checkPermission(p);
	}

	// Validates one UI property value. Null fails only when the property is required. Length is
	// the array length for arrays and the string length otherwise, so maxlen 5 with abc123 gives 6
	// and fails. The regex must match the whole string. Comparable values are checked against the
	// formatted max and min. With tempFullCheck and maxRepeat above -1, other rows holding the
	// same value are counted, and a count reaching maxRepeat fails, using the unique message when
	// maxRepeat is 1.
	public @TxIgnore void check(EntityUIPropertyInfo epi, Object value, Object objId, boolean tempFullCheck)
			throws ValidateException {

		if (epi == null)
			return;

		if (value == null) {
			if (epi.required()) {
				throw new ValidateException(menuI18nService.getString("$check_required", getLocale()));
			} else {
				return;
			}
		}

		int maxlen = epi.maxlen();
		int minlen = epi.minlen();

		int len = 0;
		boolean checkLength = true;
		if (value != null) {
			if (value.getClass().isArray()) {
				len = Array.getLength(value);
			} else {
				if (value.toString() != null) {
					len = value.toString().length();
				} else {
					checkLength = false;
				}
			}
		}

		if (checkLength) {
			if (maxlen > 0 && len > epi.maxlen()) {
				throw new ValidateException(
						menuI18nService.getFormattedString("$check_maxlen", new Object[] { len, maxlen }, getLocale()));
			}

			if (minlen > 0 && len < epi.minlen()) {
				throw new ValidateException(
						menuI18nService.getFormattedString("$check_minlen", new Object[] { len, minlen }, getLocale()));
			}

			Pattern regex = epi.getFormatedRegex();
			if (regex != null) {
				if (!regex.matcher(value.toString()).matches()) {
					throw new ValidateException(menuI18nService.getFormattedString("$check_regex",
							new Object[] { value, epi.getRegexHint() }, getLocale()));
				}
			}
		}

		// Values that are not Comparable skip the range and repeat checks.
		if (!(value instanceof Comparable))
			return;
		Comparable co = null;
		if (value != null) {
			co = (Comparable) value;

			if (epi.getFormatedMaxValue() != null) {
				if (co.compareTo(epi.getFormatedMaxValue()) > 0) {
					throw new ValidateException(menuI18nService.getFormattedString("$check_maxvalue",
							new Object[] { value, epi.getMaxvalue() }, getLocale()));
				}
			}

			if (epi.getFormatedMinValue() != null) {
				if (co.compareTo(epi.getFormatedMinValue()) < 0) {
					throw new ValidateException(menuI18nService.getFormattedString("$check_minvalue",
							new Object[] { value, epi.getMinvalue() }, getLocale()));
				}
			}
		}
		if (tempFullCheck) {
			// With maxRepeat 3 and two other rows holding the value, c is 2 and the check passes;
			// a third such row gives 3 and fails.
			if (epi.getMaxRepeat() > -1) {
				int c = doRepeatQuery(epi.getEntityProperty().getFrom(), epi.getName(), value, objId);
				if (c >= epi.getMaxRepeat()) {
					if (epi.getMaxRepeat() == 1) {
						throw new ValidateException(menuI18nService.getFormattedString("$check_unique",
								new Object[] { value }, getLocale()));
					}
					throw new ValidateException(menuI18nService.getFormattedString("$check_maxrepeat",
							new Object[] { value, epi.getMaxRepeat() }, getLocale()));
				}
			}
		}
	}

	// Resolves the entity class from its name and asks the pool for the text of key k in the given
	// locale, using the menu message source.
	public @TxIgnore String i18n(String claz, String k, Locale locale) {
		return pool.i18n(pool.getEntityInfo(claz).getClassInfo().getType(), k, menuI18nService, locale);
	}

	public @TxIgnore String i18n(String claz, String k) {
		return i18n(claz, k, getLocale());
	}

	// Uses the locale of the request bound to the current thread, or the JVM default when there is
	// none.
	@Override
	public Locale getLocale() {
		IRequest req = RequestContext.getRequest();
		return req != null ? req.getLocale() : Locale.getDefault();
	}

	protected void deactivate(ComponentContext context) {
		System.out.println("crudservice deactived");
	}

	// Reads the unit from the component properties, falling back to DEFAULT_EMF. It then looks up
	// the EntityManager and metadata pool in JNDI and the private service by unit filter; the CRUD
	// and query methods rely on all three. With a component context, it also creates an instance
	// from the manual-sync factory carrying the unit.
	protected void activate(ComponentContext context) throws NamingException, ClassNotFoundException {
		if (context != null) {
			unit = (String) context.getProperties().get("unit");
			if (unit == null || unit.length() == 0) {
				unit = "DEFAULT_EMF";
			}
		}

		// With no unit property, the name looked up is java:comp/env/em/DEFAULT_EMF, and the pool
		// is found under eninfopool/DEFAULT_EMF.
		em = (EntityManager) jndictx.lookup("java:comp/env/em/" + unit);
		entityCRUDPrivateService = (IEntityCRUDPrivateService) easyServiceManager.getService(this.getClass(), null, IEntityCRUDPrivateService.class.getName(), "(unit="+unit+")");
		pool = (EntityInfoPoolService) jndictx.lookup("java:comp/env/eninfopool/" + unit);
		
		if (context != null) {

			Dictionary<String, String> dic = new Hashtable<String, String>();
			dic.put("unit", unit);
			integrateManualServiceFactory.newInstance(dic);
		}
	}

	// Lazily looks up the generator for this unit. The field stays null, and is looked up again on
	// later calls, while none is registered.
	@TxIgnore
	public IdGeneratorService getIdGeneratorService() {
		if (idGeneratorService == null) {
			idGeneratorService = (IdGeneratorService) easyServiceManager.getService(this.getClass(), null,
					IdGeneratorService.class.getName(), "(unit="+unit+")");
		}
		return idGeneratorService;
	}

	@ESRef
	protected EntityManagerExtension emex;

	@TxIgnore
	public IAuthorizationService getAuthorizationService() {
		return authorizationService;
	}

	// Builds a short label for error messages. For example, it gives [id=42,name=Main] when the
	// short description is name, or [id=42] when the short description is the id property. A null
	// entity gives [null], a class without metadata gives its toString, and any failure gives
	// null.
	@TxIgnore
	private String getProfile(Object entity) {
		try {
			if (entity == null)
				return "[null]";

			EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
			if (entityInfo == null)
				return entity.toString();

			StringBuilder rt = new StringBuilder("[id=");
			Object id = entityInfo.getSimpleIdProperty().getValue(entity);
			if (id != null) {
				rt.append(id);
			}

			EntityUIInfo eui = pool.getEntityUIInfo(entity.getClass());
			String shortDesc = eui.getShortDescription();
			if (!entityInfo.getSimpleIdProperty().getName().equals(shortDesc)) {
				rt.append(",").append(shortDesc).append("=");
				rt.append(convertField(entity.getClass(), shortDesc, entityInfo.getProperty(shortDesc).getValue(entity)));
			}

			rt.append("]");

			return rt.toString();

		} catch (Throwable e) {

		}
		return null;
	}

	// Turns a stored value into its display form. An explicit format wins; otherwise the
	// property's non-empty format is used. A property converter restores the value with or without
	// the format. Without one, the pool converter turns the value into a string only for types it
	// can represent as a simple string, and other values come back unchanged. Null stays null.
	@TxIgnore
	public Object convertField(Class root, String field, Object fieldValue, Object format) throws ConvertException {
		if (fieldValue == null) {
			return null;
		}
		EntityUIPropertyInfo epi = pool.resolveEntityUIPropertity(root, field);
		if(format == null && epi != null && epi.getFormat() != null && epi.getFormat().length() > 0) {
			format = epi.getFormat();
		}
		
		Object rt = fieldValue;
		if (epi.getFormatedConverter() != null) {
			rt = (format == null ? epi.getFormatedConverter().restore(fieldValue)
					: epi.getFormatedConverter().restore(fieldValue, format));
		} else {
			EasyConverter converter = pool.getConverter();
			if (converter.canConvertToSimpleString(epi.getEntityProperty().getType())) {
				rt = converter.restoreString(fieldValue, format);
			}
		}

		return rt;
	}

	@Override
	@TxIgnore
	public Object convertField(Class root, String field, Object fieldValue) throws ConvertException {
		return convertField(root, field, fieldValue, null);
	}

	// Parses input for a property into its stored type, like restoreField but without expression
	// handling. A property format is parsed by the property converter before use; without a
	// converter, the pool converter converts to the property type. A conversion failure is
	// rethrown with the $check_format message naming the input and the format, or the type's
	// simple name when there is no format.
	@TxIgnore
	public Object restoreNoVarField(Class root, String field, Object inputValue) throws ConvertException {
		if (inputValue == null) {
			return null;
		}

		Object rt = inputValue;
		String formatDesc = null;
		try {
			EntityUIPropertyInfo epi = pool.resolveEntityUIPropertity(root, field);
			Object format = null;
			if (epi.getFormat() != null && epi.getFormat().length() > 0) {
				format = epi.getFormat();
				formatDesc = epi.getFormat();
			} else {
				formatDesc = epi.getEntityProperty().getType().getSimpleName();
			}
			if (epi.getFormatedConverter() != null) {
				if(format != null) {
					format = epi.getFormatedConverter().parseFormat((String) format);
				}
				rt = (format == null ? epi.getFormatedConverter().convert(inputValue)
						: epi.getFormatedConverter().convert(inputValue, format));
			} else {
				EasyConverter converter = pool.getConverter();
				rt = converter.convert(inputValue, epi.getEntityProperty().getType(), format);
			}
		} catch (ConvertException e) {
			throw new ConvertException(menuI18nService.getFormattedString("$check_format",
					new Object[] { inputValue, formatDesc }, getLocale()), e);
		}

		return rt;
	}

	// Same conversion as restoreNoVarField, except that a string of the form #{expr} is evaluated
	// first. The evaluated value is still converted, so a result that does not fit the property
	// fails with $check_format.
	@Override
	@TxIgnore
	public Object restoreField(Class root, String field, Object inputValue) throws ConvertException {
		String varRef = null;
		if (inputValue == null) {
			return null;
		}

		// "#{...}" values are evaluated as expressions; the original reference is returned
		if (inputValue instanceof String) {
			String strv = (String) inputValue;
			// For #{a.b}, the two-character prefix and the closing brace are stripped and a.b is
			// evaluated with a context that has no permission.
			if (strv.startsWith("#{") && strv.endsWith("}")) {
				varRef = strv;
				AASRuntimeContext ctx = new AASRuntimeContext();
				ctx.fillEnv(null, null);
				try {
					inputValue = Interpreter.evalObject(ctx, strv.substring("#{".length(), strv.length() - 1));
				} catch (Throwable e) {
					throw new ConvertException(e.getMessage(), e);
				}
			}
		}

		Object rt = inputValue;
		String formatDesc = null;
		try {
			EntityUIPropertyInfo epi = pool.resolveEntityUIPropertity(root, field);
			Object format = null;
			if (epi.getFormat() != null && epi.getFormat().length() > 0) {
				format = epi.getFormat();
				formatDesc = epi.getFormat();
			} else {
				formatDesc = epi.getEntityProperty().getType().getSimpleName();
			}
			if (epi.getFormatedConverter() != null) {
				if(format != null) {
					format = epi.getFormatedConverter().parseFormat((String) format);
				}
				rt = (format == null ? epi.getFormatedConverter().convert(inputValue)
						: epi.getFormatedConverter().convert(inputValue, format));
			} else {
				EasyConverter converter = pool.getConverter();
				rt = converter.convert(inputValue, epi.getEntityProperty().getType(), format);
			}
		} catch (ConvertException e) {
			throw new ConvertException(menuI18nService.getFormattedString("$check_format",
					new Object[] { inputValue, formatDesc }, getLocale()), e);
		}

		return varRef == null ? rt : varRef;
	}

	@Override
	public void deleteObjects(List<Object> list) throws EntityCRUDException {
		for(Object o : list) {
			delete(o);
		}
	}
	
	@Override
	public void delete(Object entity) throws EntityCRUDException {
		EntityPropertityItemStatus s = new EntityPropertityItemStatus(entity, EntityPropertityItemStatus.DELETE);
		op(s);
	}

	@Override
	public void deleteById(Class type, Object id) throws EntityCRUDException {
		EntityInfo entityInfo = pool.getEntityInfo(type);
		List<EntityRelation> drs = entityInfo.getInverseRelations(EntityProperty.TYPE_DEPENDENCY_ON);
		Object rt = em.find(entityInfo.getType(), id);
		delete(rt);
	}
	
	@Override
	public void deleteByIds(Class type, List ids) throws EntityCRUDException {
		for (Object id : ids) {
			deleteById(type, id);
		}
	}
	
	@Override
	public Object update(Object newValue) throws EntityCRUDException {
		EntityPropertityItemStatus s = new EntityPropertityItemStatus(newValue, EntityPropertityItemStatus.UPDATE);
		return op(s);
	}

	@Override
	public Object addRelation(Object entity, String relField, Object v) throws EntityCRUDException {
		EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
		EntityRelation r = entityInfo.getRelation(relField);
		Object curObject = null;
		try {
			curObject = em.merge(entity);

			v = em.merge(v);

			if (r.isBidirectional()) {
				EntityRelation ir = r.getInverseRelation(pool);
				Object irf = ir.getValue(v);
				if (ir.isToMany()) {
					((Collection) irf).add(curObject);
				} else {
					Object oldro = ir.getValue(v);
					if (oldro != null) {
						delRelation(v, ir, oldro);
					}
					ir.setValue(v, curObject);
				}
			}

			Object rf = r.getValue(curObject);
			if (r.isToMany()) {
				((Collection) rf).add(v);
			} else {
				r.setValue(curObject, v);
			}

			curObject = em.merge(curObject);
		} catch (Throwable e) {
			if (e instanceof EntityCRUDException)
				throw (EntityCRUDException) e;
			throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
					"can not deal relation[" + r.toString() + "] from object: " + getProfile(entity), e);
		}
		return curObject;
	}

	// Changes nothing. Fails with DEPEDENCY_ERROR when the inverse side of a bidirectional
	// relation is a required to-one.
	public void checkDelRelation(Object entity, EntityRelation r, Object v) throws EntityCRUDException {
		Object curObject = null;
		try {
			curObject = entity;
			EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());

			if (r.isBidirectional()) {
				EntityRelation ir = r.getInverseRelation(pool);
				if (!ir.isToMany()) {
					if (ir.isRequired()) {
						throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, getProfile(v)
								+ " has an NOT NULL relation to " + getProfile(curObject));
					}
				}
			}
		} catch (Throwable e) {
			if (e instanceof EntityCRUDException)
				throw (EntityCRUDException) e;
			throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
					"can not deal relation[" + r.toString() + "] from object: " + getProfile(entity), e);
		}
	}

	// Unlinks v from entity on both sides like delRelation, but without the required check, so a
	// required inverse to-one is set to null as well.
	public void forceDelRelation(Object entity, EntityRelation r, Object v) throws EntityCRUDException {
		Object curObject = null;
		try {
			curObject = em.merge(entity);
			EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
			v = em.merge(v);

			if (r.isBidirectional()) {
				EntityRelation ir = r.getInverseRelation(pool);
				Object irf = ir.getValue(v);
				if (ir.isToMany()) {
					((Collection) irf).remove(curObject);
				} else {
					ir.setValue(v, null);
				}
			}

			Object rf = r.getValue(curObject);
			if (r.isToMany()) {
				((Collection) rf).remove(v);
			} else {
				r.setValue(curObject, null);
			}

		} catch (Throwable e) {
			if (e instanceof EntityCRUDException)
				throw (EntityCRUDException) e;
			throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
					"can not deal relation[" + r.toString() + "] from object: " + getProfile(entity), e);
		}
	}

	@TxIgnore
	public void disconnectRelation(Object entity, int relationType, boolean check) throws EntityCRUDException {
		EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
		List<EntityRelation> owns = entityInfo.getRelations(relationType);
		Map<EntityRelation, Object> odrs = new HashMap<EntityRelation, Object>();
		for (EntityRelation r : owns) {
			if (r.isBidirectional()) {
				Object ro;
				try {
					ro = r.getValue(entity);
				} catch (Throwable e) {
					throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
							"can not get " + r.getName() + " from object " + getProfile(entity), e);
				}
				if (ro != null) {
					if (check) {
						checkDelRelation(entity, r, ro);
					}
					odrs.put(r, ro);
				}
			}
		}

		// first del relation for bidirectional relation
		for (Map.Entry<EntityRelation, Object> ero : odrs.entrySet()) {
			disconnectRelation(entity, ero.getKey(), ero.getValue());
		}
	}

	@TxIgnore
	public void disconnectRelation(Object entity, EntityRelation r, Object v, boolean checkFrom, boolean checkTo)
			throws EntityCRUDException {
		if (checkFrom && r.isToOne()) {
			if (r.isRequired()) {
				throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
						"relation " + r.getName() + " in object " + getProfile(entity) + " can not be NULL");
			}
		}

		if (v instanceof Collection) {
			Collection vlist = (Collection) v;
			for (Object vi : vlist.toArray()) {
				disconnectRelation(entity, r, vi, checkFrom, checkTo);
			}
		} else {
			simpleDisconnectInverseRelation(entity, r, v, checkTo);

			try {
				Object rf = r.getValue(entity);
				if (r.isToMany()) {
					((Collection) rf).remove(v);
				} else {
					if (v == r.getValue(entity)) {
						r.setValue(entity, null);
					}
				}
			} catch (Throwable e) {
				if (e instanceof EntityCRUDException)
					throw (EntityCRUDException) e;
				throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
						"can not deal relation[" + r.toString() + "] from object: " + getProfile(entity), e);
			}
		}
	}

	@TxIgnore
	public void connectRelation(Object entity, EntityRelation r, Object v) throws EntityCRUDException {
		connectRelation(entity, r, v, true, true);
	}

	// Adds or removes i in c. The guard applies only without an EntityManager and for lazy
	// mapped-by relations. It leaves c alone when the extension reports it as not loaded, or when
	// it is one of the two placeholder list or set classes named below.
	private @TxIgnore void smartCorrectRelationCollection(EntityRelation r, Collection c, Object i,
			boolean isRemove) {
		// without an entity manager, lazy mapped-by collections that are not loaded are left untouched
		if (em == null && r.isLazy() && r.isMapBy()) {
			if (emex != null) {
				if (!emex.isInstantiated(c)) {
					return;
				} else {
					String cn = c.getClass().getName();
					if (cn.equals("com.garvanix.common.remote.core.UnAccessableList")
							|| cn.equals("com.garvanix.common.remote.core.UnAccessableSet")) {
						return;
					}
				}
			}
			// no EM ext
			else {
				String cn = c.getClass().getName();
				if (cn.equals("com.garvanix.common.remote.core.UnAccessableList")
						|| cn.equals("com.garvanix.common.remote.core.UnAccessableSet")) {
					return;
				}
			}
		}
		if (isRemove) {
			c.remove(i);
		} else {
			c.add(i);
		}
	}

	@TxIgnore
	public void connectRelation(Object entity, EntityRelation r, Object v, boolean fixFrom, boolean fixTo)
			throws EntityCRUDException {
		EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
		try {
			if (r.isBidirectional() && fixTo) {
				EntityRelation ir = r.getInverseRelation(pool);
				Object irf = ir.getValue(v);
				if (ir.isToMany()) {

					smartCorrectRelationCollection(ir, (Collection) irf, entity, false);
				} else {
					Object oldro = ir.getValue(v);
					if (oldro != entity) {
						if (oldro != null) {
							disconnectRelation(v, ir, oldro, false, true);
						}
						ir.setValue(v, entity);
					}
				}
			}

			if (fixFrom) {
				Object rf = r.getValue(entity);
				if (r.isToMany()) {
					smartCorrectRelationCollection(r, (Collection) rf, v, false);
				} else {
					r.setValue(entity, v);
				}
			}

		} catch (Throwable e) {
			if (e instanceof EntityCRUDException)
				throw (EntityCRUDException) e;
			throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
					"can not deal relation[" + r.toString() + "] from object: " + getProfile(entity), e);
		}
	}

	@TxIgnore
	public void disconnectRelation(Object entity, EntityRelation r, Object v) throws EntityCRUDException {
		if (v instanceof Collection) {
			Collection list = (Collection) v;
			for (Object ci : list.toArray()) {
				disconnectRelation(entity, r, ci);
			}
		} else {
			simpleDisconnectInverseRelation(entity, r, v, false);

			try {
				Object rf = r.getValue(entity);
				if (r.isToMany()) {
					smartCorrectRelationCollection(r, (Collection) rf, v, true);
				} else {
					r.setValue(entity, null);
				}

				if (em != null) {
					em.merge(v);
				}
			} catch (Throwable e) {
				if (e instanceof EntityCRUDException)
					throw (EntityCRUDException) e;
				throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
						"can not deal relation[" + r.toString() + "] from object: " + getProfile(entity), e);
			}
		}
	}

	@TxIgnore
	public void simpleDisconnectInverseRelation(Object entity, EntityRelation r, Object v, boolean check)
			throws EntityCRUDException {
		EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());

		if (r.isBidirectional()) {
			EntityRelation ir = r.getInverseRelation(pool);
			Object irf = null;
			try {
				irf = ir.getValue(v);
			} catch (Exception e) {
				throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
						"can not deal relation[" + ir.toString() + "] from object: " + getProfile(v), e);
			}
			if (ir.isToMany()) {
				smartCorrectRelationCollection(ir, (Collection) irf, entity, true);
			} else {
				if (check) {
					if (ir.isToOne() && ir.isRequired())
						throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
								"relation " + ir.getName() + " in object " + getProfile(v) + " can not be NULL");
				}
				try {
					// only clear the inverse side if it still points to this entity
					if (entity == ir.getValue(v)) {
						ir.setValue(v, null);
					}
				} catch (Exception e) {
					throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
							"can not deal relation[" + ir.toString() + "] from object: " + getProfile(v), e);
				}
			}
		}
	}

	// Merges both objects, then unlinks them. A required inverse to-one raises DEPEDENCY_ERROR
	// before any change. Otherwise an optional inverse to-one is set to null, a to-many inverse
	// loses entity, and the forward side loses v. Returns the managed entity.
	public Object delRelation(Object entity, EntityRelation r, Object v) throws EntityCRUDException {
		Object curObject = null;
		try {
			curObject = em.merge(entity);
			EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
			v = em.merge(v);

			if (r.isBidirectional()) {
				EntityRelation ir = r.getInverseRelation(pool);
				Object irf = ir.getValue(v);
				if (ir.isToMany()) {
					((Collection) irf).remove(curObject);
				} else {
					if (ir.isRequired()) {
						throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
								getProfile(v) + " has an NOT NULL relation to " + getProfile(curObject));
					} else {
						ir.setValue(v, null);
					}
				}
			}

			Object rf = r.getValue(curObject);
			if (r.isToMany()) {
				((Collection) rf).remove(v);
			} else {
				r.setValue(curObject, null);
			}

		} catch (Throwable e) {
			if (e instanceof EntityCRUDException)
				throw (EntityCRUDException) e;
			throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,
					"can not deal relation[" + r.toString() + "] from object: " + getProfile(entity), e);
		}
		return curObject;
	}

	@Override
	public Object delRelation(Object entity, String relField, Object v) throws EntityCRUDException {
		EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
		EntityRelation r = entityInfo.getRelation(relField);
		return delRelation(entity, r, v);
	}

	@Override
	public Object replaceRelation(Object entity, String relField, Object old, Object n) throws EntityCRUDException {
		if (old != null) {
			delRelation(entity, relField, old);
		}
		return addRelation(entity, relField, n);
	}

	// ANDs the SaaS filter for clz onto query when the SaaS context asks for filtering. A null
	// query returns the filter alone, which may itself be null; with no filter, query is returned
	// unchanged.
	public EntityQuery mergeSaaSFilter(EntityQuery query, Class clz)
	{
		EntityQuery saasQuery = null;	
		if(saasContext.shouldFilterEntityQuery(clz))
		{
			saasQuery = saasEntityUtil.getInSAASQueryPipe(query, clz);
		}
		
		if(query == null)
		{
			return saasQuery;
		}
		
		if(saasQuery == null)
		{
			return query;
		}
		
		return EntityQuery.createAndQuery(query, saasQuery);
	}
	
	// Same combination rule for the logical-delete filter, so logically deleted rows drop out of
	// queries on classes that use logical delete.
	public EntityQuery mergeLogicalDeleteFilter(EntityQuery query, Class clz)
	{
		EntityQuery logicalDeleteQuery = null;
		if(logicDeleteContext.shouldDoLogicDelete(clz))
		{
			logicalDeleteQuery = logicDeleteEntityUtil.getLogicDeleteFilterQuery(query, clz);
		}
		
		if(query == null)
		{
			return logicalDeleteQuery;
		}
		
		if(logicalDeleteQuery == null)
		{
			return query;
		}
		
		return EntityQuery.createAndQuery(query, logicalDeleteQuery);
	}
	
	// Set through setAuthorizationService, and consulted by checkUITypeAndOpPermissionPacket.
	protected IAuthorizationService authorizationService;

	// Applies the current user's row filter from the access-control provider. NO_FILTER_QUERY
	// keeps query unchanged. FILTER_ALL_QUERY replaces it with that sentinel, which callers test
	// by identity to return nothing without running a query. Any other filter is ANDed onto query,
	// or used alone when query is null. Without a provider, query passes through.
	public EntityQuery mergeUserFilter(EntityQuery query, Class clz) {
		if (crudAccessControlProvider == null) {
			return query;
		}

		EntityQuery filter = crudAccessControlProvider.getCurrentUserQueryFilter(clz);
		if (filter == EntityQuery.NO_FILTER_QUERY) {
			return query;
		} else if (filter == EntityQuery.FILTER_ALL_QUERY) {
			return EntityQuery.FILTER_ALL_QUERY;
		} else {
			if (query == null) {
				return filter;
			}

			query = EntityQuery.createAndQuery(query, filter);
		}

		return query;
	}

	@Override
	public long queryCount(Class clz, EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> returnFields, List<String> groupBys, EntityQuery havingClause) {
		EntityInfo entityInfo = pool.getEntityInfo(clz);
		query = mergeUserFilter(query, clz);
		if (query == EntityQuery.FILTER_ALL_QUERY) {
			return 0;
		}
		query = mergetComplexQuery(clz, query);
		// the number of rows (groups) of the grouped query: JPQL has no subquery in FROM to count them in
		return EntityQuery.toEJBQuery(query, em, entityInfo, sortFields, returnFields, groupBys, havingClause).getResultList().size();
	}

	@Override
	public long queryCount(Class clz, EntityQuery query) {
		long rt = 0;
		EntityInfo entityInfo = pool.getEntityInfo(clz);
		query = mergeUserFilter(query, clz);
		if (query == EntityQuery.FILTER_ALL_QUERY) {
			return 0;
		}
		//优先把高级查询加入
		query = mergetComplexQuery(clz, query);
		Query cq = EntityQuery.toEJBCountQuery(query, em, entityInfo);
		rt = (Long) cq.getResultList().get(0);
		return rt;
	}
	
	// Adds the SaaS filter first and then the logical-delete filter; each is skipped for classes
	// its context does not filter.
	private EntityQuery mergetComplexQuery(Class clz,EntityQuery query)
	{
		//高级查询需要在此处加入
		query = mergeSaaSFilter(query, clz);
		query = mergeLogicalDeleteFilter(query, clz);
		return query;
	} 

	@Override
	public <T> List<T> query(Class<T> clz, EntityQuery query, Collection<SortFieldInfo> sortFields,
			List<String> lazyFields) throws EntityCRUDException {
		List<T> t = query(clz, query, sortFields, Integer.MAX_VALUE, 0);
		if (t != null) {
			for (Object entity : t) {
				if (lazyFields != null) {
					for (String f : lazyFields) {
						try {
							Object o = pool.getClassInfoPool().resolvePropertityValue(entity, f);
							if (o instanceof Collection) {
								((Collection) o).size();
							}
						} catch (Exception e) {
							throw new EntityCRUDException(EntityCRUDException.INNER_BUG_ERROR,
									"can not resolve properity :" + f, e);
						}
					}
				}
			}
			return t;
		}

		return t;
	}

	@Override
	public <T> List<T> query(Class<T> clz, EntityQuery query, List<String> lazyFields) throws EntityCRUDException {
		List<T> t = query(clz, query);
		if (t != null) {
			for (Object entity : t) {
				if (lazyFields != null) {
					for (String f : lazyFields) {
						try {
							Object o = pool.getClassInfoPool().resolvePropertityValue(entity, f);
							if (o instanceof Collection) {
								((Collection) o).size();
							}
						} catch (Exception e) {
							throw new EntityCRUDException(EntityCRUDException.INNER_BUG_ERROR,
									"can not resolve properity :" + f, e);
						}
					}
				}
			}
			return t;
		}

		return t;
	}

	@Override
	public <T> List<T> query(Class<T> clz, EntityQuery query) {
		EntityInfo entityInfo = pool.getEntityInfo(clz);
		query = mergeUserFilter(query, clz);
		if (query == EntityQuery.FILTER_ALL_QUERY) {
			return Collections.EMPTY_LIST;
		}
		query = mergetComplexQuery(clz, query);
		Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, (Collection) null);
		return eq.getResultList();
	}

	@Override
	public <T> List<T> query(Class<T> clz, EntityQuery query, Collection<SortFieldInfo> sortFields, int numPerPage,
			int curPage) {
		EntityInfo entityInfo = pool.getEntityInfo(clz);
		query = mergeUserFilter(query, clz);
		if (query == EntityQuery.FILTER_ALL_QUERY) {
			return Collections.EMPTY_LIST;
		}
		query = mergetComplexQuery(clz, query);
		Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, sortFields);
		eq.setFirstResult(numPerPage * curPage);
		eq.setMaxResults(numPerPage);
		return eq.getResultList();
	}

	// Projection variant: each row is an Object array holding the returnFields, paged the same
	// zero-based way.
	public List<Object[]> query(Class clz, EntityQuery query, Collection<SortFieldInfo> sortFields,
			List<String> returnFields, int numPerPage, int curPage) {
		EntityInfo entityInfo = pool.getEntityInfo(clz);
		query = mergeUserFilter(query, clz);
		if (query == EntityQuery.FILTER_ALL_QUERY) {
			return Collections.EMPTY_LIST;
		}
		query = mergetComplexQuery(clz, query);
		Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, sortFields, returnFields);
		eq.setFirstResult(numPerPage * curPage);
		eq.setMaxResults(numPerPage);
		return eq.getResultList();
	}

	// Grouped projection without paging; havingClause filters the groups.
	public List<Object[]> query(Class clz, EntityQuery query, Collection<SortFieldInfo> sortFields,
			List<String> returnFields, List<String> groupBys, EntityQuery havingClause) {
		EntityInfo entityInfo = pool.getEntityInfo(clz);
		query = mergeUserFilter(query, clz);
		if (query == EntityQuery.FILTER_ALL_QUERY) {
			return Collections.EMPTY_LIST;
		}
		query = mergetComplexQuery(clz, query);
		Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, sortFields, returnFields, groupBys, havingClause);
		return eq.getResultList();
	}

	// Grouped projection with the same zero-based paging.
	public List<Object[]> query(Class clz, EntityQuery query, Collection<SortFieldInfo> sortFields,
			List<String> returnFields, List<String> groupBys, EntityQuery havingClause, int numPerPage, int curPage) {
		EntityInfo entityInfo = pool.getEntityInfo(clz);
		query = mergeUserFilter(query, clz);
		if (query == EntityQuery.FILTER_ALL_QUERY) {
			return Collections.EMPTY_LIST;
		}
		query = mergetComplexQuery(clz, query);
		Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, sortFields, returnFields, groupBys, havingClause);
		eq.setFirstResult(numPerPage * curPage);
		eq.setMaxResults(numPerPage);
		return eq.getResultList();
	}

	@Override
	public List<DelegateAuth> queryAllDelegateAuth() {
		return query(DelegateAuth.class, null);
	}

	@Override
	public List<ResourceType> queryAllResourceType() {
		return query(ResourceType.class, null);
	}

	@Override
	public ResourceType queryResourceType(String entityClassName) {
		EntityInfo entityInfo = pool.getEntityInfo(ResourceType.class);
		EntityQuery entityQuery = EntityQuery.createExactQuery("entityType", entityClassName);
		Query eq = entityQuery.toEJBQuery(em, entityInfo);
		ResourceType resourceType = null;
		try {
			resourceType = (ResourceType) eq.getSingleResult();
		} catch (Exception e) {

		}
		return resourceType;
	}

	@Override
	public Operation queryOperation(String entityClassName, String operationName) {
		ResourceType resourceType = queryResourceType(entityClassName);
		if (resourceType != null) {
			for (Operation op : resourceType.getOperations()) {
				if (operationName.equals(op.getName())) {
					return op;
				}
			}
		}
		return null;
	}

	@Override
	public @TxIgnore Collection<Class> getAllEntities() {
		return pool.getOrderedClasses();
	}

	@Override
	public <T> T find(Class<T> c, Object id) {
		Object rt = em.find(c, id);
		if (rt != null) {
			checkSingleEntityPermission(rt, "view");
		} else {
			try {
				Object o = c.newInstance();
				pool.getEntityInfo(c).getSimpleIdProperty().setValue(o, id);
				checkSingleEntityPermission(o, "view");
			} catch (Throwable e) {
				if(e instanceof AccessControlException)
				{
					throw (AccessControlException)e;
				}
				throw new RuntimeException(e);
			}
		}
		return (T) rt;
	}

	@Override
	public Object find(Class c, Object id, List<String> lazyFields) throws EntityCRUDException {
		Object entity = em.find(c, id);
		checkSingleEntityPermission(entity, "view");
		if (lazyFields != null) {
			for (String f : lazyFields) {
				try {
					Object o = pool.getClassInfoPool().resolvePropertityValue(entity, f);
					if (o instanceof Collection) {
						((Collection) o).size();
						EntityRelation r = pool.getEntityInfo(c).getRelation(f);
						if (r != null) {
							EntityRelation ir = r.getInverseRelation(pool);
							if (ir != null && ir.isLazy()) {
								for (Object ro : ((Collection) o)) {
									Object oc = ir.getValue(ro);
									if (oc instanceof Collection) {
										((Collection) oc).size();
									}
								}
							}
						}
					}
				} catch (Exception e) {
					throw new EntityCRUDException(EntityCRUDException.INNER_BUG_ERROR,
							"can not resolve properity :" + f, e);
				}
			}
			return entity;
		}

		return entity;
	}

	@Override
	public List<Object> find(Class c, List<Object> ids, List<String> lazyFields) throws EntityCRUDException {
		List rt = new ArrayList();
		for (Object id : ids) {
			Object entity = find(c, id, lazyFields);
			rt.add(entity);
		}
		return rt;
	}

	@Override
	public void refresh(Object entity) {
		entity = em.merge(entity);
		em.refresh(entity);
	}

	@Override
	public void registerEntityCRUDListener(String entity, IEntityCRUDListener listener) {
		entityCRUDPrivateService.registerEntityCRUDListener(entity, listener);
	}

	@Override
	public <T> T querySingle(Class<T> clz, EntityQuery query) {
		EntityInfo entityInfo = pool.getEntityInfo(clz);
		query = mergeUserFilter(query, clz);
		if (query == EntityQuery.FILTER_ALL_QUERY) {
			return null;
		}
		query = mergetComplexQuery(clz, query);
		Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, (Collection) null);
		T rt = null;
		try {
			rt = (T) eq.getSingleResult();
		} catch (Exception e) {
			return null;
		}
		checkSingleEntityPermission(rt, "view");
		return rt;
	}

	@Override
	public List<Boolean> checkUITypeAndOpPermissionPacket(List<Permission> permissionPacket) {

		IAuthorizationService rbcps = getAuthorizationService();

		List<Boolean> rt = new ArrayList<Boolean>();

		AASRuntimeContext ctx = new AASRuntimeContext();
		ctx.fillEnv(null, null);
		ctx.fillInitUser(SessionContext.getCurrentUser());
		for (Permission p : permissionPacket) {
			ctx.fillPermission(p);
			if (rbcps != null) {
				rt.add(rbcps.checkUITypeAndOpPermission(ctx));
			} else {
				rt.add(true);
			}

		}
		return rt;
	}

	@Override
	public void setAuthorizationService(IAuthorizationService authorizationService) {
		checkPermissionWithException(AccessControlProviderPermission.getRegisterPermission());
		this.authorizationService = authorizationService;
		if (authorizationService instanceof ICRUDSupportAccessControlProvider) {
			this.crudAccessControlProvider = (ICRUDSupportAccessControlProvider) authorizationService;
		}
	}

	@TxIgnore
	public IEntityFullInfoPool getEntityFullInfoPool() {
		return pool;
	}

	// XML export of the unit's UI metadata, cached after the first successful build.
	protected String entityUIUnitInfo;

	@Override
	public String getEntityUIUnitInfo() {
		if (entityUIUnitInfo == null) {
			EntityUIUintInfo unitInfo = new EntityUIUintInfo();
			unitInfo.setUnit(unit);
			for (Class c : pool.getEntityInfoMap().keySet()) {
				unitInfo.getUiInfos().put(c.getName(), pool.getEntityUIInfo(c));
			}
			try {
				entityUIUnitInfo = xtf.export(unitInfo, "EntityUIUintInfo", "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}

		return entityUIUnitInfo;
	}

	public I18nService getMenuI18nService() {
		return menuI18nService;
	}

	public void setMenuI18nService(I18nService menuI18nService) {
		this.menuI18nService = menuI18nService;
	}

	// Factory for the manual sync service, bound dynamically through the named setter. activate
	// creates an instance carrying the unit when a component context is present.
	@ESRef(policy = ESRef.PolicyType.DYNAMIC, bind = "setIntegrateManualServiceFactory", target = "(component.name=com.garvanix.common.ejb.manage.ItegrateManualSynOperationService)")
	protected ComponentFactory integrateManualServiceFactory;

	public @TxIgnore void registerIntegrateListener(String entity, IIntegrateServiceListener listener) {
		entityCRUDPrivateService.registerIntegrateListener(entity, listener);
	}

	public @TxIgnore ComponentFactory getIntegrateManualServiceFactory() {
		return integrateManualServiceFactory;
	}

	public @TxIgnore void setIntegrateManualServiceFactory(ComponentFactory integrateManualServiceFactory) {
		this.integrateManualServiceFactory = integrateManualServiceFactory;
	}

	// Row-filter provider taken from the authorization service; while null, mergeUserFilter
	// applies no user filter.
	protected ICRUDSupportAccessControlProvider crudAccessControlProvider;

	@Override
	public void check(final Object value, final Map valueHolder) throws ValidateException {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				@Override
				public Object run() throws ValidateException {
					IEntityValidator validator = null;
					final String target = String.valueOf(valueHolder.get("target"));
					try {
						validator = (IEntityValidator) ((EasyServiceManagerImp) easyServiceManager)
								.getServiceFromExternal(this.getClass(), IEntityValidator.class.getName(), target);
					} catch (Throwable t) {
						throw new ValidateException("未能加载校验服务,服务target为" + target, t);
					}
					if (validator != null) {
						validator.validate(value, valueHolder);
					}

					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			throw (ValidateException) e.getException();
		}
	}

}
