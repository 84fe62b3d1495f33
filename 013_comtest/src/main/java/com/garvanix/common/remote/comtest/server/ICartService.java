package com.garvanix.common.remote.comtest.server;

/**
 * The shopping cart of the caller's session.
 */
public interface ICartService {

	CartStatus addToCart(Article article);

	CartStatus getCartStatus();

	CartStatus removeFromCart(Article article);
}
