package com.jalvilia.rapiddeploy.repository.jpa;

import jakarta.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helpers for code holding an EntityManager of its own.
 */
public final class JpaAccessor {

    private static final Log log = LogFactory.getLog(JpaAccessor.class);

    private JpaAccessor() {
    }

    /**
     * Closes the EntityManager when it is open and may be closed (a container-shared one may not), logging failures.
     */
    public static void closeEntityManager(EntityManager entityManager) {
        // A null manager is accepted, so callers can close from a finally block without checking
        // first.
        if (entityManager == null) {
            return;
        }
        try {
            if (entityManager.isOpen()) {
                entityManager.close();
            }
        } catch (IllegalStateException e) {
            if (log.isDebugEnabled()) {
                log.debug("EntityManager not closed: " + e.getMessage());
            }
        } catch (RuntimeException e) {
            log.warn("Could not close the EntityManager: " + e.getMessage(), e);
        }
    }
}
