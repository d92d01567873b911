/*
 * Application subclass run at process start: it logs the app version, process id and debug flags,
 * then, when the environment config reports debugging off, installs a default handler that logs
 * any uncaught exception and ends the process.
 */
package com.htc.cs.dm;

import android.app.Application;
import android.os.Process;

import com.htc.cs.env.AppEnv;
import com.htc.cs.env.BuildEnv;
import com.htc.cs.env.config.EnvConfigModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMApplication extends Application
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DMApplication.class);

    @Override
    public void onCreate()
    {
        LOGGER.info("!!! Hello, this is: [{}] pid={} dbg={} s={}", AppEnv.get(this).getAppVersion(), Process.myPid(), EnvConfigModel.get(getApplicationContext()).isDebugEnabled(), BuildEnv.SECURITY_DEBUG_BUILD);
        super.onCreate();

        // Since app-wide init is done here, set uncaught exception handler here too
        if (!EnvConfigModel.get(getApplicationContext()).isDebugEnabled())
        {
            // With debugging enabled no handler is set here, so the platform's default one stays
            // in effect.
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
        }
    }

    
    private class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        public void uncaughtException(Thread thread, Throwable ex)
        {
            LOGGER.error("Uncaught application exception", ex);
            // The process is killed by pid first; System.exit(10) follows as a second way out with
            // a nonzero status.
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
