package com.jalvilia.rapiddeploy.utilities.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class SendMailTest {

    private GreenMail greenMail;

    @BeforeEach
    void startSmtp() {
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        greenMail.setUser("rd@localhost", "rduser", "secret");
        greenMail.start();
    }

    @AfterEach
    void stopSmtp() {
        greenMail.stop();
    }

    @Test
    void templateMailIsDelivered() throws Exception {
        SendMail sendMail = new SendMail("rd@localhost", "127.0.0.1", String.valueOf(greenMail.getSmtp().getPort()), false,
                "http://localhost:8080/rapiddeploy", "rduser", "secret");
        Map<String, Object> model = new HashMap<>();
        model.put("title", "Job halted");
        model.put("jobDescription", "deploy <app>");
        model.put("jobRequest", Map.of("id", 42));
        sendMail.sendEmailTemplate(new String[] { "ops@example.com", " " }, "Job 42 halted", "emailtemplates/job-halted.vm", model);

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("Job 42 halted", message.getSubject());
        assertEquals("ops@example.com", message.getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(message);
        assertTrue(body.contains("<b>42</b>"), body);
        assertTrue(body.contains("deploy &lt;app&gt;"), body);
    }
}
