/*
 * STAND-IN for the licence check of RapidDeploy (see README.md, "Stand-ins (stubs/)").
 * The real licence manager checks a signed licence bought from the maker; no licence can be had here, so this
 * stand-in holds no licence and refuses every check: check() and submit(...) throw LicenseException, and there
 * is no licence information to show. It has no key, no bypass and no setting that makes it pass; whatever the
 * server does on a refused licence stands.
 */
package com.jalvilia.rapiddeploy.license;

import com.jalvilia.rapiddeploy.exceptions.LicenseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The licence check: a stand-in that always answers "no licence".
 */
public final class LicenseManager {

    /** The error code of every refusal: no licence is installed. */
    public static final int NO_LICENSE = 1;

    private static final LicenseManager INSTANCE = new LicenseManager();

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the installed licence: there is none, so this always throws.
     */
    public Object check(Object... args) throws LicenseException {
        throw new LicenseException(NO_LICENSE);
    }

    /**
     * Installs a licence: none can be verified, so this always throws.
     */
    public void submit(String serial, String token, String signature) throws LicenseException {
        throw new LicenseException(NO_LICENSE);
    }

    /**
     * Removes the installed licence: there is none to remove, so this always throws.
     */
    public void destroy() throws LicenseException {
        throw new LicenseException(NO_LICENSE);
    }

    /**
     * The details of the installed licences: none.
     */
    public List<Object> longInfo() {
        return new ArrayList<>();
    }

    /**
     * The summary of the installed licence: none.
     */
    public List<Object> shortInfo() {
        return new ArrayList<>();
    }
}
