/*
 * Persistent counter for one entity, stored under the entity name SEQ_EntityIdGenerator and keyed
 * by entityName, that produces text ids from a system prefix, an entity prefix and a sequence
 * number. Mapping goes through the getters, so @Transient keeps getNextId, getFullPrifix and
 * isChanged out of the table, and getVersion holds the optimistic-lock version.
 */
package com.garvanix.common.ejb.manage;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;

@Entity(name = "SEQ_EntityIdGenerator")
public class EntityIdGenerator {
	
	String entityName;
	String entityPrefix;
	String systemPrefix;
	long sequence;
	Date lastUpdate;
	boolean dirty;
	
	
	/**
	 * Set by getNextId but not stored, so a reloaded instance starts as false.
	 */
	boolean changed=false;
	
	int version;


	@Id
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String enityName) {
		this.entityName = enityName;
	}
	
	@Column(unique=true)
	public String getEntityPrefix() {
		return entityPrefix;
	}
	public void setEntityPrefix(String entityPrefix) {
		this.entityPrefix = entityPrefix;
	}
	
	public String getSystemPrefix() {
		return systemPrefix;
	}
	public void setSystemPrefix(String systemPrefix) {
		this.systemPrefix = systemPrefix;
	}
	
	public long getSequence() {
		return sequence;
	}
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	public boolean isDirty() {
		return dirty;
	}
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	@Transient
	public synchronized String getNextId(){
		changed=true;		
		
		StringBuilder rt=new StringBuilder(systemPrefix);
		rt.append('-');
		rt.append(entityPrefix);
		rt.append('-');
		
		//序号以36进制表示,不足6位左侧补0
		String sq=Long.toString(sequence++,36);
		int sqlen=sq.length();
		// From 36^6 onward the number needs more than six base-36 digits, so no padding is added
		// and the id grows longer.
		for(int i=sqlen;i<6;i++) rt.append('0');
		rt.append(sq);
		return rt.toString();
	}
	
	@Transient
	public String getFullPrifix(){
		return systemPrefix+"-"+entityPrefix+"-";
	}
	
	@Version
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	@Transient
	public boolean isChanged() {
		return changed;
	}
	
	public void setChanged(boolean changed) {
		this.changed=changed;		
	}
}
