/*
 * Unmarshals a job plan from the XML below and checks the parts built from it: step actions chosen
 * by element name, job target names split into parts, links between jobs, steps and pipelines, and
 * rollback and failure pipelines. It then checks that writing the plan and reading it back gives
 * the same XML again, and that Pipeline.clear resets what a run records on a job.
 */
package com.jalvilia.rapiddeploy.domain.jobplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import jakarta.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

class JobPlanDataTest {

    /**
     * Every step uses a different action element, so each action type is unmarshalled once. The
     * first step's orchestration job holds a promotion job, so the tests can follow the link
     * between those two jobs.
     */
    private static final String XML = "<jobPlanData><executionPolicy>Batch</executionPolicy><pipelines>"
            + "<pipeline><retryEnabled>true</retryEnabled><steps>"
            + "<step><manualAction><manualTimeout>5</manualTimeout><continueOnTimeout>true</continueOnTimeout></manualAction>"
            + "<jobs><orchestrationJob><projectName>shop</projectName><version>LATEST VERSION</version>"
            + "<failurePipelineName>onError</failurePipelineName>"
            + "<promotionJob><projectName>shop</projectName><version>1.0</version></promotionJob><targetName>web01.prod.shop</targetName></orchestrationJob></jobs></step>"
            + "<step><restCallAction><restServiceUrl>http://127.0.0.1/health</restServiceUrl><expectedResponse>UP</expectedResponse>"
            + "<pollingIntervalMode>minutes</pollingIntervalMode></restCallAction></step>"
            + "<step><commandRunAction><serverName>web01</serverName><commandAndArgs>ls</commandAndArgs></commandRunAction></step>"
            + "<step><jobPlanExecAction><jobPlanName>other</jobPlanName><jobPlanId>7</jobPlanId></jobPlanExecAction></step>"
            + "<step><taskAction><task name=\"Echo\" class=\"com.example.EchoTask\"><parameter name=\"text\">hi</parameter></task>"
            + "</taskAction></step>"
            + "</steps><rollbackPipeline><steps><step><jobs><promotionJob><projectName>shop</projectName>"
            + "<version>ROLLBACK</version></promotionJob></jobs></step></steps></rollbackPipeline></pipeline>"
            + "<pipeline><failureName>onError</failureName><steps><step><approvalAction><securityGroupName>ops</securityGroupName>"
            + "</approvalAction></step></steps></pipeline>"
            + "</pipelines></jobPlanData>";

    @Test
    void jobPlanDataRoundTripsWithItsStepActions() throws Exception {
        JAXBContext context = JAXBContext.newInstance(JobPlanData.class);
        JobPlanData data = (JobPlanData) context.createUnmarshaller().unmarshal(new StringReader(XML));

        Pipeline pipeline = data.getPipelines().get(0);
        List<PipelineStep> steps = pipeline.getSteps();
        assertInstanceOf(ManualStepAction.class, steps.get(0).getAction());
        assertEquals("minutes", ((RestCallStepAction) steps.get(1).getAction()).getPollingIntervalMode());
        // A command-run action is read through its server-action base type, which holds the server
        // name.
        assertEquals("web01", ((AbstractServerStepAction) steps.get(2).getAction()).getServerName());
        assertEquals(7, ((JobPlanExecStepAction) steps.get(3).getAction()).getJobPlanId());
        assertEquals("com.example.EchoTask", ((TaskStepAction) steps.get(4).getAction()).getTask().getClazz());

        OrchestrationJob job = (OrchestrationJob) steps.get(0).getAllJobs().get(0);
        // The target name "web01.prod.shop" gives server, environment and application, in that
        // order.
        assertEquals("web01", job.getServerName());
        assertEquals("prod", job.getEnvironmentName());
        assertEquals("shop", job.getApplicationName());
        // After unmarshalling, each job knows its step and each step knows its pipeline.
        assertSame(pipeline, job.getStep().getPipeline());
        // getAllJobs also lists the nested promotion job, right after the job that holds it, and
        // that job is set as its previous job.
        AbstractJob next = steps.get(0).getAllJobs().get(1);
        assertInstanceOf(PromotionJob.class, next);
        assertSame(job, next.getPreviousJob());
        assertSame(steps.get(0), next.getStep());
        assertTrue(pipeline.getRollbackPipeline().isRollback());
        // Jobs in the rollback pipeline point back to the rollback pipeline, not to the pipeline
        // that holds it.
        assertSame(pipeline.getRollbackPipeline(), pipeline.getRollbackPipeline().getSteps().get(0).getAllJobs().get(0).getStep().getPipeline());
        // The second pipeline, which has a failureName, counts as a failure pipeline. The first
        // pipeline points to it through failurePipelineName.
        assertTrue(data.getPipelines().get(1).isFailure());

        String written = marshal(context, data);
        // The written XML rebuilds the dotted target name from its parts.
        assertTrue(written.contains(">shop<") && written.contains(">web01.prod."), written);
        // Writing, reading and writing again gives identical text, so the XML mapping keeps
        // everything it writes.
        assertEquals(written, marshal(context, context.createUnmarshaller().unmarshal(new StringReader(written))));

        // A rerun forgets the job ids of the previous run.
        job.getJobIds().add(42);
        job.setFailurePipelineId(43);
        pipeline.clear();
        // clear on the pipeline reaches the jobs inside its steps and empties both run results.
        assertTrue(job.getJobIds().isEmpty() && job.getFailurePipelineId() == null);
    }

    private static String marshal(JAXBContext context, Object object) throws Exception {
        StringWriter writer = new StringWriter();
        context.createMarshaller().marshal(object, writer);
        return writer.toString();
    }
}
