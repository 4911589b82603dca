/*
 * Turns the step's parameter map into one Apache HttpClient request (method, URL with query pairs,
 * timeouts, header pairs and an optional body), sends it with a client created and closed for this
 * call, and reads the answer as UTF-8 text.
 */
package com.jalvilia.rapiddeploy.service.rest;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Makes one REST call from the parameters of a REST call pipeline step and returns the answer's body.
 */
public class RestCallServiceImpl {

    private static final Log LOG = LogFactory.getLog(RestCallServiceImpl.class);

    private final Map<String, Object> parameters;

    public RestCallServiceImpl(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public String callService() throws IOException, URISyntaxException {
        // A missing method defaults to GET, and any given one is upper-cased, so post becomes
        // POST.
        String method = parameters.get("restHttpMethod") == null ? "GET" : parameters.get("restHttpMethod").toString().toUpperCase();
        URIBuilder uri = new URIBuilder((String) parameters.get("restServiceURL"));
        uri.addParameters(pairs("queryParams"));
        // One value in seconds serves as both the connect and the read timeout; when unset it is
        // 15 s, i.e. 15000 ms.
        int timeout = ((Number) parameters.getOrDefault("connectionTimeoutSecs", 15)).intValue() * 1000;
        RequestBuilder builder = RequestBuilder.create(method).setUri(uri.build())
                .setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
        for (NameValuePair header : pairs("headerParams")) {
            builder.addHeader(header.getName(), header.getValue());
        }
        String body = (String) parameters.get("postParams");
        // postParams is read in two ways: raw as the body for other content types, or split into
        // pairs for a form body.
        if (StringUtils.isNotBlank(body)) {
            String contentType = (String) parameters.get("requestContentType");
            if (StringUtils.isBlank(contentType) || contentType.contains("x-www-form-urlencoded")) {
                builder.setEntity(new UrlEncodedFormEntity(pairs("postParams"), "UTF-8"));
            } else {
                ContentType type = ContentType.parse(contentType);
                // A content type without a charset gets UTF-8, e.g. application/json becomes
                // application/json; charset=UTF-8.
                builder.setEntity(new StringEntity(body, type.getCharset() == null ? type.withCharset("UTF-8") : type));
            }
        }
        LOG.debug("Calling " + method + " " + uri);
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(builder.build())) {
            // An answer with no entity gives an empty string rather than null.
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }

    /** name=value pairs, one a line or joined by '&amp;'. */
    private List<NameValuePair> pairs(String name) {
        List<NameValuePair> pairs = new ArrayList<>();
        String text = (String) parameters.get(name);
        if (StringUtils.isNotBlank(text)) {
            // Newlines and & both separate pairs, and runs of them collapse; only the first =
            // splits a pair, e.g. "a=1\nb = 2&c&k=x=y" gives a=1, b=2, c with an empty value, and
            // k=x=y.
            for (String pair : text.split("[\\r\\n&]+")) {
                if (StringUtils.isNotBlank(pair)) {
                    pairs.add(new BasicNameValuePair(StringUtils.substringBefore(pair, "=").trim(), StringUtils.substringAfter(pair, "=").trim()));
                }
            }
        }
        return pairs;
    }
}
