package com.garvanix.common.ejb.manage.logic.delete;

/**
 * One class entry of LogicDeleteConfig; name must equal the entity's Class.getName() for
 * LogicDeleteContext to find it.
 */
public class EntityLogicDeleteConfig {
	/**
	 * Default path prefix, giving filters on maintainInfo.lifeCycleStatus.
	 */
	public static final String DEFAULT_FILTER_FIELD = "maintainInfo";
	/**
	 * 实体类型名字
	 */
	private String name;
	/**
	 * 进行逻辑删除的配置.
	 * */
	private boolean enable = false;
	/**
	 * 逻辑删除的过滤字段,配置后，将进行查询和保存的时候自动判断这个字段，并增加lifeCycleStatus
	 * 
	 * */
	private String logicDeleteFilterField = DEFAULT_FILTER_FIELD;

	public EntityLogicDeleteConfig() {
	}

	/**
	 * A null filter field is kept as null here; LogicDeleteContext then falls back to
	 * DEFAULT_FILTER_FIELD.
	 */
	public EntityLogicDeleteConfig(String name, boolean enable, String logicDeleteFilterField) {
		this.name = name;
		this.enable = enable;
		this.logicDeleteFilterField = logicDeleteFilterField;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the enable
	 */
	public boolean isEnable() {
		return enable;
	}

	/**
	 * @param enable
	 *            the enable to set
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * @return the logicDeleteFilterField
	 */
	public String getLogicDeleteFilterField() {
		return logicDeleteFilterField;
	}

	/**
	 * @param logicDeleteFilterField
	 *            the logicDeleteFilterField to set
	 */
	public void setLogicDeleteFilterField(String logicDeleteFilterField) {
		this.logicDeleteFilterField = logicDeleteFilterField;
	}

	@Override
	public String toString() {
		return new StringBuilder("【name = ").append(name).append(" , enable = ").append(enable)
				.append("  , logicDeleteFilterField = ").append(logicDeleteFilterField).append("】").toString();
	}
	

}
