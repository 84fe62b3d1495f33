/*
 * Answers, for each entity class, whether logical deletion applies and which field filters it.
 */
package com.garvanix.common.ejb.manage.logic.delete;

public interface ILogicDeleteContext {

	public boolean shouldDoLogicDelete(Class<?> clz);

	public String getLogincDeleteFilterField(Class<?> clz);

}
