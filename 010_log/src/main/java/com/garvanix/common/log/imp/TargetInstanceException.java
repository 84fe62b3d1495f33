/*
 * Unchecked exception raised when an output target cannot be created from its configuration.
 * LogManager.init catches it for each target, records its message and keeps going, so that all
 * failing targets are reported together.
 */
package com.garvanix.common.log.imp;

/**
 * 当读取目标设备时无法创建对应的目标异常
 * 这里包含了对于本API内部可以创建的一些异常记录方式，特别是第三方提供方如果需要对本API进行扩展请终止属于本异常，用于区分开这个异常是否在本api内部跑出来
 *
 */
public class TargetInstanceException extends RuntimeException {

	private static final long serialVersionUID = -6114552838210056860L;

	public TargetInstanceException() {
		super();
	}
	
	public TargetInstanceException(String message) {
		super(message);
	}
	
	public TargetInstanceException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public TargetInstanceException(Throwable cause) {
		super(cause);
	}

}
