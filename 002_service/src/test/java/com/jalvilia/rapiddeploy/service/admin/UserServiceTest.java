package com.jalvilia.rapiddeploy.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.ServerContext;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class UserServiceTest {

    @Test
    void createsAUserWhoCanSignIn() {
        ServerContext.signInAsSuperUser();
        UserService userService = ServerContext.get().getBean(UserService.class);
        List<Message> msgs = userService.createUser(new UserDetail("jdoe", null, true, SourceType.RD, new HashSet<>(),
                "John", "Doe", "a deployer", "jdoe@localhost", "secret"));
        msgs.forEach(System.out::println);
        assertFalse(Message.hasAnyError(msgs));
        ServerContext.signIn("jdoe", "secret");
        assertEquals("jdoe", SecurityContextHolder.getContext().getAuthentication().getName());
    }
}
