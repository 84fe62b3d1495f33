/*
 * Builds and holds UI metadata for one persistence unit's entity classes, on top of the entity
 * metadata pool it extends. On OSGi activation it looks up the unit's PersistenceUnitInfo in JNDI,
 * loads the managed classes, and overlays UI definitions from an XML file under the config root.
 * It then derives defaults for each class (search, summary and sort points, property groups, i18n
 * items) and keys the results by class in entityUIInfoMap, with @Entity classes also grouped by UI
 * group name. Finally it registers per-type equality handlers, binds itself into JNDI and creates
 * CRUD and transfer component instances, while getMock wires the same chain by hand and jseInit
 * runs it from a plain class list.
 */
package com.garvanix.common.ejb.relation;

import com.garvanix.common.annotations.ejb.ui.EntityUI;
import com.garvanix.common.annotations.ejb.ui.EntityUIProperty;
import com.garvanix.common.annotations.ejb.ui.EntityUIRelation;
import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.convert.IConverter;
import com.garvanix.common.ejb.IDataSourceService;
import com.garvanix.common.ejb.manage.EntityCRUDPrivateService;
import com.garvanix.common.ejb.manage.EntityCRUDService;
import com.garvanix.common.ejb.manage.EntityIdGenerator;
import com.garvanix.common.ejb.manage.EntityUIInfo;
import com.garvanix.common.ejb.manage.EntityUIPropertyGroupInfo;
import com.garvanix.common.ejb.manage.EntityUIPropertyInfo;
import com.garvanix.common.ejb.manage.EntityUIUintInfo;
import com.garvanix.common.ejb.manage.IEntityCRUDPrivateService;
import com.garvanix.common.ejb.manage.IEntityCRUDService;
import com.garvanix.common.ejb.manage.IdGeneratorImp;
import com.garvanix.common.ejb.manage.IdGeneratorService;
import com.garvanix.common.ejb.manage.SortFieldInfo;
import com.garvanix.common.ejb.manage.logic.delete.ILogicDeleteContext;
import com.garvanix.common.ejb.manage.logic.delete.LogicDeleteContext;
import com.garvanix.common.ejb.manage.logic.delete.LogicDeleteEntityUtil;
import com.garvanix.common.ejb.manage.saas.ISAASContext;
import com.garvanix.common.ejb.manage.saas.ISAASEntityUtil;
import com.garvanix.common.ejb.manage.saas.SAASContext;
import com.garvanix.common.ejb.manage.saas.SAASEntityUtil;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.i18n.I18nItem;
import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.i18n.I18nSingleNamespace;
import com.garvanix.common.log.ILog;
import com.garvanix.common.reflect.ClassInfo;
import com.garvanix.common.reflect.EasyConverter;
import com.garvanix.common.reflect.FieldAccesser;
import com.garvanix.common.util.EqualUtil;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.common.xml.XMLParseException;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.spi.PersistenceUnitInfo;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.packageadmin.PackageAdmin;

@EasyService(componetfactory = true, interfaces = IEntityFullInfoPool.class)
public class EntityInfoPoolService extends EntityInfoPool implements
		IEntityFullInfoPool {

	/**
	 * Returns the pool already registered with the mock service manager. Otherwise it builds one
	 * pool per persistence unit found in the data source service's emfMap and registers each under
	 * "(unit=<name>)" together with its id generator, CRUD services and logic-delete and SaaS
	 * helpers. With several units, the instance returned is the one built in the last loop pass. A
	 * unit whose activate throws is logged and skipped before its generator and CRUD services are
	 * made, but its pool stays registered.
	 */
	public static EntityInfoPoolService getMock(){
		EasyServiceManagerImpMock esm=EasyServiceManagerImpMock.getMock();
		EntityInfoPoolService imp=(EntityInfoPoolService)esm.getService(IEntityFullInfoPool.class, null);
		if(imp==null){
			EasyServiceManagerImpMock.prepareMock("com.garvanix.common.ejb.impl.EntityManagerFactoryImp");
			ILog log=esm.getService(ILog.class, null);
			IDataSourceService ids=esm.getService( IDataSourceService.class, null);
			FieldAccesser accesser;
			try {
				// emfMap is read through reflection on the data source service's field, and any
				// failure there becomes a RuntimeException.
				accesser = new FieldAccesser(ids, "emfMap");
			} catch (Throwable e) {
				throw new RuntimeException("can not get emfMap from IDataSourceService", e);
			}
			Map<String, Object> map=(Map<String, Object>)accesser.get();

			for(String unit:map.keySet()){
				// For unit "main" the filter is "(unit=main)". It serves both to look up the
				// unit's EntityManager and as the registration key of every per-unit service
				// below.
				String unitNs=new StringBuilder("(unit=" ).append(unit).append(")").toString();
				EntityManager em=esm.getService(EntityManager.class,unitNs);
				imp=new EntityInfoPoolService();
				imp.unit=unit;
				imp.confAdmin=esm.getService(IEasyServiceConfAdmin.class,null);
				imp.i18nService=esm.getService(I18nService.class, "(namespace=com.garvanix.common.ejb.impl)");
				imp.xtf=esm.getService(IEasyObjectXMLTransformer.class,null);
				imp.log=esm.getService(ILog.class, null);
				imp.jndictx=esm.getService(Context.class, "(type=simple)");
				// Registration comes before activate, so the pool is visible in the mock manager
				// even if activation then fails.
				esm.registerService(IEntityFullInfoPool.class.getName(), unitNs, imp);
				try{
					// A null context makes activate skip reading unit and bundleId from component
					// properties and skip creating factory instances, so the unit assigned above
					// is used as is.
					imp.activate(null);
				}catch(Throwable e){
					log.warn("can not activate EntityInfoPoolService", e);
					continue;
				}

				IdGeneratorImp idgr=new IdGeneratorImp();
				idgr.setUnit(unit);
				idgr.setJndictx(imp.jndictx);
				idgr.setLog(log);
				idgr.setPool(imp);
				idgr.setEm(em);

				// Sequences are loaded and the sync timer started only when EntityIdGenerator is
				// an entity of this unit; a load failure is logged and the timer still starts.
				if(imp.getEntityInfo(EntityIdGenerator.class)!=null){
					try{
						idgr.load();
					}catch(Throwable e){
						log.warn("can not load the id sequences of "+unit, e);
					}
					idgr.startSynTimer();
				}
				esm.registerService(IdGeneratorService.class.getName(), unitNs,idgr);

				EntityCRUDPrivateService pcrud=new EntityCRUDPrivateService();
				try{
					pcrud.init(unit,esm);				
					esm.registerService(IEntityCRUDPrivateService.class.getName(), unitNs, pcrud);
				}catch(Throwable e){
					log.warn("can not activate EntityCRUDPrivateService "+unitNs, e);
				}

				// These helpers are registered with a null filter, so each loop pass registers
				// fresh instances again under the same key.
				LogicDeleteContext logicDeleteContext=new LogicDeleteContext();
				logicDeleteContext.init(esm);
				esm.registerService(ILogicDeleteContext.class.getName(), null, logicDeleteContext);
				EasyServiceManagerImpMock.prepareMock(LogicDeleteEntityUtil.class.getName());

				SAASContext saasContext=new SAASContext();
				saasContext.init(esm);
				esm.registerService(ISAASContext.class.getName(), null, saasContext);

				SAASEntityUtil saasEntityUtil=new SAASEntityUtil();
				saasEntityUtil.init(esm);
				esm.registerService(ISAASEntityUtil.class.getName(), null, saasEntityUtil);

				// The public CRUD service is initialised after the private CRUD, logic-delete and
				// SaaS services are registered. If its init fails, the failure is logged and the
				// unit has no registered CRUD service.
				EntityCRUDService crud=new EntityCRUDService();
				try{
					crud.init(unit,esm);				
					esm.registerService(IEntityCRUDService.class.getName(), unitNs, crud);
				}catch(Throwable e){
					log.warn("can not activate IEntityCRUDService "+unitNs, e);
				}

			}
		}

		return imp;
	}
	
	/**
	 * Used to look up the persistence unit info and to bind this pool under the unit's name.
	 */
	@ESRef(target = "(type=simple)")
	protected Context jndictx;

	@ESRef
	protected IEasyServiceConfAdmin confAdmin;

	@ESRef
	protected IEasyObjectXMLTransformer xtf;

	/**
	 * Persistence unit name, read from component properties in activate with "DEFAULT_EMF" when
	 * empty, or assigned directly by getMock.
	 */
	protected String unit;
	
	/**
	 * Read from component properties in activate; the same property value is forwarded to every
	 * factory instance created there.
	 */
	protected Long bundleId;
	
	@ESRef
	protected IEasyServiceManager sfinder;
	
	@ESRef(target="(namespace=com.garvanix.common.ejb.impl)")
	protected I18nService i18nService;
	
	@ESRef
	protected PackageAdmin pkgAdmin;
	
	@ESRef
	protected ILog log;
	
	//全部entityInfo组建，UI表现层信息
	protected Map<Class, EntityUIInfo> entityUIInfoMap = new LinkedHashMap<Class, EntityUIInfo>();
	
	/**
	 * Default converter from String to a property's type, used when a property's UI info names no
	 * converter class.
	 */
	protected EasyConverter converter=new EasyConverter();
	

	public EasyConverter getConverter() {
		return converter;
	}

	public void setConverter(EasyConverter converter) {
		this.converter = converter;
	}
	
	public EntityInfoPoolService(){
	}
	
	protected Map<String, List<EntityUIInfo>> groups = new LinkedHashMap<String, List<EntityUIInfo>>();

	
	/**
	 * Set only by activate; while it is null, initEntityUIInfoMap walks the superclass's entity
	 * map instead.
	 */
	protected PersistenceUnitInfo persistenceUnitInfo;
	
	/**
	 * These factories are used only when activate runs with a real context, each receiving
	 * bundleId and unit.
	 */
	@ESRef(target="(component.factory=com.garvanix.common.ejb.manage.IEntityCRUDService_ES_Factory)")
	protected ComponentFactory crudcf;
	
	@ESRef(target="(component.factory=com.garvanix.common.ejb.manage.IEntityCRUDPrivateService_ES_Factory)")
	protected ComponentFactory pcrudcf;

	@ESRef(target="(component.factory=com.garvanix.common.ejb.manage.IEntityTransferService_ES_Factory)")
	protected ComponentFactory tranServicecf;

	/**
	 * Order matters here. Classes must be loaded before the XML overlay is applied, because
	 * initUnitInfo matches entries by EntityInfo name. Defaults come last, because
	 * initEntityUIInfo keeps an already mapped XML info and only fills its gaps.
	 */
	protected void activate(ComponentContext context) throws NamingException,
			ClassNotFoundException, XMLParseException, FileNotFoundException {
		Dictionary dic = null;
		if (context != null) {
			dic = context.getProperties();
			unit = (String) dic.get("unit");
			if (unit == null || unit.length() == 0) {
				unit = "DEFAULT_EMF";
			}
			
			bundleId = (Long) context.getProperties().get("bundleId");
			context.getBundleContext().getBundle(bundleId);
		}

		// For unit "DEFAULT_EMF" the name is "java:comp/env/pui/DEFAULT_EMF"; a missing binding
		// throws NamingException out of activate.
		PersistenceUnitInfo pui = persistenceUnitInfo=(PersistenceUnitInfo) jndictx.lookup("java:comp/env/pui/"+unit);
		super.initClasses(pui.getManagedClassNames(), pui.getClassLoader());
		
		initXMLUnitInfo();
		
		initEntityUIInfoMap();
		
		// When the config lists this unit for export, the derived UI infos are written to
		// es-eui/<unit>.xml under the config root, but only if that file does not exist; an
		// existing file is kept and logged. Any failure is printed and does not stop activation.
		// initXMLUnitInfo reads this same path, so an exported file becomes the overlay on later
		// activations.
		EntityInfoPoolServiceConfig entityInfoPoolServiceConfig=confAdmin.get(this.getClass(), EntityInfoPoolServiceConfig.class);
		if(entityInfoPoolServiceConfig!=null && entityInfoPoolServiceConfig.getExportUIInfoUnitList().contains(unit)){
			try{
				File outfile = new File(confAdmin.getConfRoot(), "es-eui/"+ unit +".xml");
				if(!outfile.exists()){
					EntityUIUintInfo unitInfo=new EntityUIUintInfo();
					unitInfo.setUnit(unit);
					for (Class c : entityUIInfoMap.keySet()){
						unitInfo.getUiInfos().put(c.getName(), entityUIInfoMap.get(c));
					}
					FileOutputStream out = new FileOutputStream(outfile);
					xtf.export(unitInfo, "EntityUIUintInfo", out, "UTF-8", true);
				}else{
					log.warn(outfile.getAbsolutePath() +" 已经存在，取消生成该文件");
				}
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
		
		// Each @Entity class gets an equality handler built from its simple id property and its
		// first version property, or null when it has no version property.
		EqualUtil equalUtil=EqualUtil.getDefault();
		for(EntityInfo ei:entityInfoMap.values()){
			if(ei.getType().isAnnotationPresent(Entity.class)){
				List<EntityProperty> vps=ei.getProperties(EntityProperty.TYPE_VERSION);
				EntityProperty vp=null;
				if(vps!=null && !vps.isEmpty())
					vp=vps.get(0);

				equalUtil.register(ei.getType(), new SingleTypeEntityEqualor(ei.getSimpleIdProperty(),vp));
			}
		}

		// rebind replaces any pool bound earlier for the same unit.
		jndictx.rebind("java:comp/env/eninfopool/" + unit, this);
				
		// dic is non-null here because it was read from this same non-null context.
		if(context!=null){
			Dictionary d=new Properties();
			d.put("bundleId", dic.get("bundleId"));
			d.put("unit", unit);
			pcrudcf.newInstance(d).getInstance();
			crudcf.newInstance(d);
			this.tranServicecf.newInstance(d);
		}
		
	}
	
	
	/**
	 * Plain-Java setup without JNDI or config: loads the given classes, applies the optional unit
	 * info as overrides, then derives defaults. persistenceUnitInfo is not set here, so
	 * initEntityUIInfoMap walks the superclass's entity map.
	 */
	public void jseInit(List<Class> classes, EntityUIUintInfo unitInfo, I18nService i18nService) throws ClassNotFoundException {
		this.i18nService = i18nService;
		
		super.initClasses(classes);
		
		if(unitInfo!=null){
			initUnitInfo(unitInfo);
		}
		
		initEntityUIInfoMap();
		
	}
	
	protected void deactivate(ComponentContext context) {
	}
		
	/**
	 * 初始化EntityInfo的表层信息
	 */
	protected void initEntityUIInfoMap(){
		// With a persistence unit, classes are visited in the unit's managed-class order; each
		// managed name must resolve to an EntityInfo.
		if(persistenceUnitInfo!=null){
			for(String clz:persistenceUnitInfo.getManagedClassNames()){
				initEntityUIInfo(getEntityInfo(clz).getType());
			}
		}
		else{
			for(Class c:super.getEntityInfoMap().keySet()){
				initEntityUIInfo(c);
			}	
		}
	}
	
	private void initEntityUIInfo(Class c){

		EntityInfo ei=super.getEntityInfo(c);
		// Classes without a version property are only reported when both an i18n service and a log
		// are present.
		if(ei.getProperties(EntityProperty.TYPE_VERSION).isEmpty() && i18nService!=null && log!=null){
			log.warn(i18nService.getFormattedString("EntityInfoPoolService.lackversion", new Object[]{c.getName()}));
		}
	
		EntityUIInfo eui=entityUIInfoMap.get(c);
		if(eui==null){
			EntityUI eu=(EntityUI)ei.getClassInfo().getAnnotation(EntityUI.class);
			if(eu!=null){
				eui=new EntityUIInfo(eu);
			}else{
				eui=new EntityUIInfo();
			}
			eui.setName(c.getName());
			eui.setEntityInfo(ei);
		}

		//根据group来分bbean;
		if(eui.getEntityInfo().getType().isAnnotationPresent(Entity.class)){
			List<EntityUIInfo> gls=groups.get(eui.getGroup());
			if(gls==null){
				gls=new ArrayList<EntityUIInfo>();
				groups.put(eui.getGroup(), gls);
			}
			gls.add(eui);
		}


		//处理默认值
		if(eui.searchPoints().length==0){
			ArrayList<String> sps=new ArrayList<String>();
			
			for(EntityProperty ep:(List<EntityProperty>)ei.getProperties(EntityProperty.TYPE_ENTITY_PROPERTY)){
				if(!ep.isRelation() && !ep.isEmbed() &&!ep.isLob())
					sps.add(ep.getName());				
			}
			eui.setSearchPoints(sps.toArray(new String[sps.size()]));
		}
		
		if(eui.summaryPoints().length==0)
			eui.setSummaryPoints(eui.getSearchPoints());
		
		if(eui.summaryPointWidths().length==0)
			eui.setSummaryPointWidths(eui.getSummaryPointWidths());
		
		if(eui.customersFields().length==0)
			eui.setCustomersFields(eui.getCustomersFields());
		
		if(eui.validator()==null)
			eui.setValidator(eui.getValidator());

		// For @Entity classes with no sort points, a single sort field is set on the first summary
		// point that is not the simple id. With summary points id and name it sorts on name; if
		// every summary point is the id, or there are none, it falls back to the id.
		if(eui.sortPoints().length==0 && ei.getType().isAnnotationPresent(Entity.class)){
			for(String f:eui.getSummaryPoints()){
				if(!f.equals(eui.getEntityInfo().getSimpleIdProperty().getName())){
					eui.setSortPoints(new SortFieldInfo[]{
						new SortFieldInfo(f,0,true)
					});
					break;
				}
			}
			if(eui.sortPoints().length==0){
				eui.setSortPoints(new SortFieldInfo[]{
					new SortFieldInfo(eui.getEntityInfo().getSimpleIdProperty().getName(),0,true)
				});
			}
		}
		
		// Default groups start with "basic", holding every property that is neither embedded nor
		// to-many. Each to-many property then gets its own group. Each embedded property gets a
		// group listing its inner properties as dotted paths, so an embedded address with street
		// and city becomes group "address" with address.street and address.city.
		if(eui.getGroups().length==0){
			List<String> basicProperties=new ArrayList<String>();
			List<EntityUIPropertyGroupInfo> groupList=new ArrayList<EntityUIPropertyGroupInfo>();
			EntityUIPropertyGroupInfo bg=new EntityUIPropertyGroupInfo();
			groupList.add(bg);
			
			bg.setName("basic");
			for(EntityProperty ep:(List<EntityProperty>)ei.getProperties(EntityProperty.TYPE_ENTITY_PROPERTY)){
				if(ep.isEmbed()==false && ep.isToMany()==false){
					basicProperties.add(ep.getName());
				}else{				
					if(ep.isToMany()){
						EntityUIPropertyGroupInfo g=new EntityUIPropertyGroupInfo();
						g.setName(ep.getName());
						g.setProperties(new String[]{ep.getName()});
						groupList.add(g);
					}else if(ep.isEmbed()){
						EntityUIPropertyGroupInfo g=new EntityUIPropertyGroupInfo();
						g.setName(ep.getName());
						List<String> eProperties=new ArrayList<String>();
						for(EntityProperty eep:(List<EntityProperty>)this.getEntityInfo(ep.getType()).getProperties(EntityProperty.TYPE_ENTITY_PROPERTY)){
							eProperties.add(new StringBuilder(ep.getName()).append(".").append(eep.getName()).toString());
						}
						g.setProperties(eProperties.toArray(new String[eProperties.size()]));
						groupList.add(g);
					}
				}
					
			}
			bg.setProperties(basicProperties.toArray(new String[basicProperties.size()]));
			eui.setGroups(groupList.toArray(new EntityUIPropertyGroupInfo[groupList.size()]));
		}
		
		// When the short description does not name a property of an @Entity class, it falls back
		// to the simple id property name.
		if(ei.getType().isAnnotationPresent(Entity.class) && ei.getProperty(eui.getShortDescription())==null)
			eui.setShortDescription(ei.getSimpleIdProperty().getName());


		// i18n items are gathered under a namespace equal to the class name: first the info's own
		// items, then each group's item, then property items in mergeEntityUIProperties.
		I18nSingleNamespace i18nsn=new I18nSingleNamespace();
		i18nsn.setNamespace(c.getName());
		i18nsn.addItems(eui.getI18ns());
		
		// Detail points are all group properties flattened in group order, recomputed on every
		// call so they follow whichever groups were set or derived.
		List<String> detailList = new ArrayList<String>();
		for (EntityUIPropertyGroupInfo eg : eui.getGroups()) {
			i18nsn.addItem(eg.getI18n());
			for (String p : eg.properties()) {
				detailList.add(p);
			}
		}
		eui.setDetailPoints(detailList.toArray(new String[detailList.size()]));

		mergeEntityUIProperties(ei, eui, i18nsn);
		mergeI18n(eui, i18nsn, i18nService);
		
		entityUIInfoMap.put(c, eui);
	}
	
	/**
	 * With a PackageAdmin, items are merged against the bundle that loaded the entity class;
	 * without one the bundle passed is null.
	 */
	void mergeI18n(EntityUIInfo eui, I18nSingleNamespace i18nsn, I18nService i18nService) {
		if(pkgAdmin!=null){
			i18nService.mergeIntoGlobal(i18nsn, pkgAdmin.getBundle(eui.getEntityInfo().getType()));
		}
		else{
			i18nService.mergeIntoGlobal(i18nsn, null);
		}
	}
	
	/**
	 * Walks a dotted path one segment at a time, moving root to the property's type, or to the
	 * last item type for to-many properties. For Order with "lines.product.name", where lines
	 * holds Line and product is Product, it returns Product's UI info for "name". It returns null
	 * for an empty path, an unknown segment or a class with no UI info. A leading dot ends the
	 * walk at once and looks up the whole string.
	 */
	public EntityUIPropertyInfo resolveEntityUIPropertity(Class root, String dotExp) {
		
		
		if(dotExp==null || dotExp.length()==0)
			return null;
		
		String pn=dotExp;
		int dot=dotExp.indexOf(".");
		while(dot>0){
			pn=dotExp.substring(0, dot);
			EntityProperty ep=getEntityInfo(root).getProperty(pn);
			if(ep==null)
				return null;
			if(ep.isToMany()){
				root=ep.getItemTypes()[ep.getItemTypes().length
						- 1];
			}else
				root=ep.getType();
				
			dotExp=dotExp.substring(dot+1);
			dot=dotExp.indexOf(".");
		}
		
		pn=dotExp;
		EntityUIInfo info=getEntityUIInfo(root);
		return info==null?null:info.getEntityUIPropertyInfo(pn);
	}
	
	
	
	private void mergeEntityUIProperties(EntityInfo ei,EntityUIInfo eui, I18nSingleNamespace i18nsn){
		for(EntityProperty im:(Collection<EntityProperty>)ei.getAllProperties()){
			if(eui.getRelationEditStyleMap().get(im.getName())==null){
				EntityUIRelation er=(EntityUIRelation)im.getAnnotation(EntityUIRelation.class);
				if(er!=null){
					eui.getRelationEditStyleMap().put(im.getName(), er.editStyle());
				}
			}

			try{
				EntityUIProperty eup=(EntityUIProperty)im.getAnnotation(EntityUIProperty.class);

				EntityUIPropertyInfo eupi=eui.getEntityUIPropertyInfo(im.getName());
				if(eupi==null){
					if(eup!=null){
						eupi=new EntityUIPropertyInfo(eup);
					}else{
						eupi=new EntityUIPropertyInfo();
						eupi.setName(im.getName());
					}
				}
				formatEntityUIPropertyInfo(ei, im, eupi);

				eupi.setEntityProperty(im);

				if(eupi!=null){
					// An i18n item with no key takes the property name, so it resolves inside the
					// class-name namespace.
					if(eupi.getI18n()!=null){
						I18nItem item=eupi.getI18n();
						if(item.getKey()==null || item.getKey().length()==0)
							item.setKey(im.getName());
						if(i18nsn!=null)
							i18nsn.addItem(item);
					}
					
					mergeEntityProperty(eupi, im);
					eupi.setEntityProperty(im);
					eui.getPropertyInfoMap().put(im.getName(),eupi);
				}
			}catch(Exception e){
				if(log!=null)
					log.warn(e);
				else
					e.printStackTrace();
			}
		}

	}
	
	/**
	 * Precomputes typed forms of the textual rules. A named converter class is loaded through the
	 * entity's class loader and instantiated with its no-arg constructor; otherwise the default
	 * String-to-type converter is used. Max "100" on an Integer property becomes 100, and when a
	 * format is given it is passed to the converter. A bad regex or failed conversion propagates
	 * to the caller's catch.
	 */
	private void formatEntityUIPropertyInfo(EntityInfo ei,
			EntityProperty im, EntityUIPropertyInfo eupi)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, ConvertException {
		if(eupi.regex()!=null && eupi.regex().length()>0){
			eupi.setFormatedRegex(Pattern.compile(eupi.regex()));
		}
		
		IConverter<String, Object, Object> localConverter= null;
		if(eupi.converter().length()!=0){
			localConverter=(IConverter<String, Object, Object>)(ei.getType().getClassLoader().loadClass(eupi.converter()).newInstance());
			eupi.setFormatedConverter(localConverter);
		}else{
			localConverter=(IConverter<String, Object, Object>)converter.getConverter(String.class, im.getType());
		}
		
		if(eupi.maxvalue().length()!=0){
			Object max=null;
			if(eupi.format().length()>0){
				max=localConverter.convert(eupi.maxvalue(), eupi.format());
			}else{
				max=localConverter.convert(eupi.maxvalue());
			}
			eupi.setFormatedMaxValue(max);
		}
		
		if(eupi.minvalue().length()!=0){
			Object min=null;
			if(eupi.format().length()>0){
				min=localConverter.convert(eupi.minvalue(), eupi.format());
			}else{
				min=localConverter.convert(eupi.minvalue());
			}
			eupi.setFormatedMinValue(min);
		}
		
	}
	
	/**
	 * 由ep来反向设置一下epi
	 * 
	 * @param epi
	 * @param ep
	 * @return
	 */
	private EntityUIPropertyInfo mergeEntityProperty(
			EntityUIPropertyInfo epi, EntityProperty ep) {
		epi.setName(ep.getName());
		
		if(ep.isUnique())
			epi.setMaxRepeat(1);
		
		if(!epi.getRequired())
			epi.setRequired((ep.isId() && ep.getAnnotation(GeneratedValue.class)==null) || ep.isRequired());
		
		Column c=ep.getColumn();
		if(c!=null && (epi.getMaxlen()<0 || epi.getMaxlen()>c.length()))
			epi.setMaxlen(c.length());
		
		epi.getPlugin().format();
		
		return epi;
	}
	
	

	/**
	 * Reads es-eui/<unit>.xml under the config root when present. Parse errors are printed and
	 * leave entityUIInfoMap unchanged.
	 */
	public void initXMLUnitInfo() {

		File xmlfile = new File(confAdmin.getConfRoot(), "es-eui/"+unit+".xml");
		if (xmlfile.exists()) {

			try {
				EntityUIUintInfo unitInfo = xtf.parse(xmlfile.toURL(), EntityUIUintInfo.class);
				initUnitInfo(unitInfo);
			} catch (XMLParseException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses a single EntityUIInfo from es-eui/<name> and returns null when the file is absent.
	 * The result is neither linked to an EntityInfo nor put into the map.
	 */
	public EntityUIInfo getUIInfoFromXML(String euiFileName) throws XMLParseException, IOException{
		File euiFile = new File(confAdmin.getConfRoot(), "es-eui/"+euiFileName);
		if (euiFile.exists()){
			FileInputStream fin=new FileInputStream(euiFile);
			EntityUIInfo eui=xtf.parse(fin, EntityUIInfo.class);
			fin.close();
			return eui;
		}
		return null;
	}
	
	/**
	 * The map key is ignored and each class is resolved by the info's own name. Entries naming an
	 * unknown class are logged and skipped. Properties naming an unknown field are logged and kept
	 * without an EntityProperty. Stored infos are completed later by initEntityUIInfo.
	 */
	public void initUnitInfo(EntityUIUintInfo unitInfo) {
		for (Map.Entry<String, EntityUIInfo> uie : unitInfo.getUiInfos()
				.entrySet()) {
			EntityUIInfo eui = uie.getValue();
			EntityInfo ei = getEntityInfo(eui.getName());
			//TODO i18n this text, inject i18n service
			if (ei == null) {
				log.warn("在unit:"+ unit + "中找不到对应的class: " + eui.getName());
				continue;
			}
			eui.setEntityInfo(ei);
			eui.buildGroupMap();

			for (EntityUIPropertyInfo epi : eui.getPropertyInfoMap().values()) {
				EntityProperty p = ei.getProperty(epi.getName());
				if (p == null) {
					log.warn("在class:"+ ei.getName() + "找不到对应的filed: " + epi.getName());
					continue;
				}
				epi.setEntityProperty(p);
			}
			entityUIInfoMap.put(ei.getType(), eui);
		}
	}

	/**
	 * Returns null for a class that has not been processed.
	 */
	public EntityUIInfo getEntityUIInfo(Class clz) {
		return entityUIInfoMap.get(clz);
	}

	/**
	 * Returns the live map, so changes made by callers affect later lookups.
	 */
	public Map<Class, EntityUIInfo> getEntityUIInfoMap() {
		return entityUIInfoMap;
	}

	public void setEntityUIInfoMap(Map<Class, EntityUIInfo> entityUIInfoMap) {
		this.entityUIInfoMap = entityUIInfoMap;
	}

	/**
	 * The name is resolved through clzMap first; a name that resolves to no class yields null
	 * unless the map holds an info under a null key.
	 */
	public EntityUIInfo getEntityUIInfo(String clz) {
		return getEntityUIInfo(clzMap.get(clz));
	}

	/**
	 * Names not known to this unit fall back to the thread context class loader; the result is
	 * null when neither finds the class.
	 */
	public ClassInfo getClassInfo(String clz) {
		Class cl = clzMap.get(clz);
		if (cl == null) {
			try {
				cl = Thread.currentThread().getContextClassLoader().loadClass(clz);
			} catch (ClassNotFoundException e) {
			}
		}
		return cl == null ? null : getClassInfoPool().getClassInfo(cl);
	}
	

	/**
	 * Returns the live group map built during initEntityUIInfo.
	 */
	public Map<String, List<EntityUIInfo>> getGroups() {
		return groups;
	}
	
	public I18nService getI18nService() {
		return i18nService;
	}

	public void setI18nService(I18nService service) {
		i18nService = service;
	}
}
