package com.jalvilia.rapiddeploy.repository;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.metamodel.EntityType;

import org.junit.jupiter.api.Test;

class MappingBootTest extends JpaTestBase {

    @Test
    void everyEntityHasItsTable() {
        EntityManagerFactory emf = bean(EntityManagerFactory.class);
        assertTrue(emf.getMetamodel().getEntities().size() >= 20);
        EntityManager em = emf.createEntityManager();
        try {
            for (EntityType<?> entity : emf.getMetamodel().getEntities()) {
                assertNotNull(em.createQuery("select count(e) from " + entity.getName() + " e", Long.class).getSingleResult(),
                        entity.getName());
            }
        } finally {
            em.close();
        }
    }
}
