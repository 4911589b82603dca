/*
 * Builds the domain's persistence as three beans that Spring chains through the method parameters:
 * an H2 connection pool, an entity manager factory over that pool, and a JPA transaction manager
 * over that factory. The pool therefore exists before the factory, and the factory before the
 * transaction manager.
 */
package com.jalvilia.rapiddeploy.repository.jpa;

import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import jakarta.persistence.EntityManagerFactory;

import java.util.Properties;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The persistence of the domain: the H2 database the settings name (rapiddeploy.db.*), the JPA
 * persistence unit rd-domain-pu on Hibernate, whose schema follows the entities, and its transactions.
 */
@Configuration
@EnableTransactionManagement(proxyTargetClass = true)
public class JpaConfiguration {

    public static final String PERSISTENCE_UNIT = "rd-domain-pu";

    /**
     * On context shutdown Spring calls dispose on the pool, which closes its connections.
     */
    @Bean(destroyMethod = "dispose")
    public JdbcConnectionPool dataSource() {
        // The settings are read once, when the bean is created, so later changes to them do not
        // reach the pool.
        return JdbcConnectionPool.create(PropertyCache.getProperty("rapiddeploy.db.url"),
                PropertyCache.getProperty("rapiddeploy.db.user"), PropertyCache.getProperty("rapiddeploy.db.password"));
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setPersistenceUnitName(PERSISTENCE_UNIT);
        factory.setDataSource(dataSource);
        factory.setPackagesToScan("com.jalvilia.rapiddeploy.domain");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        Properties jpa = new Properties();
        // With update, Hibernate adds missing tables and columns at startup and keeps the rows
        // already stored.
        jpa.setProperty("hibernate.hbm2ddl.auto", "update");
        // Quotes identifiers that are SQL keywords, such as the table of the Group entity, which
        // would otherwise clash with GROUP.
        jpa.setProperty("hibernate.auto_quote_keyword", "true");
        factory.setJpaProperties(jpa);
        return factory;
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }
}
