/*
 * Checks the Server, Environment, DeploymentComponent tree and its dotted identifiers.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class TargetTreeTest {

    @Test
    void targetsBuildOneTreePerServer() {
        Server server = new Server("srv1");
        Environment env = server.addChild(new Environment("prod", server));
        env.addChild(new DeploymentComponent("app1", env));
        // Adding an environment whose name already exists returns the existing node, so app2 is
        // added next to app1.
        Environment again = server.addChild(new Environment("prod", server));
        DeploymentComponent app2 = again.addChild(new DeploymentComponent("app2", again));

        assertSame(env, again);
        assertEquals(1, server.getChildren().size());
        assertEquals(2, env.getChildren().size());
        // An identifier is server, environment and component joined by dots. The parse helpers
        // take the first and second parts, from full identifiers and from two-part ones alike.
        assertEquals("srv1.prod.app2", app2.getIdentifier());
        assertEquals("srv1", Server.parseDisplayName(app2.getIdentifier()));
        assertEquals("prod", Environment.parseName(app2.getIdentifier()));
        assertEquals("prod", Environment.parseName("srv1.prod"));
    }
}
