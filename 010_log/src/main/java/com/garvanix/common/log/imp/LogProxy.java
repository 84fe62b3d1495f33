/*
 * Stands in for whichever log matches the caller: each call finds the calling class from the
 * current stack, asks LogManager.instance for that class's log and forwards to it, so one shared
 * object serves every package with its own settings.
 */
package com.garvanix.common.log.imp;

import com.garvanix.common.log.MessageLevel;

import java.util.logging.Level;

/*
 * 
 * 日志管理的日志代理类
 * 本类的目的是代理真正的实现类
 * LogProxy 的下一层就是异步或同步的正常工作的日志对象
 * 
 */
public class LogProxy  extends AbstractLog {
	/**
	 * Shared instance handed out by LogManager.getLog(); it holds no state of its own.
	 */
	static public final LogProxy instance = new LogProxy();
		
		@Override
		public boolean isEnabled(MessageLevel l) {
			LogImp realLog = LogManager.instance.getLog(getLogInvokeClassName());
			return realLog.isEnabled(l);
		}

		@Override
		public void log(MessageLevel l, Object arg0, Throwable arg1) {
			LogImp realLog = LogManager.instance.getLog(getLogInvokeClassName());
			realLog.log(l, arg0, arg1);
		}
	
		@Override
		public Level getLevel(){
			LogImp realLog = LogManager.instance.getLog(getLogInvokeClassName());
			return realLog.getLevel();
		}
	
		//调用栈上日志实现包之后的第一个类即为调用者
		protected String getLogInvokeClassName(){
			// Frames before the first one in this package are skipped, the run inside it sets
			// begin, and the first frame after that run is taken as the caller; for [Thread,
			// LogProxy, Foo] the result is Foo.
			StackTraceElement[] st = Thread.currentThread().getStackTrace();
			int i= 0;
			boolean begin=false;
			for(StackTraceElement s :st){
				if(s.getClassName().startsWith("com.garvanix.common.log.imp")){
					begin=true;
				}else if(begin==true){
					break;
				}
				i++;
			}
			// If no frame follows the run, i ends at st.length and the last frame is used instead.
			return st[i < st.length ? i : st.length - 1].getClassName();
		}
}
