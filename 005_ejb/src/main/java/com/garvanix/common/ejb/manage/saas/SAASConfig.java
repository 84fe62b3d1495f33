/*
 * Root SAAS configuration, filled from XML with a global switch and one entry per entity class;
 * cache() flattens the entries into three lookup maps keyed by class name, which SAASContext reads
 * at activation.
 */
package com.garvanix.common.ejb.manage.saas;

import com.garvanix.common.annotations.xml.CollectionStyleType;
import com.garvanix.common.annotations.xml.XMLMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SAASConfig {
	private boolean enableSAAS = false;
	private List<EntitySAASConfig> clzs = new ArrayList<EntitySAASConfig>();
	
	public boolean isEnableSAAS() {
		return enableSAAS;
	}
	public void setEnableSAAS(boolean enableSAAS) {
		this.enableSAAS = enableSAAS;
	}
	
	@XMLMapping(childTag="class",collectionStyle=CollectionStyleType.FLAT)
	public List<EntitySAASConfig> getClzs() {
		return clzs;
	}
	public void setClzs(List<EntitySAASConfig> _clzs) {
		this.clzs = _clzs;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("--enableSAAS = "+enableSAAS+";\n");
		if(enableSAAS) {
			for(EntitySAASConfig esc:clzs) {
				sb.append(esc.toString()+"\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * @return
	 * index = 0		saasPersist
	 * index = 1		saasQuery
	 * index = 2		TenantFilterField
	 */
	public Map<String, Object>[] cache() {
		@SuppressWarnings("unchecked")
		Map<String, Object>[] r = new HashMap[3];
		r[0] = new HashMap<String, Object>();
		r[1] = new HashMap<String, Object>();
		r[2] = new HashMap<String, Object>();
		
		
		// With SAAS disabled the three maps stay empty, so every lookup by name yields null; two
		// entries with the same name leave the later entry's values in all three maps.
		if(enableSAAS) {
			for(EntitySAASConfig esc:clzs) {
				r[0].put(esc.getName(), esc.isSaasPersist());
				r[1].put(esc.getName(), esc.isSaasQuery());
				r[2].put(esc.getName(), esc.getTenantFilterField());
			}
		}
		
		return r;
	}
}
