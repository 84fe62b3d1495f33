/*
 * Embeddable audit block for Maintainable entities: creation and last-change times and users, a
 * free-text description and a lifecycle status. The status constants are single-bit values from
 * 0x0001 to 0x0040. LogicDeleteEntityUtil writes STATUS_LOGIC_DELETE into the status to mark an
 * entity as logically deleted. Getter annotations carry the JPA temporal mapping and the UI hints.
 * Every annotated field except description is marked read-only in the UI.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.annotations.ejb.ui.EntityUIProperty;
import com.garvanix.common.annotations.ejb.ui.EntityUIPropertyPlugin;
import com.garvanix.common.annotations.es.Property;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Embeddable
public class MaintainInfo implements Serializable {
	/**
	 * Each constant is a distinct bit (1, 2, 4, 8, 16, 32, 64). The setter stores one whole short,
	 * though, so nothing in this class combines them.
	 */
	public static final short STATUS_NEW = 0x0001; // 新增时的默认状态
	public static final short STATUS_SAVED = 0x0002; // 保存后状态
	public static final short STATUS_UPDATE = 0x0004; // 更新后状态
	public static final short STATUS_LOCKED = 0x0008; // 锁定时的状态
	public static final short STATUS_LOGIC_DELETE = 0x0010; // 逻辑删除状态
	public static final short STATUS_USER_DEFINE = 0x0020; // 用户定义的后继状态仅仅用于展示
	public static final short STATUS_USER_DEFINE_PUBLISH = 0x0040; // 用户定义的后继状态仅仅用于展示

	String description;
	/**
	 * New instances start as STATUS_NEW. Nothing here changes the status on save or update, so
	 * callers must set it themselves.
	 */
	short lifeCycleStatus = STATUS_NEW;

	/**
	 * 创建时间.
	 */
	Date createTime;

	/**
	 * 修改时间.
	 */
	Date lastModifyTime;

	/**
	 * 创建人
	 */
	String creator;

	/**
	 * 修改人
	 */
	String lastModifier;

	/**
	 * Both timestamps come from separate clock reads, so they can differ by a millisecond. The
	 * setters replace them, for example when stored values are loaded.
	 */
	public MaintainInfo() {
		createTime = new Date(System.currentTimeMillis());
		lastModifyTime = new Date(System.currentTimeMillis());
	}

	/**
	 * TIMESTAMP keeps the time of day as well as the date, as does the same mapping on
	 * getLastModifyTime.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@EntityUIProperty(readOnly = true, formt = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'Z", regexHint = "yyyy-MM-dd")
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	@EntityUIProperty(readOnly = true)
	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@EntityUIProperty(readOnly = true, formt = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'Z", regexHint = "yyyy-MM-dd")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(Date lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	@EntityUIProperty(readOnly = true)
	public String getLastModifier() {
		return lastModifier;
	}

	public void setLastModifier(String lastModifier) {
		this.lastModifier = lastModifier;
	}

	@EntityUIProperty(maxlen = 1024, plugin = @EntityUIPropertyPlugin(properties = {
			@Property(name = "viewStyle", value = "770", type = Property.Type.Integer),
			@Property(name = "viewHeight", value = "50", type = Property.Type.Integer),
			@Property(name = "viewWidth", value = "400", type = Property.Type.Integer) }))
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the lifeCycleStatus
	 */
	@EntityUIProperty(readOnly = true, plugin = @EntityUIPropertyPlugin(name = "IComboView", properties = {
			@Property(name = "dataProvider", value = "i18n://maintainableStatus"),
			@Property(name = "viewStyle", value = "8", type = Property.Type.Integer) }))
	public short getLifeCycleStatus() {
		return lifeCycleStatus;
	}

	/**
	 * @param lifeCycleStatus
	 *            the lifeCycleStatus to set
	 */
	public void setLifeCycleStatus(short lifeCycleStatus) {
		// The value is stored as given, with no check that it is one of the STATUS constants.
		this.lifeCycleStatus = lifeCycleStatus;
	}

}
