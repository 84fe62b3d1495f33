/*
 * Builds relation metadata for a set of entity classes and answers lookups and label requests over
 * dotted property paths. Construction runs initClasses once. It creates an EntityInfo for each
 * class and each embedded type, links both sides of bidirectional relations, and files the
 * remaining relations as unidirectional or as inherited bidirectional. It then indexes every
 * relation on its target class and orders the classes so that dependencies come first. The lookup,
 * resolve and i18n methods read the maps filled there. The i18n methods walk a path one segment at
 * a time, moving through each property's type (a collection's last item type) and asking the
 * I18nService for labels.
 */
package com.garvanix.common.ejb.relation;

import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.reflect.ClassInfo;
import com.garvanix.common.reflect.ClassInfoPool;
import com.garvanix.common.reflect.IMember;
import com.garvanix.common.util.EqualUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.persistence.Entity;

public class EntityInfoPool extends ClassInfoPool implements IEntityInfoPool {
    /**
     * Holds the entity classes after initialization, plus the embedded types merged in at its very
     * end.
     */
    Map<Class, EntityInfo> entityInfoMap = new HashMap<Class, EntityInfo>();
    /**
     * Classes in dependency order; classOrderMap gives each one's 1-based position in this list.
     */
    List<Class> orderedClasses = new ArrayList<Class>();
    Map<String, Class> clzMap = new HashMap<String, Class>();
    Map<Class, Integer> classOrderMap = new HashMap<Class, Integer>();
    EqualUtil equalUtil;

    /**
     * The public constructors run initClasses at once, so notCheckEntityClass only takes effect on
     * a pool made here and set before initClasses is called.
     */
    EntityInfoPool() {
    }

    public EntityInfoPool(List<String> classes, ClassLoader loader) throws ClassNotFoundException {
        initClasses(classes, loader);
    }

    public EntityInfoPool(List<Class> classes) throws ClassNotFoundException {
        initClasses(classes);
    }

    /**
     * Keys starting with '$' go straight to getString. Otherwise only the final segment's label is
     * returned, because the final branches overwrite rt. For example, "dept.name" yields just the
     * label of name, looked up under Dept's class name.
     */
    public String i18nNotAppendOwneri18(Class type, String k, I18nService menuI18nService, Locale locale) {
        if (k.length() > 0 && k.charAt(0) == '$')
        {return menuI18nService.getString(k,locale);}
        String gk = null;
        int dot = k.indexOf('.');
        String name=k;
        String rt="";
        // Only segments before a dot are walked; dot > 0 means a leading dot ends the loop and the
        // whole key is treated as one final name.
        while (dot > 0) {
            name=k.substring(0,dot);
            gk = type.getName();
                String v=menuI18nService.getGlobalString(gk, name,  locale);
                EntityProperty ep = getEntityInfo(type) == null ? null : getEntityInfo(type).getProperty(name);
                if(ep != null && !ep.isEmbed()){
                    rt=v;
                }
           k = k.substring(dot + 1);
            dot = k.indexOf('.');
            // The member is looked up through ClassInfo, so non-entity types can still be walked.
            // An unknown member returns the last owner label followed by the unresolved rest of
            // the path.
            IMember m = getClassInfo(type).getProperty(name);
            if (m == null)
                return rt+k;
            if (ClassInfo.isCollectionOrMap(m.getType())) {
                // For a collection or map the last item type is used, which for a map is its value
                // type.
                type = m.getItemTypes()[m.getItemTypes().length - 1];
            } else {
                type = m.getType();
            }
        }
        name=k;
        gk = type.getName();
        IMember m = getClassInfo(type).getProperty(name);

        // A final name that is not a direct property is searched for in the type's embedded
        // properties, and the first match wins.
        if ((m == null) && name.length() > 0) {

            List<IMember> eps = getEntityInfo(type).getProperties(EntityProperty.TYPE_EMBED);
            if (eps != null) {
                for (IMember em : eps) {
                    m = getClassInfo(em.getType()).getProperty(name);
                    if (m != null) {
                        // The label group becomes the matched member's own type name.
                        gk = m.getType().getName();
                        break;
                    }
                }
            }
            if (m == null)  rt=k;
            else{
                String v=menuI18nService.getGlobalString(gk, name,  locale);
                if (v == null)  rt=name;               else rt=v;
            }
        } else{
            String v=menuI18nService.getGlobalString(gk, name,  locale);
            if (v == null)  rt=name;               else rt=v;
        }
        return rt;
    }


    /**
     * Joins the labels of every non-embedded segment with the general word-space string. For
     * example, "dept.name" gives "<dept label><space><name label>"; a missing final label falls
     * back to the raw property name.
     */
    public String i18n(Class type, String k, I18nService menuI18nService, Locale locale) {
        if (k.length() > 0 && k.charAt(0) == '$')
        {return menuI18nService.getString(k,locale);}
        String gk = null;
        int dot = k.indexOf('.');
        String name=k;
        StringBuilder rt=new StringBuilder();
        String word_space=menuI18nService.getGlobalString("com.garvanix.common.i18n.general", "$$word-space",locale);
         while (dot > 0) {
            name=k.substring(0,dot);
            gk = type.getName();
                String v=menuI18nService.getGlobalString(gk, name,  locale);
            EntityProperty ep = getEntityInfo(type) == null ? null : getEntityInfo(type).getProperty(name);
            // Embedded segments add no word, so an embedded part of the path does not appear in
            // the label.
            if(ep != null && !ep.isEmbed())   {
                if( rt.length()>0)
                rt.append(word_space);

                rt.append(v);
          }
           k = k.substring(dot + 1);
            dot = k.indexOf('.');
            IMember m = getClassInfo(type).getProperty(name);
            // The unresolved rest is appended directly, with no separator.
            if (m == null)
                return rt.append(k).toString();
            if (ClassInfo.isCollectionOrMap(m.getType())) {
                type = m.getItemTypes()[m.getItemTypes().length - 1];
            } else {
                type = m.getType();
            }
        }
        name=k;
        gk = type.getName();
        IMember m = getClassInfo(type).getProperty(name);

        // This matches the embedded-property search in i18nNotAppendOwneri18, except that the
        // result is appended to the labels already built.
        if ((m == null) && name.length() > 0) {

            List<IMember> eps = getEntityInfo(type).getProperties(EntityProperty.TYPE_EMBED);
            if (eps != null) {
                for (IMember em : eps) {
                    m = getClassInfo(em.getType()).getProperty(name);
                    if (m != null) {
                        gk = m.getType().getName();
                        break;
                    }
                }
            }
            if (m == null) {
                if( rt.length()>0)
                rt.append(word_space);

                rt.append(k);
 }
            else{
                String v=menuI18nService.getGlobalString(gk, name,  locale);
                if (v == null)  {if( rt.length()>0)
                    rt.append(word_space);
                    rt.append(name);}               else {
                    if( rt.length()>0)
                rt.append(word_space);

                    rt.append(v);}
            }
        } else{
            String v=menuI18nService.getGlobalString(gk, name,  locale);
            if (v == null){
                if( rt.length()>0)
                rt.append(word_space);

                rt.append(name);
            }
            else{
                if( rt.length()>0)
                rt.append(word_space);

                rt.append(v);
            }
        }
        return rt.toString();
    }
    boolean notCheckEntityClass = false;

    /**
     * Every name is loaded before any pool state changes, so a ClassNotFoundException leaves the
     * maps untouched.
     */
    void initClasses(List<String> classes, ClassLoader loader) throws ClassNotFoundException {
        List<Class> list = new ArrayList<Class>();
        for (String c : classes) {
            list.add(loader.loadClass(c));
        }
        initClasses(list);
    }

    /**
     * Keeps relation lists free of duplicates by equals, using a linear scan.
     */
    void addRelation(List<EntityRelation> rs, EntityRelation r) {
        if (!rs.contains(r))
            rs.add(r);
    }

    /**
     * True when the two superclass chains share a class, counting only classes registered in
     * entityInfoMap. For example, if B and C both extend A and all three are registered, the
     * result is true; if A is not registered, it is false.
     */
    public boolean sameAncestor(Class a,Class b){
        if(!(entityInfoMap.containsKey(a)&&entityInfoMap.containsKey(b))) return false;
        Class nextA=a;
        while(nextA!=null&&entityInfoMap.containsKey(nextA)) {
            Class nextB=b;
            while (nextB != null&&entityInfoMap.containsKey(nextB)) {
                if (nextA == nextB) return true;
                nextB = nextB.getSuperclass();
            }
            nextA=nextA.getSuperclass();
        }
        return false;
    }

    void initClasses(List<Class> classes) throws ClassNotFoundException {
        // Embedded infos are kept apart and merged only at the end, so the relation passes and the
        // ordering see only the listed classes.
        Map<Class, EntityInfo> embedMap = new HashMap<Class, EntityInfo>();
        for (Class c : classes) {
            clzMap.put(c.getName(), c);
            if (!c.isAnnotationPresent(Entity.class) && !notCheckEntityClass)
                throw new RuntimeException(c + " is not entity");
            EntityInfo ei = new EntityInfo(c, this);
            entityInfoMap.put(c, ei);
            // One EntityInfo is built per distinct embedded type; later properties of the same
            // type reuse it.
            List<EntityProperty> embedlist = ei.getUpdatableProperties(EntityProperty.TYPE_EMBED);
            if (embedlist != null && !embedlist.isEmpty()) {
                for (EntityProperty ep : embedlist) {
                    if (!embedMap.containsKey(ep.getType()))
                        embedMap.put(ep.getType(), new EntityInfo(ep.getType(), this));
                }
            }
        }
        //恢复反向关系
        for (EntityInfo ei : entityInfoMap.values()) {
            List<EntityRelation> rs = ei.getUpdatableRelations(EntityProperty.TYPE_BIDIRECTIONAL);
            if (rs == null) continue;
            // Iterates over a copy because, for a self-referencing entity, ie equals ei and the
            // loop adds to the list it would otherwise be iterating.
            List<EntityRelation> copy = new ArrayList<EntityRelation>();
            copy.addAll(ei.getUpdatableRelations(EntityProperty.TYPE_BIDIRECTIONAL));
            for (EntityRelation r : copy) {
                IMember m = r.getInverseProperty();
                EntityInfo ie = getEntityInfo(r.getTo());
                if (ie == null) throw new ClassNotFoundException("can not find class " + r.getTo().getName() + " in classes list");
                // The inverse side is found by the inverse member's name on the target. It gets
                // the bidirectional flag and is added to the target's bidirectional property and
                // relation lists.
                EntityRelation ir = ie.getRelation(m.getName());
                ir.setInverseProperty(r);
                ir.setPtype(ir.getPtype() | EntityProperty.TYPE_BIDIRECTIONAL);
                List<IMember> ips = ie.getUpdatableProperties(EntityProperty.TYPE_BIDIRECTIONAL);
                if(ips==null)ie.getUpdatableTypePropertiesMap().put(EntityProperty.TYPE_BIDIRECTIONAL,ips=new ArrayList<IMember>());
                List<EntityRelation> irs = ie.getUpdatableRelations(EntityProperty.TYPE_BIDIRECTIONAL);
                 ips.add(m);
                if(irs==null)ie.getUpdatableTypeRelationMap().put(EntityProperty.TYPE_BIDIRECTIONAL,irs=new ArrayList<EntityRelation>());

                    addRelation(irs, ir);
            }
        }
        //恢复MANY_TO_ONE, ONE_TO_ONE 关系
        for (EntityInfo ei : entityInfoMap.values()) {
            Collection<EntityRelation> eirs = ei.getAllRelations();
            for (EntityRelation r : eirs) {
                // Relations flagged in the previous pass are skipped; every other relation is
                // filed either as unidirectional or as bidirectional.
                if(r.isBidirectional()) continue;
                int type=EntityProperty.TYPE_UNIDIRECTIONAL;
                // An inherited relation copies the bidirectional state of the same-named relation
                // in its declaring class, which must therefore be in the pool.
                if(r.getFrom()!=r.getDeclaringClass()) {
                    EntityRelation inheritanceRelation = getEntityInfo(r.getDeclaringClass()).getRelation(r.getName());
                    if (inheritanceRelation.isBidirectional()) {
                        r.setInverseProperty(inheritanceRelation.getInverseProperty());
                        r.setPtype(r.getPtype() | EntityProperty.TYPE_BIDIRECTIONAL);
                        type=EntityProperty.TYPE_BIDIRECTIONAL;
                    }
                }
                r.setPtype(r.getPtype()|type);
                List<IMember> ps = ei.getUpdatableProperties(type);
                List<EntityRelation> rs = ei.getUpdatableRelations(type);
                if(ps==null)ei.getUpdatableTypePropertiesMap().put(type,ps=new ArrayList<IMember>());
                // The relation is also recorded as a property of that type.
                ps.add(r);
                if(rs==null)ei.getUpdatableTypeRelationMap().put(type,rs=new ArrayList<EntityRelation>());
                addRelation(rs,r);

             }
            }

        // Indexes each non-embedded relation on its target, both by source class and under every
        // indexed type bit the relation carries; a target missing from the list aborts with
        // ClassNotFoundException.
        for (EntityInfo ei : entityInfoMap.values()) {
            Collection<EntityRelation> eirs = ei.getAllRelations();
            for (EntityRelation r : eirs) {
                if (r.isEmbed()) continue;
                EntityInfo to = entityInfoMap.get(r.getTo());
                if (to == null) throw new ClassNotFoundException("can not find class " + r.getTo().getName() + " in classes list");
                List<EntityRelation> irs = to.getUpdatableInverseRelations(ei.getType());
                if (irs == null)
                    to.getUpdatableClassInverseRelationMap().put(ei.getType(), irs = new ArrayList<EntityRelation>());
                addRelation(irs, r);

                for (int bt : EntityProperty.typeIndex) {
                    if (((bt & r.getPtype()) == bt) && r.getPtype() != 0) {//属性包含索引类型
                        List<EntityRelation> its = to.getUpdatableInverseRelations(bt);
                        if (its == null)
                            to.getUpdatableTypeInverseRelationMap().put(bt, its = new ArrayList<EntityRelation>());

                        addRelation(its, r);
                    }
                }
            }
        }

        {
          // Orders classes in rounds. Each round takes every remaining class whose
          // TYPE_DEPENDENCY_ON targets are already ordered or share an ancestor with it, so
          // self-references and references within an inheritance chain do not block. For example,
          // if A depends on B, B gets position 1 and A position 2. A round with no progress
          // throws, listing the classes still left.
          List<Class> set = new ArrayList<Class>();
        HashSet<Class> results = new HashSet<Class>();
        set.addAll(classes);

        List<Class> tmp = new ArrayList<Class>();
        while (!set.isEmpty()) {
            for (Class c : set) {
                EntityInfo ei = getEntityInfo(c);
                boolean hasDep = false;
                List<EntityRelation> deps = ei.getRelations(EntityProperty.TYPE_DEPENDENCY_ON);

                if (deps != null) {
                    for (EntityRelation r : deps) {
                        if (!(results.contains(r.to)) && !sameAncestor(r.to,c)) {
                            hasDep=true;
                            break;
                        }
                    }
                }
                // Classes chosen in the same round become results only after the round ends, and
                // they keep their input order.
                if (!hasDep) tmp.add(c);
            }

            if (tmp.size() == 0) {
                throw new RuntimeException("circle dependency happened in classes : " + set);
            } else {
                for (Class t : tmp) {
                    results.add(t);
                    orderedClasses.add(t);
                    classOrderMap.put(t, orderedClasses.size());
                    set.remove(t);
                }
                tmp.clear();
            }
        }
        }



        // Embedded infos are merged last, so getEntityInfo finds them but the ordering never
        // contains them; an embedded type also in the class list has its entry replaced here.
        entityInfoMap.putAll(embedMap);
    }

    /**
     * Returns null for classes not in the pool.
     */
    public <T> EntityInfo<T> getEntityInfo(Class<T> clz) {
        return entityInfoMap.get(clz);
    }

    /**
     * Returns the live list.
     */
    public List<Class> getOrderedClasses() {
        return orderedClasses;
    }

    public ClassInfoPool getClassInfoPool() {
        return this;
    }

    /**
     * Walks each segment before the last through EntityProperty, using the last item type for
     * to-many properties, then returns the final segment's relation. For example, "dept.manager"
     * from Employee returns Dept's manager relation. Returns null for an empty path or an unknown
     * intermediate property.
     */
    public EntityRelation resolveEntityRelation(Class root, String dotExp) {
        if (dotExp == null || dotExp.length() == 0) return null;
        EntityProperty ep = null;

        int dot = dotExp.indexOf(".");
        String pn=dotExp;
        while (dot > 0) {
            pn = dotExp.substring(0, dot);
            ep = getEntityInfo(root).getProperty(pn);
            if (ep == null) return null;
            if (ep.isToMany()) root = ep.getItemTypes()[ep.getItemTypes().length - 1];
            else
                root = ep.getType();
            dotExp = dotExp.substring(dot + 1);
            dot = dotExp.indexOf(".");
        }
        pn=dotExp;
       return getEntityInfo(root).getRelation(pn);
    }
    /**
     * Works like resolveEntityRelation but returns the final property, and also returns null when
     * the final type has no EntityInfo.
     */
    public EntityProperty resolveEntityPropertity(Class root, String dotExp) {
        if (dotExp == null || dotExp.length() == 0) return null;
        EntityProperty ep = null;

        int dot = dotExp.indexOf(".");
        String pn=dotExp;
        while (dot > 0) {
            pn = dotExp.substring(0, dot);
            ep = getEntityInfo(root).getProperty(pn);
            if (ep == null) return null;
            if (ep.isToMany()) root = ep.getItemTypes()[ep.getItemTypes().length - 1];
            else
                root = ep.getType();
            dotExp = dotExp.substring(dot + 1);
            dot = dotExp.indexOf(".");
        }
        pn=dotExp;
       EntityInfo info= getEntityInfo(root);
        return info==null?null: getEntityInfo(root).getProperty(pn);
    }

    public Map<Class, EntityInfo> getEntityInfoMap() {
        return entityInfoMap;
    }

    /**
     * Replaces the whole map; the order lists and the name map are left as they were.
     */
    public void setEntityInfoMap(Map<Class, EntityInfo> entityInfoMap) {
        this.entityInfoMap = entityInfoMap;
    }

    /**
     * An unknown name maps to a null class, which HashMap.get answers with null.
     */
    public <T> EntityInfo<T> getEntityInfo(String clz) {
        return getEntityInfo(clzMap.get(clz));
    }

    public Map<Class, Integer> getClassOrderMap() {
        return classOrderMap;
    }

    /**
     * Returns null for a relation with no inverse property; otherwise returns the same-named
     * relation on the target class.
     */
    public EntityRelation fetchInverseRelation(EntityRelation r) {
        IMember m = r.getInverseProperty();
        if (m == null) return null;
        return getEntityInfo(r.getTo()).getRelation(m.getName());
    }

    public boolean isNotCheckEntityClass() {
        return notCheckEntityClass;
    }

    /**
     * Read only inside initClasses, so it must be set before that runs.
     */
    public void setNotCheckEntityClass(boolean notCheckEntityClass) {
        this.notCheckEntityClass = notCheckEntityClass;
    }
}
