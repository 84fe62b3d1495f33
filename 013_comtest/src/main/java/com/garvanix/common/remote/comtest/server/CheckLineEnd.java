/*
 * Prints every line of the client script file that does not end with a semicolon, numbered from 1.
 * The path is read relative to the working directory.
 */
package com.garvanix.common.remote.comtest.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CheckLineEnd {
	public static void main(String[] args) 
	{
		try{
			BufferedReader r=new BufferedReader(new FileReader(new File("webContent/js/EasyServiceClientFull.js")));
			String s=null;
			int i=0;
			while((s=r.readLine())!=null)
			{
				i++;
				if(!s.endsWith(";"))
				{
					System.out.println(i+": "+s);
				}
			}
		}
		catch(Throwable e)
		{
		// Any failure, such as a missing file, is printed, and the program then ends normally.
		e.printStackTrace();	
		}
	}
}
