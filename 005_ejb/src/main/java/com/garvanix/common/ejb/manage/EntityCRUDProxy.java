/*
 * Keeps one entity type's editing and paging state across calls and runs its create, read, save,
 * query, delete and relation changes through a JPA EntityManager. The constructor does not set the
 * manager, so setEntityManager must be called before any method that touches the database.
 * doCountQuery fills totalSize, which drives getPageNum and the clamping in setCurPage. doQuery
 * loads one page into curPageObjects and indexes it by id for delById. curObject and
 * curObjectStatus track the single object being edited; queries and deletes reset the status to
 * AO_NONE, after which the current-object getters return null.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.TxIgnore;
import com.garvanix.common.annotations.es.TxType;
import com.garvanix.common.ejb.relation.EntityInfo;
import com.garvanix.common.ejb.relation.EntityProperty;
import com.garvanix.common.ejb.relation.EntityRelation;
import com.garvanix.common.ejb.relation.IEntityFullInfoPool;
import com.garvanix.common.ejb.relation.IEntityInfoPool;
import com.garvanix.common.reflect.ClassInfo;
import com.garvanix.common.reflect.IMember;
import com.garvanix.common.reflect.ObjectRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * 实体CRUD操作代理类。
 * 
 * 基于javax.persistence.EntityManager对EntityInfo描述的实体进行增删改查与分页。
 * 
 * 本类是有状态的，需要显式的加载实体。
 * 
 *
 * @param <T>
 */
@EasyService(txType=TxType.CMT,beanFactory=Object.class)
 public class EntityCRUDProxy<T> {

	/**		
	 * 操作锁定位 初始状态,刚刚分页，或者三个动作没发生过。
	 * 脱离用户操作的状态
	 * 不知道当前操作了哪个对象
	 */
	public static final int AO_NONE=0;
	/**
	 * 操作锁定位 新创建对象，但未插入数据库
	 * 这时curObject是新创建的对象。
	 * 一般应该调用save。
	 */
	public static final int AO_NEW=1;
	/**
	 * 操作锁定位 已从数据库读取对象
	 * 但尚未保存到数据库。
	 * 这时curObject是从数据库读取的对象。
	 * 一般应该调用save或者read()
	 */
	public static final int AO_EDIT=2;
	

	/**
	 * Not set by the constructor; until setEntityManager is called, every database call fails with
	 * a NullPointerException.
	 */
	EntityManager entityManager;
	EntityInfo<T> entityInfo;
	/**
	 * Id that read() passes to find(); set by read(Object), save() and setCurObjectId, and cleared
	 * by doQuery().
	 */
	Object curObjectId;
	//正在被编辑的对象
	T curObject;
	
	EntityQuery curQuery;		//当前查询,用于分页操作


	/**
	 * Expected to hold AO_NONE, AO_NEW or AO_EDIT; simpleSave picks persist or merge by it, and
	 * the current-object getters return null unless it is AO_NEW or AO_EDIT.
	 */
	int curObjectStatus=AO_NONE;//操作锁定

	
	
	List<T> curPageObjects=new ArrayList<T>(); //put from doQuery()
	
	//以id索引curPageObjects
	Map<Object,T> curPageObjectIndex=new HashMap<Object,T>();
	
	int curObjectIndex=0;

	/**
	 * Zero-based page index; setCurPage keeps it within the page count of the last count query.
	 */
	int curPage=0;
	int numPerPage=10;

	/**
	 * -1 until doCountQuery runs, and getPageNum still reports one page then: with 10 per page, -1
	 * % 10 is -1 and -1 / 10 is 0, giving 0 + 1.
	 */
	int totalSize=-1;

	
	/**
	 * del() removes these ids one at a time through delById(Object), which only finds entities on
	 * the current page.
	 */
	Set<Object> wantDelIds=new HashSet<Object>();

	/**
	 * Passed to toEJBQuery on every doQuery; as a TreeMap it yields entries in ascending Integer
	 * key order.
	 */
	TreeMap<Integer, SortFieldInfo> sortFields=new TreeMap<Integer,SortFieldInfo>();

	//---------------------ctor-----------------------------------------

	/**
	 * 构建实体代理
	 * 
	 * @param managedEntityClass
	 */
	public EntityCRUDProxy(IEntityInfoPool entityInfoPool, Class<T> managedEntityClass){
		super();
		// Metadata for the managed class comes from the pool; the entity manager still has to be
		// set separately.
		this.entityInfo=entityInfoPool.getEntityInfo(managedEntityClass);
	}

	
	/**
	 * 创建 initial->new 状态(仅仅在客户端创建)
	 * 
	 * @throws EntityCRUDException
	 */
	public T create() throws EntityCRUDException{
		try{
			// Uses the no-argument constructor through Class.newInstance; any failure, such as a
			// missing constructor, is wrapped as GENERAL_ERROR with the entity name.
			curObject=entityInfo.getType().newInstance();
			curObjectStatus=AO_NEW;
			return curObject;
		}catch(Throwable t){
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,"can not create "+entityInfo.getName(),t);
		}
	}

	/**
	 * 读取 initial->edit 状态
	 * 
	 * @return curObject=read from DB,以后的编辑以此为初始值
	 * @throws EntityCRUDException
	 */
	public T read() throws EntityCRUDException{
		// EntityManager.find returns null when no row has this id, yet the status still becomes
		// AO_EDIT, so getCurObject then returns null.
		curObject = entityManager.find(entityInfo.getClassInfo().getType(), curObjectId);
		curObjectStatus=AO_EDIT;
		return curObject;
	}
	
	/**
	 * 单纯的保存对象
	 */
	public void simpleSave(){
		//新建对象用persist,否则merge
		if(curObjectStatus==AO_NEW)
			entityManager.persist(curObject);
		else
			curObject=entityManager.merge(curObject);
	}

	
	/**
	 * 保存
	 * new,edit->edit 状态
	 * curObjectStatus=AO_EDIT
	 * 
	 * @throws EntityCRUDException
	 */
	@TxIgnore 
	public void save()throws EntityCRUDException{
		// For a new object, persist makes curObject itself managed; otherwise curObject is
		// replaced by the managed copy that merge returns, and the id is read from that object.
		simpleSave();
		curObjectStatus=AO_EDIT;
		try {
			// If reading the id fails, the save has already run and the status is already AO_EDIT
			// when the exception is thrown.
			curObjectId=entityInfo.getSimpleIdProperty().getValue(curObject);
		} catch (Throwable e) {
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,"can not save "+getProfile(curObject),e);
		}
	}
	
	
	protected void mergeRelation(){
		
	}

	/**
	 * 按id读取对象
	 * 
	 * @param id
	 * @return 读取的对象
	 * @throws EntityCRUDException
	 */
	public T read(Object id)throws EntityCRUDException{
		// The id is stored first because read() takes it from curObjectId.
		curObjectId=id;
		curObject=read();
		return curObject;
	}
	

	
	/**
	 * 设定查询q后执行doQuery()
	 * 
	 * @param q
	 */
	
	public List doQuery(EntityQuery q)throws EntityCRUDException{
		curQuery=q;
		return doQuery();
	}
	
	
	
	/**
	 * 设定查询q与排序字段后执行doQuery()
	 * 
	 * @param q
	 * @param sortFields
	 * @return
	 * @throws EntityCRUDException
	 */
	public List<T> doQuery(EntityQuery q,TreeMap<Integer, SortFieldInfo> sortFields)throws EntityCRUDException{
		// Replaces the stored sort fields, so later doQuery() calls and page moves keep this
		// order.
		curQuery=q;
		this.sortFields=sortFields;
		return doQuery();
	}
	
	
	public int doCountQuery(EntityQuery q) throws EntityCRUDException{
		curQuery=q;
		return doCountQuery();
	}
	
	/**
	 * 改变 任意->initial状态, 并计算当前查询的总数
	 * 
	 * curObjectStatus=initial
	 *
	 */
	public int doCountQuery()
	{	
		// The AO_NONE status hides the current object from the getters, although curObject itself
		// keeps its value here.
		curObjectStatus=AO_NONE;
		Query cq = EntityQuery.toEJBCountQuery(curQuery,entityManager, entityInfo);

		// The count query yields one Long row; intValue keeps only the low 32 bits for counts
		// above Integer.MAX_VALUE.
		totalSize = ((Long) cq.getResultList().get(0)).intValue();
		return totalSize;
	}

	/**
	 * 统计某个字段等于给定值的实体数量（用来防止重复）
	 * @param field
	 * @param v
	 * @return 重复的数量
	 */
	public int doRepeatQuery(String field,Object v)
	{
		// Counts rows whose field equals v without touching curQuery, totalSize or the edit state.
		Query cq = EntityQuery.createExactQuery(field, v).toEJBCountQuery(entityManager, entityInfo);
		return ((Long) cq.getResultList().get(0)).intValue();
	}

	/**
	 * 返回当前的查询串。
	 * 
	 * @return curQueryString
	 */
	@TxIgnore 
	public String getQueryString(){
		// Null before any query has been set.
		return curQuery==null?null:curQuery.getSimpleCondition().toString();
	}
	
	@TxIgnore 
	public int getPageNum(){
		
		// Ceiling division: with 10 per page, 25 rows give 2 + 1 = 3 pages, 20 rows give exactly
		// 2, and 0 rows give 0.
		int pagenum = totalSize % numPerPage == 0 ? totalSize / numPerPage : totalSize / numPerPage + 1;
		if(pagenum==0&&totalSize!=0) pagenum=1;
		return pagenum;
	}

	/**
	 * 查询当前页 -> AO_NONE
	 * curObjectId=null
	 * curObject=null
	 * curObjectStatus=initial
	 * 
	 * @return 分页
	 * @throws EntityCRUDException
	 */
	public List<T> doQuery()throws EntityCRUDException
	{
		//清空当前编辑状态
		curObjectStatus=AO_NONE;
		
		Query eq = EntityQuery.toEJBQuery(curQuery,entityManager, entityInfo,sortFields);
		// Offsets are zero-based: curPage 2 with 10 per page starts at row 20 and returns at most
		// rows 20 to 29.
		eq.setFirstResult(numPerPage*curPage);
		eq.setMaxResults(numPerPage);
		curPageObjects = eq.getResultList();
		
		IMember idm=entityInfo.getSimpleIdProperty();
		curObjectIndex=0;
		// The id index is rebuilt for each page, so delById can only reach objects of the most
		// recently fetched page.
		curPageObjectIndex.clear();
		for(T t:curPageObjects)
		{
			try {
				// If two objects share an id, only the last one stays in the index; a failed id
				// read aborts after curPageObjects has already been replaced.
				curPageObjectIndex.put(idm.getValue(t), t);
			} catch (Exception e) {
				throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,"can not get id from object: "+getProfile(t),e);
			}
		}

		// Cleared so the getters report no current object until create or read is called again.
		curObject=null;
		curObjectId=null;
		curObjectStatus=AO_NONE;
		
		return curPageObjects;
	}
	
	
	@TxIgnore 
	public void gotoPage() throws EntityCRUDException{
		gotoPage(curPage);
	}
	
	@TxIgnore 
	public void gotoPage(int num) throws EntityCRUDException{
		// Clamping happens before the query, so out-of-range numbers from gotoNextPage or
		// gotoPreviousPage land on the last or first page.
		setCurPage(num);
		doQuery();
	}
	
	
	@TxIgnore 
	public void gotoLastPage() throws EntityCRUDException{
		// Integer division: 25 rows at 10 per page give index 2, the third page; 20 rows also give
		// 2, which setCurPage clamps to 1 because only 2 pages exist.
		gotoPage(totalSize/numPerPage);
	}

	@TxIgnore 
	public void gotoFirstPage() throws EntityCRUDException{
		gotoPage(0);
	}

	@TxIgnore 
	public void gotoPreviousPage() throws EntityCRUDException{
		gotoPage(curPage-1);
	}
	@TxIgnore 
	public void gotoNextPage() throws EntityCRUDException{
		gotoPage(curPage+1);
	}

	
	/**
	 * 初始状态 修改
	 * @return curObject
	 */
	public T update(){
		// Returns the merged managed copy while curObject keeps its earlier reference, and the
		// status drops to AO_NONE.
		T t= entityManager.merge(curObject);
		curObjectStatus=AO_NONE;
		return t;
	}
	
	
	/**
	 * 按id删除上一次查询结果中的实体
	 * @param id
	 * @return 实际删除的实体 T
	 */
	public T delById(Object id) throws EntityCRUDException{
		String ejbql=null;
		
		//获得依赖它的所有关系(2048为依赖关系标志位)
		List<EntityRelation> drs=entityInfo.getInverseRelations(EntityProperty.TYPE_DEPENDENCY_ON);

		//从当前分页中获得实体
		T rt;
		try{
			// Looks only in the index built by doQuery, so an id not on the current page fails
			// below even if it exists in the database.
			rt=curPageObjectIndex.get(id);
			
		}catch(Exception e){
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,"can not del object by id="+id);
		}
		if(rt==null){
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,"can not del object by id="+id);
		}
		
		
		// Merging attaches the page object to the current persistence context so it can be bound
		// as a query parameter and removed.
		rt=entityManager.merge(rt);
		
		//先检查有没有依赖,如果有就抛异常,没有就删除
		IEntityInfoPool entityInfoPool = entityInfo.getEntityInfoPool();
		for(EntityRelation r : drs){				
			// Each dependency is checked from its owning side: the query selects owners whose
			// field points at rt, joining through the field when it is a collection or map.
			String name = entityInfoPool.getEntityInfo(r.getFrom()).getName();
			String field= r.getName();								
						
			// 获取查询方法
			if(ClassInfo.isCollectionOrMap(r.getType())){
				// 如果是一对多关系
				ejbql = "select 1 from  "+name+" a join "+"a."+field+" as s "
						+" where s = :p0";							
			}else{
				ejbql = "select 1 from "+name+" a  where a."+field+"= :p0";
			}						
			Query q = entityManager.createQuery(ejbql);
			q.setParameter("p0", rt);
			// One row is enough to prove a dependency, so at most one is fetched.
			q.setMaxResults(1);				

			//有依赖,那么抛出一个异常
			if(q.getResultList().size()>0)				
				throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,"can not delete "+entityInfo.getType()+", id="+id+", "+r.getFrom()+"  is dependent on it");				
			
		}
		// The id leaves the index only after every dependency check passes, so a second call with
		// the same id fails as not found.
		entityManager.remove(rt);
		curPageObjectIndex.remove(id);
		return rt;
	}
		
	
	public void del(Collection<T> objs) throws EntityCRUDException{
		// Each element goes to del(Object), so the first element with a dependent stops the loop
		// and the elements before it are already removed.
		for(T t:objs)
			del(t);
	}
	
	/**
	 * 从数据库删除对象
	 * 
	 * 只是删除对象
	 * 并不删除级联实体
	 * 如果有其他实体依赖它,那么抛出一个异常.
	 * 
	 * initial状态
	 * doCountQuery,doQuery应该重新调用
	 * 
	 * @param t
	 */
	public Object del(Object t) throws EntityCRUDException{
		String ejbql=null;

		// Reset before any work, so the status is AO_NONE even when the delete fails.
		curObjectStatus=AO_NONE;

		//必须合并加载，以便在查询的时候访问
		t = entityManager.merge(t);		
		
		//获得依赖它的所有关系(2048为依赖关系标志位)
		List<EntityRelation> drs=entityInfo.getInverseRelations(EntityProperty.TYPE_DEPENDENCY_ON);

		IMember idm=entityInfo.getSimpleIdProperty();
		Object id;
		try {
			// The id is read only to name the entity in the dependency error.
			id = idm.getValue(t);
		} catch (Throwable e) {
			throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,"can not get id from object "+getProfile(t),e);
		}  
		
		
		//先检查有没有依赖,如果有就抛异常,没有就删除
		IEntityInfoPool entityInfoPool = entityInfo.getEntityInfoPool();		
		for(EntityRelation r : drs){				
			String name = entityInfoPool.getEntityInfo(r.getFrom()).getName();
			String field= r.getName();								
						
			// 获取查询方法
			if(ClassInfo.isCollectionOrMap(r.getType())){
				//假如是链接表
				ejbql = "select count(a) from  "+name+" a join "+"a."+field+" as s "
						+" where s = :p0";							
			}else{
				// 如果是非链接表
				ejbql = "select count(a) from "+name+" a  where a."+field+"= :p0";
			}						
			// Unlike delById, this counts matching owners and goes ahead only when every count is
			// zero; the current page index is not changed.
			Query q = entityManager.createQuery(ejbql);
			q.setParameter("p0", t);
			q.setMaxResults(1);				

			//有依赖,那么抛出一个异常
			if((Long)q.getResultList().get(0)>0)				
				throw new EntityCRUDException(EntityCRUDException.GENERAL_ERROR,"can not delete "+entityInfo.getType()+", id="+id+", "+r.getFrom()+"  is dependent on it");				
			
		}
		entityManager.remove(t);
		return t;
	}
	

	/**
	 * 批量删除
	 * initial状态
	 * 
	 * doCountQuery,doQuery应该重新调用
	 * 
	 * @param ids
	 */
	public void delById(Collection<? extends  Object> ids) throws EntityCRUDException{
		// The given ids replace whatever wantDelIds held before.
		wantDelIds.clear();
		wantDelIds.addAll(ids);
		del();
	}

	/**
	 * 处理当前页面的删除,然后重新查询
	 * initial状态
	 */
	public void delInCurPage(List<ObjectRef<Boolean>> dels) throws EntityCRUDException{
		for(int i=0;i<curPageObjects.size();i++){
			// dels is matched to the current page by position, so it needs at least as many
			// entries as curPageObjects; a null Boolean value fails on unboxing.
			if(dels.get(i).getValue()){
				del(curPageObjects.get(i));
			}
		}
		// Recounts and reloads the page so that totalSize and curPageObjects match the rows left
		// after the deletes.
		doCountQuery();
		doQuery();
	}

	/**
	 * 删除wantDelIds中设定的全部对象
	 * 前提是setWantDelIds(Set)操作
	 * 
	 * @throws EntityCRUDException
	 */
	public void del() throws EntityCRUDException{
		curObjectStatus=AO_NONE;
		// Each id must be on the current page; if one delete throws, the set is not cleared and
		// the ids already handled stay in it.
		for(Object id:wantDelIds)
			delById(id);
		wantDelIds.clear();
	}
	
	
	/**
	 * 生成对象的 profile信息
	 * 
	 * @param o
	 * @return profile
	 */
    @TxIgnore 
	private String getProfile(final Object o){
		try{
			// Produces text such as "[id=42,code=A1" from the id and any summary fields; any
			// failure returns null instead of throwing, because the result is only used inside
			// error messages.
			if(o==null)	return "null";
			IEntityInfoPool epl = entityInfo.getEntityInfoPool();
			EntityInfo ei=entityInfo.getEntityInfoPool().getEntityInfo(o.getClass());
			if(ei==null) return o.toString();
			StringBuilder rt=new StringBuilder("[id=");
			Object id=ei.getSimpleIdProperty().getValue(o);
			if(id!=null)	rt.append(id);

			// Summary fields are added only when the pool also supplies UI info, and names with no
			// matching property are skipped.
			if(epl instanceof IEntityFullInfoPool){
				EntityUIInfo eui=((IEntityFullInfoPool)epl).getEntityUIInfo(o.getClass());
				for(String f:eui.getSummaryPoints()){
					IMember m=ei.getProperty(f);
					if(m!=null) 
						rt.append(",").append(m.getName()).append("=").append(m.getValue(o));
				}
			}
			return rt.toString();
		}catch(Throwable e){
			return null;
		}
	}
    
    public void removeRelation(EntityRelation r,Object v) throws EntityCRUDException {
		try {
			// Both sides are merged first so that the changes below apply to managed instances.
			curObject=entityManager.merge(curObject);
			v=entityManager.merge(v);
			if(r.isBidirectional()){
				//如果有双向关系
				Object irf = r.getInverseProperty().getValue(v);
				// The inverse relation is the first entry returned by getInverseRelations for the
				// target of r.
				EntityRelation ir = entityInfo.getInverseRelations(r.getTo()).get(0);
				if(ir.isToMany()){ //一对多
					//那么一定要remove!!!
					((Collection)irf).remove(curObject);
				}else{
					// A required to-one inverse cannot be cleared, so the removal is refused with
					// DEPEDENCY_ERROR before the forward side changes.
					if(ir.isRequired()){
						//如果不可以设置成null,那么抛异常
						throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,getProfile(v)+" has an NOT NULL relation to "+getProfile(curObject));
					}else{
						//可以设置成Null!!!
						ir.setValue(v, null);
					}
				}
			}	
			// After the inverse side, v is removed from curObject's forward side: taken out of the
			// collection for to-many, set to null otherwise.
			Object rf = r.getValue(curObject);
			if(r.isToMany()){ //一对多
				((Collection)rf).remove(v);
			}else{
				r.setValue(curObject, null);
			}
		} catch (Throwable e) {
			// An EntityCRUDException passes through unchanged; any other throwable is wrapped as
			// DEPEDENCY_ERROR.
			if(e instanceof EntityCRUDException)
				throw (EntityCRUDException)e;
			else
				throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,"can not deal relation["+r.toString()+"] from object: "+getProfile(curObject),e);
		}
    }

    public void replaceRelation(EntityRelation r, Object old, Object n) throws EntityCRUDException{
    	// If the removal throws, the new value is not added.
    	removeRelation(r,old);
    	addRelation(r,n);
    }
    
	/**
	 * Links objects the same way addRelation does but never merges them, so it works on the
	 * instances exactly as passed.
	 */
	public void tryAddRelation(EntityRelation r, Object v) throws EntityCRUDException {
		try {
			if(r.isBidirectional()){
				//如果有双向关系
				Object irf = r.getInverseProperty().getValue(v);
				EntityRelation ir = entityInfo.getInverseRelations(r.getTo()).get(0);
				if(ir.isToMany()){ //一对多
					//加入反向集合
					((Collection)irf).add(curObject);
				}else{
					//先检查irf有没有,如果有,那么先把旧的remove,然后再在双向中设定新的值
					Object oldro=ir.getValue(v);
					// If v already points at another owner, that owner first loses v on its
					// forward side, so v is never listed under two owners.
					if(oldro!=null){
						if(r.isToMany())	((Collection)r.getValue(oldro)).remove(v);
						else	r.setValue(oldro, null);
					}
					ir.setValue(v, curObject);
				}
			}	
			Object rf = r.getValue(curObject);
			if(r.isToMany()){ //一对多
				((Collection)rf).add(v);
			}else{
				r.setValue(curObject, v);
			}
			
		} catch (Throwable e) {
			if(e instanceof EntityCRUDException)
				throw (EntityCRUDException)e;
			else
				throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,"can not deal relation["+r.toString()+"] from object: "+getProfile(curObject),e);
			
		}
	}
	
	/**
	 * 添加一个关系
	 * 提供对EntityRelation的处理功能
	 * 	一对一  把v赋给r的from
	 *  一对多, v放到r的from的集合中
	 *  
	 * @param r
	 * @param v
	 */
	public void addRelation(EntityRelation r,Object v) throws EntityCRUDException{
		try {
			// Both objects are merged before the change, and curObject is merged again after it,
			// so the new links end up on managed instances.
			curObject=entityManager.merge(curObject);
			v=entityManager.merge(v);
			if(r.isBidirectional()){
				//如果有双向关系
				Object irf = r.getInverseProperty().getValue(v);
				EntityRelation ir = entityInfo.getInverseRelations(r.getTo()).get(0);
				if(ir.isToMany()){ //一对多
					//加入反向集合
					((Collection)irf).add(curObject);
				}else{
					//先检查irf有没有,如果有,那么先把旧的remove,然后再在双向中设定新的值
					Object oldro=ir.getValue(v);
					if(oldro!=null){
						if(r.isToMany())	((Collection)r.getValue(oldro)).remove(v);
						else	r.setValue(oldro, null);
					}
					ir.setValue(v, curObject);
				}
			}	
			Object rf = r.getValue(curObject);
			if(r.isToMany()){ //一对多
				((Collection)rf).add(v);
			}else{
				r.setValue(curObject, v);
			}			
			curObject=entityManager.merge(curObject);

		} catch (Throwable e) {
			if(e instanceof EntityCRUDException)
				throw (EntityCRUDException)e;
			else
				throw new EntityCRUDException(EntityCRUDException.DEPEDENCY_ERROR,"can not deal relation["+r.toString()+"] from object: "+getProfile(curObject),e);
			
		}
	}

	/**
	 * 让entityManager自己根据主键来找
	 * @param <S>
	 * @param type
	 * @param id
	 * @return 
	 */
	public <S> S find(Class<S> type,Object id){		
		// Independent of the managed type and the edit state; EntityManager.find returns null when
		// no row has this id.
		return entityManager.find(type, id);		
	}
	
	//************************** GETTER SETTER ********************************	

	@TxIgnore 
	public void setEntityInfo(EntityInfo<T> entityInfo) {
		this.entityInfo = entityInfo;
	}

	@TxIgnore 
	public Object getCurObjectId() {
		// Returns null unless an object is new or being edited, so after a query or delete this is
		// null even though the field may still hold a value.
		return (curObjectStatus==AO_EDIT||curObjectStatus==AO_NEW)?curObjectId:null;
	}

	@TxIgnore 
	public void setCurObjectId(Object curObjectId) {
		this.curObjectId = curObjectId;
	}

	@TxIgnore 
	public int getCurObjectStatus() {
		return curObjectStatus;
	}

	@TxIgnore 
	public void setCurObjectStatus(int curObjectStatus) {
		this.curObjectStatus = curObjectStatus;
	}

	@TxIgnore 
	public int getCurPage() {
		return curPage;
	}
    
	@TxIgnore 
	public void setCurPage(int curPage) {
		// Clamps into 0 to pageNum - 1; with 0 rows pageNum is 0, so the first check gives -1 and
		// the second raises it to 0.
		if(curPage>=getPageNum())
			curPage=getPageNum()-1;
		if(curPage<0)	curPage=0;
		this.curPage = curPage;
	}
	@TxIgnore 
	public EntityManager getEntityManager() {
		return entityManager;
	}
	@TxIgnore 
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	@TxIgnore
	public int getNumPerPage() {
		return numPerPage;
	}
	@TxIgnore 
	public void setNumPerPage(int numPerPage) {
		// Takes effect on the next doQuery; curPage is not clamped again here.
		this.numPerPage = numPerPage;
	}
	
	@TxIgnore 
	public Set<Object> getWantDelIds() {
		return wantDelIds;
	}
	@TxIgnore 
	public void setWantDelIds(Set<Object> wantDelIds) {
		// Keeps the caller's set itself, so a later del() clears that same set.
		this.wantDelIds = wantDelIds;
	}
	

	@TxIgnore
	public T getCurObject() {
		return (curObjectStatus==AO_EDIT||curObjectStatus==AO_NEW)?curObject:null;
	}
	@TxIgnore
	public EntityInfo<T> getEntityInfo() {
		return entityInfo;
	}
	@TxIgnore
	public int getTotalSize() {
		return totalSize;
	}
	@TxIgnore
	public EntityQuery getCurQuery() {
		return curQuery;
	}
	@TxIgnore
	public void setCurQuery(EntityQuery curQuery) {
		this.curQuery = curQuery;
	}
	@TxIgnore
	public TreeMap<Integer, SortFieldInfo> getSortFields() {
		return sortFields;
	}
	@TxIgnore
	public void setSortFields(TreeMap<Integer, SortFieldInfo> sortFields) {
		this.sortFields = sortFields;
	}
	@TxIgnore
	public List<T> getCurPageObjects() {
		return curPageObjects;
	}

	


}
