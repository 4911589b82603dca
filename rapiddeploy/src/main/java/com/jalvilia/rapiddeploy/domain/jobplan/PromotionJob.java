package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * A job that promotes a project's package version.
 */
public class PromotionJob extends AbstractJob {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        // E.g. "Promote shop (1.2)"; no target, unlike a deployment job.
        return "Promote " + getProjectName() + " (" + getVersion() + ")";
    }
}
