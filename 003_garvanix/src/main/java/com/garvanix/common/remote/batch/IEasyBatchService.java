package com.garvanix.common.remote.batch;

/**
 * The service running several remote calls in one request; it may be called over xhttp too.
 */
public interface IEasyBatchService {
}
