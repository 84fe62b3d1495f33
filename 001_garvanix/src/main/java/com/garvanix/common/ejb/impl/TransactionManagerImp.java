/*
 * Wraps an Atomikos JTA transaction manager as an EasyService, so that commit and rollback also
 * close the EntityManagerImp tied to the finished transaction. activate sets the Atomikos system
 * properties, empties and recreates txLogDir, starts a UserTransactionManager, binds it under
 * "TMFactory" and hands this wrapper to ESTransactionController for TopLink. Every
 * TransactionManager method except begin, commit and rollback passes straight to txm, which stays
 * null until activate has run.
 */
package com.garvanix.common.ejb.impl;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.ejb.impl.oracle.toplink.essentials.ESTransactionController;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.io.File;
import java.io.IOException;

import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.osgi.service.component.ComponentContext;

@EasyService
public class TransactionManagerImp implements TransactionManager{
	
	@ESRef
	protected ISimpleRegisterService jndictx;

	@ESRef
	protected IEasyServiceConfAdmin confAdmin;
	
	TransactionManager txm;
	
	int defaultTimeout=300;
	
	/**
	 * Reuses the instance registered with the mock service manager, or builds one. A new instance
	 * takes its dependencies from that manager, runs activate with a null context and turns any
	 * failure into a RuntimeException. The caller gets the object that registerService returns.
	 */
	public static TransactionManagerImp getMock(){
	  EasyServiceManagerImpMock esm =EasyServiceManagerImpMock.getMock();
	  TransactionManagerImp imp = (TransactionManagerImp)esm.getService(TransactionManager.class, null);
	  if(imp==null){
	    imp = new TransactionManagerImp();
	    imp.confAdmin = esm.getService(IEasyServiceConfAdmin.class, null);
	    imp.jndictx = esm.getService(ISimpleRegisterService.class, null);
	    try {
        imp.activate(null);
      } catch (Throwable e) {
        throw new RuntimeException("can not create TransactionManagerImp ",e);
      }
	    imp = (TransactionManagerImp) esm.registerService(TransactionManager.class.getName(), null, imp);
	  }
	  return imp;
	}

	public void begin() throws NotSupportedException, SystemException {

	  // Every begin resets the timeout, so a value passed to setTransactionTimeout beforehand is
	  // replaced by defaultTimeout.
	  txm.setTransactionTimeout(defaultTimeout);
	  txm.begin();
	}

	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SecurityException, IllegalStateException,
			SystemException {
	  // Captured before commit because afterwards the thread is no longer associated with it, yet
	  // it is still the emMap key.
	  Transaction tx = txm.getTransaction();
		try {
			txm.commit();
		} finally {
			// Runs even when commit throws, so the transaction's EntityManagerImp is closed either
			// way. Transactions with no emMap entry are left alone.
			EntityManager em =  EntityManagerImp.emMap.get(tx);
			if(em != null ){
				EntityManagerImp.closeByTxSyn(tx);
			}
		}
	}
	public int getStatus() throws SystemException {
		return txm.getStatus();
	}

	public Transaction getTransaction() throws SystemException {
		return txm.getTransaction();
	}

	public void resume(Transaction transaction)
			throws InvalidTransactionException, IllegalStateException,
			SystemException {
		txm.resume(transaction);
	}

	public void rollback() throws IllegalStateException, SecurityException,
			SystemException {
	  Transaction tx = txm.getTransaction();
		try {
			txm.rollback();
		} finally {
			EntityManager em =  EntityManagerImp.emMap.get(tx);
			if(em != null ){
				EntityManagerImp.log.debug("rollback caused close");
				EntityManagerImp.closeByTxSyn(tx);
			}
		}
	}

	public void setRollbackOnly() throws IllegalStateException, SystemException {
		txm.setRollbackOnly();

	}

	public void setTransactionTimeout(int i) throws SystemException {
		txm.setTransactionTimeout(i);

	}

	public Transaction suspend() throws SystemException {
		return txm.suspend();
	}
	
	/**
	 * Deletes f and everything under it, but only writable files. A directory that still holds
	 * something stays, because File.delete returns false rather than throwing. A missing f does
	 * nothing.
	 */
	private void deleteTxLogDir(File f){
		  
	  if(!f.exists())
	  {
	    return;
	  }
	  
	  if(f.isDirectory())
	  {
	    for(File file : f.listFiles())
	    {
	      if(file.isDirectory())
	      {
	        deleteTxLogDir(file);
	      }
	      
	      if(file.isFile()&&file.canWrite())
	      {
	        file.delete();
	      }
	    }
	    f.delete();
	  }
	  
	  if(f.isFile()&&f.canWrite())
	  {
	    f.delete();
	  }
	}
	
	protected void activate(ComponentContext context)throws  NamingException, SystemException {
	  
	  // Atomikos reads these JVM-wide properties in UserTransactionManager.init, so all of them
	  // must be set before that call.
	  System.setProperty("com.atomikos.icatch.no_file","true"); //关闭atomikos文件日志  
	  System.setProperty("com.atomikos.icatch.service", "com.atomikos.icatch.standalone.UserTransactionServiceFactory");    
	  System.setProperty("com.atomikos.icatch.console_file_name", "tm.out");    
	  System.setProperty("com.atomikos.icatch.console_file_limit", "-1");    
	  System.setProperty("com.atomikos.icatch.max_actives", "-1");    
	  
	  File pwd = new File(".");
	  File txlogDir = null;
	  
	  try {
      // When the working directory is the parent of the configuration root, the log directory is
      // resolved through confAdmin as ../txLogDir. Otherwise it is txLogDir under the working
      // directory.
      if(pwd.getCanonicalPath().equals(new File(confAdmin.getFullPathRelatedToConfRoot("..")).getCanonicalPath()))
      {
        txlogDir = new File(confAdmin.getFullPathRelatedToConfRoot("../txLogDir"));
      }
      else{
        txlogDir=new File("txLogDir");
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
	  
	  // Logs from an earlier run are removed, and mkdir then recreates the directory empty.
	  if(txlogDir.exists()){
	    deleteTxLogDir(txlogDir);
	  }
	  
	  txlogDir.mkdir();
	  
	  System.setProperty("com.atomikos.icatch.output_dir", txlogDir.getAbsolutePath());
	  System.setProperty("com.atomikos.icatch.log_base_dir", txlogDir.getAbsolutePath());
	  System.setProperty("com.atomikos.icatch.log_base_name", "tm.log");
	  System.setProperty("com.atomikos.icatch.tm_unique_name", "tm");	  
	  System.setProperty("com.atomikos.icatch.serial_jta_transactions","true");
	  System.setProperty("com.atomikos.icatch.console_log_level", "ERROR");
	  // Converts seconds to milliseconds using the defaultTimeout in force at activation, e.g. 300
	  // becomes "300000". Later setDefaultTimeout calls leave it unchanged.
	  System.setProperty("com.atomikos.icatch.max_timeout", defaultTimeout*1000L +"");
	  
	  UserTransactionManager utxm= new UserTransactionManager();
	  utxm.init();
	  utxm.setForceShutdown(false);
	  this.txm=utxm;
	  
	  
	  

	  // The raw Atomikos manager is bound, not this wrapper, so lookups of "TMFactory" skip the
	  // closing done in commit and rollback.
	  jndictx.rebind("TMFactory", txm);
	  
	  
	  
	  // Assigned last, once the manager is ready, so TopLink's controller gets this wrapper and
	  // its commits close entity managers too.
	  ESTransactionController.transactionManager = this;
	}

  public int getDefaultTimeout() {
    return defaultTimeout;
  }

  public void setDefaultTimeout(int defaultTimeout) {
    this.defaultTimeout = defaultTimeout;
  }
}
