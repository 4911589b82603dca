package com.jalvilia.rapiddeploy.service.jobplan;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Job plans of the tests: written as the XML of their steps, run by the super user, waited for. */
public final class PlanRuns {

    /** A step that passes at once (no variable, no expected value). */
    public static final String QUICK_STEP = "<step><variableCheckAction><variableName>X</variableName></variableCheckAction></step>";

    private PlanRuns() {
    }

    public static <T> T bean(Class<T> type) {
        return ServerContext.get().getBean(type);
    }

    public static JobPlanService plans() {
        return bean(JobPlanService.class);
    }

    public static JobService jobs() {
        return bean(JobService.class);
    }

    /** Asserts that there is no error among the messages. */
    public static List<Message> ok(List<Message> msgs) {
        assertFalse(Message.hasAnyError(msgs), String.valueOf(msgs));
        return msgs;
    }

    public static JobPlanData data(String pipelinesXml) {
        // The pipelines XML is put in as it is, so it must already be well-formed and escaped.
        return XMLFileToObjectReader.xmlToObject(JobPlanData.class, "<jobPlanData><pipelines>" + pipelinesXml + "</pipelines></jobPlanData>");
    }

    /** One pipeline of the given steps. */
    public static JobPlanData planData(String stepsXml) {
        return data("<pipeline><steps>" + stepsXml + "</steps></pipeline>");
    }

    public static JobPlan plan(String name) {
        JobPlan plan = new JobPlan();
        plan.setName(name);
        plan.setDescription(name + " plan");
        plan.setSecurityName("mvadmin");
        return plan;
    }

    /** Stores the plan as the super user and answers its id. */
    public static Integer create(String name, JobPlanData data) {
        // The plan is stored while signed in as the super user, so findMyPlanByName finds it under
        // that user.
        ServerContext.signInAsSuperUser();
        ok(plans().createPlan(plan(name), data));
        return plans().findMyPlanByName(name).getId();
    }

    /** Creates the plan, runs it and answers the id of its (last) pipeline job. */
    public static Integer run(String name, String stepsXml) {
        return run(name, planData(stepsXml));
    }

    public static Integer run(String name, JobPlanData data) {
        return jobId(ok(plans().runJobPlan(create(name, data), "a note", null)));
    }

    /** The job id of the last "Job Id [n] ..." message. */
    public static Integer jobId(List<Message> msgs) {
        // Keeps only the number in the first brackets, e.g. "Job Id [42] started" gives "42"; a
        // detail with no "[n]" stays text and Integer.valueOf throws NumberFormatException.
        return Integer.valueOf(msgs.get(msgs.size() - 1).getDetail().replaceAll("\\D*\\[(\\d+)\\].*", "$1"));
    }

    public static JobCron cron(int repeatType, long startInMillis) {
        JobCron cron = new JobCron();
        cron.setRepeatType(repeatType);
        // The start is relative to now, so a positive offset leaves time to act before the job is
        // due.
        cron.setStartsOnDate(new Date(System.currentTimeMillis() + startInMillis));
        return cron;
    }

    /** Creates a plan of a quick step, schedules it and answers the id of the scheduled pipeline job. */
    public static Integer schedule(String name, JobCron cron) {
        Integer planId = create(name, planData(QUICK_STEP));
        // The plan data is read back from the stored plan, not from the XML it was made of.
        return jobId(ok(plans().scheduleJobPlan(planId, plans().fetchJobPlanData(plans().loadPlanById(planId), true), "note", cron)));
    }

    /** Waits (30 s at most) until the stored status of the job is one of the states, and answers it. */
    public static JobStatus waitFor(Integer jobId, JobStatus... states) throws InterruptedException {
        // 300 polls of 100 ms give the 30 s bound; on timeout the loop ends quietly and the last
        // status is returned, so the caller's assertion is what fails.
        for (int i = 0; i < 300 && !Arrays.asList(states).contains(jobs().loadJobStatus(jobId)); i++) {
            Thread.sleep(100);
        }
        return jobs().loadJobStatus(jobId);
    }

    public static JobStatus finished(Integer jobId) throws InterruptedException {
        return waitFor(jobId, JobStatus.getAllForPreviousJobs());
    }

    public static String log(Integer jobId) throws Exception {
        List<Message> msgs = new ArrayList<>();
        // Errors are reported into msgs, so they are checked before the stream is read.
        try (InputStream in = jobs().retrieveJobLogStream(msgs, jobId)) {
            ok(msgs);
            return new String(in.readAllBytes());
        }
    }
}
