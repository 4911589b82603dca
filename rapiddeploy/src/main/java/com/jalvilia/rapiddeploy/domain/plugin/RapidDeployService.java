package com.jalvilia.rapiddeploy.domain.plugin;

/**
 * Marks the RapidDeploy services.
 */
public interface RapidDeployService {
}
