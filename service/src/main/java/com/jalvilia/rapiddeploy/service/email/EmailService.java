package com.jalvilia.rapiddeploy.service.email;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.utilities.mail.SendMail;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * SUPPORTS joins a caller's transaction if present. Exceptions from these methods never force its
 * rollback.
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface EmailService extends RapidDeployService {

    /**
     * sends an email to a user whose account was just created.
     *
     * @param user     the user to whom to send the email.
     * @param subject  the subject for the message
     * @param password the password created for the user .
     * @return A {@link List} containing the effects of calling this function.
     */
    List<Message> notifyAccountCreation(UserDetail user, String subject, String password);

    /**
     * Notify users when an approval request was submitted.
     *
     * @param approval {@link Approval} entity associated with the event.
     * @return A {@link List} containing the effects of calling this function.
     */
    List<Message> notifyApprovalRequest(Approval approval);

    /**
     * Notify users when an approval request was approved or rejected.
     *
     * @param approval {@link Approval} entity associated with the event.
     * @return A {@link List} containing the effects of calling this function.
     */
    List<Message> notifyApprovalDecision(Approval approval);

    List<Message> notifyFinshedJobRequest(JobRequest jobRequest);

    List<Message> notifyHaltedJobRequest(JobRequest jobRequest);

    /**
     * The caller supplies the recipients. The varargs signature also accepts an empty toList.
     */
    List<Message> notifyHaltedJobRequest(JobRequest jobRequest, String subject, String... toList);

    List<Message> notifyContinueAfterTimedoutJobRequest(JobRequest jobRequest, String... toList);

    /**
     * Sender details arrive as plain strings rather than a UserDetail. Attachments use
     * SendMail.Attachment.
     */
    public List<Message> sendFeedback(String firstName, String lastName, String email, String company, String phone, String subject, String message, String version, List<SendMail.Attachment> attachments);
}
