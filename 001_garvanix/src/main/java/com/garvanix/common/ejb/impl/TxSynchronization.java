/*
 * Closes the EntityManagerImp bound to a transaction once that transaction completes, whatever its
 * status, and does nothing before completion.
 */
package com.garvanix.common.ejb.impl;

import javax.transaction.Synchronization;
import javax.transaction.Transaction;

public class TxSynchronization implements Synchronization{

	EntityManagerImp em;
	Transaction ctx;
	TxSynchronization (EntityManagerImp em,Transaction ctx)
	{
		this.em = em;
		this.ctx=ctx;
	}
	
	 public void afterCompletion(int status) 
	 {
		 EntityManagerImp.closeByTxSyn(ctx);
		 	
	 }
	 
	 public void beforeCompletion() 
	 {
	 }
	
	

}
