/*
 * Unchecked exception whose four constructors pass straight to SuperRuntimeException;
 * EntityTransferServiceImpl wraps every failure of its transfer methods in it.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.common.SuperRuntimeException;

/**
 * Runtime exception thrown when transferring entities fails.
 */
public class EntityTransferException extends SuperRuntimeException {

    public EntityTransferException() {
        super();
    }

    public EntityTransferException(String message) {
        super(message);
    }

    public EntityTransferException(Throwable wrapped) {
        super(wrapped);
    }

    public EntityTransferException(String message, Throwable cause) {
        super(message, cause);
    }

}
