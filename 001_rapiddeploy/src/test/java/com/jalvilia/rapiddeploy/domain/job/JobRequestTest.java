package com.jalvilia.rapiddeploy.domain.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class JobRequestTest {

    @Test
    void requestSurvivesASerializationCopy() throws Exception {
        DeploymentJobRequest request = new DeploymentJobRequest("project", "server", "host", "env", "DEV", "app", "1.0", "user",
                null, null, Collections.singleton(new JobVariable("KEY", "value")), true);
        request.setCronValue("0 0 8 * * ?");
        request.changeStatus(JobStatus.SCHEDULED);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(request);
        }
        DeploymentJobRequest copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (DeploymentJobRequest) in.readObject();
        }
        assertNotSame(request.getJobData(), copy.getJobData());
        assertEquals(request.toString(), copy.toString());
        assertEquals("0 0 8 * * ?", copy.getCronValue());
        assertEquals("value", copy.getJobVariables().iterator().next().getValue());
        assertEquals("server (host)", JobRequest.getNodeName(copy));
    }

    @Test
    void startDateOrderPutsUnstartedJobsFirst() {
        JobRequest first = new PromoteJobRequest("p", "1", "u");
        JobRequest second = new PromoteJobRequest("p", "2", "u");
        JobRequest unstarted = new PromoteJobRequest("p", "3", "u");
        first.setStartDate(new Date(1000));
        second.setStartDate(new Date(2000));
        List<JobRequest> requests = new ArrayList<>(Arrays.asList(second, unstarted, first));
        requests.sort(new JobRequestStartDateComparator());
        assertEquals(Arrays.asList(unstarted, first, second), requests);
    }
}
