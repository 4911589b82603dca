package com.jalvilia.rapiddeploy.domain.log;

import com.jalvilia.rapiddeploy.domain.Message;

import java.util.List;

/**
 * A log that collects the messages into the caller's message list.
 */
public class MessageListLog extends RapidDeployLog {

    private static final long serialVersionUID = 6913604457519616744L;

    private final List<Message> msgs;

    /**
     * The list is the caller's own, so each message is added to it, not to a copy, and the caller
     * sees it.
     */
    public MessageListLog(String summary, List<Message> msgs) {
        super(summary);
        this.msgs = msgs;
    }

    @Override
    public void logMessage(Message msg) {
        msgs.add(msg);
    }
}
