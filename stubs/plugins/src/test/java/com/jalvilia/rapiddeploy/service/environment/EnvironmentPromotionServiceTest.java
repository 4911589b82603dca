package com.jalvilia.rapiddeploy.service.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.fixture.FixtureProjects;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class EnvironmentPromotionServiceTest {

    @Test
    void createsAndUpdatesDictionaryVariablesOfATarget() throws Exception {
        File root = FixtureProjects.store("EPS-project", "EPS-srv.web.app", "hi", new File(PropertyCache.getHome(), "EPS.txt"), "1.0");
        LocalTargets.store("EPS-srv");
        LocalTargets.createInstallation("EPS-srv", "web");
        EnvironmentPromotionService promotion = ServerContext.get().getBean(EnvironmentPromotionService.class);

        List<Message> msgs = promotion.createOrUpdateDataDictionaryVariable("EPS-project", "EPS-srv", "web", "app",
                "@@GREETING@@", "bonjour", false);
        assertFalse(Message.hasAnyError(msgs));
        msgs = promotion.createOrUpdateDataDictionaryVariableNoSCM("EPS-project", "EPS-srv", "web", "app",
                "@@PORT@@", "8080", false);
        assertFalse(Message.hasAnyError(msgs));

        DataDictionary dictionary = DataDictionary.load(root.getAbsolutePath());
        assertEquals("bonjour", dictionary.getEntry("@@GREETING@@").getValue("EPS-srv.web.app"));
        assertEquals("8080", dictionary.getEntry("@@PORT@@").getValue("EPS-srv.web.app"));
    }
}
