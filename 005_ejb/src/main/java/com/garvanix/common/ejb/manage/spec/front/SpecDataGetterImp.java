package com.garvanix.common.ejb.manage.spec.front;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.ESRef.CardinalityType;
import com.garvanix.common.annotations.es.ESRef.PolicyType;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.ejb.manage.EntityQuery;
import com.garvanix.common.ejb.manage.IEntityCRUDPrivateService;
import com.garvanix.common.ejb.manage.spec.SpecDataItem;
import com.garvanix.common.es.IRequest;
import com.garvanix.common.es.RequestContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data items of a spec (SpecBaseInfo, by name) as key -&gt; value in a language, in their show order; read from
 * the persistence unit that holds the spec entities.
 */
@EasyService
public class SpecDataGetterImp implements  ISpecDataGetter {
    /**
     * Services are bound and unbound at runtime through bindCRUDService and unbindCRUDService.
     * Zero or more may be present.
     */
    @ESRef(cardinality = CardinalityType.ZERO_N, policy = PolicyType.DYNAMIC, bind = "bindCRUDService", unbind = "unbindCRUDService")
    protected IEntityCRUDPrivateService crudService;

    /**
     * Copy-on-write, so binds and unbinds can happen while getSpecData iterates.
     */
    protected List<IEntityCRUDPrivateService> crudServices = new CopyOnWriteArrayList<IEntityCRUDPrivateService>();

    public void bindCRUDService(IEntityCRUDPrivateService s) {
        crudServices.add(s);
    }

    public void unbindCRUDService(IEntityCRUDPrivateService s) {
        crudServices.remove(s);
    }

    /**
     * @param lang a locale such as zh_CN; an item without a value in it gives the value of its default language,
     *            else its key
     * @return the items' values by key; null when no unit holds the spec entities
     */
    @Override
    public Map<String, Object> getSpecData(String specDataName, String lang) {
        // Null or empty lang falls back to the JVM default locale.
        Locale locale = Locale.getDefault();
        if (lang != null && lang.length() > 0) {
            // "en_US" gives Locale("en","US") and "en" gives Locale("en",""). Anything after a
            // second '_' is dropped.
            String[] p = lang.split("_");
            locale = new Locale(p[0], p.length > 1 ? p[1] : "");
        }
        // Only the first bound service whose entities include SpecDataItem is asked. An unknown
        // spec name gives an empty map, not null.
        for (IEntityCRUDPrivateService crud : crudServices) {
            if (!crud.getAllEntities().contains(SpecDataItem.class)) {
                continue;
            }
            List<SpecDataItem> items;
            try {
                items = crud.query(SpecDataItem.class, EntityQuery.createExactQuery("root.name", specDataName),
                        EntityQuery.parseSortFieldInfoList("+showOrder"), (List<String>) null);
            } catch (Exception e) {
                throw new IllegalStateException("can not read the spec " + specDataName, e);
            }
            // A LinkedHashMap keeps the showOrder order of the query.
            Map<String, Object> rt = new LinkedHashMap<String, Object>();
            for (SpecDataItem item : items) {
                rt.put(item.getKey(), item.getI18nSimpleValueByLocale(locale));
            }
            return rt;
        }
        return null;
    }

    /**
     * @return the spec's items in the language of the current request (or the default one)
     */
    @Override
    public Map<String, Object> getSpecData(String specDataName) {
        IRequest req = RequestContext.getRequest();
        // The request's locale string, for example en_US, goes through the same parsing as an
        // explicit lang.
        return getSpecData(specDataName, (req != null ? req.getLocale() : Locale.getDefault()).toString());
    }
}
