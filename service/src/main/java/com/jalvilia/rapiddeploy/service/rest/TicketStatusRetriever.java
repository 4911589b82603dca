package com.jalvilia.rapiddeploy.service.rest;

import org.json.JSONException;

/**
 * Reads a ticket's status out of an issue tracker's REST answer.
 */
public interface TicketStatusRetriever {

    /**
     * Takes the raw response body. Unparseable input throws JSONException.
     */
    String retrieveTicketStatus(String restServiceResponse) throws JSONException;
}
