/*
 * Collects the outcome of a multi-step check: a status flag that starts true, messages appended
 * one per line, optional details and a throwable. Callers such as LogManager use it to report
 * every problem at once instead of stopping at the first.
 */
package com.garvanix.common.log.imp;

/*
 * 单独用于一个操作执行后的结果与消息，检测结果与消息
 * 本对象的用处是当读取配置或者进行一些非可以直接抛出的Exception的操作时，适合使用本对象来进行辅助
 */

public class StatusAndMsg {
	
	public StatusAndMsg(){
		
	}
	
	
	public Throwable getThrowable() {
		return exp;
	}

	public void setThrowable(Throwable exp) {
		this.exp = exp;
	}

	public String getDetails() {
		return details;
	}

	public String getMessage() {
		return message;
	}
	public boolean isTrue() {
		return status==true;
	}
	
	/**
	 * Starts true; once a caller sets it false it stays false until setTrue or setStatus changes
	 * it.
	 */
	boolean status = true;
	
	/**
	 * Each addMsg appends its text plus a newline; adding "a" then "b" gives "a\nb\n".
	 */
	String message = "";
	
	String details;
	
	
	/**
	 * Replaces the empty default message; later addMsg calls append to it.
	 */
	public StatusAndMsg(boolean status, String message) {
		this.status = status;
		this.message = message;
	}

	public void addMsg(String msg){
		message += msg+"\n";
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	
	/**
	 * details starts null and becomes text only on the first call, so getDetails returns null
	 * until then.
	 */
	public void addDetail(String details){
		this.details = (this.details == null ? "" : this.details) + details+"\n";
	}
	
	Throwable exp=null;
	
	/**
	 * Keeps only the last throwable passed here or to setThrowable.
	 */
	public void addThrowable(Throwable t){
		this.exp=t;
	}

	public void setFalse(){
		setStatus(false);
	}
	
	public void setTrue(){
		setStatus(true);
	}

	public boolean isFalse() {
		return status==false;
	}
	
}
