/*
 * Serves a fixed book catalogue held in a static map from category name to an array of SimpleBook
 * entries, each made of a title and a cover image address. The static initializer fills the map
 * once with two categories, of five and three books. Both service methods only read the map.
 */
package com.garvanix.common.remote.comtest.server;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.remote.comtest.IBookCatagoryService;
import com.garvanix.common.remote.comtest.SimpleBook;

import java.util.HashMap;

@EasyService
public class BookCatagoryServiceImp  implements IBookCatagoryService {
/**
 * Shared by every instance and not written after class initialization.
 */
static HashMap<String,SimpleBook[]> catagoryBooks=new HashMap<String,SimpleBook[]>();
	
	static{
		catagoryBooks.put("计算机", new SimpleBook[]{
		new SimpleBook("计算机信息技术基础","http://bks9.books.google.com.hk/books?id=701QnyXsjW8C&printsec=frontcover&img=1&zoom=1&edge=curl&sig=ACfU3U2YppX9hMMhxvfpQd6a2ntAus3nTw&h=120"),
		new SimpleBook("Java  in a nutshell","http://bks6.books.google.com.hk/books?id=925anNJ1cFsC&printsec=frontcover&img=1&zoom=1&edge=curl&sig=ACfU3U0fzDglJKUkLiwyyissdc39a5L4Vw&h=120"),
		new SimpleBook("Java  NIO","http://bks3.books.google.com.hk/books?id=z7TQ8NSooS4C&printsec=frontcover&img=1&zoom=1&edge=curl&sig=ACfU3U0eEbGaLtEEYvS05AYguk2yYdUp_Q&h=120"),
		new SimpleBook("teach yourself Java 2 in 24 hours","http://bks3.books.google.com.hk/books?id=yECzNmNLocwC&printsec=frontcover&img=1&zoom=1&edge=curl&sig=ACfU3U390xqW_UuyPxhe0z339JNxAN8vDQ&h=120"),
		new SimpleBook("Java  for the COBOL programmer","http://bks6.books.google.com.hk/books?id=FsjG9HWP_xUC&printsec=frontcover&img=1&zoom=1&edge=curl&sig=ACfU3U3KnIAfPUOoDbMSkUXH-6h5eDLePQ&h=120")});
		
		catagoryBooks.put("武侠", new SimpleBook[]{
		new SimpleBook("飞狐外传","http://bks9.books.google.com.hk/books?id=701QnyXsjW8C&printsec=frontcover&img=1&zoom=1&edge=curl&sig=ACfU3U2YppX9hMMhxvfpQd6a2ntAus3nTw&h=120"),
		new SimpleBook("雪山飞狐","http://bks6.books.google.com.hk/books?id=925anNJ1cFsC&printsec=frontcover&img=1&zoom=1&edge=curl&sig=ACfU3U0fzDglJKUkLiwyyissdc39a5L4Vw&h=120"),
		new SimpleBook("鹿鼎记","http://bks3.books.google.com.hk/books?id=z7TQ8NSooS4C&printsec=frontcover&img=1&zoom=1&edge=curl&sig=ACfU3U0eEbGaLtEEYvS05AYguk2yYdUp_Q&h=120")});
	}
	
	@Override
	public String[] getAllCatagories() 
	{
		// The category order follows HashMap iteration, which is not guaranteed, so callers cannot
		// rely on a fixed order. The array is sized to the key count, so toArray fills it instead
		// of allocating a new one.
		return catagoryBooks.keySet().toArray(new String[catagoryBooks.size()]);
	}

	@Override
	public SimpleBook[] getBooksByCatagory(String catagory) 
	{
		// An unknown category gives null, not an empty array; the stored array itself is returned,
		// so a caller in the same JVM could change catalogue entries.
		return catagoryBooks.get(catagory);
	}
}
