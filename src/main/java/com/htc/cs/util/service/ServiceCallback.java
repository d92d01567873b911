/*
 * Callback that receives the completed ServiceFuture, whose Bundle result it can read.
 */
package com.htc.cs.util.service;

/**
 * Called when a service task's future has completed.
 */
public interface ServiceCallback {

    void run(ServiceFuture future);
}
