package com.jalvilia.rapiddeploy.utilities.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;

class RapidDeployPasswordEncoderTest {

    @Test
    void storedHashMatchesOnlyTheRawPassword() {
        UserDetails alice = new User("alice", "", List.of());
        String hash = RapidDeployPasswordEncoder.encode("pa55", alice);
        assertEquals(hash, RapidDeployPasswordEncoder.encode("pa55", alice));
        assertNotEquals(hash, RapidDeployPasswordEncoder.encode("pa55", new User("bob", "", List.of())));

        UserDetails stored = new User("alice", hash, List.of());
        assertTrue(RapidDeployPasswordEncoder.matches(stored, "pa55"));
        assertFalse(RapidDeployPasswordEncoder.matches(stored, "wrong"));
    }
}
