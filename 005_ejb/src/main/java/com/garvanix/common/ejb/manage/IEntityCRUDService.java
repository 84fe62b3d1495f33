package com.garvanix.common.ejb.manage;

import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.ejb.EntityPermission;
import com.garvanix.common.ejb.manage.perm.DelegateAuth;
import com.garvanix.common.ejb.manage.perm.Operation;
import com.garvanix.common.ejb.manage.perm.ResourceType;
import com.garvanix.common.ejb.relation.IEntityFullInfoPool;
import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.security.auth.IAuthorizationService;

import java.security.Permission;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * CRUD, query and permission entry point for entities. The query overloads take paging as rows per
 * page and a page number that starts at 0.
 */
public interface IEntityCRUDService {

	Collection<Class> getAllEntities();

	Map<Class, EntityUIInfo> getAllEntityUIInfos();

	String getEntityUIUnitInfo();

	I18nService getMenuI18nService();

	Object create(Object ejb) throws EntityCRUDException;

	/**
	 * Creates every entity in the list.
	 */
	void bacthCreate(List ejbs) throws EntityCRUDException;

	Object update(Object ejb) throws EntityCRUDException;

	<T> T find(Class<T> ejbClass, Object id);

	/**
	 * The id-based deletes take the entity class and ids rather than loaded entities.
	 */
	void deleteById(Class ejbClass, Object id) throws EntityCRUDException;

	void deleteByIds(Class ejbClass, List ids) throws EntityCRUDException;

	void doOperationByIds(Class ejbClass, List ids, Operation op, Map<String, Object> parameterMap) throws EntityCRUDException;

	void delete(Object ejb) throws EntityCRUDException;

	void deleteObjects(List<Object> ejbs) throws EntityCRUDException;

	Object addRelation(Object owner, String name, Object item) throws EntityCRUDException;

	Object delRelation(Object owner, String name, Object item) throws EntityCRUDException;

	Object replaceRelation(Object owner, String name, Object oldItem, Object newItem) throws EntityCRUDException;

	void setAuthorizationService(IAuthorizationService authorizationService);

	/**
	 * Counts the entities whose field equals value, leaving excludeId out. The count used for
	 * maxRepeat comes from this.
	 */
	int doRepeatQuery(Class ejbClass, String field, Object value, Object excludeId);

	<T> T querySingle(Class<T> entityClass, EntityQuery query);

	<T> List<T> query(Class<T> entityClass, EntityQuery query);

	<T> List<T> query(Class<T> entityClass, EntityQuery query, List<String> returnFields) throws EntityCRUDException;

	<T> List<T> query(Class<T> entityClass, EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> returnFields) throws EntityCRUDException;

	<T> List<T> query(Class<T> entityClass, EntityQuery query, Collection<SortFieldInfo> sortFields, int numPerPage, int curPage);

	/**
	 * @param entityClass
	 * @param query
	 * @param sortFields
	 * @param returnFields
	 * @param numPerPage the rows of a page
	 * @param curPage the page, from 0
	 * @return
	 */
	List<Object[]> query(Class entityClass, EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> returnFields, int numPerPage, int curPage);

	/**
	 * @param entityClass
	 * @param query
	 * @param sortFields
	 * @param returnFields
	 * @param groupFields
	 * @param havingQuery
	 * @return
	 */
	List<Object[]> query(Class entityClass, EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> returnFields, List<String> groupFields, EntityQuery havingQuery);

	/**
	 * @param entityClass
	 * @param query
	 * @param sortFields
	 * @param returnFields
	 * @param groupFields
	 * @param havingQuery
	 * @param numPerPage the rows of a page
	 * @param curPage the page, from 0
	 * @return
	 */
	List<Object[]> query(Class entityClass, EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> returnFields, List<String> groupFields, EntityQuery havingQuery, int numPerPage, int curPage);

	List<ResourceType> queryAllResourceType();

	List<DelegateAuth> queryAllDelegateAuth();

	ResourceType queryResourceType(String name);

	Operation queryOperation(String resourceType, String name);

	/**
	 * @param entityClass
	 * @param query
	 * @param sortFields
	 * @param returnFields
	 * @param groupFields
	 * @param havingQuery
	 * @return
	 */
	long queryCount(Class entityClass, EntityQuery query, Collection<SortFieldInfo> sortFields, List<String> returnFields, List<String> groupFields, EntityQuery havingQuery);

	long queryCount(Class entityClass, EntityQuery query);

	/**
	 * Returns only returnFields of the entity, not the whole entity.
	 */
	Object find(Class entityClass, Object id, List<String> returnFields) throws EntityCRUDException;

	List<Object> find(Class entityClass, List<Object> ids, List<String> fields) throws EntityCRUDException;

	/**
	 * Turns a displayed value back into the stored form of the field.
	 */
	Object restoreField(Class entityClass, String field, Object value) throws ConvertException;

	EntityPermission updateOperation(Operation op, EntityPermission permission, Map<String, Object> parameterMap);

	/**
	 * Both op overloads run an operation described by an EntityPropertityItemStatus. The second
	 * one takes it as JSON text.
	 */
	Object op(EntityPropertityItemStatus status) throws EntityCRUDException;

	Object op(String json) throws EntityCRUDException;

	void refresh(Object ejb);

	void registerEntityCRUDListener(String entityName, IEntityCRUDListener listener);

	void registerIntegrateListener(String entityName, IIntegrateServiceListener listener);

	/**
	 * @param permissions
	 * @return
	 */
	List<Boolean> checkPermissionPacket(List<Permission> permissions);

	/**
	 * @param permission
	 * @return
	 */
	boolean checkUIPermission(Permission permission);

	/**
	 * @param epi
	 * @param value
	 * @param objId the id of the object the value is for (left out of the unique check), or null
	 * @param fullCheck also the checks that query the database (maxRepeat)
	 * @throws ValidateException
	 */
	void check(EntityUIPropertyInfo epi, Object value, Object objId, boolean fullCheck) throws ValidateException;

	/**
	 * @param entity
	 * @param securityLevelTags
	 * @throws ValidateException
	 */
	void check(Object entity, Map securityLevelTags) throws ValidateException;

	/**
	 * @param permissions
	 * @return
	 */
	List<Boolean> checkUIPermissionPacket(List<Permission> permissions);

	/**
	 * @param permissions
	 * @return
	 */
	List<Boolean> checkUITypeAndOpPermissionPacket(List<Permission> permissions);

	IEntityFullInfoPool getEntityFullInfoPool();

	/**
	 * @return the text of a UI key in the request's locale
	 */
	String menuI18n(String k);

	/**
	 * Adds to rt the objects reachable from root through relations of that cascade type (a type bit of
	 * EntityProperty), following them further when recursive.
	 */
	Set getAllCascadeObjects(Object root, int casecadeType, Set rt, boolean recursive);

	/**
	 * Same as the four-argument overload, with recursive left to the implementation.
	 */
	Set getAllCascadeObjects(Object root, int casecadeType, Set rt);

	/**
	 * @return the integrate listeners interested in this operation
	 */
	List<IIntegrateServiceListener> getIntegrateServiceListeners(EntityPropertityItemStatus rootOpInfo);

	/**
	 * @return the locale of the current request, or the default one
	 */
	Locale getLocale();

	/**
	 * @return a field value as shown to users (the reverse of restoreField)
	 */
	Object convertField(Class entityClass, String field, Object value) throws ConvertException;
}
