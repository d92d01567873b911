/*
 * Future for one test-manager call whose result is a Bundle; failures reported by the service
 * surface as TestApiException.
 */
package com.htc.cs.dm.test;

import android.os.Bundle;

import com.htc.cs.util.service.ServiceFuture;

import java.util.concurrent.TimeUnit;

/**
 * TestManagerFuture
 */
public interface TestManagerFuture extends ServiceFuture
{
    Bundle getResult() throws TestApiException;

    Bundle getResult(Long timeout, TimeUnit unit) throws TestApiException;
}
