/*
 * Loads a master XML configuration file into named configuration points, substitutes variables
 * from a properties file, and hands out typed objects parsed from those points. init reads the
 * root element's children. Each child with a confPoint attribute stores text in cfgMap, after
 * template evaluation. That text is either the content of the file named by its include attribute
 * or its first element child serialized. get later turns that text into an object through the
 * injected transformer and caches it per point in cfgObjMap. The factory and log must be set
 * before init runs, and the parser before the first get.
 */
package com.garvanix.common.conf.impl;

import com.garvanix.aas.rt.DataTypeMatchException;
import com.garvanix.aas.rt.NoSuchPropertityException;
import com.garvanix.aas.util.PolicyRuleParseException;
import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.log.IMLog;
import com.garvanix.common.str.SimpleStringTemplate;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.common.xml.XMLParseException;
import com.garvanix.common.xml.XMLTool;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@EasyService(immediate = true)
public class EasyServiceConfAdminImp implements IEasyServiceConfAdmin{
	public static final String CFGPATH_KEY = "GARVANIX_ES_CFG_PATH";
	public static final String CFG_VAR_PATH_KEY = "GARVANIX_ES_CFG_VAR_PATH";
	public static final String DEFAULT_RELATIVE_VAR_FILE = "var.properties";
	public static final String DEFAULT_CFGPATH = "conf/server.xml";
	public static final String CFG_POINT = "confPoint";
	public static final String CFG_INLCUDE = "include";
	@ESRef(bind="setFactory")
	DocumentBuilderFactory factory;
	@ESRef(bind="setLog")
	IMLog log;
	File confRoot;
	/**
	 * Raw XML text per configuration point, filled by init and read by get.
	 */
	Map<String,String> cfgMap = Collections.synchronizedMap(new HashMap<String,String>());
	/**
	 * Parsed objects per point; get fills it lazily and set adds to it only when the key is
	 * absent.
	 */
	Map<String,Object> cfgObjMap = Collections.synchronizedMap(new HashMap<String,Object>());
	String cfgPath = null;
	
	@ESRef(bind="setCfgPointParser")
	IEasyObjectXMLTransformer cfgPointParser;

	/**
	 * Template variables from the properties file; stays null when that file does not exist, which
	 * turns template evaluation into a pass-through.
	 */
	Map<String,String>  varMap;

	
	/**
	 * Returns the instance already registered with the mock service manager, or builds one with
	 * hand-wired dependencies, runs init and registers it; cfgPath is null here, so the path must
	 * come from the system property or init throws.
	 */
	public static EasyServiceConfAdminImp getMock(){
		EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();
		EasyServiceConfAdminImp imp = (EasyServiceConfAdminImp) esm.getService(IEasyServiceConfAdmin.class.getName(), null);
		if(imp == null) {
			imp = new EasyServiceConfAdminImp();
			imp.setCfgPointParser((IEasyObjectXMLTransformer) EasyServiceManagerImpMock.prepareMock("com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl"));
			imp.setFactory(DocumentBuilderFactory.newInstance());
			imp.log = (IMLog) esm.getService(IMLog.class.getName(), null);
			imp.init();
			imp = (EasyServiceConfAdminImp) esm.registerService(IEasyServiceConfAdmin.class.getName(),null,imp);
		}
		return imp;
	}

	/**
	 * return the value of the attribute which name is the value of the name member in nnm ,or null if such an attribute is not exist.
	 */
	String getAttrValue(NamedNodeMap nnm,String name){
		Node nn = nnm.getNamedItem(name);
		return nn==null?null:nn.getNodeValue();
	}

	/**
	 * return the first child node which name equals cname in the input paramete node
	 */
	Node getChild(Node parent,String cname){
		NodeList nl = parent.getChildNodes();
		Node child = null;
		for(int i=0; i<nl.getLength(); i++){
			Node n = nl.item(i);
			// Matching is on the local name, so a namespace prefix does not matter; text and
			// comment nodes have a null local name and never match.
			if(cname.equals(n.getLocalName())){
				child = n;
				break;
			}
		}
		return child;
	}

	/**
	 * return the first child node in the input parameter node.
	 */
	Node getFirstChild(Node parent){
		NodeList nl = parent.getChildNodes();
		Node child = null;
		for(int i=0; i<nl.getLength(); i++){
			Node n = nl.item(i);
			// Text, whitespace and comment nodes report a null local name, so this yields the
			// first element child.
			if(n.getLocalName()!=null){
				child = n;
				break;
			}
		}
		return child;
	}

	public boolean isAbsolutePath(String path){
		// A drive letter as in "C:\conf" or a leading slash as in "/etc/app" counts as absolute.
		if(path.charAt(1)==':'||path.charAt(0)=='/') return true;
		return false;
	}

	public String getAbsolutePath(String relpath){
		if(isAbsolutePath(relpath)) return relpath;
		// For example "sub/a.xml" with confRoot /opt/conf becomes /opt/conf/sub/a.xml.
		return confRoot.getAbsolutePath()+File.separator+relpath;
	}

	protected void init() {
		// A path already set by activate wins over the system property.
		if(cfgPath == null) cfgPath = System.getProperty(CFGPATH_KEY);
		if(cfgPath == null){
			throw new RuntimeException("can not load config file , please set "+CFGPATH_KEY);
		}
		try{
			Document doc = null;
			this.factory.setNamespaceAware(true);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			MyErrorHandler eh = new MyErrorHandler();
			docBuilder.setErrorHandler(eh);
			File cfgFile = new File(this.cfgPath);
			// confRoot must be set before initVariableMap, which looks for the default variable
			// file beside the config file, and before any include is resolved.
			confRoot =  cfgFile.getParentFile();
			// Variables are loaded before parsing so that every point's text can be templated.
			initVariableMap();

			FileInputStream in = new FileInputStream(cfgFile);
			doc = docBuilder.parse(in);
			Element e = doc.getDocumentElement();

			NodeList nl = e.getChildNodes();
			for(int i=0; i<nl.getLength(); i++){
				Node n = nl.item(i);
				// Skips text and comment children of the root.
				if(n.getLocalName()==null) continue;
				NamedNodeMap
				attrsMap = n.getAttributes();
				String cp = this.getAttrValue(attrsMap,CFG_POINT);
				if(cp == null){
					log.info("skip node : ["+n.getNodeName()+ "] because no "+CFG_POINT+" found ");
					continue;
				}
				String include =
				getAttrValue(attrsMap,CFG_INLCUDE);
				
				if(include != null) {
					// the setting is read from a separate file
					try{
						// The include path itself is templated first, then resolved against
						// confRoot, and then the file's content is templated as well.
						include = evalXMLTemplate(include);
						File f = new File(getAbsolutePath(include));
						FileInputStream fin = new FileInputStream(f);
						byte[] fb = new byte[(int) f.length()];
						fin.read(fb);
						fin.close();
						String tempedNode = new String(fb,"UTF-8");
						cfgMap.put(cp,evalXMLTemplate(tempedNode));
					}catch (Throwable err) {
						log.warn("skip node : ["+n.getNodeName()+ "] because "+err);
						continue;
					} 
				}else{
					Node setting = getFirstChild(n);
					if(setting != null){
						// Only the first element child is kept; further children of the same node
						// are ignored.
						String tempedNode =  XMLTool.Node2String(setting, true, true);
						cfgMap.put(cp,evalXMLTemplate(tempedNode));
					}else{
						log.info("skip node : ["+n.getNodeName()+ "] because no normal child found ");
					}
				}
			}

		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	protected void  activate(ComponentContext ctx){
		// The bundle property takes precedence, with conf/server.xml resolved against the working
		// directory as fallback, so cfgPath is never null when init runs from here.
		cfgPath = ctx.getBundleContext().getProperty(CFGPATH_KEY);
		if(cfgPath == null) cfgPath = DEFAULT_CFGPATH;
		this.init();
	}


	private void initVariableMap() throws FileNotFoundException,
			IOException {
		File varFile = null;
		// A path from the system property is used as given; otherwise var.properties is expected
		// next to the config file.
		String var_path = System.getProperty(CFG_VAR_PATH_KEY);
		if (var_path!=null)   {
			varFile  = new File(var_path);
		}else {
			varFile = new File(this.confRoot,this.DEFAULT_RELATIVE_VAR_FILE);
		}

		if(!varFile.exists()) {
			log.debug("es config variable property file not exist, it will be ignored.");
			return;
		}
		Properties properties = new Properties();
		// Read as UTF-8 through a reader, so values outside Latin-1 load as written.
		properties.load(new InputStreamReader(new FileInputStream(varFile),"utf-8"));
		log.debug("es config variable property loaded: " + properties);
		this.varMap = (Map)properties;
	}

	private String evalXMLTemplate(String template) throws DataTypeMatchException, NoSuchPropertityException, PolicyRuleParseException {
		if(this.varMap==null) return template;
		return SimpleStringTemplate.eval(this.varMap, template);
	}

	public void flush() {
	}

	public <S, C> C get(Class<S> s, Class<C> cfg) {
		String cp = s.getName();
		return get(cp,cfg);
	}

	@SuppressWarnings("unchecked")
	public <C> C get(String cfgPoint, Class<C> cfg) {
		Object  c =  this.cfgObjMap.get(cfgPoint);
		// Re-parses when nothing is cached or when the cached object's class is not exactly the
		// requested one, then replaces the cache entry, so asking for another class for the same
		// point switches the cached object.
		if((c==null )|| (c.getClass()!=cfg)){
			String str = this.cfgMap.get(cfgPoint);
			if(str!=null){
				try {
					c = this.cfgPointParser.parse(str, cfg);
					this.cfgObjMap.put(cfgPoint, c);
				} catch (XMLParseException e) {
					e.printStackTrace();
				}
			}
		}
		return (C) c;
	}

	public void reload() {
	}

	public <S, C> void set(Class<S> s, C cfg) {
		set(s.getName(),cfg);
	}

	public void setCfgPointParser(IEasyObjectXMLTransformer cfgPointParser) {
		this.cfgPointParser = cfgPointParser;
	}


	public void setFactory(DocumentBuilderFactory factory) {
		this.factory = factory;
	}


	public void setLog(IMLog log) {
		this.log = log;
	}

	public File getConfRoot() {
		return this.confRoot;
	}

	public String getFullPathRelatedToConfRoot(String path) {
		return this.getAbsolutePath(path);
	}

	/**
	 * First writer wins: an existing object for the key is kept and cfg is dropped; cfgMap is not
	 * touched, so later get calls with the same class return this object.
	 */
	public void set(String s, Object cfg) {
		if(!this.cfgObjMap.containsKey(s))
			this.cfgObjMap.put(s, cfg);
		
	}
}
