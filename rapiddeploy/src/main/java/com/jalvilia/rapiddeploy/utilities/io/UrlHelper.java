package com.jalvilia.rapiddeploy.utilities.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Opens URL connections, through an HTTP proxy when one is configured.
 */
public final class UrlHelper {

    private UrlHelper() {
    }

    /** The HTTP proxy at host:port, or no proxy when the host is blank. */
    public static Proxy getProxy(String host, int port) {
        if (host == null || host.isBlank()) {
            return Proxy.NO_PROXY;
        }
        // The host is resolved when the address is created. A port outside 0 to 65535 throws
        // IllegalArgumentException.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

    /** A connection to the URL through the proxy, sending the proxy credentials when a user is given. */
    public static URLConnection getConnection(Proxy proxy, URL url, String proxyUser, String proxyPassword) throws IOException {
        URLConnection connection = url.openConnection(proxy);
        // Credentials are sent only with a proxy. They are Basic "user:password" in UTF-8 Base64,
        // with a null password sent as empty.
        if (proxy.type() != Proxy.Type.DIRECT && proxyUser != null && !proxyUser.isBlank()) {
            String credentials = proxyUser + ":" + (proxyPassword == null ? "" : proxyPassword);
            connection.setRequestProperty("Proxy-Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }
}
