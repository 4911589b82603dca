/*
 * Runs the REST call service against a JDK HttpServer on a free loopback port whose handler echoes
 * back what it received, so the returned body shows how the parameter map shaped the request. Each
 * test starts its own server and stops it in a finally block. A third test checks that two
 * ticket-status retrievers pull the status name out of JSON text.
 */
package com.jalvilia.rapiddeploy.service.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilia.rapiddeploy.service.rest.jira.JiraTicketStatusRetriever;
import com.jalvilia.rapiddeploy.service.rest.redmine.RedmineTicketStatusRetriever;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class RestCallServiceImplTest {

    @Test
    void sendsTheStepsParametersAndReturnsTheBody() throws Exception {
        // Port 0 lets the system choose a free port; the service URL reads the chosen port back
        // from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/issue", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Echoes the method, query string, X-Token header and body, joined by spaces, so a
            // single string comparison checks all four.
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Token") + " " + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // The finally block stops the server even when the assertion fails, releasing its port and
        // thread.
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("restServiceURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/issue");
            // Given in lower case, yet the echo shows POST, so the method name is upper-cased
            // before sending.
            params.put("restHttpMethod", "post");
            params.put("connectionTimeoutSecs", 15);
            params.put("requestContentType", "");
            params.put("headerParams", "X-Token=abc");
            // Query parameters come one per line and reach the URL joined by &:
            // "id=7\nfields=status" arrives as "id=7&fields=status"; header parameters take the
            // same name=value form.
            params.put("queryParams", "id=7\nfields=status");
            params.put("postParams", "a=1&b=2");
            // With an empty content type the post parameters still arrive as the raw body
            // "a=1&b=2".
            assertEquals("POST id=7&fields=status abc a=1&b=2", new RestCallServiceImpl(params).callService());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void sendsABodyWhoseContentTypeNamesTheCharset() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json", exchange -> {
            byte[] answer = (exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("restServiceURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/json");
            params.put("restHttpMethod", "POST");
            params.put("requestContentType", "application/json; charset=UTF-8");
            params.put("postParams", "{\"name\":\"Zoë\"}");
            assertEquals("application/json; charset=UTF-8 {\"name\":\"Zoë\"}", new RestCallServiceImpl(params).callService());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void readsTheTicketStatusOfJiraAndRedmine() throws Exception {
        // Each retriever takes the JSON text of a ticket and answers the status name found at the
        // nesting its format uses.
        assertEquals("Done", new JiraTicketStatusRetriever().retrieveTicketStatus("{\"fields\":{\"status\":{\"name\":\"Done\"}}}"));
        assertEquals("Closed", new RedmineTicketStatusRetriever().retrieveTicketStatus("{\"issue\":{\"status\":{\"id\":5,\"name\":\"Closed\"}}}"));
    }
}
