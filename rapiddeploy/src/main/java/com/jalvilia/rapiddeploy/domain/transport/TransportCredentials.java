package com.jalvilia.rapiddeploy.domain.transport;

import java.io.Serializable;

/**
 * The credentials a transport plugin uses to reach a target (given with a deployment request).
 */
public class TransportCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set once by the constructor as given; either may be null.
     */
    private final String username;
    private final String password;

    public TransportCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
