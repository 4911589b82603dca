/*
 * Downloads a Maven artifact over HTTP into a local folder. resolve builds the artifact's folder
 * URL from its coordinates. For a snapshot version, it has snapshotVersion read maven-metadata.xml
 * to find the timestamped file version. It then streams the file through open to disk. open reads
 * the credentials and proxy fields on every call, so setRemoteRepositoryAuthentication and
 * setProxy affect only downloads started after them.
 */
package com.jalvilia.rapiddeploy.utilities.maven;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.jalvilia.rapiddeploy.utilities.io.UrlHelper;

/**
 * Downloads an artifact from a remote Maven repository (HTTP layout, snapshots through their
 * maven-metadata.xml) into a local folder, with optional basic authentication and HTTP proxy.
 */
public class MavenUtils {

    private static final Log log = LogFactory.getLog(MavenUtils.class);
    /**
     * Used for both the connect and the read timeout, 30 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final File localDirectory;
    private final String repositoryUrl;
    private String username;
    private String password;
    /**
     * Direct connections until setProxy is called.
     */
    private Proxy proxy = Proxy.NO_PROXY;
    private String proxyUser;
    private String proxyPassword;

    public MavenUtils(String localDirectory, String repositoryUrl) {
        this.localDirectory = new File(localDirectory);
        this.repositoryUrl = repositoryUrl.endsWith("/") ? repositoryUrl.substring(0, repositoryUrl.length() - 1) : repositoryUrl;
    }

    public void setRemoteRepositoryAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Uses an HTTP proxy when a host is given (user and password optional).
     */
    public void setProxy(String host, int port, String user, String password) {
        this.proxy = UrlHelper.getProxy(host != null ? host.trim() : null, port);
        this.proxyUser = user;
        this.proxyPassword = password;
    }

    /**
     * Downloads the artifact and gives the path of the local file.
     *
     * @param artifact "groupId:artifactId" or "groupId:artifactId:extension" (default extension "jar")
     * @param version the version; a "-SNAPSHOT" version takes the latest snapshot of the repository
     */
    public String resolve(String artifact, String version) throws Exception {
        // A null artifact gives an empty array, so the check below throws. "org.example:app:war"
        // gives group "org.example", artifact "app" and extension "war"; parts after the third are
        // ignored.
        String[] coordinates = artifact == null ? new String[0] : artifact.trim().split(":");
        if (coordinates.length < 2 || version == null || version.trim().isEmpty()) {
            throw new IllegalArgumentException("Expected groupId:artifactId[:extension] and a version, got [" + artifact + "] [" + version + "]");
        }
        String groupId = coordinates[0];
        String artifactId = coordinates[1];
        String extension = coordinates.length > 2 ? coordinates[2] : "jar";
        String folder = repositoryUrl + "/" + groupId.replace('.', '/') + "/" + artifactId + "/" + version;

        String fileVersion = version;
        if (version.endsWith("-SNAPSHOT")) {
            fileVersion = snapshotVersion(folder + "/maven-metadata.xml", extension, version);
        }
        String fileName = artifactId + "-" + fileVersion + "." + extension;
        // The local name keeps the requested version rather than the timestamped one, so each
        // download of a snapshot lands on the same file.
        File target = new File(localDirectory, artifactId + "-" + version + "." + extension);
        log.info("Downloading [" + folder + "/" + fileName + "] to [" + target.getAbsolutePath() + "]");
        try (InputStream in = open(folder + "/" + fileName)) {
            // Creates missing parent folders and overwrites an existing file.
            FileUtils.copyInputStreamToFile(in, target);
        }
        return target.getAbsolutePath();
    }

    private String snapshotVersion(String metadataUrl, String extension, String version) throws Exception {
        Document metadata;
        try (InputStream in = open(metadataUrl)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Parsing fails on any DOCTYPE declaration in the metadata.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            metadata = factory.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            log.debug("No snapshot metadata at [" + metadataUrl + "]: " + e.getMessage());
            return version;
        }
        NodeList snapshotVersions = metadata.getElementsByTagName("snapshotVersion");
        for (int i = 0; i < snapshotVersions.getLength(); i++) {
            Element snapshot = (Element) snapshotVersions.item(i);
            // The first entry with the wanted extension and no classifier wins, so classified
            // files such as sources are skipped.
            if (extension.equals(text(snapshot, "extension")) && text(snapshot, "classifier") == null) {
                return text(snapshot, "value");
            }
        }
        // Fallback for metadata without snapshotVersion entries, taken from the first matching
        // elements anywhere in the document.
        String timestamp = text(metadata.getDocumentElement(), "timestamp");
        String buildNumber = text(metadata.getDocumentElement(), "buildNumber");
        if (timestamp != null && buildNumber != null) {
            // Drops only "SNAPSHOT" and keeps the dash: "1.0-SNAPSHOT" with timestamp T and build
            // 3 gives "1.0-T-3".
            return version.substring(0, version.length() - "SNAPSHOT".length()) + timestamp + "-" + buildNumber;
        }
        return version;
    }

    private InputStream open(String url) throws IOException, URISyntaxException {
        // An illegal character in the URL throws URISyntaxException before any connection is made.
        URLConnection connection = UrlHelper.getConnection(proxy, new URI(url).toURL(), proxyUser, proxyPassword);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // The header is only added when a non-empty username was set.
        String authorization = basic(username, password);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (connection instanceof HttpURLConnection) {
            // Asking for the status sends the request; any status of 300 or above becomes an
            // IOException, so no error page is ever saved as the artifact.
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status >= 300) {
                throw new IOException("HTTP " + status + " for [" + url + "]");
            }
        }
        return connection.getInputStream();
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // Takes the first element of that name at any depth, trimmed; null when there is none.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    private static String basic(String user, String password) {
        if (user == null || user.isEmpty()) {
            return null;
        }
        // A null password counts as empty, so user "u" alone encodes "u:".
        String credentials = user + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
