/*
 * Starts the server once through ServerContext on a temporary home folder and checks three things:
 * that the super user can sign in with administrator rights, that a live Job-Manager thread
 * exists, and that a wrong password is refused.
 */
package com.jalvilia.rapiddeploy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.context.SecurityContextHolder;

class RapidDeployServerTest {

    @Test
    void startsWithTheSuperUserAndTheJobManager() {
        // Signs in with the password from the settings, through the same authenticationManager
        // bean the web layer uses.
        ServerContext.signInAsSuperUser();
        UserDetail user = (UserDetail) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        assertEquals(ServerContext.get().getBean(GlobalConfig.class).getSuperUserName(), user.getUsername());
        assertTrue(user.getAuthorities().stream().anyMatch(a -> a.getAuthority().equals("Administrator")));
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Job-Manager") && t.isAlive()));
    }

    @Test
    void refusesAWrongPassword() {
        String superUser = ServerContext.get().getBean(GlobalConfig.class).getSuperUserName();
        assertThrows(BadCredentialsException.class, () -> ServerContext.signIn(superUser, "wrong"));
    }
}
