/*
 * Wildcard pattern value built on AString: * matches any run of characters and ? one character.
 * parse keeps the unescaped text, compiles it to a regex and splits the raw text at each * into
 * literal segments. equals(String) scans those segments as prefix, in-order middles and suffix, or
 * uses the regex when there is no * or there is a ?; the BasicData and Object forms end there.
 */
package com.garvanix.aas.rt;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class APattern extends AString {

	protected Pattern pattern;
	protected String[]  simplePatterns;
	
	/**
	 * Example: a*b?c becomes quote(a)(.*)quote(b).quote(c); a backslash makes the next character a
	 * quoted literal, and a trailing lone backslash appends nothing.
	 */
	public static Pattern getRegexPattern(String normal)
	{
		StringBuffer rx = new StringBuffer();
		boolean meetescp = false;
		for(int i=0;i<normal.length();i++)
		{
			char c = normal.charAt(i);
			if(meetescp)
			{
				rx.append(Pattern.quote(c+""));
				meetescp = false;
				continue;
			}
			if(c=='*')
			{
				rx.append("(.*)");
			}else if(c=='?')
			{
				rx.append(".");
			}else if(c=='\\')
			{
				meetescp = true;

			}else{
				rx.append(Pattern.quote(c+""));
			}
		}
		return Pattern.compile(rx.toString());
	}

	@Override
	public BasicData parse(String v) {
		super.parse(v);
		this.pattern = getRegexPattern(value);
		
		int pos = 0;
		
		ArrayList<String> tmp = new ArrayList<String>();
		for(int i=0;i<v.length();i++)
		{
			char c = v.charAt(i);
			if(c=='*')
			{
				tmp.add(v.substring(pos, i));
				tmp.add("");
				pos=i+1;
			}
		}
		if(pos<v.length())
		{
			tmp.add(v.substring(pos));
		}
		
		simplePatterns = tmp.toArray(new String[tmp.size()]);
		return this;
	}

	
	public boolean equals(String bs)
	{

		
		try{
			// No segments means empty pattern text, which matches every input.
			if(simplePatterns.length==0)
			{
				return true;
			}
			// One segment means no *, and a ? needs per-character matching, so both use the regex.
			if(simplePatterns.length==1 || value.indexOf('?')>=0)
			{
				return pattern.matcher(bs).matches();
			}
			
			int index = 0;
			
			for(int i=0;i<simplePatterns.length;i++)
			{
				String sp = simplePatterns[i];
				
				if(sp.length()==0)
				{
					continue;
				}
				
				if(i==0)
				{
					if(bs.startsWith(sp))
					{
						index = sp.length();
						continue;
					}else{
						return false;
					}
				}else if(i==(simplePatterns.length-1))
				{
					// Suffix must not overlap the prefix: for pattern ab*ba, input aba fails since
					// 3-2 < 2.
					if(bs.endsWith(sp) && bs.length()-sp.length()>=index)
					{
						continue;
					}else{
						return false;
					}
				}else
				{
					index = bs.indexOf(sp,index);
					
					if(index>=0)
					{
						index += sp.length();
						continue;
					}else
					{
						return false;
					}
				}
			}
			
			return true;
		}catch(Throwable e)
		{
			// Any exception, such as from a null candidate, counts as no match.
			return false;
		}
	}
	
	
	@Override
	public BasicData clone() {
		APattern rt = new APattern();
		rt.value = this.value;
		rt.pattern = this.pattern;
		rt.simplePatterns = this.simplePatterns;
		return rt;
	}

	@Override
	public boolean equals(BasicData b) {
		try
		{
			return equals(b.getString());
		}catch(DataTypeMatchException e)
		{
			return false;
		}
	}


	@Override
	public boolean equals(Object b) {
		if(b instanceof BasicData )
		{
			BasicData bd = (BasicData)b;
			return equals(bd);
		}else if(b instanceof String)
		{
			String bs = (String)b;
			return equals(bs);
		}else
		{
			return false;
		}
	
	}
	
	

}
