/*
 * Exposes JTA UserTransaction as an EasyService by passing every call to an Atomikos
 * UserTransactionImp created in activate. activate also binds that object in the register service
 * under java:comp/UserTransaction and stores the name in the jta.UserTransaction system property.
 * Code can therefore reach it by lookup as well as through this service.
 */
package com.garvanix.common.ejb.impl;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.log.ILog;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.osgi.service.component.ComponentContext;

@EasyService
public class UserTransactionImp implements UserTransaction{
	
	@ESRef
	ILog log;
	
	@ESRef
	ISimpleRegisterService jndictx;
	
	@ESRef
	TransactionManager txm;
	
	UserTransaction utx;
	
	/**
	 * 创建一个模拟的 对象
	 * 
	 * 对一些简单的业务进行测试的时候，只依赖 如下相关对象：
	 *      ILog log;
  	 *	  ISimpleRegisterService jndictx;
	 *    TransactionManager txm;
	 *    
	 * 给 UserTransactionImp 使用，这些对象皆用简单的模拟的
	 */
	public static UserTransactionImp getMock(){
	  // A registered instance is reused. Otherwise the three dependencies are prepared, activate
	  // runs with a null context, a NamingException becomes a RuntimeException, and the new
	  // instance is registered so later calls get the same one.
	  UserTransactionImp imp = (UserTransactionImp) EasyServiceManagerImpMock.getMock().getService(UserTransaction.class, null);
	  if(imp==null){
	    imp = new UserTransactionImp();	   
	    
	    ILog log = (ILog) EasyServiceManagerImpMock.prepareMock("com.garvanix.common.log.imp.OSGILog");
	    imp.log = log;
	    
	    ISimpleRegisterService jndictx = (ISimpleRegisterService)EasyServiceManagerImpMock.prepareMock(SimpleRegisterServiceImp.class.getName());
	    imp.jndictx = jndictx;
	    
	    TransactionManager txm = (TransactionManager) EasyServiceManagerImpMock.prepareMock(TransactionManagerImp.class.getName());
      imp.txm = txm;
      
      try {
        imp.activate(null);
      } catch (NamingException e) {
        throw new RuntimeException("can not create UserTransactionImp",e);
      }
      EasyServiceManagerImpMock.getMock().registerService(UserTransaction.class.getName(), null, imp);
	  }
	  return imp;
	}

	/**
	 * Each delegating method needs activate to have run and deactivate not to have run since,
	 * because utx is set only between the two.
	 */
	public void begin() throws NotSupportedException, SystemException {	
	  
		utx.begin();
	}

	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SecurityException, IllegalStateException,
			SystemException {
		utx.commit();

	}

	public int getStatus() throws SystemException {
		return utx.getStatus();
	}

	public void rollback() throws IllegalStateException, SecurityException,
			SystemException {
		utx.rollback();
	}

	public void setRollbackOnly() throws IllegalStateException, SystemException {
		utx.setRollbackOnly();		
	}

	public void setTransactionTimeout(int i) throws SystemException {
		utx.setTransactionTimeout(i);
	}

	public final static String USER_TRANSACTION_JNDI_NAME = "java:comp/UserTransaction";
	
	protected void activate(ComponentContext context)throws  NamingException {
		utx  = new com.atomikos.icatch.jta.UserTransactionImp();

        System.setProperty("jta.UserTransaction", USER_TRANSACTION_JNDI_NAME);
        // The Atomikos object is published here, not this wrapper, so callers that look it up
        // reach Atomikos directly.
        jndictx.rebind(USER_TRANSACTION_JNDI_NAME, utx);
	}
	
	protected void deactivate(ComponentContext context) {
		utx=null;
	}
}
