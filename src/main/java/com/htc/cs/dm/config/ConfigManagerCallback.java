package com.htc.cs.dm.config;

import com.htc.cs.util.service.ServiceCallback;
import com.htc.cs.util.service.ServiceFuture;

/**
 * A {@link ConfigManager} callback used for handling the results of {@link ConfigManagerFuture}.
 *
 */
public abstract class ConfigManagerCallback implements ServiceCallback
{
	/**
	 * Subclasses implement this typed overload only. The generic overload below is final and just
	 * forwards to it.
	 */
	public abstract void run(ConfigManagerFuture future);

	@Override
	public final void run(ServiceFuture future)
	{
		// The cast throws ClassCastException if the future is any ServiceFuture other than a
		// ConfigManagerFuture.
		run((ConfigManagerFuture) future);
	}
}
