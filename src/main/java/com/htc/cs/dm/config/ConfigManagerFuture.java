/*
 * Pending result of a config manager request, read as a Bundle with or without a timeout; request
 * failures surface as DMException.
 */
package com.htc.cs.dm.config;

import android.os.Bundle;

import com.htc.cs.util.service.ServiceFuture;

import java.util.concurrent.TimeUnit;

/**
 * The future result of a {@link ConfigManager} request.
 */
public interface ConfigManagerFuture extends ServiceFuture
{
	Bundle getResult() throws DMException;

	Bundle getResult(Long timeout, TimeUnit unit) throws DMException;
}
