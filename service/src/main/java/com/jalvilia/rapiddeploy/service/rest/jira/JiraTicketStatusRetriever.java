/*
 * Reads a Jira issue JSON response and returns its status name, found at fields.status.name.
 */
package com.jalvilia.rapiddeploy.service.rest.jira;

import com.jalvilia.rapiddeploy.service.rest.TicketStatusRetriever;

import org.json.JSONException;
import org.json.JSONObject;

public class JiraTicketStatusRetriever implements TicketStatusRetriever{
	
	@Override
	public String retrieveTicketStatus(String restServiceResponse) throws JSONException {
		
		JSONObject jsonObject = new JSONObject(restServiceResponse);
		// A missing key throws JSONException; a name that is not a string throws
		// ClassCastException.
		return (String) jsonObject.getJSONObject("fields").getJSONObject("status").get("name");
	}
}
