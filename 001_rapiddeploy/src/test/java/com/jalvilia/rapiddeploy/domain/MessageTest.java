package com.jalvilia.rapiddeploy.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.log.MessageListLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageTest {

    @Test
    void messageListLogCollectsAndErrorsAreFound() {
        List<Message> msgs = new ArrayList<>();
        MessageListLog log = new MessageListLog("Import", msgs);
        log.info("step one");
        log.debug("not kept");
        assertFalse(Message.hasAnyError(msgs));
        log.fatal("broken", new IllegalStateException("x"));
        assertEquals(2, msgs.size());
        assertEquals("Import", msgs.get(1).getSummary());
        assertTrue(Message.hasAnyError(msgs));
    }
}
