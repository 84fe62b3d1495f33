/*
 * Parks waiting asynchronous contexts in a FIFO queue and hands each published message to the
 * started contexts whose stored pattern it matches. A matched context gets the message content as
 * its result, is resumed and leaves the queue, so each subscription is answered at most once.
 * Contexts still in the created state, and started ones that do not match, go back to the queue.
 * Locks are always taken queue first, then context.
 */
package com.garvanix.common.remote.core.comet;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.remote.comet.IAsynContext;
import com.garvanix.common.remote.comet.IAsynMessage;
import com.garvanix.common.remote.comet.IAsynMessageStation;

import java.util.LinkedList;
import java.util.Queue;

@EasyService
public class AsynMessageStation implements IAsynMessageStation {
	/**
	 * Guarded by its own monitor; subscribe and publish both lock it.
	 */
	Queue<IAsynContext> ctxQueue = new LinkedList<IAsynContext>();

	public void publish(IAsynMessage message) {
		synchronized(ctxQueue) {
			// The size is fixed before the loop so contexts re-offered during this pass are not
			// visited again; with three queued contexts, exactly three polls happen.
			int size = ctxQueue.size();
			for(int i=0; i<size; i++) {
				IAsynContext ctx = ctxQueue.poll();
				checkAUnit( message, ctx );
			}
		}
	}

	private void checkAUnit(IAsynMessage message, IAsynContext ctx) {
		synchronized(ctx) {
			// A context that is neither created nor started is polled and not re-offered, so it is
			// dropped from the queue.
			if( ctx.isCreated() ) {
				ctxQueue.offer( ctx );
			} else if ( ctx.isStarted() ) {
				// The pattern is the value the subscriber stored under this attribute key;
				// matchPatttern decides the match, including for a null pattern.
				Object mp = ctx.getAttribute("message_pattern_attribute");
				if( message.matchPatttern(mp) ) {
					ctx.setResult(message.getContent());
					ctx.resume();
				} else {
					ctxQueue.offer( ctx );
				}
			}
		}
	}

	@Override
	public void subscribe(IAsynContext context) {
		synchronized(ctxQueue) {
			ctxQueue.add(context);
		}
	}

}
