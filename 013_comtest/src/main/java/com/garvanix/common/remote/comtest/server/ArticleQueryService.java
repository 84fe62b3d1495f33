/*
 * Serves a fixed list of three articles through getAllArticles; the list is built once in a static
 * initializer.
 */
package com.garvanix.common.remote.comtest.server;

import com.garvanix.common.annotations.es.EasyService;

import java.util.ArrayList;
import java.util.List;

@EasyService
public class ArticleQueryService 
{
static List<Article> testset;
	
	static
	{
		testset=new ArrayList();
		testset.add(new Article("1","Dog","250.00"));
		testset.add(new Article("2","Pen","50.00"));
		testset.add(new Article("3","Milk","12.00"));
	}
	public List<Article> getAllArticles()
	{
		// Returns the shared static list itself, so a caller in the same JVM that changes it
		// changes every later result.
		return testset;
	}
}
