/*
 * Formats a record as a header made of the localized level name and the time, followed by either
 * the string itself or a comma-joined list of an object's properties. Throwables are rendered as
 * their full stack trace text.
 */
package com.garvanix.common.log.imp;

import com.garvanix.common.log.MessageLevel;
import com.garvanix.common.reflect.EasyObjectAccesser;
import com.garvanix.common.reflect.IMember;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FiledListFormatter implements IFormatter{
	public static final FiledListFormatter instance = new FiledListFormatter();

	static SimpleDateFormat sf;
	static{
		// One shared formatter; header() synchronizes on it because SimpleDateFormat is not
		// thread-safe.
		sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	public String header(MessageLevel l) {
		return header(l,new Date());
	}
	
	public String header(MessageLevel l, Date date) {
		String time;
		synchronized (sf) {
			time = sf.format(date);
		}
		// The layout is "[", the level's i18n name, "]", the formatted time, then a tab.
		return new StringBuilder("[").append(LogManager.getLogLevelI18nMap().get(l)).append("]")
				.append(time)
				.append("\t")
				.toString();
	}
	
	public void init(Map<String, String> params) throws FormatterInitException{
		return;
	}
	public String format(Object o){
		// This local string holds the output and hides the static date format inside this method.
		String sf = "";
		if (o instanceof String) {
			sf += o.toString();
		} else {
			EasyObjectAccesser<Object> eoa = new EasyObjectAccesser<Object>(o);
			eoa.getProperties();
			int count = 0;
			// For properties a holding 1 and b holding null this builds a=1,b= --, with the final
			// comma trimmed below; a property whose read throws leaves only its name and "=".
			for (IMember<Object> m : eoa.getProperties()) {
				sf += m.getName();
				sf += "=";
				try {
					Object fo = m.getValue(o);
					if (fo == null) {
						sf += " --";
					} else {
						sf += fo.toString();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				sf += ",";
				count++;
			}
			if (count > 0) {
				sf = sf.substring(0, sf.length() - 1);
			}
		}
		return sf;
	}
	
	public String format(Throwable t){
		if(t==null){
			return "";
		}else{
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			return sw.toString();
		}
	}
}
