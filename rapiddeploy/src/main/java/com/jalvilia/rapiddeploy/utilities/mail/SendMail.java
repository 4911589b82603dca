/*
 * Builds HTML e-mails from a classpath template and a model of values, and sends them over SMTP.
 * createInstance turns the e-mail settings into a sender, or into null when no host is set, so
 * callers must check for null before sending. sendEmailTemplate collects the recipients, opens a
 * new session for each message through createSession, and renders the body with render. render
 * resolves each dotted placeholder step by step through property. The message goes out either as a
 * single HTML body or as a multipart of that body followed by the Attachment parts; the instance
 * itself holds only final connection settings.
 */
package com.jalvilia.rapiddeploy.utilities.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.activation.DataHandler;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;

/**
 * Sends HTML e-mails over SMTP, their body made from a classpath template in which ${name} or
 * ${name.property.property} is replaced by the (HTML escaped) model value, an unknown name by nothing.
 */
public class SendMail {

    private static final Log log = LogFactory.getLog(SendMail.class);

    /**
     * Group 1 is the name, which starts with a letter or underscore and may go on with word
     * characters and dots: "${job.owner.name}" gives "job.owner.name", while "${1x}" does not
     * match and stays in the text unchanged.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z_][\\w.]*)\\}");

    private final String sender;
    private final String host;
    private final String port;
    private final boolean startTls;
    private final String username;
    private final String password;

    /**
     * The port is kept as text, so a blank value can stand for "not set" in createSession.
     */
    public SendMail(String sender, String host, String port, boolean startTls, String serverUrl, String username,
            String password) {
        this.sender = sender;
        this.host = host;
        this.port = port;
        this.startTls = startTls;
        this.username = username;
        this.password = password;
    }

    /** The mail sender of the e-mail settings, or null when no SMTP host is configured. */
    public static SendMail createInstance(GlobalConfig globalConfig) {
        // isBlank treats null, empty and whitespace-only hosts alike.
        if (StringUtils.isBlank(globalConfig.getEmailSmtpHost())) {
            log.info("No SMTP host configured: e-mail notifications are off.");
            return null;
        }
        return new SendMail(globalConfig.getEmailSenderAddress(), globalConfig.getEmailSmtpHost(),
                globalConfig.getEmailSmtpPort(), globalConfig.isEmailSmtpStartTls(), globalConfig.getEmailRapidDeployUrl(),
                globalConfig.getEmailSmtpUsername(), globalConfig.getEmailSmtpPassword());
    }

    public void sendEmailTemplate(String[] to, String subject, String template, Map<String, Object> model)
            throws MessagingException, IOException {
        sendEmailTemplate(to, subject, template, model, null);
    }

    /** Renders the template with the model and sends it, with the attachments, to the (non blank) addresses. */
    public void sendEmailTemplate(String[] to, String subject, String template, Map<String, Object> model,
            List<Attachment> attachments) throws MessagingException, IOException {
        List<InternetAddress> recipients = new ArrayList<>();
        // Null and blank entries are skipped and the rest trimmed; a malformed address makes the
        // InternetAddress constructor throw a MessagingException before anything is sent.
        for (String address : to) {
            if (StringUtils.isNotBlank(address)) {
                recipients.add(new InternetAddress(address.trim()));
            }
        }
        // An array holding only blank entries fails here, before any session is opened.
        if (recipients.isEmpty()) {
            throw new MessagingException("No recipient address for the e-mail [" + subject + "].");
        }
        MimeMessage message = new MimeMessage(createSession());
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[0]));
        // The subject is encoded as UTF-8, so non-ASCII characters survive in the header.
        message.setSubject(subject, StandardCharsets.UTF_8.name());
        message.setSentDate(new Date());
        // The template is read only after the headers are set; a missing template still ends in an
        // IOException before Transport.send.
        String body = render(template, model);
        // Without attachments the body is the whole message; with them, the HTML part comes first
        // and the attachments follow in list order.
        if (attachments == null || attachments.isEmpty()) {
            message.setText(body, StandardCharsets.UTF_8.name(), "html");
        } else {
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body, StandardCharsets.UTF_8.name(), "html");
            multipart.addBodyPart(text);
            for (Attachment attachment : attachments) {
                MimeBodyPart part = new MimeBodyPart();
                // Each attachment's bytes and content type become the part's data, and its name
                // becomes the file name the recipient sees.
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getData(), attachment.getContentType())));
                part.setFileName(attachment.getName());
                multipart.addBodyPart(part);
            }
            message.setContent(multipart);
        }
        // Transport.send connects with the session properties, delivers the message and throws a
        // MessagingException when delivery fails.
        Transport.send(message);
        log.debug("E-mail [" + subject + "] sent to " + recipients);
    }

    private Session createSession() {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", host);
        // Without a port the mail library falls back to its default SMTP port.
        if (StringUtils.isNotBlank(port)) {
            properties.put("mail.smtp.port", port.trim());
        }
        // This is always set, to "true" or "false", so STARTTLS follows the setting even when it
        // is off.
        properties.put("mail.smtp.starttls.enable", String.valueOf(startTls));
        // SMTP authentication is switched on only when a username is given; the Authenticator
        // hands over the stored password as it is.
        if (StringUtils.isNotBlank(username)) {
            properties.put("mail.smtp.auth", "true");
            return Session.getInstance(properties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });
        }
        return Session.getInstance(properties);
    }

    private String render(String template, Map<String, Object> model) throws IOException {
        String text;
        // The template path is resolved from the root of the class loader and read as UTF-8;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = SendMail.class.getClassLoader().getResourceAsStream(template)) {
            if (in == null) {
                throw new IOException("E-mail template [" + template + "] not found.");
            }
            text = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            // For "${job.owner.name}" the path is [job, owner, name]: the value is
            // model.get("job"), then property(..., "owner"), then property(..., "name"). The loop
            // stops at the first null, and a null renders as an empty string.
            String[] path = matcher.group(1).split("\\.");
            Object value = model.get(path[0]);
            for (int i = 1; i < path.length && value != null; i++) {
                value = property(value, path[i]);
            }
            // The value is HTML-escaped before insertion, and quoteReplacement stops a "$" or "\"
            // in it from being read as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : escape(value.toString())));
        }
        // appendTail copies the text after the last placeholder, or the whole template when there
        // is none.
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static Object property(Object bean, String name) {
        // Map values are looked up by key, so a model can nest maps as well as beans.
        if (bean instanceof Map) {
            return ((Map<?, ?>) bean).get(name);
        }
        // "owner" yields getOwner, tried first, then isOwner; getMethod finds only public methods
        // without parameters.
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method getter = bean.getClass().getMethod(prefix + suffix);
                return getter.invoke(bean);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A getter that exists but fails resolves to null, so its placeholder renders
                // empty, and the failure is logged only at debug level.
                log.debug("Could not read " + name + " of " + bean.getClass().getName() + ": " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    private static String escape(String value) {
        // "&" is replaced first, so the "&" in the entities added afterwards is not escaped a
        // second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A file attached to an e-mail. */
    public static class Attachment implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final String contentType;
        private final byte[] data;

        public Attachment(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            // The byte array is stored as given, and getData returns that same array.
            this.data = data;
        }

        public String getName() {
            return name;
        }

        public String getContentType() {
            return contentType;
        }

        public byte[] getData() {
            return data;
        }
    }
}
