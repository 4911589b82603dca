/*
 * Drives JobPlanService, and the job operations of JobService, through whole pipeline runs. Plans
 * are created, renamed, copied, exported, imported, restored and found through the signed-in
 * user's groups. Steps of each kind are run to their final status: manual, approval, variable
 * check, nested job plan and REST call. Each test builds plan XML from step fragments, starts it
 * with the PlanRuns helpers and waits on the job id. It then checks the status, the job log text,
 * or the exact detail of the first message the service returned.
 */
package com.jalvilia.rapiddeploy.service.jobplan;

import static com.jalvilia.rapiddeploy.domain.job.JobStatus.COMPLETED;
import static com.jalvilia.rapiddeploy.domain.job.JobStatus.FAILED;
import static com.jalvilia.rapiddeploy.domain.job.JobStatus.REJECTED;
import static com.jalvilia.rapiddeploy.domain.job.JobStatus.REQUESTED_EXECUTING;
import static com.jalvilia.rapiddeploy.domain.job.JobStatus.STEP_HALTED;
import static com.jalvilia.rapiddeploy.domain.job.JobStatus.TIMED_OUT;
import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.*;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.createGroup;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.createUser;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecutionPolicy;
import com.jalvilia.rapiddeploy.domain.jobplan.xml.XmlJobPlan;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class JobPlanServiceTest {

    private final JobPlanService jobPlanService = plans();
    private final JobService jobService = jobs();

    @Test
    void createsUpdatesCopiesAndDeletesAPlanWithAUniqueName() {
        Integer id = create("jpsPlan", planData("<step><manualAction/></step>"));
        JobPlan changed = plan("jpsRenamed");
        changed.setId(id);
        // The update both renames the plan and appends a second step, so the stored first pipeline
        // then has two steps.
        ok(jobPlanService.updatePlan(changed, planData("<step><manualAction/></step>" + QUICK_STEP)));
        JobPlan updated = jobPlanService.loadPlanById(id);
        assertEquals("jpsRenamed", updated.getName());
        assertEquals(2, jobPlanService.fetchJobPlanData(updated, false).getPipelines().get(0).getSteps().size());

        JobPlan copy = plan("jpsCopy");
        copy.setId(id);
        // createPlan is handed the source plan's id and data under the name jpsCopy. The plan
        // found under that name holds the same plan data as the source.
        ok(jobPlanService.createPlan(copy, jobPlanService.fetchJobPlanData(updated, false)));
        assertEquals(updated.getPlanData(), jobPlanService.findMyPlanByName("jpsCopy").getPlanData());
        // A second jpsCopy is refused as already existing, and a blank name is an error. Renaming
        // the first plan to the taken name jpsCopy is refused too.
        assertTrue(jobPlanService.createPlan(plan("jpsCopy"), planData("")).get(0).getDetail().contains("already exists"));
        assertTrue(Message.hasAnyError(jobPlanService.createPlan(plan(" "), planData(""))));
        changed.setName("jpsCopy");
        assertTrue(Message.hasAnyError(jobPlanService.updatePlan(changed, planData(""))));

        ok(jobPlanService.deletePlan(updated));
        assertNull(jobPlanService.findMyPlanByName("jpsRenamed"));
    }

    @Test
    void aManualStepHaltsThePipelineUntilResumedOrSkipped() throws Exception {
        // Two identical halted runs: one is resumed, which carries out the manual step, and the
        // other is skipped. Both end COMPLETED, and their logs tell them apart.
        Integer resumed = run("jpsResumed", "<step><manualAction/></step>");
        Integer skipped = run("jpsSkipped", "<step><manualAction/></step>");
        assertEquals(STEP_HALTED, waitFor(resumed, STEP_HALTED));
        assertEquals(STEP_HALTED, waitFor(skipped, STEP_HALTED));
        ok(jobService.resumeJob(resumed));
        ok(jobService.skipJob(skipped));
        assertEquals(COMPLETED, finished(resumed));
        assertEquals(COMPLETED, finished(skipped));
        assertTrue(log(resumed).contains("Resuming Manual Execution Step"));
        assertTrue(log(skipped).contains("has been SKIPPED"));
    }

    @Test
    void anApprovalStepGoesOnWhenApprovedAndFailsWhenRejected() throws Exception {
        // The approval step names a request and the Administrators group, and the job waits in
        // REQUESTED_EXECUTING until it is decided.
        String step = "<step><approvalAction><requestName>go</requestName><securityGroupName>Administrators</securityGroupName></approvalAction></step>";
        Integer approved = run("jpsApproved", step);
        Integer rejected = run("jpsRejected", step);
        assertEquals(REQUESTED_EXECUTING, waitFor(approved, REQUESTED_EXECUTING));
        assertEquals(REQUESTED_EXECUTING, waitFor(rejected, REQUESTED_EXECUTING));
        ok(jobService.approveJob(approved, "mvadmin", "fine"));
        ok(jobService.rejectJob(rejected, "mvadmin", "no"));
        assertEquals(COMPLETED, finished(approved));
        // Approval lets the pipeline complete, while rejection ends the job REJECTED. The stored
        // approval records each decision, and a rejected job cannot be approved later.
        assertEquals(REJECTED, finished(rejected));
        ApprovalService approvalService = bean(ApprovalService.class);
        assertTrue(approvalService.loadApproval(jobService.loadRequest(approved)).isApproved());
        assertTrue(approvalService.loadApproval(jobService.loadRequest(rejected)).isRejected());
        assertEquals("ERROR, Rejected job CANNOT be approved.", jobService.approveJob(rejected, "mvadmin", "after all").get(0).getDetail());
    }

    @Test
    void aFailedVariableCheckRunsTheFailurePipeline() throws Exception {
        // The first pipeline's step names failurePipelineName onError, which matches the second
        // pipeline's failureName. When the variable check fails, that second pipeline runs.
        Integer jobId = run("jpsVariable", data("<pipeline><steps><step><failurePipelineName>onError</failurePipelineName>"
                + "<variableCheckAction><variableName>X</variableName><successValue>ok</successValue></variableCheckAction></step></steps></pipeline>"
                + "<pipeline><failureName>onError</failureName><steps>" + QUICK_STEP + "</steps></pipeline>"));
        assertEquals(FAILED, finished(jobId));
        assertTrue(log(jobId).contains("Success value [ok] DOES NOT match"));
        List<Message> msgs = new ArrayList<>();
        // Unlike the pipeline in the retry test, this one has no retryEnabled element, so retry
        // from the last execution point is refused with a message.
        assertFalse(jobPlanService.isJobRetriable(msgs, jobService.loadRequest(jobId), true));
        assertEquals("The pipeline Job is not allowed to be retried from last execution point.", msgs.get(0).getDetail());
        // The failure pipeline runs as the failed job's single child, and that child completes on
        // its own.
        List<JobRequest> failures = new ArrayList<>(jobService.retrieveJobsByParent(jobId));
        assertEquals(1, failures.size());
        assertEquals(COMPLETED, finished(failures.get(0).getId()));
    }

    @Test
    void aJobPlanStepWaitsForTheOtherPlanOrFailsWhenThereIsNone() throws Exception {
        Integer innerId = create("jpsInner", planData(QUICK_STEP));
        // The outer step names the inner plan and gives its id, and it completes only after the
        // inner plan reports DONE. The missing case gives neither a known name nor an id, so it
        // fails with a not-found log line.
        Integer outer = run("jpsOuter", "<step><jobPlanExecAction><jobPlanName>jpsInner</jobPlanName><jobPlanId>" + innerId
                + "</jobPlanId></jobPlanExecAction></step>");
        Integer missing = run("jpsMissing", "<step><jobPlanExecAction><jobPlanName>jpsNowhere</jobPlanName></jobPlanExecAction></step>");
        assertEquals(COMPLETED, finished(outer));
        assertTrue(log(outer).contains("Job Plan: jpsInner (Id=" + innerId + ") is DONE."));
        assertEquals(FAILED, finished(missing));
        assertTrue(log(missing).contains("Job Plan [jpsNowhere] not found"));
    }

    /**
     * Builds a REST call step that GETs a path on the local server, tried at most three times with
     * a polling interval of 1. The expected argument is spliced in as raw response elements.
     */
    static String restStep(int port, String path, String expected) {
        return "<step><restCallAction><restServiceUrl>http://127.0.0.1:" + port + path + "</restServiceUrl><restHttpMethod>get</restHttpMethod>"
                + expected + "<numberOfTries>3</numberOfTries><pollingInterval>1</pollingInterval></restCallAction></step>";
    }

    @Test
    void aRestCallStepPollsUntilTheExpectedTheFailureOrNoAnswer() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Binding to port 0 lets the system pick a free port. Every path answers BROKEN except
        // /state from its second call on.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // calls only grows on /state, because && short-circuits for other paths. The first
            // /state call makes calls 1 and gets BROKEN; the second makes it 2 and gets READY.
            boolean ready = exchange.getRequestURI().getPath().equals("/state") && calls.incrementAndGet() > 1;
            byte[] answer = (ready ? "READY" : "BROKEN").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            Integer ready = run("jpsRest", restStep(port, "/state", "<expectedResponse>READY</expectedResponse>"));
            Integer broken = run("jpsRestBroken", restStep(port, "/other", "<expectedResponse>READY</expectedResponse>"
                    + "<expectedFailureResponse>BROK</expectedFailureResponse>"));
            Integer silent = run("jpsRestSilent", restStep(port, "/other", "<expectedResponse>READY</expectedResponse>"));
            assertEquals(COMPLETED, finished(ready));
            // Exactly two calls: one BROKEN, then READY on the second try, after which polling
            // stops.
            assertEquals(2, calls.get());
            assertTrue(log(ready).contains("Response MATCHED!"));
            // /other always answers BROKEN. The broken job matches its failure response BROK and
            // FAILS, while the silent job has no failure response and ends TIMED_OUT.
            assertEquals(FAILED, finished(broken));
            assertEquals(TIMED_OUT, finished(silent));
        } finally {
            // Stops without delay in finally, so the server shuts down even if an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void exportsAPlanWithThePlansItCallsAndImportsItUnderANewName() throws Exception {
        create("jpsExportInner", planData(QUICK_STEP));
        Integer id = create("jpsExport", planData("<step><jobPlanExecAction><jobPlanName>jpsExportInner</jobPlanName></jobPlanExecAction></step>"));
        byte[] zip;
        // try-with-resources closes the export stream once its bytes are read into memory.
        try (InputStream in = jobPlanService.exportJobPlan(id)) {
            zip = in.readAllBytes();
        }
        // The inner plan is still stored, so import reports that it already exists and does not
        // add it again.
        List<Message> msgs = ok(jobPlanService.importJobPlan(new ByteArrayInputStream(zip)));
        assertTrue(msgs.toString().contains("[jpsExportInner] already exist"), msgs.toString());
        // The outer plan is imported under a new name starting with jpsExport_. It keeps its
        // description and still refers to the inner plan by name.
        JobPlan imported = jobPlanService.findMyPlans().stream().filter(p -> p.getName().startsWith("jpsExport_")).findFirst().orElseThrow();
        assertEquals("jpsExport plan", imported.getDescription());
        assertTrue(imported.getPlanData().contains("<jobPlanName>jpsExportInner</jobPlanName>"));
    }

    @Test
    void refusesAnEmptyPipelineAndABadParentJob() {
        Integer id = create("jpsEmpty", planData(""));
        // A pipeline without steps is refused before any job starts. A parent job id of "x" is
        // refused for its format.
        assertEquals("Job Plan has a pipeline with no steps!", jobPlanService.runJobPlan(id, "note", null).get(0).getDetail());
        assertEquals("Parent Job ID format is NOT valid!", jobPlanService.runJobPlan(id, "note", "x").get(0).getDetail());
    }

    @Test
    void rerunsAndRollsBackACompletedPipelineAndRetriesAFailedOneFromItsFailedStep() throws Exception {
        // The done job's pipeline has a rollback pipeline. The failed job's pipeline enables retry
        // and ends in a variable check that fails after the quick first step.
        Integer done = run("jpsRerun", data("<pipeline><steps>" + QUICK_STEP + "</steps><rollbackPipeline><steps>" + QUICK_STEP
                + "</steps></rollbackPipeline></pipeline>"));
        Integer failed = run("jpsRetry", data("<pipeline><retryEnabled>true</retryEnabled><steps>" + QUICK_STEP
                + "<step><variableCheckAction><variableName>X</variableName><successValue>ok</successValue></variableCheckAction></step></steps></pipeline>"));
        assertEquals(COMPLETED, finished(done));
        // rerunPipeline starts a new job, whose id is read out of the returned messages, and that
        // job completes.
        assertEquals(COMPLETED, finished(jobId(ok(jobPlanService.rerunPipeline(done)))));
        Integer rollback = jobId(ok(jobPlanService.rollbackPipeline(done)));
        assertEquals(COMPLETED, finished(rollback));
        // The rollback runs as a child of the done job, and a second rollback of it is refused.
        assertEquals(done, jobService.loadRequest(rollback).getParentJobId());
        assertTrue(jobPlanService.rollbackPipeline(done).get(0).getDetail().contains("rollback job has already been completed"));
        // Retry is only allowed after a run that finished with errors, so the completed job is
        // refused.
        assertEquals("The previous job is not finished with errors.", jobPlanService.retryPipeline(done).get(0).getDetail());

        assertEquals(FAILED, finished(failed));
        // The retry reuses the failed job's id and skips step 1, which already succeeded. It waits
        // for the retried run to end before reading the log.
        ok(jobPlanService.retryPipeline(failed));
        finished(failed);
        assertTrue(log(failed).contains("Retrying Pipeline, skipping Step # 1"));
    }

    private static List<String> names(Collection<JobPlan> plans) {
        return plans.stream().map(JobPlan::getName).toList();
    }

    @Test
    void findsThePlansOfTheUsersGroupsByIdProjectServerAndEnvironment() {
        createGroup("jpsTeam", List.of(), List.of());
        createUser("jpsAnn", "jpsTeam");
        JobPlan team = plan("jpsTeamPlan");
        team.setSecurityName("jpsTeam");
        // The plan belongs to group jpsTeam through its security name. Its orchestration job names
        // project jpsProj and target jpsSrv.jpsEnv.app, which the server and environment lookups
        // below rely on.
        jobPlanService.attachJobPlanData(team, planData("<step><jobs><orchestrationJob><projectName>jpsProj</projectName>"
                + "<targetName>jpsSrv.jpsEnv.app</targetName></orchestrationJob></jobs></step>"));
        jobPlanService.insertPlan(team);
        Integer own = create("jpsOwnPlan", planData(QUICK_STEP));
        // After signing in as jpsAnn, the group's plan is visible. The plan created before signing
        // in is not, so its lookup returns null.
        ServerContext.signIn("jpsAnn", "secret");
        assertEquals(team.getPlanData(), jobPlanService.findMyPlanById(team.getId()).getPlanData());
        assertNull(jobPlanService.findMyPlanById(own));
        assertEquals(List.of("jpsTeamPlan"), names(jobPlanService.findMyPlansByProject("jpsProj")));
        assertEquals(List.of("jpsTeamPlan"), names(jobPlanService.findMyPlansByServer("jpsSrv")));
        assertEquals(List.of("jpsTeamPlan"), names(jobPlanService.findMyPlansByEnvironment("jpsEnv", "jpsSrv")));
        // The environment lookup needs both the environment and the server to match, so jpsOther
        // on jpsSrv finds nothing.
        assertTrue(jobPlanService.findMyPlansByEnvironment("jpsOther", "jpsSrv").isEmpty());
        jobPlanService.removePlan(team);
        assertFalse(names(jobPlanService.retrievedAllPlans()).contains("jpsTeamPlan"));
    }

    /** The plan as a backup keeps it: its XML read back. */
    private static XmlJobPlan backup(String name, String stepsXml) {
        JobPlan saved = plan(name);
        saved.setDescription("saved");
        JobPlanData data = planData(stepsXml);
        // Batch is set so the restored data can be checked for this policy.
        data.setExecutionPolicy(JobPlanExecutionPolicy.Batch);
        return XMLFileToObjectReader.xmlToObject(XmlJobPlan.class, ObjectToXMLFileWriter.objectToXml(new XmlJobPlan(saved, data)));
    }

    @Test
    void restoresABackedUpPlanOverTheStoredOneOrAsANewOne() {
        Integer id = create("jpsRestored", planData(QUICK_STEP));
        List<Message> msgs = new ArrayList<>();
        // The first backup has the stored plan's name, so it overwrites that plan with the saved
        // description, two steps and Batch. The second has a new name and is created, owned by
        // mvadmin. Both report into msgs, which must hold no error.
        jobPlanService.restoreJobPlan(backup("jpsRestored", QUICK_STEP + QUICK_STEP), new MessageListLog("Restore", msgs));
        jobPlanService.restoreJobPlan(backup("jpsRestoredNew", QUICK_STEP), new MessageListLog("Restore", msgs));
        ok(msgs);
        assertEquals("saved", jobPlanService.loadPlanById(id).getDescription());
        JobPlanData restored = jobPlanService.fetchJobPlanData(jobPlanService.loadPlanById(id), false);
        assertEquals(2, restored.getPipelines().get(0).getSteps().size());
        assertEquals(JobPlanExecutionPolicy.Batch, restored.getExecutionPolicy());
        assertEquals("mvadmin", jobPlanService.findMyPlanByName("jpsRestoredNew").getSecurityName());
    }

    @Test
    void resolvesTheJobPlanOfAStepByItsIdThenByTheNameTheRequesterSees() {
        Integer a = create("jpsStepA", planData(QUICK_STEP));
        Integer b = create("jpsStepB", planData(QUICK_STEP));
        UserDetail requester = bean(SecurityService.class).loadCurrentUser();
        List<Message> msgs = new ArrayList<>();
        // The four lookups go as follows: with the name and id agreeing, plan A is found. With
        // name A and id b, the name wins. With an unknown name, id b is used. With an unknown name
        // and id -1, nothing is found.
        assertEquals(a, jobPlanService.resolveStepJobPlan("jpsStepA", a, requester, msgs).getId());
        assertEquals(a, jobPlanService.resolveStepJobPlan("jpsStepA", b, requester, msgs).getId());
        assertEquals(b, jobPlanService.resolveStepJobPlan("jpsStepOld", b, requester, msgs).getId());
        assertNull(jobPlanService.resolveStepJobPlan("jpsStepOld", -1, requester, msgs));
        assertEquals(2, msgs.size());
        assertTrue(msgs.get(1).getDetail().contains("appears to have been renamed"), msgs.toString());
    }
}
