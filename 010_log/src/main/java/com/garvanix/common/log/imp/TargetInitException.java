/*
 * Checked exception for failures while initializing a configuration item; unlike
 * TargetInstanceException, callers must catch or declare it. It carries an optional message and
 * cause through the four standard constructors.
 */
package com.garvanix.common.log.imp;

/**
 * 
 *         当初始化某个配置时，发生异常时的异常类型
 *         特别是第三方提供方如果需要对本API进行扩展请终止属于本异常，用于区分开这个异常是否在本api内部跑出来
 */
public class TargetInitException extends Exception {

	private static final long serialVersionUID = -6114552838210056860L;

	public TargetInitException() {
		super();
	}
	
	public TargetInitException(String message) {
		super(message);
	}
	
	public TargetInitException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public TargetInitException(Throwable cause) {
		super(cause);
	}

}
