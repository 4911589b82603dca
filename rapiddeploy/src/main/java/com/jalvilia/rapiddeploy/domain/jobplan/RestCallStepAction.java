/*
 * Holds the settings of a REST call step action; it has only getters, so the values come from the
 * plan XML through field access. The request is described by the URL, method, content type and
 * three parameter strings, and the outcome by three expected-response strings that are checked
 * while polling, within a try count and an interval.
 */
package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * Calls a REST service, polling until its response matches the expected (or skip, or failure) pattern.
 */
public class RestCallStepAction extends AbstractStepAction {

    private static final long serialVersionUID = 1L;

    private String restServiceUrl;

    private String restHttpMethod;

    private String requestContentType;

    private String headerParams;

    private String queryParams;

    private String postParams;

    private String expectedResponse;

    private String expectedSkipResponse;

    private String expectedFailureResponse;

    /**
     * Boxed, like the polling interval, so an element missing from the XML reads as null rather
     * than 0.
     */
    private Integer numberOfTries;

    private Integer pollingInterval;

    /** seconds, minutes, hours or days. */
    private String pollingIntervalMode = "seconds";

    public String getRestServiceUrl() {
        return restServiceUrl;
    }

    public String getRestHttpMethod() {
        return restHttpMethod;
    }

    public String getRequestContentType() {
        return requestContentType;
    }

    public String getHeaderParams() {
        return headerParams;
    }

    public String getQueryParams() {
        return queryParams;
    }

    public String getPostParams() {
        return postParams;
    }

    public String getExpectedResponse() {
        return expectedResponse;
    }

    public String getExpectedSkipResponse() {
        return expectedSkipResponse;
    }

    public String getExpectedFailureResponse() {
        return expectedFailureResponse;
    }

    public Integer getNumberOfTries() {
        return numberOfTries;
    }

    public Integer getPollingInterval() {
        return pollingInterval;
    }

    public String getPollingIntervalMode() {
        return pollingIntervalMode;
    }
}
