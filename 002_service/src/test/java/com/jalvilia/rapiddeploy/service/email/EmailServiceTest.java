package com.jalvilia.rapiddeploy.service.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.utilities.mail.SendMail;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EmailServiceTest {

    private static GreenMail smtp;

    private EmailService emailService;
    private UserService userService;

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
    void signIn() throws Exception {
        ServerContext.signInAsSuperUser();
        emailService = ServerContext.get().getBean(EmailService.class);
        userService = ServerContext.get().getBean(UserService.class);
        smtp.purgeEmailFromAllMailboxes();
    }

    private UserDetail createUser(String name) {
        List<Message> msgs = userService.createUser(new UserDetail(name, null, true, SourceType.RD, new HashSet<>(),
                "Mail", "User", null, name + "@localhost", "secret"));
        assertFalse(Message.hasAnyError(msgs), msgs.toString());
        return userService.loadUserDetailByUsername(name, false);
    }

    /** Waits for the mails and gives their recipients, each with the subject. */
    private static Set<String> received(int count) throws Exception {
        assertTrue(smtp.waitForIncomingEmail(5000, count));
        Set<String> mails = new TreeSet<>();
        for (MimeMessage mail : smtp.getReceivedMessages()) {
            mails.add(Arrays.toString(mail.getAllRecipients()) + " " + mail.getSubject());
        }
        smtp.purgeEmailFromAllMailboxes();
        return mails;
    }

    private static void assertSent(List<Message> msgs) {
        assertTrue(msgs.stream().allMatch(m -> m.getSeverity() == Severity.INFO), msgs.toString());
    }

    @Test
    void mailsANewUserItsAccount() throws Exception {
        createUser("mailNew");
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("mailNew"));
        assertEquals(Set.of("[mailNew@localhost] RapidDeploy: New account created"), received(1));
    }

    @Test
    void mailsTheApproversAndThenTheirDecision() throws Exception {
        createUser("mailAsker");
        UserDetail approver = createUser("mailApprover");
        smtp.purgeEmailFromAllMailboxes();
        assertFalse(Message.hasAnyError(ServerContext.get().getBean(GroupService.class).createGroup("mailApprovers", null, true,
                List.of("mailApprover"), List.of(), null, null)));
        EnvType live = new EnvType("mailLive", true);
        live.getDeploymentApprovalGroups().add("mailApprovers");
        DeploymentApproval approval = DeploymentApproval.createApprovalRequest(userService.loadUserDetailByUsername("mailAsker", false),
                "please", live, 77, "mailProj", "node", "env", null, "1.0");

        assertSent(emailService.notifyApprovalRequest(approval));
        assertEquals(Set.of("[mailApprover@localhost] RapidDeploy: Project Job Request [77] Status [PENDING APPROVAL]."), received(1));

        approval.getApprovalDecisions().get(0).approve(approver, "fine");
        assertSent(emailService.notifyApprovalDecision(approval));
        assertEquals(Set.of("[mailAsker@localhost, mailApprover@localhost] RapidDeploy: Project Job Request [77] Status [APPROVED]."), received(1));
    }

    @Test
    void mailsTheRequesterOfAFinishedOrHaltedJob() throws Exception {
        createUser("mailRunner");
        createUser("mailWatcher");
        smtp.purgeEmailFromAllMailboxes();
        SystemJobRequest job = new SystemJobRequest("mailRunner", SystemOperationType.BACKUP_RD, "/backups");
        job.setId(5);
        job.setStatus(JobStatus.COMPLETED);

        assertSent(emailService.notifyFinshedJobRequest(job));
        assertEquals(Set.of("[mailRunner@localhost] RapidDeploy: Job Request [5] Status [COMPLETED]."), received(1));
        assertSent(emailService.notifyHaltedJobRequest(job, "look at it", "mailWatcher"));
        MimeMessage halted = smtp.getReceivedMessages()[0];
        assertTrue(GreenMailUtil.getBody(halted).contains("look at it"));
        assertEquals(Set.of("[mailWatcher@localhost] RapidDeploy: Job Request [5] is halted (Waiting for manual execution)."), received(1));
        assertSent(emailService.notifyContinueAfterTimedoutJobRequest(job));
        assertEquals(Set.of("[mailRunner@localhost] RapidDeploy: Halted Job Request [5] continued normal execution after time out."), received(1));

        job.setUserName("mailNobody");
        List<Message> msgs = emailService.notifyFinshedJobRequest(job);
        assertEquals(Severity.WARNING, msgs.get(0).getSeverity());
        assertFalse(Message.hasAnyError(msgs));
    }

    @Test
    void sendsFeedbackWithAnAttachment() throws Exception {
        assertSent(emailService.sendFeedback("Fay", "fay@localhost", "Bug", "it broke", "http://localhost/rd", "1.0", "mvadmin", "all",
                List.of(new SendMail.Attachment("trace.txt", "text/plain", "stack".getBytes()))));
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("[Confidential] RapidDeploy User Feedback", mail.getSubject());
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("it broke"));
        assertEquals("trace.txt", parts.getBodyPart(1).getFileName());
    }
}
