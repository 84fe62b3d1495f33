/*
 * Carries a failure across the remote layer together with its Response.ExceptionType
 * classification.
 */
package com.garvanix.common.remote;

import com.garvanix.common.SuperException;

public class RemoteExceptionWrapper extends SuperException{
    Throwable target;
    Response.ExceptionType type;

    public RemoteExceptionWrapper() {

    }

    /**
     * Passes target to the superclass constructor and also keeps its own reference to it. The
     * no-arg constructor leaves both target and type null.
     */
    public RemoteExceptionWrapper(Throwable target, Response.ExceptionType type) {
        super(target);
        this.target =target;
        this.type = type;
    }

    public Response.ExceptionType getType() {
        return type;
    }

    public void setType(Response.ExceptionType type) {
        this.type = type;
    }
}
