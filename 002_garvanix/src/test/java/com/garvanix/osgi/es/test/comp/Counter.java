/*
 * Test component the runtime test drives through ICounter. count lives in the instance, so the
 * expected counts reveal which instance served each call. The bind and unbind methods named on all
 * keep the greeters list, and describe reports activation, the two greeters injected through
 * BaseCounter, and the list size.
 */
package com.garvanix.osgi.es.test.comp;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.ScopeType;
import com.garvanix.common.annotations.es.TxIgnore;
import com.garvanix.common.annotations.es.TxType;
import com.garvanix.osgi.es.test.api.ICounter;
import com.garvanix.osgi.es.test.api.IGreeter;

import java.util.ArrayList;
import java.util.List;

import org.osgi.service.component.ComponentContext;

/**
 * A CMT, conversation-scoped component with inherited, static and multiple references.
 */
@EasyService(txType = TxType.CMT, scope = ScopeType.CONVERSATION)
public class Counter extends BaseCounter implements ICounter {
	@ESRef(bind = "addGreeter", unbind = "removeGreeter", cardinality = ESRef.CardinalityType.ZERO_N)
	IGreeter all;
	List<IGreeter> greeters = new ArrayList<IGreeter>();
	int count;
	boolean activated;

	public void addGreeter(IGreeter g) {
		greeters.add(g);
	}

	public void removeGreeter(IGreeter g) {
		greeters.remove(g);
	}

	protected void activate(ComponentContext ctx) {
		activated = true;
	}

	public int next() {
		return ++count;
	}

	public void fail() {
		throw new IllegalStateException("boom");
	}

	/**
	 * REQUIRES_NEW comes from the standard EJB annotation; the test expects it to suspend the
	 * caller's transaction.
	 */
	@javax.ejb.TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public int nextInOwnTx() {
		return ++count;
	}

	@TxIgnore
	public Object describe() {
		return activated + "," + inherited.greet("a") + "," + shared.greet("b") + "," + greeters.size();
	}
}
