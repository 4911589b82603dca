/*
 * Assembles the RapidDeploy server as one Spring configuration; main builds the context from this
 * class, whose component scan picks up the rest of the application, and then keeps the process
 * alive. The constructor attaches the file log before this class's bean methods run. Those bean
 * methods read settings through PropertyCache to pick the sign-in provider, configure the built-in
 * agent and set timer periods. Two SmartInitializingSingleton beans run once every singleton
 * exists: one puts stored scheduled jobs back into the Quartz scheduler, and the other creates the
 * super user and its administrators group when the database has none.
 */
package com.jalvilia.rapiddeploy.service;

import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.security.GroupRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.service.remoting.server.BuiltInAgentBean;
import com.jalvilia.rapiddeploy.service.remoting.server.BuiltInAgentFactoryBean;
import com.jalvilia.rapiddeploy.service.schedule.SchedulerService;
import com.jalvilia.rapiddeploy.service.security.authentication.ActiveDirectoryAuthenticationProviderImpl;
import com.jalvilia.rapiddeploy.service.security.authentication.DbAuthenticationProviderImpl;
import com.jalvilia.rapiddeploy.service.security.authentication.LdapAuthenticationProviderImpl;
import com.jalvilia.rapiddeploy.service.security.authentication.TwoStepsLdapAuthenticationProviderImpl;
import com.jalvilia.rapiddeploy.service.timer.JalviLiaTimerTask;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The RapidDeploy server: the Spring context of all its parts, started from the settings of the home
 * folder (the MV_HOME system property), running until it is stopped.
 */
@Configuration
@ComponentScan("com.jalvilia.rapiddeploy")
public class RapidDeployServer {

    private static final Log log = LogFactory.getLog(RapidDeployServer.class);

    public static void main(String[] args) throws InterruptedException {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RapidDeployServer.class);
        // Closes the context when the JVM exits, so destroy methods such as the timer's cancel
        // run.
        context.registerShutdownHook();
        log.info("RapidDeploy started, home folder " + OsUtils.getMvHome());
        // A thread joining itself never finishes, so main blocks here until interrupted; the
        // server stops through JVM shutdown and the hook above.
        Thread.currentThread().join();
    }

    /**
     * The system log, besides the console: the home folder's logs/rapiddeploy.log (the administration pages offer it),
     * attached as the context starts, on the root logger and on com.jalvilia, whose lines a control job keeps from the root.
     */
    public RapidDeployServer() throws IOException {
        // The path is resolved against the home folder at construction, so MV_HOME must already be
        // set when the context is created, as ServerContext does for the tests.
        FileAppender systemLog = new FileAppender(new PatternLayout("%d{ISO8601} %-5p [%t] %c{1} - %m%n"),
                new File(OsUtils.getMvHome(), "logs/rapiddeploy.log").getAbsolutePath());
        // With an INFO threshold, DEBUG lines never reach this file, whatever level a logger is
        // set to.
        systemLog.setThreshold(Level.INFO);
        Logger.getRootLogger().addAppender(systemLog);
        Logger.getLogger("com.jalvilia").addAppender(systemLog);
    }

    /** The sign-in provider the setting authentication.provider names: db, ldap, twoStepsLdap or activeDirectory. */
    @Bean
    public AbstractUserDetailsAuthenticationProvider authenticationProvider() {
        // Values are matched case-sensitively; an unset, misspelled or differently cased value
        // such as "LDAP" falls through to the database provider.
        String provider = PropertyCache.getProperty("authentication.provider");
        if ("ldap".equals(provider)) {
            return new LdapAuthenticationProviderImpl();
        } else if ("twoStepsLdap".equals(provider)) {
            return new TwoStepsLdapAuthenticationProviderImpl();
        } else if ("activeDirectory".equals(provider)) {
            return new ActiveDirectoryAuthenticationProviderImpl();
        }
        return new DbAuthenticationProviderImpl();
    }

    @Bean
    public AuthenticationManager authenticationManager(AbstractUserDetailsAuthenticationProvider authenticationProvider) {
        // With a single provider and no parent, anything that provider rejects fails the sign-in;
        // ServerContext.signIn fetches this bean by its name, authenticationManager.
        return new ProviderManager(authenticationProvider);
    }

    @Bean
    public SchedulerFactoryBean quartzScheduler() {
        // Left with its defaults; Spring starts the scheduler with the context and shuts it down
        // when the context closes.
        return new SchedulerFactoryBean();
    }

    /** At start, the stored scheduled jobs go back to the scheduler, whose triggers are kept in memory only. */
    @Bean
    public SmartInitializingSingleton scheduledJobs(JobRequestRepository jobRequestRepository, SchedulerService schedulerService) {
        // Runs after every singleton has been created, so the repository and the scheduler service
        // are fully wired; a job that fails to schedule is logged, and the loop moves on to the
        // next one.
        return () -> {
            for (JobRequest jobRequest : jobRequestRepository.findAllByStatus(JobStatus.SCHEDULED)) {
                try {
                    schedulerService.schedule(jobRequest);
                } catch (SchedulerException e) {
                    // The job's stored status is left as it is, so it is found again on the next
                    // start.
                    log.error("Job Id [" + jobRequest.getId() + "] could not be scheduled again: " + e.getMessage(), e);
                }
            }
        };
    }

    @Bean
    public BuiltInAgentFactoryBean builtInAgentFactoryBean() {
        BuiltInAgentFactoryBean factory = new BuiltInAgentFactoryBean();
        // The agent object belongs to the factory, and the settings are copied onto it as raw
        // strings.
        BuiltInAgentBean agent = factory.getAgent();
        // parseBoolean gives true only for "true" in any letter case, so an unset or any other
        // value disables the agent.
        agent.setEnabled(Boolean.parseBoolean(PropertyCache.getProperty("agent.enabled")));
        agent.setHost(PropertyCache.getProperty("agent.host"));
        agent.setPort(PropertyCache.getProperty("agent.port"));
        agent.setBindPorts(PropertyCache.getProperty("agent.bind.ports"));
        agent.setSslPort(PropertyCache.getProperty("agent.ssl.port"));
        agent.setSslBindPorts(PropertyCache.getProperty("agent.ssl.bind.ports"));
        agent.setTransport(PropertyCache.getProperty("agent.transport"));
        agent.setMulticastAddress(PropertyCache.getProperty("agent.multicast.address"));
        agent.setMulticastBindAddress(PropertyCache.getProperty("agent.multicast.bind.address"));
        agent.setMulticastDefaultIp(PropertyCache.getProperty("agent.multicast.default.ip"));
        agent.setMulticastPort(PropertyCache.getProperty("agent.multicast.port"));
        agent.setAuthServers(PropertyCache.getProperty("agent.auth.servers"));
        return factory;
    }

    /** Each timer task runs every timer.NAME.period.minutes (0: never), NAME being its bean name. */
    @Bean(destroyMethod = "cancel")
    public Timer timer(Map<String, JalviLiaTimerTask> tasks) {
        // A daemon thread, so the timer never keeps the JVM running; destroyMethod cancels it when
        // the context closes.
        Timer timer = new Timer("RapidDeploy-Timer", true);
        for (Map.Entry<String, JalviLiaTimerTask> task : tasks.entrySet()) {
            // Spring fills the map with every JalviLiaTimerTask bean, keyed by bean name; minutes
            // become milliseconds, e.g. timer.archiveManagerTimerTask.period.minutes=15 gives
            // 900000, and an unset key gives 0.
            long period = PropertyCache.getPropertyAsNumber("timer." + task.getKey() + ".period.minutes", 0).longValue() * 60000;
            if (period > 0) {
                // The first run comes one full period after start, not at start; a zero or
                // negative period leaves the task unscheduled.
                timer.schedule(task.getValue(), period, period);
            }
        }
        return timer;
    }

    /** On a first start, the super user, in a group holding the administrator role of the security document. */
    @Bean
    public SmartInitializingSingleton firstData(GlobalConfig globalConfig, UserDetailRepository userDetailRepository,
            GroupRepository groupRepository) {
        return () -> {
            String superUserName = globalConfig.getSuperUserName();
            try {
                // A found user ends the work here, so starting again on an existing database
                // changes nothing; only UsernameNotFoundException leads on to creation.
                userDetailRepository.loadUserDetailByUsername(superUserName, false);
                return;
            } catch (UsernameNotFoundException e) {
                log.info("Creating the super user [" + superUserName + "].");
            }
            try {
                String rawPassword = PropertyCache.getProperty("rapiddeploy.superuser.password");
                UserDetail superUser = new UserDetail(superUserName, null, true, SourceType.RD, null, null, null,
                        "RapidDeploy super user", null, rawPassword);
                // The raw password from the settings is replaced by its encoded form before the
                // row is stored.
                superUser.setPassword(userDetailRepository.encodePassword(rawPassword, superUser));
                userDetailRepository.insertUser(superUser);
                // The group is named after the role with an "s" added, e.g. a role Administrator
                // gives the group Administrators, and it holds just the new user and that role.
                String groupName = Security.ADMINISTRATOR_ROLE + "s";
                groupRepository.insertGroup(new Group(groupName, "RapidDeploy administrators", true, SourceType.RD,
                        new HashSet<UserDetail>(Set.of(superUser)),
                        new HashSet<GroupRole>(Set.of(new GroupRole(groupName, Security.ADMINISTRATOR_ROLE)))));
            } catch (UniqueNameException e) {
                // Thrown out of afterSingletonsInstantiated, this makes the context's start fail.
                throw new RapidDeployException(e.getMessage(), e);
            }
        };
    }
}
