/*
 * Lets TopLink's JTA controller use the manager that TransactionManagerImp.activate stores in the
 * static field; the field is null before activation.
 */
package com.garvanix.common.ejb.impl.oracle.toplink.essentials;

import javax.transaction.TransactionManager;

import oracle.toplink.essentials.transaction.JTATransactionController;

public class ESTransactionController extends JTATransactionController {
	
  public static TransactionManager transactionManager;

  @Override
  protected TransactionManager acquireTransactionManager() throws Exception {
    return transactionManager;
  }
}
