/*
 * Holds a cart's running total, starting at zero, and a map from article to quantity, both reached
 * through getters and setters. getDetails returns the live map, not a copy.
 */
package com.garvanix.common.remote.comtest.server;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CartStatus 
{
BigDecimal sum=BigDecimal.ZERO;
Map<Article,Integer> details=new HashMap();

public BigDecimal getSum() {
	return sum;
}

public void setSum(BigDecimal sum) {
	this.sum = sum;
}

public Map<Article, Integer> getDetails() {
	return details;
}

public void setDetails(Map<Article, Integer> details) {
	this.details = details;
}

	
}
