/*
 * Wraps a UserTransaction so that nested begin/commit pairs on one thread share a single real
 * transaction. A counter tracks the nesting depth; only the outermost begin starts the
 * transaction, and only the call that brings the count back to zero commits or rolls back. A
 * rollback or setRollbackOnly at any depth marks the whole transaction, so the final commit rolls
 * back instead. Every method throws when called from a thread other than the one that built the
 * object.
 */
package com.garvanix.common.ejb.impl;

import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class SmartTransaction {
    UserTransaction utx;
    /**
     * Nesting depth; zero means no real transaction is open.
     */
    AtomicInteger bc = new AtomicInteger(0);

    public SmartTransaction(UserTransaction utx) {
        this.utx = utx;
        try {
            // A failure to set the timeout is only printed.
            utx.setTransactionTimeout(3600);//1 hour;
        } catch (SystemException e) {
            e.printStackTrace();
        }
        initThread = Thread.currentThread();
    }

    Thread initThread;

    void checkThread() {
        if (initThread != Thread.currentThread()) {
            throw new RuntimeException("UserTransaction can not be used across threads");
        }
    }

    public void begin() throws NotSupportedException, SystemException {
        checkThread();
        // Only the first begin reaches the real transaction, and the flags are reset only then. If
        // that begin fails, the count is restored so that a later begin tries again.
        if (bc.getAndIncrement() == 0) {
            try {
                utx.begin();
            } catch (Throwable e) {
                bc.decrementAndGet();
                throw e;
            }
           
            commited = false;
            wantRoolback = false;
            rollbacked = false;
        }
    }

    boolean wantRoolback = false;
    boolean commited = false;
    boolean rollbacked = false;

    public boolean commit() throws HeuristicMixedException, HeuristicRollbackException, IllegalStateException, RollbackException, SecurityException, SystemException {
        checkThread();
        // Inner commits only decrement and return false: after begin, begin, the first commit
        // returns false and the second one acts on the real transaction and returns true.
        if (bc.decrementAndGet() == 0) {
            if (wantRoolback) {
                utx.rollback();
                rollbacked = true;
            } else {
                utx.commit();
                commited = true;
            }
            return true;
        }
        return false;
    }

    public int getStatus() throws SystemException {
        checkThread();
        return utx.getStatus();
    }

    /**
     * An inner rollback returns false but leaves wantRoolback set, so the outermost commit rolls
     * back.
     */
    public boolean rollback() throws IllegalStateException, SecurityException, SystemException {
        checkThread();
        wantRoolback = true;
        if (bc.decrementAndGet() == 0) {
            utx.rollback();
            rollbacked = true;
            return true;
        }
        return false;
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        checkThread();
        wantRoolback = true;
    }


    public void setTransactionTimeout(int timeout) throws SystemException {
        checkThread();
        utx.setTransactionTimeout(timeout);
    }
}
