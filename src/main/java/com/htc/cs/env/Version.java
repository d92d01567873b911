/*
 * Looks up the library's build information once per process and reuses it for a startup log line
 * and a user-agent string, both in the same name/revision.build (status) shape.
 */
package com.htc.cs.env;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version {

  private static final Logger LOGGER = LoggerFactory.getLogger(Version.class);

  private static Version sInstance = null;
  
  private IBuildInfo      csLibBuildInfo; 
  
  private Version(Context context) {
    csLibBuildInfo = BuildInfoFinder.getBuildInfo(context, BuildEnv.LIBRARY_PACKAGE_NAME);
  }

  public static Version get(Context context) {
    if(context == null) {
      throw new IllegalArgumentException("context is null");
    }
    synchronized(Version.class) {
      if (sInstance == null) {
        // The application context is used for the lookup, and the greeting below is logged only
        // when the instance is first created.
        sInstance = new Version(context.getApplicationContext());
        LOGGER.debug("Created new instance: {}", sInstance);
        IBuildInfo buildInfo = sInstance.getBuildInfo();
        LOGGER.info("Hello, this is: {}/{}.{} ({})",
            buildInfo.getModuleName(),
            buildInfo.getModuleRevision(),
            buildInfo.getBuildNumber(),
            buildInfo.getModuleStatus());
      }
      return sInstance;
    }    
  }

  public IBuildInfo getBuildInfo() {
    return csLibBuildInfo;
  }
  
  /**
   * For example, name X, revision 2, build 15 and status beta give "X/2.15 (beta)".
   */
  public String getUserAgentString() {
    return String.format("%s/%s.%s (%s)",
        csLibBuildInfo.getModuleName(),
        csLibBuildInfo.getModuleRevision(),
        csLibBuildInfo.getBuildNumber(),
        csLibBuildInfo.getModuleStatus());
  }
  
}
