/*
 * Builds a server, environment and application tree from the target names in a project's data
 * dictionary. Each target is split into three parts. Servers with the same identifier are merged
 * into one node, and environments and applications are added beneath it. An optional filter limits
 * which targets are read.
 */
package com.jalvilia.rapiddeploy.service.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NodeFileReader {

    private final static Log log = LogFactory.getLog(NodeFileReader.class);

    /**
     * Reads every target, because a null filter skips the filter check; the list follows the
     * sorted identifier order of the TreeMap.
     */
    public static List<SelectableNode> listNodes(Project project) {
        log.debug("Getting nodes from dictionary file");
        Map<String, SelectableNode> nodes = createNodesFromDictionaryFile(project, null);
        return new ArrayList<SelectableNode>(nodes.values());
    }

    /**
     * Only targets whose exact name is in targetsFilter are read; an empty filter gives an empty
     * list.
     */
    public static List<SelectableNode> listNodes(Project project, List<String> targetsFilter) {
        log.debug("Getting nodes from dictionary file");
        Map<String, SelectableNode> nodes = createNodesFromDictionaryFile(project, targetsFilter);
        return new ArrayList<SelectableNode>(nodes.values());
    }

    private static Map<String, SelectableNode> createNodesFromDictionaryFile(Project project, List<String> targetsFilter) {
        // TreeMap keyed by server identifier, so the result is ordered by identifier and repeated
        // hosts map to one Server.
        Map<String, SelectableNode> nodes = new TreeMap<String, SelectableNode>();
        DataDictionary dictionary = ProjectFilesHelper.getDictionaryQuietly(project);
        for (String target : dictionary.getTargets()) {
            if (targetsFilter != null && !targetsFilter.contains(target)) {
                continue;
            }

            // Parts 0, 1 and 2 are used as host, environment and application, so each target must
            // give at least three parts.
            List<String> fileComponents = parseNodes(target);
            Server node = new Server(fileComponents.get(0));
            if (!nodes.containsKey(node.getIdentifier())) {
                log.debug("Got node: " + node.getSelectableNodeName());
                nodes.put(node.getIdentifier(), node);
            }

            // Re-reads from the map so that, for a host seen before, children are added to the
            // stored Server and not to the new one.
            node = (Server) nodes.get(node.getIdentifier());
            Environment cell = node.addChild(new Environment(fileComponents.get(1), node));
            cell.addChild(new DeploymentComponent(fileComponents.get(2), cell));

            // Logs the whole subtree of this server after each target, so earlier children are
            // logged again.
            if (CollectionUtils.isNotEmpty(node.getChildren())){
	            for (SelectableNode env : node.getChildren()) {
	                log.debug("Got env: " + env.getSelectableNodeName());
	                if (CollectionUtils.isNotEmpty(env.getChildren())){
		                for (SelectableNode app : env.getChildren()) {
		                    log.debug("Got app: " + app.getSelectableNodeName());
		                }
	                }
	            }
        	} 
        }
        return nodes;
    }

    /**
     * Parses a target name
     * @param value looks like host.environment.application
     * @return list of 3 items (host, environment and application)
     */
    public static List<String> parseNodes(String value) {
    	return StringUtils.splitOnNumberOfDelimiters(value, "\\.", ".", 1, 1);
    }
}
