/*
 * Reads a Redmine issue JSON response and returns its status name, found at issue.status.name.
 */
package com.jalvilia.rapiddeploy.service.rest.redmine;

import com.jalvilia.rapiddeploy.service.rest.TicketStatusRetriever;

import org.json.JSONException;
import org.json.JSONObject;

public class RedmineTicketStatusRetriever implements TicketStatusRetriever {

	@Override
	public String retrieveTicketStatus(String restServiceResponse) throws JSONException {
		
		JSONObject jsonObject = new JSONObject(restServiceResponse);
		// Same lookup as the Jira retriever but rooted at issue; a missing key throws
		// JSONException, a non-string name ClassCastException.
		return (String) jsonObject.getJSONObject("issue").getJSONObject("status").get("name");
	}

}
