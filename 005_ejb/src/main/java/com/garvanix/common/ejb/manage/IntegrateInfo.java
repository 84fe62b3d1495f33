/*
 * Stores one entity operation for integration. The change set is kept as serialized bytes in data,
 * with a decoded copy that is built lazily and cleared whenever data is replaced. Per-system
 * statuses form a one-to-many list that is loaded eagerly and cascaded with this row.
 * addSingleIntegrateStatus keeps one entry per system name and sets the back link that the mapping
 * stores. The version property gives optimistic locking.
 */
package com.garvanix.common.ejb.manage;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * A stored entity operation (its change set, serialized) that integrate listeners pass on to other systems, with the
 * status per system; status 1024 means done.
 */
@Entity
@Table(name = "INT_IntegrateInfo")
public class IntegrateInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A random UUID is assigned at construction, so an instance has its key before it is
	 * persisted.
	 */
	String id = UUID.randomUUID().toString();
	String entityClsName;
	String entityId;
	int status;
	byte[] data;
	List<SingleIntegrateStatus> singleIntegrateStatuses = new ArrayList<SingleIntegrateStatus>();
	int version;

	transient EntityPropertityItemStatus entityPropertityItemStatus;

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEntityClsName() {
		return entityClsName;
	}

	public void setEntityClsName(String entityClsName) {
		this.entityClsName = entityClsName;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the change set, serialized
	 */
	@Lob
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		// The copy is cleared so that the next getEntityPropertityItemStatus call decodes the new
		// bytes instead of returning the old object.
		this.entityPropertityItemStatus = null;
	}

	@OneToMany(cascade = CascadeType.ALL, mappedBy = "integrateInfo", fetch = FetchType.EAGER)
	public List<SingleIntegrateStatus> getSingleIntegrateStatuses() {
		return singleIntegrateStatuses;
	}

	public void setSingleIntegrateStatuses(List<SingleIntegrateStatus> singleIntegrateStatuses) {
		this.singleIntegrateStatuses = singleIntegrateStatuses;
	}

	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the change set, read from the stored data the first time
	 */
	@Transient
	public EntityPropertityItemStatus getEntityPropertityItemStatus() {
		if (entityPropertityItemStatus == null && data != null) {
			try {
				entityPropertityItemStatus = SerializeHelper.restore(data, EntityPropertityItemStatus.class);
			} catch (Exception e) {
				throw new IllegalStateException("can not read the change set of " + id, e);
			}
		}
		return entityPropertityItemStatus;
	}

	public void setEntityPropertityItemStatus(EntityPropertityItemStatus status) throws IOException {
		this.entityPropertityItemStatus = status;
		refreshEntityPropertityItemStatusData();
	}

	/**
	 * Serializes the change set again, after its objects changed.
	 */
	public void refreshEntityPropertityItemStatusData() throws IOException {
		// The value is read through the getter, so a change set that was never decoded is restored
		// from data before it is written back.
		EntityPropertityItemStatus s = getEntityPropertityItemStatus();
		this.data = SerializeHelper.convertToBytes(s);
		this.entityPropertityItemStatus = s;
	}

	/**
	 * @return the status of that system, or null
	 */
	public SingleIntegrateStatus getSingleIntegrateStatus(String system) {
		for (SingleIntegrateStatus s : singleIntegrateStatuses) {
			// The match uses system.equals, so a null argument throws NullPointerException, while
			// a stored status with a null system never matches.
			if (system.equals(s.getSystem())) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Adds the status of a system, replacing the one it had.
	 */
	public void addSingleIntegrateStatus(SingleIntegrateStatus s) {
		SingleIntegrateStatus old = getSingleIntegrateStatus(s.getSystem());
		if (old != null) {
			singleIntegrateStatuses.remove(old);
		}
		// The list is mappedBy integrateInfo, so this link in the child is what the database
		// stores for the relation.
		s.setIntegrateInfo(this);
		singleIntegrateStatuses.add(s);
	}
}
