/*
 * Sends notifications through the email service to a GreenMail SMTP server, then checks each
 * received mail's recipients, subject and body. The server is started once for the class. It is
 * emptied before each test and again after each mail that received reads, so every check sees only
 * the mail from the call just made. Creating a user sends a new-account mail, as the first test
 * shows, so tests empty the server after that setup.
 */
package com.jalvilia.rapiddeploy.service.email;

import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.bean;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.createGroup;
import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.createUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.approval.DeploymentApproval;
import com.jalvilia.rapiddeploy.domain.control.SystemOperationType;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.SystemJobRequest;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.utilities.mail.SendMail;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Notifications really sent to an SMTP server on 127.0.0.1. */
class EmailServiceTest {

    private static GreenMail smtp;

    private final EmailService emailService = bean(EmailService.class);

    @BeforeAll
    static void startSmtp() {
        smtp = new GreenMail(new ServerSetup(ServerContext.smtpPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
    }

    @AfterAll
    static void stopSmtp() {
        smtp.stop();
    }

    @BeforeEach
    void purge() throws Exception {
        // Clears mail left by an earlier test.
        smtp.purgeEmailFromAllMailboxes();
    }

    /** The mail received since the last call (one copy per recipient), as "[recipients] subject", its body checked for the text. */
    private static String received(List<Message> msgs, String bodyText) throws Exception {
        // Every message the service returned must be INFO; an empty list, as passed for the
        // new-account mail, passes.
        assertTrue(msgs.stream().allMatch(m -> m.getSeverity() == Severity.INFO), msgs.toString());
        // Waits up to five seconds for at least one mail, then reads the first. With several
        // recipients, the returned string lists all of them from that one message's header.
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertTrue(GreenMailUtil.getBody(mail).contains(bodyText), GreenMailUtil.getBody(mail));
        // Emptied so that the next call to received sees only its own mail.
        smtp.purgeEmailFromAllMailboxes();
        return Arrays.toString(mail.getAllRecipients()) + " " + mail.getSubject();
    }

    @Test
    void mailsANewUserItsAccount() throws Exception {
        // Creating a user mails the new account to its address, here username@localhost.
        createUser("mailNew");
        assertEquals("[mailNew@localhost] RapidDeploy: New account created", received(List.of(), "mailNew"));
    }

    @Test
    void mailsTheApproversAndThenTheirDecision() throws Exception {
        UserDetail asker = createUser("mailAsker");
        UserDetail approver = createUser("mailApprover");
        createGroup("mailApprovers", List.of("mailApprover"), List.of());
        // Drops the new-account mails of the users just created, so the next mail read is the
        // approval request.
        smtp.purgeEmailFromAllMailboxes();
        // An environment type built in memory whose deployment approvers are mailApprovers. The
        // approval request is mailed to that group's members.
        EnvType live = new EnvType("mailLive", true);
        live.getDeploymentApprovalGroups().add("mailApprovers");
        DeploymentApproval approval = DeploymentApproval.createApprovalRequest(asker, "please", live, 77, "mailProj", "node", "env", null, "1.0");

        assertEquals("[mailApprover@localhost] RapidDeploy: Project Job Request [77] Status [PENDING APPROVAL].",
                received(emailService.notifyApprovalRequest(approval), "mailAsker"));
        // After the first decision is approved, the notice goes to both the requester and the
        // approver with status APPROVED.
        approval.getApprovalDecisions().get(0).approve(approver, "fine");
        assertEquals("[mailAsker@localhost, mailApprover@localhost] RapidDeploy: Project Job Request [77] Status [APPROVED].",
                received(emailService.notifyApprovalDecision(approval), "77"));
    }

    @Test
    void mailsTheRequesterOfAFinishedOrHaltedJob() throws Exception {
        createUser("mailRunner");
        createUser("mailWatcher");
        smtp.purgeEmailFromAllMailboxes();
        // A backup system job built in memory with id 5 and status COMPLETED. The operation name
        // BACKUP_RD appears in the mail bodies.
        SystemJobRequest job = new SystemJobRequest("mailRunner", SystemOperationType.BACKUP_RD, "/backups");
        job.setId(5);
        job.setStatus(JobStatus.COMPLETED);

        assertEquals("[mailRunner@localhost] RapidDeploy: Job Request [5] Status [COMPLETED].",
                received(emailService.notifyFinshedJobRequest(job), "BACKUP_RD"));
        // The halted-job notice goes to the user named in the call rather than to the requester,
        // and its body carries the given reason.
        assertEquals("[mailWatcher@localhost] RapidDeploy: Job Request [5] is halted (Waiting for manual execution).",
                received(emailService.notifyHaltedJobRequest(job, "look at it", "mailWatcher"), "look at it"));
        assertEquals("[mailRunner@localhost] RapidDeploy: Halted Job Request [5] continued normal execution after time out.",
                received(emailService.notifyContinueAfterTimedoutJobRequest(job), "BACKUP_RD"));

        // For a requester that does not exist, the notice returns WARNING as its first message.
        job.setUserName("mailNobody");
        assertEquals(Severity.WARNING, emailService.notifyFinshedJobRequest(job).get(0).getSeverity());
    }

    @Test
    void sendsFeedbackWithAnAttachment() throws Exception {
        // The feedback mail carries the fixed subject checked below. The attachment becomes the
        // second part, at index 1, of its multipart content.
        emailService.sendFeedback("Fay", "fay@localhost", "Bug", "it broke", "http://localhost/rd", "1.0", "mvadmin", "all",
                List.of(new SendMail.Attachment("trace.txt", "text/plain", "stack".getBytes())));
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("[Confidential] RapidDeploy User Feedback", mail.getSubject());
        assertEquals("trace.txt", ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());
    }
}
