package com.jalvilia.rapiddeploy.domain.orchestration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import jakarta.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

class BatchDefinitionTest {

    private static final String XML = "<batchDefinition>"
            + "<parameters><enableEmail>Y</enableEmail><log4j category=\"rd\">./deploy.log</log4j></parameters>"
            + "<email><recipient>ops@example.com</recipient><subject>Deployed</subject></email>"
            + "<tasks>"
            + "<task name=\"Copy\" class=\"com.example.CopyTask\" category=\"File\" active=\"true\">"
            + "<parameter name=\"source\">a.txt</parameter><parameter name=\"secret\" hidden=\"true\">x</parameter>"
            + "<entry name=\"VAR\" type=\"VARIABLE\">{{VAR}}</entry>"
            + "<target name=\"srv.env.app\"><task name=\"Sub\" class=\"com.example.SubTask\"/></target>"
            + "</task>"
            + "<task name=\"If\" class=\"com.example.IfTask\"><condition name=\"true\">"
            + "<task name=\"Then\" class=\"com.example.ThenTask\"/></condition></task>"
            + "</tasks>"
            + "<failureBranches><failureBranch name=\"onError\"><task name=\"Alert\" class=\"com.example.AlertTask\"/>"
            + "</failureBranch></failureBranches>"
            + "</batchDefinition>";

    @Test
    void orchestrationFileRoundTrips() throws Exception {
        BatchDefinition definition = BatchDefinition.newInstance(XML);
        MvTask copy = definition.getMvTasks().getTask().get(0);
        assertEquals("com.example.CopyTask", copy.getClazz());
        assertEquals("a.txt", copy.getParameter().get(0).getValue());
        assertEquals(Boolean.TRUE, copy.getParameter().get(1).getHidden());
        assertEquals("com.example.SubTask", copy.getTarget().get(0).getTask().get(0).getClazz());
        assertEquals("ThenTask", definition.getMvTasks().getTask().get(1).getCondition().get(0).getTask().get(0).getName() + "Task");
        assertEquals("onError", definition.getMvFailureBranches().get(0).getName());
        assertEquals("Y", definition.getMvParameters().getEnableEmail());

        String written = generate(definition);
        assertTrue(written.contains("<log4j category=\"rd\">./deploy.log</log4j>"), written);
        assertEquals(written, generate(BatchDefinition.newInstance(written)));

        // The written file is read back as the plain orchestration model, as deployments do.
        MvBatchDefinition plain = (MvBatchDefinition) JAXBContext.newInstance(MvBatchDefinition.class)
                .createUnmarshaller().unmarshal(new StringReader(written));
        assertEquals(2, plain.getMvTasks().getTask().size());
    }

    private static String generate(BatchDefinition definition) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        definition.generateXml(os);
        return os.toString(StandardCharsets.UTF_8);
    }
}
