/*
 * Placeholder comet service whose only method always throws.
 */
package com.garvanix.common.remote.core.comet;

import com.garvanix.common.annotations.es.EasyService;

@EasyService
public class FakeCometServiceImp implements ICometService {

	@Override
	public Object subscribe(Object msgPattern, long timeout) {
		// Any call fails with a RuntimeException; nothing is ever returned.
		throw new RuntimeException( "Don't call me, I will call you!" );
	}

}
