/*
 * Runs create, update and delete on JPA entities, using the per-class metadata in the entity info
 * pool to follow cascade relations, keep both sides of bidirectional relations in step, and
 * persist or remove objects in a fixed class order. The main path is op, which may wrap the work
 * in a saved IntegrateInfo record and notify integration listeners, then hands the tree of
 * EntityPropertityItemStatus nodes to op0, which runs CRUD listeners, fills ids and maintain info,
 * merges existing objects, and finally calls persist or remove. Alongside this it validates and
 * converts field values, checks permissions, and builds paged, projected or grouped queries. The
 * entity manager and pool are set by activate, so activate (or init) must run before any other
 * call. The id generator and statistic log services are looked up lazily, and listener maps keyed
 * by entity class name are shared by all calls.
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
import com.garvanix.common.ejb.manage.perm.DelegateAuth;
import com.garvanix.common.ejb.manage.perm.Operation;
import com.garvanix.common.ejb.manage.perm.OperationFieldContraint;
import com.garvanix.common.ejb.manage.perm.ResourceType;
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
import com.garvanix.common.security.auth.IAuthorizationService;
import com.garvanix.common.util.CollectionsUtils;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.security.AccessController;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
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

/**
 * Exposed under IEntityCRUDPrivateService; the filter strings on the ESRef fields below are the
 * same ones init passes to the mock service manager, so both setups see the same services.
 */
@EasyService(txType = TxType.CMT, componetfactory = true, interfaces = IEntityCRUDPrivateService.class)
public class EntityCRUDPrivateService implements IEntityCRUDPrivateService {

    @ESRef(target = "(type=simple)")
    protected Context jndictx;

    @ESRef(target = "(namespace=com.garvanix.common.ejb.manage.EntityCRUDServiceUI)")
    protected I18nService menuI18nService;

    @ESRef
    protected IEasyObjectXMLTransformer xtf;

    @ESRef
    protected IEasyServiceManager easyServiceManager;

    /**
     * Persistence unit name; it is part of the JNDI names used in activate and of the "(unit=...)"
     * filters for the id generator and statistic log lookups.
     */
    protected String unit;
    /**
     * Entity metadata pool looked up in activate; nearly every method reads relations, id
     * properties and UI info from it.
     */
    protected EntityInfoPoolService pool;
    protected EntityManager em;
    /**
     * Filled on first use by getIdGeneratorService; while it stays null, fixId leaves ids
     * untouched.
     */
    protected IdGeneratorService idGeneratorService;
    /**
     * Filled on first use by getStatisticLogService; a failed lookup leaves it null, so the lookup
     * is tried again on the next call.
     */
    protected IStatisticLogService statisticLogService;
    @ESRef
    protected EntityManagerExtension emex;

    /**
     * Set only through setAuthorizationService; while null, checkUITypeAndOpPermissionPacket
     * grants every permission.
     */
    protected IAuthorizationService authorizationService;
    /**
     * Set only when the authorization service passed to setAuthorizationService also implements
     * this interface.
     */
    protected ICRUDSupportAccessControlProvider crudAccessControlProvider;

    /**
     * Wires the service without a component context: each reference is fetched from the mock
     * manager with the same filter the annotations use, then activate(null) keeps the unit given
     * here and looks up the entity manager and pool.
     */
    public void init(String unit, EasyServiceManagerImpMock esm)
            throws NamingException, ClassNotFoundException {
        this.unit = unit;
        this.easyServiceManager = esm;
        this.jndictx = esm.getService(Context.class, "(type=simple)");
        this.menuI18nService = esm.getService(I18nService.class, "(namespace=com.garvanix.common.ejb.manage.EntityCRUDServiceUI)");
        this.xtf=esm.getService(IEasyObjectXMLTransformer.class,null);
        this.emex = esm.getService(EntityManagerExtension.class, null);
        this.activate(null);
    }

    @TxIgnore
    public Map<Class, EntityUIInfo> getAllEntityUIInfos() {
        return this.pool.getEntityUIInfoMap();
    }

    /**
     * Unlike op, this persists only the object itself: no CRUD listeners, no cascade gathering and
     * no class ordering.
     */
    public Object create(Object entity) {
        fixId(entity);
        fixMaintainInfo(entity);
        em.persist(entity);
        return entity;
    }


    /**
     * Each element gets an id and maintain info before its persist; the first failure of any kind
     * stops the loop and is wrapped as GENERAL_ERROR.
     */
    public void bacthCreate(List entitys) throws EntityCRUDException {
        try {
            for (Object e : entitys) {
                fixId(e);
                fixMaintainInfo(e);
                em.persist(e);
            }
        } catch (Throwable e) {
            throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, "create object", e);
        }
    }

    /**
     * The lookup is filtered by "(unit=<unit>)", so each unit gets its own log service; only a
     * non-null result is kept.
     */
    public IStatisticLogService getStatisticLogService() {
        if (statisticLogService == null) {
            this.statisticLogService = (IStatisticLogService) easyServiceManager.getService(this.getClass(), null, IStatisticLogService.class.getName(), new StringBuilder("(unit=").append(unit).append(")").toString());
        }
        return statisticLogService;
    }

    /**
     * Logging is best effort: with no log service nothing is recorded, and any exception is
     * printed instead of reaching the caller.
     */
    @TxIgnore
    public void log(java.security.Permission permission, int status) {
        try {
            getStatisticLogService();
            if (this.statisticLogService != null) {
                this.statisticLogService.log(permission, status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String menuI18n(String k) {
        return this.menuI18nService.getString(k, getLocale());
    }

    /**
     * Counts rows whose field equals value; when id is given, the row with that id is excluded so
     * an entity being edited does not count against itself. Example: three rows have name "A", one
     * of them with id 5; called with id 5 it returns 2, with a null id it returns 3.
     */
    public int doRepeatQuery(Class clz, String field, Object value, Object id) {
        EntityInfo entityInfo = pool.getEntityInfo(clz);
        EntityQuery eq = EntityQuery.createExactQuery(field, value);
        if (id != null) {
            eq = EntityQuery.createAndQuery(eq, EntityQuery.createNotQuery(EntityQuery.createExactQuery(entityInfo.getSimpleIdProperty().getName(), id)));
        }
        Query cq = eq.toEJBCountQuery(em, entityInfo);
        return ((Long) cq.getResultList().get(0)).intValue();
    }

    /**
     * Turns an Operation into what an EntityPermission carries. Without field constraints the
     * permission's operations become just the operation name. With constraints, the complex target
     * map receives "input.<key>" for each user input, "cpxOp" with the name, and for each
     * constraint "update.<field>-from" and "-to" values. Example: constraint on "status" with
     * to-type 1 and to-value "closed" gives operations ["update.status"] and "update.status-to"
     * set to "closed" converted to the field's type. Conversion and evaluation errors become
     * IllegalArgumentException.
     */
    @TxIgnore
    public EntityPermission updateOperation(Operation operation, EntityPermission entityPermission, Map<String, Object> userInputMap) {
        try {
            List<OperationFieldContraint> operationFieldContraints = operation.getOperationFieldContraints();
            String name = operation.getName();
            Class entityClass = entityPermission.getEntityClass();
            // This context holds the permission and the current user; it is the environment in
            // which from and to values of type 6 are evaluated.
            AASRuntimeContext ctx = new AASRuntimeContext();
            ctx.fillEnv(null, entityPermission);
            ctx.fillInitUser(SessionContext.getCurrentUser());
            if (operationFieldContraints != null && !operationFieldContraints.isEmpty()) {
                Map<String, Object> cpx = entityPermission.getComplexOperationTargetMap();
                // Creating the map on the permission itself keeps all entries written below
                // attached to it for later readers such as doOperationById.
                if (cpx == null) {
                    cpx = new HashMap();
                    entityPermission.setComplexOperationTargetMap(cpx);
                }

                if (userInputMap != null) {
                    for (Map.Entry<String, Object> ie : userInputMap.entrySet()) {
                        // The "input." prefix keeps user inputs apart from the "update." and
                        // "cpxOp" keys in the same map.
                        cpx.put(new StringBuilder("input.").append(ie.getKey()).toString(), ie.getValue());
                    }
                }

                cpx.put("cpxOp", name);
                List<String> sopts = new ArrayList();
                int i = 0;
                for (OperationFieldContraint ofc : operationFieldContraints) {
                    String op = new StringBuilder("update.").append(ofc.getFieldName()).toString();
                    // A constraint whose to-type is 7 still gets its -from and -to entries but is
                    // left out of the operation names.
                    if (ofc.getToType() != 7) {
                        sopts.add(op);
                    }
                    switch (ofc.getFromType()) {
                        case 1:
                            // Type 1 treats the stored value as literal input and converts it with
                            // restoreField into the field's type.
                            cpx.put(new StringBuilder(op).append("-from").toString(), restoreField(entityClass, ofc.getFieldName(), ofc.getFromValue()));
                            break;
                        case 6:
                            // Type 6 first evaluates the stored text as an expression in ctx, then
                            // converts the result with restoreField.
                            cpx.put(new StringBuilder(op).append("-from").toString(), restoreField(entityClass, ofc.getFieldName(), Interpreter.evalObject(ctx, ofc.getFromValue())));
                            break;
                        default:
                    }
                    switch (ofc.getToType()) {
                        case 1:
                            cpx.put(new StringBuilder(op).append("-to").toString(), restoreField(entityClass, ofc.getFieldName(), ofc.getToValue()));
                            break;
                        case 6:
                            cpx.put(new StringBuilder(op).append("-to").toString(), restoreField(entityClass, ofc.getFieldName(), Interpreter.evalObject(ctx, ofc.getToValue())));
                            break;
                        default:
                    }
                    ++i;
                }

                // Replaces whatever operations the permission held before with one
                // "update.<field>" per kept constraint.
                entityPermission.setOperations(sopts.toArray(new String[sopts.size()]));
                return entityPermission;
            } else {
                entityPermission.setOperations(new String[]{name});
            }
        } catch (ConvertException e) {
            throw new IllegalArgumentException(e);
        } catch (DataTypeMatchException e) {
            throw new IllegalArgumentException(e);
        } catch (NoSuchPropertityException e) {
            throw new IllegalArgumentException(e);
        } catch (PolicyRuleParseException e) {
            throw new IllegalArgumentException(e);
        }
        return entityPermission;
    }

    /**
     * Adds to rt every object reachable from root through properties of the given cascade type and
     * returns rt. Map-valued to-many properties contribute their values. Non-recursive mode adds
     * only direct children; recursive mode descends into each child through the three-argument
     * overload.
     */
    public Set getAllCascadeObjects(Object root, int casecadeType, Set rt, boolean recursive) {
        EntityInfo ei = pool.getEntityInfo(root.getClass());
        try {
            for (EntityProperty p : (List<EntityProperty>) ei.getProperties(casecadeType)) {
                Object v = p.getValue(root);
                if (v != null) {
                    if (p.isToMany()) {
                        if (Map.class.isAssignableFrom(p.getType())) {
                            v = ((Map) v).values();
                        }
                        Collection c = (Collection) v;
                        if (!recursive) {
                            rt.addAll(c);
                        } else {
                            for (Object ec : c) {
                                // rt.add returns false for a collection element already collected,
                                // so that element is not descended into again.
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
            }
        } catch (Throwable e) {
            // Any failure is printed and the objects gathered so far are still returned.
            e.printStackTrace();
        }
        return rt;
    }

    /**
     * Always recursive; this is the form op0 uses to gather everything a delete cascades to.
     */
    public Set getAllCascadeObjects(Object root, int casecadeType, Set rt) {
        return getAllCascadeObjects(root, casecadeType, rt, true);
    }

    /**
     * For each inverse dependency relation, that is, another class holding a reference this entity
     * is depended on through, a JPQL query finds the rows that point at entity. Any such row not
     * itself scheduled for removal raises CASCADE_ERROR naming both objects. Example: deleting a
     * Customer referenced by two Orders passes only if both Orders are in cascadeRemoves.
     */
    public void tryDeleteObject(Object entity, Set cascadeRemoves) throws EntityCRUDException {
        EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
        List<EntityRelation> drs = entityInfo.getInverseRelations(EntityProperty.TYPE_DEPENDENCY_ON);
        IMember idm = entityInfo.getSimpleIdProperty();
        try {
            // The id is read only to fail early with INNER_BUG_ERROR when the object's id cannot
            // be read.
            idm.getValue(entity);
        } catch (Throwable e) {
            throw new EntityCRUDException(EntityCRUDException.INNER_BUG_ERROR, new StringBuilder("can not get id from object ").append(getProfile(entity)).toString(), e);
        }
        String ejbql = null;
        IEntityInfoPool entityInfoPool = entityInfo.getEntityInfoPool();
        if (drs != null) {
            for (EntityRelation r : drs) {
                String name = entityInfoPool.getEntityInfo(r.getFrom()).getName();
                String field = r.getName();
                // Collection or map fields need a join to test membership; a single-valued field
                // is compared directly with the parameter.
                if (ClassInfo.isCollectionOrMap(r.getType())) {
                    ejbql = new StringBuilder("select a from  ").append(name).append(" a join ").append("a.").append(field).append(" as s ").append(" where s = :p0").toString();
                } else {
                    ejbql = new StringBuilder("select a from ").append(name).append(" a  where a.").append(field).append("= :p0").toString();
                }
                Query q = em.createQuery(ejbql);
                q.setParameter("p0", entity);
                List rt = q.getResultList();
                for (Object o : rt) {
                    // Referrers that are being removed in the same operation do not block the
                    // delete.
                    if (cascadeRemoves.contains(o)) {
                        continue;
                    }
                    throw new EntityCRUDException(EntityCRUDException.CASCADE_ERROR, new StringBuilder("can not delete ").append(entityInfo.getType().getName()).append(":").append(getProfile(entity)).append(", ").append(r.getFrom().getName()).append(":").append(getProfile(o)).append("  is dependent on it").toString());
                }
            }
        }
    }

    /**
     * Walks the operation tree and gathers the objects to persist. Under each known relation
     * marked cascade-persist, CREATE children get ids and are added, and in recursive mode their
     * own sub-trees are walked; other children are replaced by the managed copy em.merge returns.
     * Relation keys unknown to the metadata are skipped.
     */
    private Set getAllPersistObjectsByOpInfo(EntityPropertityItemStatus rootOpInfo, Set persists, boolean recursive) {
        int type = rootOpInfo.getStatus();
        Object entity = rootOpInfo.getItem();
        Map<String, List<EntityPropertityItemStatus>> opInfo = rootOpInfo.getOpInfo();
        if (opInfo != null && !opInfo.isEmpty()) {
            EntityInfo ei = pool.getEntityInfo(entity.getClass());
            for (Map.Entry<String, List<EntityPropertityItemStatus>> en : opInfo.entrySet()) {
                EntityRelation r = ei.getRelation(en.getKey());
                if (r == null) {
                    continue;
                }
                if (r.isCascadePersist()) {
                    for (EntityPropertityItemStatus pi : en.getValue()) {
                        if (pi.getStatus() == EntityPropertityItemStatus.CREATE) {
                            persists.add(fixId(pi.getItem()));
                            if (recursive && pi.getOpInfo() != null) {
                                for (List<EntityPropertityItemStatus> psl : pi.getOpInfo().values()) {
                                    for (EntityPropertityItemStatus ps : psl) {
                                        getAllPersistObjectsByOpInfo(ps, persists, true);
                                    }
                                }
                            }
                        } else {
                            pi.setItem(em.merge(pi.getItem()));
                        }
                    }
                }
                if (type == EntityPropertityItemStatus.CREATE) {
                    // The root is added only from inside the loop, so only when opInfo has at
                    // least one entry; op0 therefore adds a CREATE root itself.
                    persists.add(entity);
                }
            }
        }
        return persists;
    }

    /**
     * Replays op on the children of bidirectional relations so both sides are updated, then
     * recurses into CREATE or UPDATE children that have their own sub-trees. For a to-one relation
     * the last entry that is neither delete nor disconnect counts as the new partner and the last
     * other entry as the old one; the old one is replayed only when it is a delete, the new one
     * only when it is flagged both update and create. Empty lists and unknown relation keys are
     * skipped.
     */
    private void fixRelationByOpInfo(EntityPropertityItemStatus rootOpInfo) throws EntityCRUDException {
        int type = rootOpInfo.getStatus();
        Object entity = rootOpInfo.getItem();
        Map<String, List<EntityPropertityItemStatus>> opInfo = rootOpInfo.getOpInfo();
        if (opInfo != null && !opInfo.isEmpty()) {
            EntityInfo ei = pool.getEntityInfo(entity.getClass());
            for (Map.Entry<String, List<EntityPropertityItemStatus>> en : opInfo.entrySet()) {
                if (en.getValue().isEmpty()) {
                    continue;
                }
                EntityRelation r = ei.getRelation(en.getKey());
                if (r == null) {
                    continue;
                }
                if (r.isBidirectional()) {
                    if (r.isToOne()) {
                        EntityPropertityItemStatus os = null;
                        EntityPropertityItemStatus ns = null;
                        for (EntityPropertityItemStatus ps : en.getValue()) {
                            if (!ps.isDelete() && !ps.isDisConnect()) {
                                ns = ps;
                            } else {
                                os = ps;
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
                            if (!ps.isCreate() && !ps.isDelete()) {
                                continue;
                            }
                            op(ps);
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

    /**
     * Ids are handled one after another, and the first failure stops the rest.
     */
    public void doOperationByIds(Class type, List ids, Operation operation, Map<String, Object> userInputMap) throws EntityCRUDException {
        for (Object id : ids) {
            doOperationById(type, id, operation, userInputMap);
        }
    }

    /**
     * Loads the entity, lets updateOperation fill a fresh permission's complex target map, then
     * for every constraint with to-type 1 or 6 writes the "update.<field>-to" value into the
     * entity and records an UPDATE child under the field name. The whole tree then goes through op
     * as an UPDATE. Example: a constraint setting "status" to "closed" sets rt.status and adds
     * opInfo {"status": [UPDATE "closed"]}.
     */
    public void doOperationById(Class type, Object id, Operation operation, Map<String, Object> userInputMap) throws EntityCRUDException {
        EntityInfo entityInfo = pool.getEntityInfo(type);
        Object rt = em.find(entityInfo.getType(), id);
        EntityPermission ep = new EntityPermission(rt, new String[0]);
        updateOperation(operation, ep, userInputMap);
        EntityPropertityItemStatus s = new EntityPropertityItemStatus(rt, EntityPropertityItemStatus.UPDATE);
        try {
            // The map is only read inside the loop, which runs only when constraints exist, the
            // case in which updateOperation created it.
            Map<String, Object> copts = ep.getComplexOperationTargetMap();
            if (operation.getOperationFieldContraints() != null) {
                for (OperationFieldContraint of : operation.getOperationFieldContraints()) {
                    String key = new StringBuilder("update.").append(of.getFieldName()).append("-to").toString();
                    if (of.getToType() == 1 || of.getToType() == 6) {
                        pool.updatePropertityOrMapValue(rt, of.getFieldName(), copts.get(key));
                        List<EntityPropertityItemStatus> children = new ArrayList();
                        children.add(new EntityPropertityItemStatus(copts.get(key), EntityPropertityItemStatus.UPDATE));
                        s.opInfo.put(of.getFieldName(), children);
                    }
                }
            }
            op(s);

        } catch (Throwable e) {
            // Any failure, including an EntityCRUDException from op, is rewrapped as GENERAL_ERROR
            // with the original message.
            throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e.getMessage(), e);
        }
    }


    /**
     * Guards against running the same record twice: when the "local" entry already has status
     * 1024, the stored root item is returned without touching the database. Otherwise the "local"
     * entry is recorded with status 1024 and "OK" and saved before op0 runs on the root status
     * taken from the saved record.
     */
    public Object integrateOphelp(IntegrateContext ctx) throws EntityCRUDException {
        IntegrateInfo integrateInfo = ctx.getIntegrateInfo();
        SingleIntegrateStatus si = getSingleIntegrateStatus("local", integrateInfo);
        if (si != null && si.getStatus() == 1024) {
            return integrateInfo.getEntityPropertityItemStatus().getItem();
        }
        si = new SingleIntegrateStatus();
        si.setSystem("local");
        si.setDetail("OK");
        si.setStatus(1024);
        integrateInfo.addSingleIntegrateStatus(si);
        // With isCreate false the record is merged; with lock false every non-create, non-no-op
        // item gets STATUS_UPDATE, releasing the STATUS_LOCKED set when the record was first
        // saved.
        ctx.setIntegrateInfo(saveIntegrateInfo(integrateInfo, false, false));
        return op0(ctx.getIntegrateInfo().getEntityPropertityItemStatus());
    }

    @TxIgnore
    public SingleIntegrateStatus getSingleIntegrateStatus(String system, IntegrateInfo integrateInfo) {
        if (integrateInfo == null) {
            return null;
        }
        return integrateInfo.getSingleIntegrateStatus(system);
    }

    /**
     * Any failure, including a class with no entity info, yields "" rather than an exception, so
     * callers that build text from the id never fail here.
     */
    @TxIgnore
    public Object getId(Object po) {
        try {
            IMember idm = pool.getEntityInfo(po.getClass()).getSimpleIdProperty();
            return idm.getValue(po);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * When the stored copy is locked, its version is copied onto the given item, so the item
     * carries the stored version when it is later merged.
     */
    private void fixSingleItem(Object o) {
        if (o instanceof Maintainable) {
            Maintainable item = (Maintainable) o;
            if (isLock(item)) {
                Maintainable newItem = (Maintainable) em.find(o.getClass(), getId(o));
                item.setVersion(newItem.getVersion());
            }
        }
    }

    /**
     * Reads the lock from the stored copy, not from the passed object, so changes the caller made
     * to its own copy do not matter.
     */
    private boolean isLock(Object o) {
        if (o instanceof Maintainable) {
            Maintainable m = (Maintainable) em.find(o.getClass(), getId(o));
            if (m.getMaintainInfo().getLifeCycleStatus() == MaintainInfo.STATUS_LOCKED) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only the root and the first level of its children are synced; create and no-op items are
     * skipped because they have no stored copy to read. Afterwards the record's serialized tree is
     * rebuilt, and an IOException there becomes ApplcationPotentialBugException. The root must
     * have a non-null opInfo map.
     */
    public void fixVersionForSyn(IntegrateInfo info) {
        EntityPropertityItemStatus root = info.getEntityPropertityItemStatus();
        for (Entry<String, List<EntityPropertityItemStatus>> ee : root.getOpInfo().entrySet()) {
            List<EntityPropertityItemStatus> list = ee.getValue();
            for (EntityPropertityItemStatus es : list) {
                if (es.isCreate() || es.isNoOp()) {
                    continue;
                }
                fixSingleItem(es.getItem());
            }
        }
        if (!(root.isCreate() || root.isNoOp())) {
            fixSingleItem(root.getItem());
        }
        try {
            info.refreshEntityPropertityItemStatusData();
        } catch (IOException e) {
            throw new ApplcationPotentialBugException(e.getMessage(), e);
        }
    }

    /**
     * REQUIRES_NEW runs the save in its own transaction, so the record and the locks it sets are
     * committed apart from the caller's transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public IntegrateInfo saveIntegrateInfoWithSelfTx(IntegrateInfo info, boolean isCreate, boolean lock) throws EntityCRUDException {
        return saveIntegrateInfo(info, isCreate, lock);
    }

    /**
     * Without a context, a record is created only when some integration listener has interest in
     * the root; it is saved in its own transaction with locking, versions are synced, and work
     * continues on the status tree read back from the record. Listeners get beforeOp, then the
     * work runs through op0 or integrateOphelp, then onOpError on failure and afterOp in every
     * case. CRUD listeners get afterCRUDSuccessEvent only on a non-null result. A held
     * EntityCRUDException is rethrown only after afterOp has run.
     */
    @TxIgnore
    public Object op(EntityPropertityItemStatus rootOpInfo, IntegrateContext ctx) throws EntityCRUDException {
        Object rt = null;
        EntityCRUDException error = null;
        List<IIntegrateServiceListener> ls = null;
        if (ctx == null) {
            ls = getIntegrateServiceListeners(rootOpInfo);
            if (!ls.isEmpty()) {
                ctx = new IntegrateContext();
                IntegrateInfo integrateInfo = new IntegrateInfo();
                integrateInfo.setEntityClsName(i18n(rootOpInfo.getItem().getClass().getName(), ""));
                integrateInfo.setEntityId(new StringBuilder().append(getId(rootOpInfo.getItem())).toString());
                try {
                    integrateInfo.setEntityPropertityItemStatus(rootOpInfo);
                } catch (IOException e) {
                    throw new ApplcationPotentialBugException(e.getMessage(), e);
                }
                integrateInfo = saveIntegrateInfoWithSelfTx(integrateInfo, true, true);
                fixVersionForSyn(integrateInfo);
                ctx.setIntegrateInfo(integrateInfo);
                // From here on the root is the copy stored in the record, not the object the
                // caller passed in.
                rootOpInfo = integrateInfo.getEntityPropertityItemStatus();
            }
        } else {
            ls = getIntegrateServiceListeners(rootOpInfo);
        }
        try {
            if (ctx != null) {
                for (IIntegrateServiceListener itg : ls) {
                    itg.beforeOp(rootOpInfo, ctx);
                    // A listener may replace the record in the context, so the root is read again
                    // after each one.
                    rootOpInfo = ctx.getIntegrateInfo().getEntityPropertityItemStatus();
                }
            }
            try {
                // With no integration listeners the work goes straight to op0; otherwise
                // integrateOphelp adds the "local" status and its replay guard.
                rt = ctx == null ? op0(rootOpInfo) :
                        integrateOphelp(ctx);
            } catch (EntityCRUDException e) {
                error = e;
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
            if (rt != null) {
                List<IEntityCRUDListener> listeners = getEntityCRUDListeners(rootOpInfo.getItem().getClass().getName());
                if (listeners != null) {
                    for (IEntityCRUDListener listener : listeners) {
                        try {
                            // Failures of success listeners are swallowed so they cannot turn a
                            // completed operation into a failure.
                            listener.afterCRUDSuccessEvent(rootOpInfo, null);
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            // EntityCRUDExceptions from listeners pass through unchanged; any other exception is
            // wrapped as GENERAL_ERROR.
            if (e instanceof EntityCRUDException) {
                throw (EntityCRUDException) e;
            } else {
                throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR, e);
            }
        }
        if (error != null) {
            throw error;
        }
        // After success the record gets status 1024 and is merged through update, which also
        // refreshes its maintain info; the merged copy replaces the one in the context.
        if (ctx != null) {
            ctx.getIntegrateInfo().setStatus(1024);
            ctx.setIntegrateInfo((IntegrateInfo) update(ctx.getIntegrateInfo()));
        }
        return rt;
    }

    /**
     * Keeps only the listeners registered for the root item's exact class name whose hasInterest
     * accepts this root; when none are registered an empty list is returned instead of null.
     */
    public List<IIntegrateServiceListener> getIntegrateServiceListeners(EntityPropertityItemStatus rootOpInfo) {
        List<IIntegrateServiceListener> ls = getIntegrateServiceListeners(rootOpInfo.getItem().getClass().getName());
        if (ls != null) {
            List<IIntegrateServiceListener> rt = new ArrayList();
            for (IIntegrateServiceListener l : ls) {
                if (l.hasInterest(rootOpInfo)) {
                    rt.add(l);
                }
            }
            return rt;
        } else {
            return CollectionsUtils.EMPTY_LIST;
        }
    }

    public Object op(EntityPropertityItemStatus rootOpInfo) throws EntityCRUDException {
        return op(rootOpInfo, null);
    }

    /**
     * Walks the whole tree and gives ids and maintain info to create, update, no-op and disconnect
     * nodes; delete nodes and items whose class has no entity info are left as they are, but their
     * children are still visited.
     */
    protected void fixIdAndMaintianInfo(EntityPropertityItemStatus rootOpInfo) {
        if (rootOpInfo.isCreate() || rootOpInfo.isUpdate() || rootOpInfo.isNoOp() || rootOpInfo.isDisConnect()) {
            Object item = rootOpInfo.getItem();
            if (item != null) {
                EntityInfo ei = pool.getEntityInfo(item.getClass());
                if (ei != null) {
                    fixId(item);
                    fixMaintainInfo(item);
                }
            }
        }
        if (rootOpInfo.getOpInfo() != null) {
            Map<String, List<EntityPropertityItemStatus>> opInfo = rootOpInfo.getOpInfo();
            for (Entry<String, List<EntityPropertityItemStatus>> el : opInfo.entrySet()) {
                for (EntityPropertityItemStatus ei : el.getValue()) {
                    fixIdAndMaintianInfo(ei);
                }
            }
        }
    }

    /**
     * Empties every unidirectional one-to-many cascade-remove collection of the object; op0 does
     * this for each object after relations are disconnected and before em.remove. A failure to
     * read a collection becomes CASCADE_ERROR.
     */
    protected void fixUniOneToMany(Object rm) throws EntityCRUDException {
        EntityInfo ei = pool.getEntityInfo(rm.getClass());
        List<EntityRelation> lets = ei.getRelations(EntityProperty.TYPE_CASCADE_REMOVE);
        try {
            for (EntityRelation ep : lets) {
                if (ep.isOneToMany() && !ep.isBidirectional()) {
                    Collection c = (Collection) ep.getValue(rm);
                    c.clear();
                }
            }
        } catch (Exception e) {
            throw new EntityCRUDException(EntityCRUDException.CASCADE_ERROR, new StringBuilder("can not get cascade remove objects from object ").append(getProfile(rm)).toString(), e);
        }

    }

    /**
     * Rejects a no-op or disconnect root. Runs beforeCRUDEvent listeners, fills ids and maintain
     * info, then either merges the root or prepares cascaded objects for a create. A delete
     * gathers all cascade-remove objects, checks dependencies, disconnects and removes them in
     * descending class order. Create and update gather the objects to persist from the tree and
     * persist them in ascending class order. Example: with order {A: 0, B: 1}, persist runs A then
     * B and remove runs B then A. afterCRUDEvent listeners run last.
     */
    public Object op0(EntityPropertityItemStatus rootOpInfo) throws EntityCRUDException {
        if (rootOpInfo.isNoOp() || rootOpInfo.isDisConnect()) {
            throw new EntityCRUDException(EntityCRUDException.INNER_BUG_ERROR, "not support operation  ");
        }
        List<IEntityCRUDListener> crudListeners = getEntityCRUDListeners(rootOpInfo.getItem().getClass().getName());
        if (crudListeners != null) {
            for (IEntityCRUDListener ls : crudListeners) {
                ls.beforeCRUDEvent(rootOpInfo);
            }
        }
        fixIdAndMaintianInfo(rootOpInfo);
        if (rootOpInfo.isCreate()) {
            fixId(rootOpInfo.getItem());
            Set cascadePersists = new HashSet();
            try {
                // Every object reachable through cascade-persist properties gets an id and
                // maintain info here, before anything is persisted.
                getAllCascadeObjects(rootOpInfo.getItem(), EntityProperty.TYPE_CASCADE_PERSIST, cascadePersists, true);
                for (Object po : cascadePersists) {
                    fixMaintainInfo(fixId(po));
                }
            } catch (Exception e) {
                throw new EntityCRUDException(EntityCRUDException.CASCADE_ERROR, new StringBuilder("can not get cascade persist objects from object ").append(getProfile(rootOpInfo.getItem())).toString(), e);
            }
        } else {
            // The managed copy replaces the item on the status, so later steps and listeners work
            // on the instance the entity manager tracks.
            rootOpInfo.setItem(em.merge(rootOpInfo.getItem()));
        }
        Object entity = rootOpInfo.getItem();
        Map<String, List<EntityPropertityItemStatus>> opInfo = rootOpInfo.getOpInfo();
        EntityInfo ei = pool.getEntityInfo(entity.getClass());
        if (rootOpInfo.isDelete()) {
            HashSet cascadeRemoves = new HashSet();
            try {
                getAllCascadeObjects(entity, EntityProperty.TYPE_CASCADE_REMOVE, cascadeRemoves);
            } catch (Exception e) {
                throw new EntityCRUDException(EntityCRUDException.CASCADE_ERROR, new StringBuilder("can not get cascade remove objects from object ").append(getProfile(entity)).toString(), e);
            }
            // The root joins its own removal set, so it too is dependency-checked, disconnected
            // and removed in class order.
            cascadeRemoves.add(entity);
            List orderdRemoveObject = new ArrayList();
            orderdRemoveObject.addAll(cascadeRemoves);
            final Map<Class, Integer> orderMap = pool.getClassOrderMap();
            // remove in reverse class order
            Collections.sort(orderdRemoveObject, new Comparator() {

                public int compare(Object o1, Object o2) {
                    // o2 is compared with o1, which sorts in descending class order, the reverse
                    // of the order used for persist.
                    return orderMap.get(o2.getClass()).compareTo(orderMap.get(o1.getClass()));
                }
            });
            // All dependency checks finish before any relation is changed or any object removed,
            // so a CASCADE_ERROR leaves every object as it was.
            for (Object rm : cascadeRemoves) {
                tryDeleteObject(rm, cascadeRemoves);
            }
            for (Object rm : orderdRemoveObject) {
                // Owner relations are cut without the required-field check, since both sides may
                // be going away.
                disconnectRelation(rm, EntityProperty.TYPE_OWMER, false);
            }
            for (Object rm : orderdRemoveObject) {
                fixUniOneToMany(rm);
            }
            for (Object rm : orderdRemoveObject) {
                em.remove(rm);
            }
        } else {
            // create or update or op only
            HashSet cascadePersists = new HashSet();
            List orderdPersistObject = new ArrayList();
            if (!(opInfo == null || opInfo.isEmpty())) {
                for (Map.Entry<String, List<EntityPropertityItemStatus>> en : opInfo.entrySet()) {
                    EntityRelation r = ei.getRelation(en.getKey());
                    if (r == null) {
                        continue;
                    }
                    // Existing children are replaced by managed copies so relations set on the
                    // root point at tracked instances when it is persisted.
                    for (EntityPropertityItemStatus pi : en.getValue()) {
                        if (!pi.isCreate()) {
                            pi.setItem(em.merge(pi.getItem()));
                        }
                    }
                }
            }

            // Needed because getAllPersistObjectsByOpInfo adds the root only when the root has
            // child entries.
            if (rootOpInfo.getStatus() == EntityPropertityItemStatus.CREATE) {
                cascadePersists.add(rootOpInfo.getItem());
            }
            getAllPersistObjectsByOpInfo(rootOpInfo, cascadePersists, true);
            orderdPersistObject.addAll(cascadePersists);
            final Map<Class, Integer> orderMap = pool.getClassOrderMap();
            Collections.sort(orderdPersistObject, new Comparator() {

                public int compare(Object o1, Object o2) {
                    // Ascending class order puts lower-ordered classes first when persisting, the
                    // reverse of the removal order above.
                    return orderMap.get(o1.getClass()).compareTo(orderMap.get(o2.getClass()));
                }
            });
            for (Object po : orderdPersistObject) {
                em.persist(po);
            }
        }
        if (crudListeners != null) {
            for (IEntityCRUDListener ls : crudListeners) {
                ls.afterCRUDEvent(rootOpInfo);
            }
        }
        // For update and delete this is the managed copy from em.merge; for a create it is the
        // object passed in.
        return entity;
    }

    /**
     * A null creator marks the object as new: creator (when a user is logged in), create time and
     * STATUS_NEW are set; otherwise the status becomes STATUS_UPDATE, which also replaces
     * STATUS_LOCKED. Last modify time is always set, last modifier only when a user is logged in.
     * The object must return a non-null MaintainInfo.
     */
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

    /**
     * Assigns a generated id only when the current id is null or an empty string, using the class
     * name as the generator key. Any failure is ignored and the object comes back unchanged;
     * returning it lets calls be chained as in fixMaintainInfo(fixId(po)).
     */
    @TxIgnore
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

    /**
     * Permission checks are active only while a SecurityManager is installed.
     */
    @TxIgnore
    public static boolean shouldCheckPermission() {
        if (System.getSecurityManager() != null) {
            return true;
        }
        return false;
    }

    /**
     * Without a SecurityManager every permission passes; otherwise a denial from AccessController
     * (or any other error) gives false instead of an exception.
     */
    @TxIgnore
    public static boolean checkPermission(java.security.Permission p) {
        try {
            if (shouldCheckPermission()) {
                AccessController.checkPermission(p);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Same check as checkPermission, but a denial reaches the caller as the AccessControlException
     * thrown by AccessController.
     */
    @TxIgnore
    public static void checkPermissionWithException(Permission p) {
        if (shouldCheckPermission()) {
            AccessController.checkPermission(p);
        }
    }

    @TxIgnore
    public void checkSingleEntityQueryPermission(Object entity) {
        EntityPermission p = new EntityPermission(entity, new String[]{"view"});
        checkPermissionWithException(p);
    }

    /**
     * Returns one result per permission in the same order, so callers can match results to
     * requests by index.
     */
    @TxIgnore
    public List<Boolean> checkPermissionPacket(List<Permission> permissionPacket) {
        List<Boolean> rt = new ArrayList();
        for (Permission p : permissionPacket) {
            rt.add(checkPermission(p));
        }
        return rt;
    }

    /**
     * Uses the same security-manager check as checkPermissionPacket.
     */
    @TxIgnore
    public List<Boolean> checkUIPermissionPacket(List<Permission> permissionPacket) {
        List<Boolean> rt = new ArrayList();
        for (Permission p : permissionPacket) {
            rt.add(checkPermission(p));
        }
        return rt;
    }

    @TxIgnore
    public boolean checkUIPermission(Permission p) {
        return checkPermission(p);
    }

    /**
     * Checks run in this order: required on null, length against maxlen and minlen (each only when
     * above zero), a full regex match, Comparable bounds, then repeat count. Length is the element
     * count for arrays and the toString length otherwise. Example: maxlen 10 and value "hello
     * world" raises $check_maxlen with 11 and 10.
     */
    @TxIgnore
    public void check(EntityUIPropertyInfo epi, Object value, Object objId, boolean tempFullCheck) throws ValidateException {
        if (epi == null) {
            return;
        }
        if (value == null) {
            if (epi.required()) {
                throw new ValidateException(menuI18nService.getString("$check_required", getLocale()));
            }
            return;
        }
        int maxlen = epi.maxlen();
        int minlen = epi.minlen();
        int len = 0;
        boolean checkLength = true;
        if (value != null) {
            if (value.getClass().isArray()) {
                len = Array.getLength(value);
            } else if (value.toString() != null) {
                len = value.toString().length();
            } else {
                checkLength = false;
            }
        }
        if (checkLength) {
            if (maxlen > 0 && len > epi.maxlen()) {
                throw new ValidateException(menuI18nService.getFormattedString("$check_maxlen", new Object[]{len, maxlen}, getLocale()));
            }
            if (minlen > 0 && len < epi.minlen()) {
                throw new ValidateException(menuI18nService.getFormattedString("$check_minlen", new Object[]{len, minlen}, getLocale()));
            }
            Pattern regex = epi.getFormatedRegex();
            if (regex != null) {
                if (!regex.matcher(value.toString()).matches()) {
                    throw new ValidateException(menuI18nService.getFormattedString("$check_regex", new Object[]{value, epi.getRegexHint()}, getLocale()));
                }
            }
        }
        // The bound checks and the repeat check below are reached only for Comparable values.
        if (value instanceof Comparable) {
            if (value != null) {
                Comparable co = (Comparable) value;
                if (epi.getFormatedMaxValue() != null) {
                    if (co.compareTo(epi.getFormatedMaxValue()) > 0) {
                        throw new ValidateException(menuI18nService.getFormattedString("$check_maxvalue", new Object[]{value, epi.getMaxvalue()}, getLocale()));
                    }
                }
                if (epi.getFormatedMinValue() != null) {
                    if (co.compareTo(epi.getFormatedMinValue()) < 0) {
                        throw new ValidateException(menuI18nService.getFormattedString("$check_minvalue", new Object[]{value, epi.getMinvalue()}, getLocale()));
                    }
                }
            }
            // The repeat check queries the database, so it runs only when tempFullCheck is set and
            // a maximum repeat is defined.
            if (tempFullCheck) {
                if (epi.getMaxRepeat() > -1) {
                    int c = doRepeatQuery(epi.getEntityProperty().getFrom(), epi.getName(), value, objId);
                    // Example: with maxRepeat 1 and one other row already holding the value, the
                    // count 1 reaches the limit and $check_unique is raised; with maxRepeat 3 a
                    // count of 3 raises $check_maxrepeat.
                    if (c >= epi.getMaxRepeat()) {
                        if (epi.getMaxRepeat() == 1) {
                            throw new ValidateException(menuI18nService.getFormattedString("$check_unique", new Object[]{value}, getLocale()));
                        } else {
                            throw new ValidateException(menuI18nService.getFormattedString("$check_maxrepeat", new Object[]{value, epi.getMaxRepeat()}, getLocale()));
                        }
                    }
                }
            }
        }
    }

    /**
     * The class is found by name through the pool, and the key is resolved with the menu message
     * bundle in the given locale.
     */
    @TxIgnore
    public String i18n(String claz, String k, Locale locale) {
        return pool.i18n(pool.getEntityInfo(claz).getClassInfo().getType(),
                k, menuI18nService, locale);
    }

    @TxIgnore
    public String i18n(String claz, String k) {
        return i18n(claz, k, getLocale());
    }

    /**
     * Uses the locale of the current request, or the JVM default when the call is not part of a
     * request.
     */
    public Locale getLocale() {
        IRequest req = RequestContext.getRequest();
        return (req != null) ? req.getLocale() : Locale.getDefault();
    }

    protected void deactivate(ComponentContext context) {
        System.out.println("crudservice deactived");
    }

    /**
     * A component context supplies the unit from its "unit" property, with "DEFAULT_EMF" when
     * missing or empty; with a null context the unit set earlier (as by init) is kept. The entity
     * manager and pool are then fetched from JNDI under java:comp/env/em/<unit> and
     * java:comp/env/eninfopool/<unit>.
     */
    protected void activate(ComponentContext context) throws NamingException, ClassNotFoundException {
        if (context != null) {
            this.unit = (String) context.getProperties().get("unit");
            if (this.unit == null || this.unit.length() == 0) {
                this.unit = "DEFAULT_EMF";
            }
        }
        em = (EntityManager) jndictx.lookup(new StringBuilder("java:comp/env/em/").append(unit).toString());
        pool = (EntityInfoPoolService) jndictx.lookup(new StringBuilder("java:comp/env/eninfopool/").append(unit).toString());
    }


    /**
     * The generator is looked up with the filter "(unit=<unit>)"; a null result is not kept, so
     * the lookup is tried again on every call.
     */
    @TxIgnore
    public IdGeneratorService getIdGeneratorService() {
        if (idGeneratorService == null) {
            this.idGeneratorService = (IdGeneratorService) easyServiceManager.getService(this.getClass(), null, IdGeneratorService.class.getName(), new StringBuilder("(unit=").append(unit).append(")").toString());
        }
        return idGeneratorService;
    }

    @TxIgnore
    public IAuthorizationService getAuthorizationService() {
        return this.authorizationService;
    }

    /**
     * Builds a short label for messages: "[id=<id>]" plus ",<field>=<value>" when the short
     * description field is not the id. Example: id 5 and short description "code" with value "X1"
     * give "[id=5,code=X1]". A null entity gives "[null]", a class without entity info gives
     * toString, and any failure gives null.
     */
    @TxIgnore
    public String getProfile(Object entity) {
        try {
            if (entity == null) {
                return "[null]";
            }
            EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
            if (entityInfo == null) {
                return entity.toString();
            }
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
            return null;
        }
    }

    /**
     * Turns a stored value into its display form. A non-empty format string is passed along; a
     * property converter's restore is used when present, otherwise the pool converter's
     * restoreString runs only for types it can turn into a simple string, and other values are
     * returned as they are. A null value returns null.
     */
    @TxIgnore
    public Object convertField(Class root, String field, Object fieldValue) throws ConvertException {
        if (fieldValue == null) {
            return null;
        }
        EntityUIPropertyInfo epi = pool.resolveEntityUIPropertity(root, field);
        Object format = null;
        if (epi != null && epi.getFormat() != null && epi.getFormat().length() > 0) {
            format = epi.getFormat();
        }
        Object rt = fieldValue;
        if (epi.getFormatedConverter() != null) {
            rt = format == null ? epi.getFormatedConverter().restore(fieldValue) : epi.getFormatedConverter().restore(fieldValue, format);
        } else {
            EasyConverter converter = pool.getConverter();
            if (converter.canConvertToSimpleString(epi.getEntityProperty().getType())) {
                rt = converter.restoreString(fieldValue, format);
            }
        }
        return rt;
    }

    /**
     * Turns user input into the property's type: a format string, when present, is parsed by the
     * property converter before use; without a property converter the pool converter converts to
     * the property type. A ConvertException is rethrown with the $check_format message naming the
     * input and the format, or the type's simple name when there is no format, such as "Integer".
     */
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
                if (format != null) {
                    format = epi.getFormatedConverter().parseFormat((String) format);
                }
                rt = format == null ? epi.getFormatedConverter().convert(inputValue) : epi.getFormatedConverter().convert(inputValue, format);
            } else {
                EasyConverter converter = pool.getConverter();
                rt = converter.convert(inputValue, epi.getEntityProperty().getType(), format);
            }
        } catch (ConvertException e) {
            throw new ConvertException(menuI18nService.getFormattedString("$check_format", new Object[]{inputValue, formatDesc}, getLocale()), e);
        }
        return rt;
    }

    /**
     * Works like restoreNoVarField, except that input of the form "#{...}" is first evaluated in
     * an empty context and the result converted; conversion then only validates, and the reference
     * string is returned. Example: "#{x}" evaluates "x", converts the result, and returns "#{x}".
     * Evaluation errors become ConvertException.
     */
    @TxIgnore
    public Object restoreField(Class root, String field, Object inputValue) throws ConvertException {
        String varRef = null;
        if (inputValue == null) {
            return null;
        }
        if (inputValue instanceof String) {
            String strv = (String) inputValue;
            if (strv.startsWith("#{") && strv.endsWith("}")) {
                // a "#{...}" variable reference is evaluated only to validate it; the reference itself is returned
                varRef = strv;
                AASRuntimeContext ctx = new AASRuntimeContext();
                ctx.fillEnv(null, null);
                try {
                    // The substring drops the two leading characters "#{" and the closing "}" to
                    // get the expression itself.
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
                if (format != null) {
                    format = epi.getFormatedConverter().parseFormat((String) format);
                }
                rt = format == null ? epi.getFormatedConverter().convert(inputValue) : epi.getFormatedConverter().convert(inputValue, format);
            } else {
                EasyConverter converter = pool.getConverter();
                rt = converter.convert(inputValue, epi.getEntityProperty().getType(), format);
            }
        } catch (ConvertException e) {
            throw new ConvertException(menuI18nService.getFormattedString("$check_format", new Object[]{inputValue, formatDesc}, getLocale()), e);
        }
        return varRef == null ? rt : varRef;
    }

    /**
     * Each object goes through its own op call, and the first failure stops the rest.
     */
    public void deleteObjects(List<Object> list) throws EntityCRUDException {
        for (Object o : list) {
            delete(o);
        }
    }

    /**
     * Wrapping the entity as a DELETE status sends it through op, so listeners, cascade removal
     * and dependency checks all apply.
     */
    public void delete(Object entity) throws EntityCRUDException {
        EntityPropertityItemStatus s = new EntityPropertityItemStatus(entity, EntityPropertityItemStatus.DELETE);
        op(s);
    }

    /**
     * Loads the entity by id and deletes it through delete, so it gets the same cascade and
     * dependency handling.
     */
    public void deleteById(Class type, Object id) throws EntityCRUDException {
        EntityInfo entityInfo = pool.getEntityInfo(type);
        List<EntityRelation> drs = entityInfo.getInverseRelations(EntityProperty.TYPE_DEPENDENCY_ON);
        Object rt = em.find(entityInfo.getType(), id);
        delete(rt);
    }

    public void deleteByIds(Class type, List ids) throws EntityCRUDException {
        for (Object id : ids) {
            deleteById(type, id);
        }
    }

    /**
     * REQUIRES_NEW commits this merge in its own transaction, apart from the caller's.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Object updateWithSelfTx(Object newValue) throws EntityCRUDException {
        return update(newValue);
    }

    /**
     * Callers must use the returned managed copy; the object passed in stays detached. No
     * listeners or cascade handling run here.
     */
    public Object update(Object newValue) throws EntityCRUDException {
        fixId(newValue);
        fixMaintainInfo(newValue);
        return em.merge(newValue);
    }

    /**
     * Both objects are merged first and all changes are made on the managed copies. For a
     * bidirectional relation the inverse side is updated: a to-many inverse gets curObject added,
     * and a to-one inverse first has any old partner removed through delRelation, which fails if
     * that partner requires the link. The own side is added to or set, and the merged result is
     * returned.
     */
    public Object addRelation(Object entity, String relField, Object v) throws EntityCRUDException {
        EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
        EntityRelation r = entityInfo.getRelation(relField);
        try {
            Object curObject = em.merge(entity);
            v = em.merge(v);
            if (r.isBidirectional()) {
                EntityRelation ir = r.getInverseRelation(pool);
                Object irf = ir.getValue(v);
                if (ir.isToMany()) {
                    ((Collection) irf).add(curObject);
                } else {
                    // An old partner on a to-one inverse is unlinked first so it does not keep
                    // pointing at v.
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
            // A final merge returns the managed object with both sides of the link set.
            curObject = em.merge(curObject);
            return curObject;
        } catch (Throwable e) {
            if (e instanceof EntityCRUDException) {
                throw (EntityCRUDException) e;
            } else {
                throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder("can not deal relation[").append(r.toString()).append("] from object: ").append(getProfile(entity)).toString(), e);
            }
        }
    }

    /**
     * Changes nothing; it only rejects the unlink when the inverse side is a required to-one,
     * since v would be left with a null required link. Other errors are wrapped as
     * DEPEDENCY_ERROR.
     */
    public void checkDelRelation(Object entity, EntityRelation r, Object v) throws EntityCRUDException {
        try {
            Object curObject = entity;
            EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
            if (r.isBidirectional()) {
                EntityRelation ir = r.getInverseRelation(pool);
                if (!ir.isToMany()) {
                    if (ir.isRequired()) {
                        throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder(getProfile(v)).append(" has an NOT NULL relation to ").append(getProfile(curObject)).toString());
                    }
                }
            }
        } catch (Throwable e) {
            if (e instanceof EntityCRUDException) {
                throw (EntityCRUDException) e;
            } else {
                throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder("can not deal relation[").append(r.toString()).append("] from object: ").append(getProfile(entity)).toString(), e);
            }
        }
    }

    /**
     * Unlinks both sides on merged copies like delRelation, but without the required-field check
     * and without returning the merged object.
     */
    public void forceDelRelation(Object entity, EntityRelation r, Object v) throws EntityCRUDException {
        try {
            Object curObject = em.merge(entity);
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
            if (e instanceof EntityCRUDException) {
                throw (EntityCRUDException) e;
            } else {
                throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder("can not deal relation[").append(r.toString()).append("] from object: ").append(getProfile(entity)).toString(), e);
            }
        }
    }

    /**
     * Handles only bidirectional relations of the given type that currently hold a value. All
     * values are read and, with check set, validated first; the unlinking starts only after that,
     * so a failing check leaves the entity unchanged.
     */
    @TxIgnore
    public void disconnectRelation(Object entity, int relationType, boolean check) throws EntityCRUDException {
        EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
        List<EntityRelation> owns = entityInfo.getRelations(relationType);
        Map<EntityRelation, Object> odrs = new HashMap();
        for (EntityRelation r : owns) {
            if (r.isBidirectional()) {
                Object ro = null;
                try {
                    ro = r.getValue(entity);
                } catch (Throwable e) {
                    throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder("can not get ").append(r.getName()).append(" from object ").append(getProfile(entity)).toString(), e);
                }
                if (ro != null) {
                    if (check) {
                        checkDelRelation(entity, r, ro);
                    }
                    odrs.put(r, ro);
                }
            }
        }
        for (Map.Entry<EntityRelation, Object> ero : odrs.entrySet()) {
            disconnectRelation(entity, ero.getKey(), ero.getValue());
        }
    }

    /**
     * checkFrom rejects clearing a required to-one on this side; checkTo is passed on so the
     * inverse side can reject the same. On this side a to-many collection loses v, while a to-one
     * is set to null only if it still points at the same v instance.
     */
    @TxIgnore
    public void disconnectRelation(Object entity, EntityRelation r, Object v, boolean checkFrom, boolean checkTo) throws EntityCRUDException {
        if (checkFrom && r.isToOne() && r.isRequired()) {
            throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder("relation ").append(r.getName()).append(" in object ").append(getProfile(entity)).append(" can not be NULL").toString());
        }
        simpleDisconnectInverseRelation(entity, r, v, checkTo);
        try {
            Object rf = r.getValue(entity);
            if (r.isToMany()) {
                ((Collection) rf).remove(v);
            } else if (v == r.getValue(entity)) {
                r.setValue(entity, null);
            }
        } catch (Throwable e) {
            if (e instanceof EntityCRUDException) {
                throw (EntityCRUDException) e;
            } else {
                throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder("can not deal relation[").append(r.toString()).append("] from object: ").append(getProfile(entity)).toString(), e);
            }
        }

    }

    @TxIgnore
    public void connectRelation(Object entity, EntityRelation r, Object v) throws EntityCRUDException {
        // Both sides are updated by default.
        connectRelation(entity, r, v, true, true);
    }

    // leaves uninitialized lazy mapped-by collections untouched
    @TxIgnore
    private void smartCorrectRelationCollection(EntityRelation r, Collection c, Object i, boolean isRemove) {
        // Used for both adding and removing, on either side of a relation; isRemove picks which.
        // Only the in-memory collection changes and nothing is merged here.
        if (!r.isLazy() || !r.isMapBy() || emex.isInstantiated(c)) {
            if (isRemove) {
                c.remove(i);
            } else {
                c.add(i);
            }
        }
    }

    /**
     * fixTo updates the inverse side: a to-many inverse gets entity added, while a to-one inverse
     * that points at another object first has that object unlinked (with the required check on the
     * inverse side) and is then set to entity. fixFrom updates this side. Errors other than
     * EntityCRUDException become DEPEDENCY_ERROR.
     */
    @TxIgnore
    public void connectRelation(Object entity, EntityRelation r, Object v, boolean fixFrom, boolean fixTo) throws EntityCRUDException {
        EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
        try {
            if (r.isBidirectional() && fixTo) {
                EntityRelation ir = r.getInverseRelation(pool);
                Object irf = ir.getValue(v);
                if (ir.isToMany()) {
                    smartCorrectRelationCollection(ir, (Collection) irf, entity, false);
                } else {
                    Object oldro = ir.getValue(v);
                    // Identity comparison skips the work when v already points at this entity.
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
            if (e instanceof EntityCRUDException) {
                throw (EntityCRUDException) e;
            } else {
                throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder("can not deal relation[").append(r.toString()).append("] from object: ").append(getProfile(entity)).toString(), e);
            }
        }

    }

    /**
     * A collection value is unlinked element by element. A single value loses the inverse link
     * without any required check, this side is cleared or has v removed, and v is merged when an
     * entity manager is present. Unlike the five-argument form, a to-one field is set to null
     * whatever it currently holds.
     */
    @TxIgnore
    public void disconnectRelation(Object entity, EntityRelation r, Object v) throws EntityCRUDException {
        if (v instanceof Collection) {
            Collection list = (Collection) v;
            // Iterating over an array copy lets the recursive calls remove elements from the
            // relation collection, which may be this same collection, without disturbing the loop.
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
                if (e instanceof EntityCRUDException) {
                    throw (EntityCRUDException) e;
                } else {
                    throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder("can not deal relation[").append(r.toString()).append("] from object: ").append(getProfile(entity)).toString(), e);
                }
            }
        }
    }

    /**
     * Touches only the inverse side of a bidirectional relation. A to-many inverse loses entity; a
     * to-one inverse is cleared only when it still points at this entity, and with check set a
     * required to-one inverse raises DEPEDENCY_ERROR instead.
     */
    @TxIgnore
    public void simpleDisconnectInverseRelation(Object entity, EntityRelation r, Object v, boolean check) throws EntityCRUDException {
        EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
        if (r.isBidirectional()) {
            EntityRelation ir = r.getInverseRelation(pool);
            Object irf = null;
            try {
                irf = ir.getValue(v);
            } catch (Exception e) {
                throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder("can not deal relation[").append(ir.toString()).append("] from object: ").append(getProfile(v)).toString(), e);
            }
            if (ir.isToMany()) {
                smartCorrectRelationCollection(ir, (Collection) irf, entity, true);
            } else {
                if (check && ir.isToOne() && ir.isRequired()) {
                    throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder("relation ").append(ir.getName()).append(" in object ").append(getProfile(v)).append(" can not be NULL").toString());
                }
                try {
                    if (entity == ir.getValue(v)) {
                        ir.setValue(v, null);
                    }
                } catch (Exception e) {
                    throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder("can not deal relation[").append(ir.toString()).append("] from object: ").append(getProfile(v)).toString(), e);
                }
            }
        }
    }

    /**
     * Works on merged copies of both objects. For a bidirectional relation the inverse side is
     * cleared first, and a required to-one inverse raises DEPEDENCY_ERROR; then this side loses v
     * or is set to null. The managed entity is returned, without a final merge.
     */
    public Object delRelation(Object entity, EntityRelation r, Object v) throws EntityCRUDException {
        try {
            Object curObject = em.merge(entity);
            EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
            v = em.merge(v);
            if (r.isBidirectional()) {
                EntityRelation ir = r.getInverseRelation(pool);
                Object irf = ir.getValue(v);
                if (ir.isToMany()) {
                    ((Collection) irf).remove(curObject);
                } else {
                    if (ir.isRequired()) {
                        throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder(getProfile(v)).append(" has an NOT NULL relation to ").append(getProfile(curObject)).toString());
                    }
                    ir.setValue(v, null);
                }
            }
            Object rf = r.getValue(curObject);
            if (r.isToMany()) {
                ((Collection) rf).remove(v);
            } else {
                r.setValue(curObject, null);
            }
            return curObject;
        } catch (Throwable e) {
            if (e instanceof EntityCRUDException) {
                throw (EntityCRUDException) e;
            } else {
                throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR, new StringBuilder("can not deal relation[").append(r.toString()).append("] from object: ").append(getProfile(entity)).toString(), e);
            }
        }
    }

    /**
     * Looks up the relation by field name; the three-argument overload does the work.
     */
    public Object delRelation(Object entity, String relField, Object v) throws EntityCRUDException {
        EntityInfo entityInfo = pool.getEntityInfo(entity.getClass());
        EntityRelation r = entityInfo.getRelation(relField);
        return delRelation(entity, r, v);
    }

    /**
     * The old partner is removed only when given; the new one is then added, and addRelation
     * merges the entity again.
     */
    public Object replaceRelation(Object entity, String relField, Object old, Object n) throws EntityCRUDException {
        if (old != null) {
            delRelation(entity, relField, old);
        }
        return addRelation(entity, relField, n);
    }

    /**
     * Returns the size of the full result list, so every row or group is fetched into memory to be
     * counted.
     */
    public long queryCount(Class clz, EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> returnFields, List<String> groupBys, EntityQuery havingClause) {
        EntityInfo entityInfo = pool.getEntityInfo(clz);
        // the number of rows (groups) of the grouped query: JPQL has no subquery in FROM to count them in
        return EntityQuery.toEJBQuery(query, em, entityInfo, sortFields, returnFields, groupBys, havingClause).getResultList().size();
    }

    public long queryCount(Class clz, EntityQuery query) {
        long rt = 0;
        EntityInfo entityInfo = pool.getEntityInfo(clz);
        // A single count query; its one result is read as a Long.
        Query cq = EntityQuery.toEJBCountQuery(query, em, entityInfo);
        rt = (Long) cq.getResultList().get(0);
        return rt;
    }

    /**
     * Every name in lazyFields is resolved on each result, and collection values have size()
     * called so they are loaded before the list is returned. A failure to resolve a name raises
     * INNER_BUG_ERROR naming that field.
     */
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
                            throw new EntityCRUDException(EntityCRUDException.INNER_BUG_ERROR, new StringBuilder("can not resolve properity :").append(f).toString(), e);
                        }
                    }
                }
            }
            return t;
        }
        return t;
    }

    public <T> List<T> query(Class<T> clz, EntityQuery query) {
        EntityInfo entityInfo = pool.getEntityInfo(clz);
        Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, (Collection<SortFieldInfo>) null);
        return eq.getResultList();
    }

    /**
     * Pages start at zero: the first row is numPerPage * curPage. Example: 20 per page and curPage
     * 2 return rows 40 to 59.
     */
    public <T> List<T> query(Class<T> clz, EntityQuery query, Collection<SortFieldInfo> sortFields, int numPerPage, int curPage) {
        EntityInfo entityInfo = pool.getEntityInfo(clz);
        Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, sortFields);
        eq.setFirstResult(numPerPage * curPage);
        eq.setMaxResults(numPerPage);
        return eq.getResultList();
    }

    public <T> List<T> query(Class<T> clz, EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> lazyFields) throws EntityCRUDException {
        // Page 0 with Integer.MAX_VALUE rows starts at the first row and sets no practical limit.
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
                            throw new EntityCRUDException(EntityCRUDException.INNER_BUG_ERROR, new StringBuilder("can not resolve properity :").append(f).toString(), e);
                        }
                    }
                }
            }
            return t;
        }
        return t;
    }

    /**
     * With returnFields each row holds the requested fields as an Object array instead of whole
     * entities.
     */
    public List<Object[]> query(Class clz, EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> returnFields, int numPerPage, int curPage) {
        EntityInfo entityInfo = pool.getEntityInfo(clz);
        Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, sortFields, returnFields);
        eq.setFirstResult(numPerPage * curPage);
        eq.setMaxResults(numPerPage);
        return eq.getResultList();
    }

    public List<Object[]> query(Class clz, EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> returnFields, List<String> groupBys, EntityQuery havingClause) {
        EntityInfo entityInfo = pool.getEntityInfo(clz);
        Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, sortFields, returnFields, groupBys, havingClause);
        return eq.getResultList();
    }

    public List<Object[]> query(Class clz, EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> returnFields, List<String> groupBys, EntityQuery havingClause, int numPerPage, int curPage) {
        EntityInfo entityInfo = pool.getEntityInfo(clz);
        Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, sortFields, returnFields, groupBys, havingClause);
        eq.setFirstResult(numPerPage * curPage);
        eq.setMaxResults(numPerPage);
        return eq.getResultList();
    }

    public List<DelegateAuth> queryAllDelegateAuth() {
        return query(DelegateAuth.class, null);
    }

    public List<ResourceType> queryAllResourceType() {

        return query(ResourceType.class, null);
    }

    /**
     * JPA's getSingleResult throws when there is no match or more than one, and either case
     * becomes null here.
     */
    public ResourceType queryResourceType(String entityClassName) {
        EntityInfo entityInfo = pool.getEntityInfo(ResourceType.class);
        EntityQuery entityQuery = EntityQuery.createExactQuery("entityType", entityClassName);
        Query eq = entityQuery.toEJBQuery(em, entityInfo);
        ResourceType resourceType = null;
        try {
            resourceType = (ResourceType) eq.getSingleResult();
        } catch (Exception e) {
            return null;
        }
        return resourceType;
    }

    /**
     * Scans the resource type's operations by name; null when the type or the operation is
     * missing. operationName must not be null, since equals is called on it.
     */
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

    @TxIgnore
    public Collection<Class> getAllEntities() {

        return pool.getOrderedClasses();
    }

    @Override
    public <T> T find(Class<T> c, Object id) {
        Object rt = em.find(c, id);
        return (T) rt;
    }

    /**
     * After the find, each lazy field is resolved and collection values are loaded, as in the lazy
     * query methods.
     */
    public Object find(Class c, Object id, List<String> lazyFields) throws EntityCRUDException {
        Object entity = em.find(c, id);
        if (lazyFields != null) {
            for (String f : lazyFields) {
                try {
                    Object o = pool.getClassInfoPool().resolvePropertityValue(entity, f);
                    if (o instanceof Collection) {
                        ((Collection) o).size();
                    }
                } catch (Exception e) {
                    throw new EntityCRUDException(EntityCRUDException.INNER_BUG_ERROR, new StringBuilder("can not resolve properity :").append(f).toString(), e);
                }
            }
            return entity;
        }
        return entity;
    }

    /**
     * Results come back in the order of ids, one find per id; JPA's find gives null for an id with
     * no row.
     */
    public List<Object> find(Class c, List<Object> ids, List<String> lazyFields) throws EntityCRUDException {
        List rt = new ArrayList();
        for (Object id : ids) {
            Object entity = find(c, id, lazyFields);
            rt.add(entity);
        }
        return rt;
    }

    /**
     * Both listener maps are keyed by fully qualified class name and read with the exact class of
     * the root item, so a listener registered for a superclass is not called for its subclasses.
     */
    protected Map<String, List<IEntityCRUDListener>> crudListeners = new HashMap();
    protected Map<String, List<IIntegrateServiceListener>> IntegrateListeners = new HashMap();
    /**
     * XML export of all entity UI info, built on the first call to getEntityUIUnitInfo.
     */
    protected String entityUIUnitInfo;

    /**
     * Synchronized so the list is created once per entity name; a listener already in the list by
     * equals is not added again.
     */
    public synchronized void registerEntityCRUDListener(String entity, IEntityCRUDListener listener) {
        List<IEntityCRUDListener> list = crudListeners.get(entity);
        if (list == null) {
            crudListeners.put(entity, list = new ArrayList());
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * Returns null when the query finds no row or more than one, since getSingleResult throws in
     * both cases.
     */
    public <T> T querySingle(Class<T> clz, EntityQuery query) {
        EntityInfo entityInfo = pool.getEntityInfo(clz);
        Query eq = EntityQuery.toEJBQuery(query, em, entityInfo, (Collection<SortFieldInfo>) null);
        T rt = null;
        try {
            rt = (T) eq.getSingleResult();
        } catch (Exception e) {
            return null;
        }
        return rt;
    }

    /**
     * One context holds the current user for the whole batch; each permission is filled in before
     * its check. With no authorization service every permission gets true. Results are in request
     * order.
     */
    public List<Boolean> checkUITypeAndOpPermissionPacket(List<Permission> permissionPacket) {
        getAuthorizationService();
        List<Boolean> rt = new ArrayList();
        AASRuntimeContext ctx = new AASRuntimeContext();
        ctx.fillEnv(null, null);
        ctx.fillInitUser(SessionContext.getCurrentUser());
        for (Permission p : permissionPacket) {
            ctx.fillPermission(p);
            if (this.authorizationService != null) {
                rt.add(this.authorizationService.checkUITypeAndOpPermission(ctx));
            } else {
                rt.add(true);
            }
        }
        return rt;
    }

    /**
     * The crud access control provider is set only when the same object also implements
     * ICRUDSupportAccessControlProvider; otherwise it keeps its previous value.
     */
    public void setAuthorizationService(IAuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
        if (authorizationService instanceof ICRUDSupportAccessControlProvider) {
            this.crudAccessControlProvider = (ICRUDSupportAccessControlProvider) authorizationService;
        }
    }

    public IEntityFullInfoPool getEntityFullInfoPool() {
        return pool;
    }

    /**
     * Built once from every class in the pool's entity info map, keyed by class name, and exported
     * as UTF-8 XML. If the export throws, the cache stays null and the next call tries again.
     */
    public String getEntityUIUnitInfo() {
        if (entityUIUnitInfo == null) {
            EntityUIUintInfo unitInfo = new EntityUIUintInfo();
            unitInfo.setUnit(this.unit);
            for (Class c : pool.getEntityInfoMap().keySet()) {
                unitInfo.getUiInfos().put(c.getName(), pool.getEntityUIInfo(c));
            }
            try {
                entityUIUnitInfo=xtf.export(unitInfo, "EntityUIUintInfo", "UTF-8");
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

    public List<IEntityCRUDListener> getEntityCRUDListeners(String entity) {
        return crudListeners.get(entity);
    }

    public List<IIntegrateServiceListener> getIntegrateServiceListeners(String entity) {
        return IntegrateListeners.get(entity);
    }

    /**
     * A listener already in the list by equals is not added again.
     */
    public void registerIntegrateListener(String entity, IIntegrateServiceListener listener) {
        List<IIntegrateServiceListener> list = IntegrateListeners.get(entity);
        if (list == null) {
            IntegrateListeners.put(entity, list = new ArrayList());
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * Replays a saved integration record: it is loaded by id, versions are synced with stored
     * copies, and op runs with a context. If the "local" entry already has status 1024,
     * integrateOphelp returns the stored item instead of running op0 again.
     */
    public Object op(String integrateInfoId) throws EntityCRUDException {
        IntegrateContext ctx = new IntegrateContext();
        ctx.setIntegrateInfo(find(IntegrateInfo.class, integrateInfoId));
        fixVersionForSyn(ctx.getIntegrateInfo());
        return op(ctx.getIntegrateInfo().getEntityPropertityItemStatus(), ctx);
    }

    /**
     * Works on the stored copy: true sets STATUS_LOCKED, false sets STATUS_UPDATE, and the change
     * is merged. Returns whether the object is Maintainable and was handled.
     */
    private boolean setLock(Object o, boolean lock) {
        if (o instanceof Maintainable) {
            Maintainable m = (Maintainable) em.find(o.getClass(), getId(o));
            m.getMaintainInfo().setLifeCycleStatus(lock ? MaintainInfo.STATUS_LOCKED : MaintainInfo.STATUS_UPDATE);
            em.merge(m);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Locks or unlocks the root and its first-level children, skipping create and no-op items that
     * have no stored copy, then persists a new record or merges an existing one; callers must use
     * the returned record.
     */
    private IntegrateInfo saveIntegrateInfo(IntegrateInfo info, boolean isCreate, boolean lock) throws EntityCRUDException {
        EntityPropertityItemStatus root = info.getEntityPropertityItemStatus();
        for (Map.Entry<String, List<EntityPropertityItemStatus>> ee : root.getOpInfo().entrySet()) {
            List<EntityPropertityItemStatus> list = ee.getValue();
            for (EntityPropertityItemStatus es : list) {
                if (es.isCreate() || es.isNoOp()) {
                    continue;
                }
                setLock(es.getItem(), lock);
            }
        }
        if (!(root.isCreate() || root.isNoOp())) {
            setLock(root.getItem(), lock);
        }
        if (isCreate) {
            em.persist(info);
            return info;
        } else {
            return em.merge(info);
        }
    }

    @Override
    public void check(Object value, Map context) throws ValidateException {
        // This signature is not supported here; field validation goes through check with an
        // EntityUIPropertyInfo.
        throw new UnsupportedOperationException("");
    }

    @Override
    public void refresh(Object entity) {
        // em.refresh needs a managed instance, so the entity is merged first and the managed copy
        // is refreshed from the database.
        entity=em.merge(entity);
        em.refresh(entity);

    }
}
