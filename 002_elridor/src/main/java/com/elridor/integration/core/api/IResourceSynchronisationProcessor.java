/*
 * Processes a list of resource nodes, steered by a map of named options, and reports one overall
 * outcome with feedback text.
 */
package com.elridor.integration.core.api;

import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.util.List;
import java.util.Map;

public interface IResourceSynchronisationProcessor {
    IResourceSynchronisationResult processResources(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext,
            List<IResourceNode> resourceNodes, Map<String, Object> keyedOptions);
}
