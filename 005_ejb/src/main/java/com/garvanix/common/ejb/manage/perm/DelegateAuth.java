/*
 * Stores one tenant's delegate-authentication request definition: a base URL, an optional request
 * string and an optional prepare script, plus the character encoding and HTTP method to use with
 * them. The annotated getters drive both the JPA mapping, which uses property access, and the
 * generated editing UI. The stored text stays raw until compile() runs. compile() URL-decodes the
 * URL parts with the chosen encoding and parses every part that is present into a
 * SimpleStringTemplate, which is held only in memory. Callers therefore call compile() after
 * loading or editing an instance and before reading any of the three template getters.
 */
package com.garvanix.common.ejb.manage.perm;

import com.garvanix.aas.util.PolicyRuleParseException;
import com.garvanix.common.annotations.ejb.ui.EntityUIProperty;
import com.garvanix.common.annotations.ejb.ui.EntityUIPropertyPlugin;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.ejb.manage.MaintainInfo;
import com.garvanix.common.ejb.manage.Maintainable;
import com.garvanix.common.ejb.manage.saas.Tenant;
import com.garvanix.common.i18n.I18n;
import com.garvanix.common.i18n.I18nLocale;
import com.garvanix.common.saas.ISaasable;
import com.garvanix.common.saas.ITenant;
import com.garvanix.common.str.SimpleStringTemplate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

@Entity
@Table(name = "PERM_DelegateAuth")
public class DelegateAuth implements Maintainable, ISaasable {
	String id;
	String name;
	String action;
	/**
	 * Charset name that compile() passes to URLDecoder; the UI combo offers UTF-8, ISO-8859-1,
	 * GBK, GB18030 and Big5. A name the JVM does not support makes compile() throw
	 * UnsupportedEncodingException.
	 */
	String encode = "UTF-8";
	/**
	 * Lower-case default that matches the "get" entry of the UI combo, whose other choice is
	 * "post"; this class only stores it and never acts on it.
	 */
	String httpMethod = "get";
	String baseURL;
	/**
	 * Optional; when it is null, compile() skips it and leaves requestStringTemplate untouched.
	 */
	String requestString;
	/**
	 * Optional; unlike the two URL parts, compile() parses it as a template without URL-decoding
	 * it first.
	 */
	String prepareCode;
	
	
	int      version;
	SimpleStringTemplate baseURLTemplate;
	SimpleStringTemplate requestStringTemplate;
	SimpleStringTemplate prepareCodeTemplate;
	
	/**
	 * Created up front so a new instance never returns null from getMaintainInfo() unless
	 * setMaintainInfo(null) is called; it is mapped as embedded columns of this table.
	 */
	MaintainInfo maintainInfo = new MaintainInfo();
	
    @Id
    @Column(name = "id")
    @GeneratedValue
    @EntityUIProperty(
        readOnly = true,
        i18n = {
            @I18n(
                defaultLang = "zh_CN",
                items = {
                    @I18nLocale(lang = "zh_CN", value = "标识") ,
                    @I18nLocale(lang = "en_US", value = "ID")
                }
            )
        }
    )
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	@EntityUIProperty(
            i18n = {
                @I18n(
                    defaultLang = "zh_CN",
                    items = {
                        @I18nLocale(lang = "zh_CN", value = "动作"),
		            	@I18nLocale(lang = "en_US", value = "Action")
                   }
		        )
            }
		)
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	@EntityUIProperty(
            i18n = {
                @I18n(
                    items = {
                        @I18nLocale(lang = "zh_CN", value = "编码"),
		            	@I18nLocale(lang = "en_US", value = "Encode")
                   }
		        )
            },
            plugin= @EntityUIPropertyPlugin(
                    name="IComboView",
                    properties={
                            @Property(
                                    name="dataProvider", 
                                    value="array://{UTF-8,ISO-8859-1,GBK,GB18030,Big5}"
                            ),

                            @Property(
                            		name="viewStyle", 
                            		value="8", 
                            		type= Property.Type.Integer
                            )
                            	
                    }
            )
		)
	public String getEncode() {
		return encode;
	}
	public void setEncode(String encode) {
		this.encode = encode;
	}
	
	/**
	 * Marked required in the UI; compile() depends on this because it decodes baseURL without a
	 * null check.
	 */
	@EntityUIProperty(
		required = true,
        plugin=@EntityUIPropertyPlugin( properties={
	        @Property(name = "viewWidth" ,value = "500",type = Property.Type.Integer)}),		
	    i18n = {
		        @I18n(
				        defaultLang = "zh_CN",
				        items = {
				        	@I18nLocale(lang = "zh_CN", value = "基地址") ,
				            @I18nLocale(lang = "en_US", value = "baseURL"),}
		)})
	public String getBaseURL() {
		return baseURL;
	}
	
	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}
	
	@EntityUIProperty(
            plugin=@EntityUIPropertyPlugin( properties={
		         @Property(name = "viewWidth" ,value = "500",type = Property.Type.Integer)}),		
			i18n = {
	            @I18n(
	                defaultLang = "zh_CN",
	                items = {
	                	@I18nLocale(lang = "zh_CN", value = "请求串") ,
	                    @I18nLocale(lang = "en_US", value = "Request"),
	                }
				)
	        }
			
		)
	public String getRequestString() {
		return requestString;
	}
	public void setRequestString(String requestString) {
		this.requestString = requestString;
	}
	
	@EntityUIProperty(
			plugin= @EntityUIPropertyPlugin (properties={
		            @Property(name="viewStyle", value="770", type= Property.Type.Integer),
		            @Property(name="viewHeight", value="50", type= Property.Type.Integer),
		            @Property(name = "viewWidth" ,value = "500",type = Property.Type.Integer)}),
			i18n = {
		            @I18n(
		                defaultLang = "zh_CN",
		                items = {
		                	@I18nLocale(lang = "zh_CN", value = "预处理脚本"),
		                    @I18nLocale(lang = "en_US", value = "Prepare Script"),
		                }
	    )})
	public String getPrepareCode() {
		return prepareCode;
	}
	public void setPrepareCode(String prepareCode) {
		this.prepareCode = prepareCode;
	}
	
	@EntityUIProperty(
            i18n = {
                @I18n(
                    defaultLang = "zh_CN",
                    items = {
                        @I18nLocale(lang = "zh_CN", value = "名称") ,
		            	@I18nLocale(lang = "en_US", value = "Name")
                    }
		        )
            }
		)
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
    @EntityUIProperty(
        readOnly=true,
        i18n = {
            @I18n(
                defaultLang = "zh_CN",
                items = {
                        @I18nLocale(lang = "zh_CN", value = "版本") ,
    	            	@I18nLocale(lang = "en_US", value = "Version")
                }
	        )
        }
    )
    @Version
    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    
    
    @Embedded
    public MaintainInfo getMaintainInfo() {
        return maintainInfo;
    }
    public void setMaintainInfo(MaintainInfo maintainInfo) {
        this.maintainInfo = maintainInfo;
    }
    
    
    @EntityUIProperty(
        i18n = {
            @I18n(
                items = {
                    @I18nLocale(lang = "zh_CN", value = "请求类型"),
	            	@I18nLocale(lang = "en_US", value = "Reuest Method")
                }
            )
        },
        plugin= @EntityUIPropertyPlugin(
                name="IComboView",
                properties={
                        @Property(
                                name="dataProvider", 
                                value="array://{get, post}"
                        ),

                        @Property(
                        		name="viewStyle", 
                        		value="8", 
                        		type= Property.Type.Integer
                        )
                        	
                }
        )
    ) 
    public String getHttpMethod() {
        return httpMethod;
    }
    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }
    
    
    
    public void compile() throws PolicyRuleParseException, UnsupportedEncodingException{
    	// Overwrites the field itself, so getBaseURL() returns the decoded text afterwards and the
    	// template is built from that text; baseURL must be non-null at this point.
    	this.baseURL = URLDecoder.decode(baseURL,encode);
    	this.baseURLTemplate = SimpleStringTemplate.compile(this.baseURL);
    	
    	// When the request string is null, its template keeps whatever it held before, which is
    	// null on a fresh instance.
    	if (this.requestString != null) {
    		this.requestString = URLDecoder.decode(requestString,encode);
         	this.requestStringTemplate = SimpleStringTemplate.compile(this.requestString);
    	}
    	
    	// The prepare code is only parsed, not decoded, and is skipped the same way when it is
    	// null.
    	if (this.prepareCode != null) {
    		this.prepareCodeTemplate = SimpleStringTemplate.compile(this.prepareCode);
    	}
    	
    }
    
    @Transient
    public SimpleStringTemplate getBaseURLTemplate() {
		return baseURLTemplate;
	}
	public void setBaseURLTemplate(SimpleStringTemplate baseURLTemplate) {
		this.baseURLTemplate = baseURLTemplate;
	}
	
	@Transient
	public SimpleStringTemplate getRequestStringTemplate() {
		return requestStringTemplate;
	}
	public void setRequestStringTemplate(SimpleStringTemplate requestStringTemplate) {
		this.requestStringTemplate = requestStringTemplate;
	}
	@Transient
	public SimpleStringTemplate getPrepareCodeTemplate() {
		return prepareCodeTemplate;
	}
	public void setPrepareCodeTemplate(SimpleStringTemplate prepareCodeTemplate) {
		this.prepareCodeTemplate = prepareCodeTemplate;
	}

	/**
	 * One backing field serves two property views: the persisted Tenant association and the
	 * ISaasable ITenant view.
	 */
	private Tenant tenant;
	/**
	 * Eager many-to-one join from TENANT_ID to Tenant.id, so loading a DelegateAuth also loads its
	 * tenant.
	 */
	@EntityUIProperty(
            i18n = {
                @I18n(
                    defaultLang = "zh_CN",
                    items = {
                        @I18nLocale(lang = "zh_CN", value = "租客"),
		            	@I18nLocale(lang = "en_US", value = "Calis ID")
                    }
		        )
            }
		)
	@ManyToOne(
	            fetch = FetchType.EAGER, 
	            targetEntity = Tenant.class
	        )
	    @JoinColumn(
	            name = "TENANT_ID", 
	            referencedColumnName = "id"
	        )
	public Tenant getSAASTenant() {
		return tenant;
	}
	
	public void setSAASTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	/**
	 * Marked transient so JPA does not map the same field twice; it returns the same object as
	 * getSAASTenant().
	 */
	@Transient
	public ITenant getTenant() {
		return tenant;
	}

	/**
	 * Casts to Tenant, so passing any other ITenant implementation throws ClassCastException; null
	 * passes through and clears the tenant.
	 */
	public void setTenant(ITenant tenant) {
		this.tenant = (Tenant) tenant;
	}
	
	
	
}
