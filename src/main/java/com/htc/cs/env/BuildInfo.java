/*
 * Keeps eight build-time strings set once in the constructor and returns them unchanged through
 * the interface getters, while toString joins seven of them into one line.
 */
package com.htc.cs.env;

/**
 * Base of the modules' BuildInfo classes: holds the values each module fixes at build time.
 */
public class BuildInfo implements IBuildInfo {

    private final String gitBranch;
    private final String gitCommit;
    private final String moduleName;
    private final String moduleStatus;
    private final String moduleRevision;
    private final String buildDate;
    private final String buildNumber;
    private final String comment;

    /**
     * Protected, so values come only through a subclass or same-package code; each argument is
     * stored as passed without checks, so a null stays null in its getter and prints as "null" in
     * toString.
     */
    protected BuildInfo(String gitBranch, String gitCommit, String moduleName, String moduleStatus,
            String moduleRevision, String buildDate, String buildNumber, String comment) {
        this.gitBranch = gitBranch;
        this.gitCommit = gitCommit;
        this.moduleName = moduleName;
        this.moduleStatus = moduleStatus;
        this.moduleRevision = moduleRevision;
        this.buildDate = buildDate;
        this.buildNumber = buildNumber;
        this.comment = comment;
    }

    @Override
    public String getGitBranch() {
        return gitBranch;
    }

    @Override
    public String getGitCommit() {
        return gitCommit;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public String getModuleStatus() {
        return moduleStatus;
    }

    @Override
    public String getModuleRevision() {
        return moduleRevision;
    }

    @Override
    public String getBuildDate() {
        return buildDate;
    }

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public String toString() {
        // getClass() yields the runtime subclass name, and the comment field is left out; name
        // "core", revision "1.2", build "34" and status "release" give module=core/1.2.34
        // (release).
        return String.format("<%s: module=%s/%s.%s (%s) branch=%s commit=%s date=%s>", getClass().getName(),
                moduleName, moduleRevision, buildNumber, moduleStatus, gitBranch, gitCommit, buildDate);
    }
}
