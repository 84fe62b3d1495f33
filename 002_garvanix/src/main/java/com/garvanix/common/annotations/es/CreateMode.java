package com.garvanix.common.annotations.es;

/**
 * Chosen per reference through ESRef.createMode, which defaults to PASSIVE.
 */
public enum CreateMode {
    INITIATIVE,    // to create a proxy and initialize on host object create
    PASSIVE       // delay create the real reference
}
