package com.garvanix.common.remote.comet;

import com.garvanix.common.remote.Response;

/**
 * The answer of a subscription call: the request is suspended until a message for it is published.
 */
public class AsynSubscribeResponse extends Response {
	private static final long serialVersionUID = 1L;
}
