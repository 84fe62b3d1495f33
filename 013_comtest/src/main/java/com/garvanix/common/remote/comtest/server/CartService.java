/*
 * Keeps one shopping cart per conversation scope in a CartStatus, which holds a count per article
 * and a running total. Adding an article increments its count and adds its price. Removing one
 * decrements the count, drops the entry at zero and subtracts the price.
 */
package com.garvanix.common.remote.comtest.server;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.ScopeType;

@EasyService(scope=ScopeType.CONVERSATION)
public class CartService implements ICartService {
CartStatus cartStatus=new CartStatus();
	@Override
	public CartStatus addToCart(Article article) 
	{
		// The lookup relies on Article's equals and hashCode, so two equal articles share one
		// count.
		if(cartStatus.details.containsKey(article))
		{
			int i=cartStatus.details.get(article);
			i++;
			cartStatus.details.put(article, i);
		}
		else
		{
			cartStatus.details.put(article, 1);
		}
		cartStatus.sum=cartStatus.sum.add(article.price);
		return cartStatus;
	}

	@Override
	public CartStatus getCartStatus() 
	{
		return cartStatus;
	}

	@Override
	public CartStatus removeFromCart(Article article) 
	{
		
		// Removing an article that is not in the cart changes nothing. Example: adding a 12.00
		// article twice gives count 2 and sum 24.00, and removing it once gives count 1 and sum
		// 12.00.
		if(cartStatus.details.containsKey(article))
		{
			int i=cartStatus.details.get(article);
			i--;
			if(i==0)
			{
				cartStatus.details.remove(article);
			}
			else
			{
				cartStatus.details.put(article, i);
			}
			cartStatus.sum=cartStatus.sum.add(article.price.negate());
		}
		return cartStatus;
	}

}
