/*
 * Checks how ViewNode.getChild finds children by full name.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ViewTreeTest {

    @Test
    void getChildFindsAbbreviatedNodesByFullNameAndRenamedLeavesByLabel() {
        ViewNode root = new ViewNode("Servers", "Servers");
        // The first argument is an abbreviated label and the second the full name. The lookup
        // below succeeds with the full name.
        ViewNode host = new ViewNode("a-very-long-hostn...", "a-very-long-hostname.example.com");
        root.add(host);
        ViewNode version = new ViewNode("1.0.2", "1.0.2", true, true);
        host.add(version);
        // Setting a description on the leaf does not stop it being found by "1.0.2".
        version.setDescription("Version: 1.0.2 - Deployed by admin");

        assertSame(host, root.getChild("a-very-long-hostname.example.com"));
        assertSame(version, host.getChild("1.0.2"));
        // getChild looks only at direct children.
        assertNull(root.getChild("1.0.2"));
    }
}
