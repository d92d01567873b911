/*
 * Declares the read-only build facts that a module's BuildInfo class reports; BuildInfoFinder
 * loads that class by reflection and casts its result to this type.
 */
package com.htc.cs.env;

/**
 * Build information of a module, as each module's generated BuildInfo class provides it.
 */
public interface IBuildInfo {

    String getGitBranch();

    String getGitCommit();

    String getModuleName();

    String getModuleStatus();

    String getModuleRevision();

    String getBuildDate();

    String getBuildNumber();

    String getComment();
}
